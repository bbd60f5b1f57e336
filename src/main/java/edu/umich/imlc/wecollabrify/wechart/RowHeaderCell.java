/*
 * Row header cell: a text cell whose payload is a RowHeaderCell_PB that holds only its text. When
 * selected, it draws a horizontal strip of dots along its bottom edge and shortens its text area
 * above them. collidesWithResizer tests whether a touch falls in a band around that bottom edge.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.CellType_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.RowHeaderCell_PB;

public class RowHeaderCell extends HeaderCell
{
    public RowHeaderCell(Context context)
    {
        super(context);
    }

    /**
     * If the payload fails to parse, the stack trace is printed and the text stays as the plain
     * constructor left it.
     */
    public RowHeaderCell(Context context, ByteString payload)
    {
        this(context);
        try
        {
            RowHeaderCell_PB rhcPB = RowHeaderCell_PB.parseFrom(payload);
            setText(rhcPB.getText());
        }
        catch (InvalidProtocolBufferException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public CellType_PB getCellType()
    {
        return CellType_PB.ROW_HEADER_CELL;
    }

    @Override
    public ByteString getProtocolBufferOverride()
    {
        RowHeaderCell_PB.Builder rowHeaderCellPB = RowHeaderCell_PB.newBuilder();
        rowHeaderCellPB.setText(getText());
        return rowHeaderCellPB.build().toByteString();
    }

    @Override
    public void draw(float x, float y, float width, float height, float contentScale, Canvas c)
    {
        // draw resize button for when selected
        if (isSelected())
        {
            // The strip is 2*8 + 2*3 = 22 wide. For a width of 100, beginDrawingX is 39, so the
            // centers fall at x + 39, 47 and 55. Each center sits 5 above the bottom edge (padding
            // 2 plus radius 3).
            float resizeButtonWidth = (NUM_RESIZE_BUTTON_CIRCLES - 1) * DISTANCE_BETWEEN_RESIZE_BUTTON_CIRCLE_CENTERS + 2 * RESIZE_BUTTON_CIRCLE_RADIUS;
            float beginDrawingX = (width - resizeButtonWidth) / 2.0f;
            for (int i = 0; i < NUM_RESIZE_BUTTON_CIRCLES; i++)
            {
                c.drawCircle(x + beginDrawingX + i * DISTANCE_BETWEEN_RESIZE_BUTTON_CIRCLE_CENTERS, y + height - RESIZE_BUTTON_CIRCLE_PADDING - RESIZE_BUTTON_CIRCLE_RADIUS, RESIZE_BUTTON_CIRCLE_RADIUS,
                        paint);
            }
            // Text area shrinks by the dot strip (a diameter and both paddings), as in
            // ColumnHeaderCell, so text is not drawn under the dots.
            float heightOfDrawingContent = height - 2 * RESIZE_BUTTON_CIRCLE_RADIUS - 2 * RESIZE_BUTTON_CIRCLE_PADDING;
            super.draw(x, y, width, heightOfDrawingContent, contentScale, c);
        }
        else
        {
            super.draw(x, y, width, height, contentScale, c);
        }
    }

    public boolean collidesWithResizer(float spreadsheetX, float spreadsheetY, float spreadsheetWidth, float spreadsheetHeight, float drawingScale, float touchX, float touchY)
    {
        // The band spans the full cell width and reaches RESIZER_BUTTON_PADDING times drawingScale
        // above and below the bottom edge. At drawingScale 1 it is 20 tall.
        RectF rectF = new RectF(spreadsheetX, spreadsheetY + spreadsheetHeight - drawingScale * RESIZER_BUTTON_PADDING, spreadsheetX + spreadsheetWidth, spreadsheetY + spreadsheetHeight
                + drawingScale * RESIZER_BUTTON_PADDING);
        return rectF.contains(touchX, touchY);
    }
}
