/*
 * Base type for a spreadsheet cell that tracks whether it is selected, draws itself into a given
 * rectangle, and serializes itself. build turns a stored or received Cell_PB into the matching
 * subclass by its cell type and hands that subclass the raw payload to parse. getProtocolBuffer
 * does the reverse: it wraps the subclass payload with the type and the cell's column and row.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Canvas;

import com.google.protobuf.ByteString;

import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.Cell_PB;

public abstract class Cell
{
    private boolean     selected = false;
    private Context     context;

    public Cell(Context context)
    {
        this.context = context;
    }

    /**
     * Any cell type not matched below leaves cell as null, so the caller gets null back rather
     * than an exception.
     */
    public static Cell build(WeChartProtocolBuffer.Cell_PB cellPB, Context context)
    {
        Cell cell = null;
        WeChartProtocolBuffer.CellType_PB cellType = cellPB.getCellType();
        switch (cellType)
        {
        case TEXT_CELL:
            cell = new TextCell(context, cellPB.getPayload());
            break;
        case ROW_HEADER_CELL:
            cell = new RowHeaderCell(context, cellPB.getPayload());
            break;
        case COLUMN_HEADER_CELL:
            cell = new ColumnHeaderCell(context, cellPB.getPayload());
            break;
        default:
            break;
        }
        return cell;
    }

    public abstract WeChartProtocolBuffer.CellType_PB getCellType();

    protected abstract ByteString getProtocolBufferOverride();

    public abstract void draw(float x, float y, float width, float height, float contentScale, Canvas c);

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * The cell does not store its own position, so the caller supplies the column and row each
     * time.
     */
    public Cell_PB getProtocolBuffer(int columnIndex, int rowIndex)
    {
        Cell_PB.Builder cell = Cell_PB.newBuilder();
        cell.setCellType(this.getCellType());
        cell.setColumnIndex(columnIndex);
        cell.setRowIndex(rowIndex);
        cell.setPayload(getProtocolBufferOverride());

        return cell.build();
    }

    public boolean isSelected()
    {
        return selected;
    }

    protected Context getContext()
    {
        return context;
    }

}
