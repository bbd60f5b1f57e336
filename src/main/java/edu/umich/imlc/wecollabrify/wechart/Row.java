/*
 * One spreadsheet row: a fixed-length array of cells, one per column, plus a height. Column widths
 * come from the parent Spreadsheet, so the row draws its cells left to right using those widths
 * and its own scaled height.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Canvas;

public class Row
{
    private final int      DEFAULT_HEIGHT = 25;
    /**
     * setHeight clamps to this floor, so a requested height of 10 becomes 25.
     */
    private final int MIN_HEIGHT = DEFAULT_HEIGHT;
    private float          height         = DEFAULT_HEIGHT;
    private Cell[]         cells;
    private Spreadsheet    parent;
    private Context       context;

    public Row(Spreadsheet parent, int numColumns, Context context)
    {
        this.parent = parent;
        this.cells = new Cell[numColumns];
        this.context = context;
        for (int i = 0; i < numColumns; i++)
        {
            this.cells[i] = new TextCell(context);
        }
    }

    public void setCell(Cell cell, int columnIndex)
    {
        this.cells[columnIndex] = cell;
    }

    public void draw(int beginningXCellIndex, float beginningX, float y, float contentScale, Canvas c)
    {
        int numCells = cells.length;
        int i = beginningXCellIndex;
        float x = beginningX;
        // The loop stops at the last column or once x passes the canvas's right edge. With
        // contentScale 2 and columns 50 wide, x advances 100 per cell.
        while (i < numCells && x < c.getWidth())
        {
            float drawWidth = contentScale * parent.getColumnWidth(i);
            float drawHeight = contentScale * height;
            cells[i].draw(x, y, drawWidth, drawHeight, contentScale, c);
            x += drawWidth;
            i++;
        }
    }

    public float getHeight()
    {
        return height;
    }

    public void setHeight(float height)
    {
        this.height = Math.max(height, MIN_HEIGHT);
    }

    public Cell getCell(int index)
    {
        return cells[index];
    }

    /**
     * Returns the backing array itself, so writes through it change the row.
     */
    public Cell[] getCells()
    {
        return cells;
    }

}
