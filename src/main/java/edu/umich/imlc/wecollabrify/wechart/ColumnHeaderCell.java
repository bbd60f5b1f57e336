/*
 * Column header cell: a text cell whose payload is a ColumnHeaderCell_PB that holds only its text.
 * When selected, it draws a vertical strip of dots at its right edge and narrows its text area to
 * make room. collidesWithResizer tests whether a touch falls in a band around that right edge.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.CellType_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.ColumnHeaderCell_PB;

public class ColumnHeaderCell extends HeaderCell
{

    public ColumnHeaderCell(Context context)
    {
        super(context);
    }

    /**
     * If the payload fails to parse, the stack trace is printed and the cell keeps the text left
     * by the plain constructor.
     */
    public ColumnHeaderCell(Context context, ByteString payload)
    {
        this(context);
        try
        {
            ColumnHeaderCell_PB chcPB = ColumnHeaderCell_PB.parseFrom(payload);
            setText(chcPB.getText());
        }
        catch (InvalidProtocolBufferException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public CellType_PB getCellType()
    {
        return CellType_PB.COLUMN_HEADER_CELL;
    }

    @Override
    public ByteString getProtocolBufferOverride()
    {
        ColumnHeaderCell_PB.Builder builder = ColumnHeaderCell_PB.newBuilder();
        builder.setText(getText());
        return builder.build().toByteString();
    }

    @Override
    public void draw(float x, float y, float width, float height, float contentScale, Canvas c)
    {
        // draw resize button for when selected
        if (isSelected())
        {
            // With 3 dots of radius 3 spaced 8 apart, the strip is 2*8 + 2*3 = 22 tall. For a
            // height of 25, the centers sit at y + 1.5, 9.5 and 17.5. The dot sizes are not
            // multiplied by contentScale.
            float resizeButtonHeight = (NUM_RESIZE_BUTTON_CIRCLES - 1) * DISTANCE_BETWEEN_RESIZE_BUTTON_CIRCLE_CENTERS + 2 * RESIZE_BUTTON_CIRCLE_RADIUS;
            float beginDrawingY = (height - resizeButtonHeight) / 2.0f;
            for (int i = 0; i < NUM_RESIZE_BUTTON_CIRCLES; i++)
            {
                c.drawCircle(x + width - RESIZE_BUTTON_CIRCLE_RADIUS - RESIZE_BUTTON_CIRCLE_PADDING, y + beginDrawingY + i * DISTANCE_BETWEEN_RESIZE_BUTTON_CIRCLE_CENTERS,
                        RESIZE_BUTTON_CIRCLE_RADIUS, paint);
            }
            // Removes one dot diameter and the padding on both sides, 6 + 4 = 10, so the text
            // stops left of the dots.
            float widthOfDrawingContent = width - 2 * RESIZE_BUTTON_CIRCLE_RADIUS - 2 * RESIZE_BUTTON_CIRCLE_PADDING;
            super.draw(x, y, widthOfDrawingContent, height, contentScale, c);
        }
        else
        {
            super.draw(x, y, width, height, contentScale, c);
        }
    }

    public boolean collidesWithResizer(float spreadsheetX, float spreadsheetY, float spreadsheetWidth, float spreadsheetHeight, float drawingScale, float touchX,
            float touchY)
    {
        // The band reaches RESIZER_BUTTON_PADDING times drawingScale on both sides of the right
        // edge and spans the full height. At drawingScale 2 it is 40 wide.
        RectF rectF = new RectF(spreadsheetX + spreadsheetWidth - drawingScale * RESIZER_BUTTON_PADDING, spreadsheetY, spreadsheetX + spreadsheetWidth + drawingScale * RESIZER_BUTTON_PADDING,
                spreadsheetY + spreadsheetHeight);
        return rectF.contains(touchX, touchY);
    }
}
