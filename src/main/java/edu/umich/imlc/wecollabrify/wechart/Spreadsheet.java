/*
 * Models a scrollable, zoomable spreadsheet grid that is painted on an Android Canvas and
 * hit-tested by touch. Sizes are stored unscaled and become screen rectangles by multiplying by
 * zoomScale and walking forward from the first visible row and column, starting from a partial
 * scroll offset. Touches go through setSelected, which clears the old selection and then picks a
 * column header, a row header or a content cell, in that order, so at most one kind is selected
 * afterwards. pan and zoom both feed updateSpreadsheetLocation, which keeps the first visible
 * indices and the offsets in step. The canvas size is static and starts at 0, so draw and
 * getCellMetaData reach nothing until setCanvasWidth and setCanvasHeight are called.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import edu.umich.imlc.wecollabrify.R;

import java.util.ArrayList;

public class Spreadsheet {
	
	private final String TAG = "Spreadsheet";
	
	/**
	 * Public, static and not final, so any code can change the starting zoom for Spreadsheets
	 * built afterwards.
	 */
	public static float DEFAULT_ZOOM_FACTOR = 2f;
	
	/**
	 * Header sizes and widths are in unscaled units; every drawing and hit test multiplies them by
	 * zoomScale.
	 */
	private int DEFAULT_COLUMN_WIDTH = 75;
	private int COLUMN_HEADER_HEIGHT = 30;
	private int ROW_HEADER_WIDTH = 40;
	
	/**
	 * Lower bound that setColumnWidth clamps every width to, in unscaled units.
	 */
	private final int MIN_COLUMN_WIDTH = 50;
	
	/**
	 * Static, so every Spreadsheet instance shares one canvas size; setCanvasWidth and
	 * setCanvasHeight write these fields.
	 */
	public static int canvasWidth = 0;
	public static int canvasHeight = 0;

	private int numRows;
	private int numColumns;

	private Paint paint;
	
	private String columnHeadersText[];
	private String rowHeadersText[];
	/**
	 * Unscaled width of each column, indexed by column.
	 */
	private float columnWidths[];
	
	private Row rows[];
	private ArrayList<RowHeaderCell> rowHeaderCells;
	private ArrayList<ColumnHeaderCell> columnHeaderCells;
	
	private int gridColor;
	private int headersColor;
	private int topLeftCornerColor;
	private int selectedColor;
	
	private float zoomScale;
	
	private Context context;
	
	/**
	 * Static brushes that the constructor reassigns, so each new Spreadsheet replaces them for all
	 * instances.
	 */
	private static Paint selectedOutlineBrush;
	private static Paint selectedFillBrush;
	
	/**
	 * Vertical scroll offset in screen pixels: how far the first visible row sits from the bottom
	 * of the column header band, normally 0 or negative.
	 */
	private float columnOffsetFromHeader = 0;
	/**
	 * Horizontal scroll offset in screen pixels: how far the first visible column sits from the
	 * right edge of the row header band, normally 0 or negative.
	 */
	private float rowOffsetFromHeader =  0;
	
	/**
	 * Rows and columns before these indices are scrolled off; all layout loops start from them.
	 */
	private int indexOfFirstVisibleRow = 0;
	private int indexOfFirstVisibleColumn = 0;
	
	/**
	 * Each selection index is -1 when nothing of that kind is selected; setSelected keeps at most
	 * one kind set.
	 */
	private int rowIndexOfSelectedCell = -1;
	private int columnIndexOfSelectedCell = -1;
	private int indexOfSelectedColumn = -1;
	private int indexOfSelectedRow = -1;
	
	/**
	 * Screen point that zoom keeps fixed; set with setZoomFocusPoint before calling zoom.
	 */
	private float zoomFocusX;
	private float zoomFocusY;
	
	
	public Spreadsheet(Context context, int numRows, int numColumns) {
		
		this.zoomScale = DEFAULT_ZOOM_FACTOR;
		
		this.context = context;
		this.numRows = numRows;
		this.numColumns = numColumns;
		
		this.gridColor = context.getResources().getColor(R.color.wechart_activity_home_spreadsheet_grid);
		this.headersColor = context.getResources().getColor(R.color.wechart_activity_home_spreadsheet_header_background);
		this.topLeftCornerColor = context.getResources().getColor(R.color.wechart_activity_home_spreadsheet_topleftcorner);
		this.selectedColor = context.getResources().getColor(R.color.wechart_activity_home_selection);
		
		this.paint = new Paint();
		this.paint.setStyle(Paint.Style.FILL);
		
		this.selectedOutlineBrush = new Paint();
		this.selectedOutlineBrush.setStyle(Paint.Style.STROKE);
		this.selectedOutlineBrush.setColor(selectedColor);
		this.selectedOutlineBrush.setStrokeWidth(5);
		
		this.selectedFillBrush = new Paint();
		this.selectedFillBrush.setStyle(Paint.Style.FILL);
		this.selectedFillBrush.setColor(selectedColor);
	    // Half opacity, so cells stay visible under the selection tint.
	    this.selectedFillBrush.setAlpha(128);
	    
	    // Runs last, because init reads numRows and numColumns set above.
	    this.init();
	}
	
	/**
	 * Builds the header labels first, since the header cell loops read columnHeadersText and
	 * rowHeadersText by index.
	 */
	private void init() {
		
		this.initDefaultColumnHeadersText();
		this.initDefaultRowHeadersText();
		
		columnHeaderCells = new ArrayList<ColumnHeaderCell>();
		for (int i = 0; i < this.numColumns; i++) {
			ColumnHeaderCell cell = new ColumnHeaderCell(context);
			cell.setText(columnHeadersText[i]);
			columnHeaderCells.add(cell);
		}
		
		rowHeaderCells = new ArrayList<RowHeaderCell>();
		for (int i = 0; i < this.numRows; i++) {
			RowHeaderCell cell = new RowHeaderCell(context);
			cell.setText(rowHeadersText[i]);
			rowHeaderCells.add(cell);
		}
		
		rows = new Row[numRows];
		for (int i = 0; i < numRows; i++) {
			// Each Row gets this Spreadsheet and the column count, one content cell slot per
			// column.
			rows[i] = new Row(this, numColumns, context);
		}
		
		columnWidths = new float[numColumns];
		for (int i = 0; i < numColumns; i++) {
			columnWidths[i] = DEFAULT_COLUMN_WIDTH;
		}
	}
	
	/**
	 * Out-of-range indices are ignored; widths under MIN_COLUMN_WIDTH become MIN_COLUMN_WIDTH, so
	 * 30 is stored as 50.
	 */
	public void setColumnWidth(int columnIndex, float columnWidth) {
		if (columnIndex >= 0 && columnIndex < numColumns)
			columnWidths[columnIndex] = Math.max(columnWidth, MIN_COLUMN_WIDTH);
	}
	
	/**
	 * Out-of-range indices are ignored, and this method itself applies no minimum height before
	 * passing the value to the Row.
	 */
	public void setRowHeight(int rowIndex, float rowHeight) {
		if (rowIndex >= 0 && rowIndex < numRows) {
			rows[rowIndex].setHeight(rowHeight);
		}
	}
	
	/**
	 * Returns false when no row is selected or the selected row is scrolled above the first
	 * visible row, since the metadata is then null.
	 */
	public boolean collidesWithSelectedRowHeaderResizer(float touchX, float touchY) {
		CellMetaData rowHeaderCellSelected = getRowHeaderCellMetaData(indexOfSelectedRow);
		if (rowHeaderCellSelected != null)
			return rowHeaderCells.get(rowHeaderCellSelected.rowIndex).collidesWithResizer(
					rowHeaderCellSelected.left, rowHeaderCellSelected.top, 
					rowHeaderCellSelected.width, rowHeaderCellSelected.height, 
					zoomScale, touchX, touchY);
		else
			return false;
	}
	
	/**
	 * Screen rectangle of a row header, or null for an index below the first visible row or past
	 * the last row, which covers the -1 'no selection' value.
	 */
	private CellMetaData getRowHeaderCellMetaData(int rowIndex) {
		if (rowIndex < indexOfFirstVisibleRow || rowIndex >= numRows) {
			return null;
		}
		// Rows start under the scaled column header band, shifted by the vertical scroll offset.
		float y = COLUMN_HEADER_HEIGHT * zoomScale + columnOffsetFromHeader;
		for (int rowIndexIterator = indexOfFirstVisibleRow; 
				rowIndexIterator < rowIndex; 
				rowIndexIterator++) {
			float height = rows[rowIndexIterator].getHeight();
			y += height * zoomScale;
		}
		return new CellMetaData(
				rowIndex, 
				-1,
				0f, 
				y, 
				ROW_HEADER_WIDTH * zoomScale, 
				rows[rowIndex].getHeight() * zoomScale);
	}
	
	/**
	 * Horizontal counterpart of getRowHeaderCellMetaData: x is summed from scaled column widths
	 * starting at the row header's right edge.
	 */
	private CellMetaData getColumnHeaderCellMetaData(int columnIndex) {
		if (columnIndex < indexOfFirstVisibleColumn || columnIndex >= numColumns) {
			return null;
		}
		float x = ROW_HEADER_WIDTH * zoomScale + rowOffsetFromHeader;
		for (int columnIndexIterator = indexOfFirstVisibleColumn; 
				columnIndexIterator < columnIndex; 
				columnIndexIterator++) {
			float width = columnWidths[columnIndexIterator];
			x += width * zoomScale;
		}
		return new CellMetaData(
				-1, 
				columnIndex, 
				x, 
				0, 
				columnWidths[columnIndex] * zoomScale, 
				COLUMN_HEADER_HEIGHT * zoomScale);
	}
	
	/**
	 * A touch counts only inside the row header strip and below the column header band. Rows are
	 * walked from the first visible one, adding scaled heights; for example with zoom 2, header
	 * height 30 (band bottom 60), offset -10 and a row 25 high, the first row spans 50 to 100, so
	 * touchY 95 hits it.
	 */
	private CellMetaData getRowHeaderCellTouched(float touchX, float touchY) {

		float headerRight = ROW_HEADER_WIDTH * zoomScale;
		if (touchX > headerRight) {
			return null;
		}
		
		float headerBottom = COLUMN_HEADER_HEIGHT * zoomScale;
		if (touchY < headerBottom) {
			return null;
		}
		
		float y = headerBottom + columnOffsetFromHeader;
		for(int i = indexOfFirstVisibleRow; i < numRows; i++) {
			float nextRowHeight = rows[i].getHeight() * zoomScale;
			if (touchY < y+nextRowHeight) {
				return new CellMetaData(i, -1, 0f, y, headerRight, nextRowHeight);
			} else {
				y += nextRowHeight;
			}
		}
		// Touch is below the last row.
		return null;
	}

	/**
	 * Returns false when no column is selected or the selected column is scrolled left of the
	 * first visible column.
	 */
	boolean collidesWithSelectedColumnHeaderResizer(float touchX, float touchY) {
		CellMetaData columnHeaderCellSelected = getColumnHeaderCellMetaData(indexOfSelectedColumn);
		if (columnHeaderCellSelected != null) {
			return columnHeaderCells.get(indexOfSelectedColumn)
					.collidesWithResizer(
							columnHeaderCellSelected.left, 
							columnHeaderCellSelected.top, 
							columnHeaderCellSelected.width, 
							columnHeaderCellSelected.height, 
							zoomScale, 
							touchX, 
							touchY);
		} else {
			return false;
		}
	}
	
	/**
	 * Hit test for the column header band. At zoom 2 with no offset, headers begin at x 80 and
	 * default columns are 150 wide, so touchX 250 falls past 230 into the second visible column.
	 */
	private CellMetaData getColumnHeaderCellTouched(float touchX, float touchY) {
		float headerBottom = COLUMN_HEADER_HEIGHT * zoomScale;
		if (touchY > headerBottom) {
			return null;
		}
		
		float headerLeft = ROW_HEADER_WIDTH * zoomScale;
		if (touchX < headerLeft) {
			return null;
		}
		
		float x = headerLeft + rowOffsetFromHeader;
		for(int i = indexOfFirstVisibleColumn; i < numColumns; i++) {
			float nextCellWidth = columnWidths[i] * zoomScale;
			if (touchX < x+nextCellWidth) {
				return new CellMetaData(-1, i, x, 0f, nextCellWidth, headerBottom);
			} else {
				x += nextCellWidth;
			}
		}
		return null;
	}
	
	/**
	 * Returns the unscaled width.
	 */
	public float getColumnWidth(int index) {
		return this.columnWidths[index];
	}
	
	/**
	 * Builds single letters, then longer names: the name of column interval - 1 followed by one
	 * letter. For i = 26, interval is 1, giving "A" + "A" = "AA". For i = 27 it gives "AB", and
	 * for i = 702 "AA" + "A" = "AAA".
	 */
	private void initDefaultColumnHeadersText() {
		this.columnHeadersText = new String[this.numColumns];
		
		int numLetters = 26;
		for (int i = 0; i < numColumns; i++) {
			String colLetter = "";
			int interval = i / numLetters;
			if (interval > 0) {
				// interval - 1 is always smaller than i, so that label has already been built.
				colLetter += columnHeadersText[interval - 1];
			}
			// i - interval * 26 is i modulo 26, the last letter of the label.
			colLetter += (char)('A' + (i - interval * numLetters));
			columnHeadersText[i] = colLetter;
		}
	}
	
	/**
	 * Labels rows from 1, so row index 0 shows "1".
	 */
	private void initDefaultRowHeadersText() {
		this.rowHeadersText = new String[this.numRows];
		
		for (int i = 1; i <= this.numRows; i++) {
			this.rowHeadersText[i-1] = i + "";
		}
	}
	
	/**
	 * Cells are painted first so the header strips later cover the parts of rows and columns
	 * scrolled partly under them.
	 */
	public void draw(Canvas canvas, boolean drawCellContents) {
		
		// first, draw all the cells, then page on top of them
		// the headers and top-left corner and lastly draw 
		// the grid lines on top
		
		if (drawCellContents) {
			
			float y = COLUMN_HEADER_HEIGHT * zoomScale + columnOffsetFromHeader;
			float x = ROW_HEADER_WIDTH * zoomScale + rowOffsetFromHeader;
			
			// Stops at the first row whose top edge is at or past the canvas bottom.
			for(int rowIndexToBeDrawn = indexOfFirstVisibleRow; rowIndexToBeDrawn < numRows && y < Spreadsheet.canvasHeight; rowIndexToBeDrawn++) {
				rows[rowIndexToBeDrawn].draw(indexOfFirstVisibleColumn, x, y, zoomScale, canvas);
				y += rows[rowIndexToBeDrawn].getHeight() * zoomScale;
			}
		}
		
		// The selection is painted after the cells and before the headers, so a selected cell
		// partly under a header is covered by it.
		drawSelectedCell(canvas);
		
		// The header method drawn first paints its selected band across the canvas; the strip
		// drawn second then covers where that band crosses it.
		if (isRowSelected()) {
			drawRowHeaders(canvas);
			drawColumnHeaders(canvas);
		} else {
			drawColumnHeaders(canvas);
			drawRowHeaders(canvas);
		}

		// The corner covers the spot where both header strips overlap, then grid lines go on top
		// of everything.
		drawTopLeftCorner(canvas);
		drawGrid(canvas);
	}
	
    /**
     * Screen rectangle of a content cell at the given scale, or null if the indices are out of
     * range, the cell is scrolled above or left of the first visible one, or an edge summed before
     * reaching it passes the canvas edge.
     */
    private CellMetaData getCellMetaData(int rowIndex, int columnIndex, float scale) {
    	if (rowIndex < 0 || rowIndex >= numRows || columnIndex < 0 || columnIndex >= numColumns) return null;
		if (!(indexOfFirstVisibleRow <= rowIndex && indexOfFirstVisibleColumn <= columnIndex)) return null; 
    	
    	float x = ROW_HEADER_WIDTH * scale + rowOffsetFromHeader;
    	for(int columnIndexIterator = indexOfFirstVisibleColumn; 
    			columnIndexIterator < columnIndex; 
    			columnIndexIterator++) {
    		x += columnWidths[columnIndexIterator] * scale;
    		if (x > canvasWidth) return null;
    	}
    	float y = COLUMN_HEADER_HEIGHT * scale + columnOffsetFromHeader;
    	
    	for(int rowIndexIterator = indexOfFirstVisibleRow; 
    			rowIndexIterator < rowIndex; 
    			rowIndexIterator++) {
    		y += rows[rowIndexIterator].getHeight() * scale;
    		if (y > canvasHeight) return null;
    	}
    	
    	return new CellMetaData(rowIndex, columnIndex, x, y, columnWidths[columnIndex] * scale, rows[rowIndex].getHeight() * scale);
    }
	
    /**
     * Draws nothing unless a cell is selected and getCellMetaData finds it on screen.
     */
    public void drawSelectedCell(Canvas canvas) {
    	
    	CellMetaData cellSelected = getCellMetaData(rowIndexOfSelectedCell, columnIndexOfSelectedCell, zoomScale);
    	if (cellSelected != null) {
    		canvas.drawRect(cellSelected.left, cellSelected.top, cellSelected.left + cellSelected.width, cellSelected.top + cellSelected.height, selectedOutlineBrush);
    		canvas.drawRect(cellSelected.left, cellSelected.top, cellSelected.left + cellSelected.width, cellSelected.top + cellSelected.height, selectedFillBrush);
    		// The cell is painted again after the translucent fill, so it ends up above the tint.
    		rows[rowIndexOfSelectedCell].getCell(columnIndexOfSelectedCell).draw(
    				cellSelected.left, 
    				cellSelected.top, 
    				cellSelected.width, 
    				cellSelected.height, 
    				zoomScale, 
    				canvas);
    	}
    }
	
	/**
	 * Builds a new Paint on every call rather than reusing the shared paint field.
	 */
	private void drawTopLeftCorner(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(this.topLeftCornerColor);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(new RectF(0, 0, ROW_HEADER_WIDTH * zoomScale, COLUMN_HEADER_HEIGHT * zoomScale), p);
	}
	
	/**
	 * Each vertical line is drawn at a column's right edge and each horizontal line at a row's
	 * bottom edge; the loop condition is checked before adding, so one line may land beyond the
	 * canvas edge.
	 */
	private void drawGrid(Canvas canvas) {
		paint.setColor(gridColor);
		
		// vertical grid lines
		int indexOfColumnGridLineToBeDrawn = indexOfFirstVisibleColumn;
		float x = ROW_HEADER_WIDTH * zoomScale + rowOffsetFromHeader;
		float y = Spreadsheet.canvasHeight;
		while(indexOfColumnGridLineToBeDrawn < numColumns && x < Spreadsheet.canvasWidth) {			
			x += columnWidths[indexOfColumnGridLineToBeDrawn] * zoomScale;
			canvas.drawLine(x, 0, x, y, paint);
			indexOfColumnGridLineToBeDrawn++;
		}
		
		// horizontal grid lines
		int indexOfRowGridLineToBeDrawn = indexOfFirstVisibleRow;
		x = Spreadsheet.canvasWidth;
		y = COLUMN_HEADER_HEIGHT * zoomScale + columnOffsetFromHeader;
		while(indexOfRowGridLineToBeDrawn < numRows && y < Spreadsheet.canvasHeight) {
			y += rows[indexOfRowGridLineToBeDrawn].getHeight() * zoomScale;
			canvas.drawLine(0, y, x, y, paint);
			indexOfRowGridLineToBeDrawn++;
		}
	}
	
	/**
	 * Fills the whole header band first, so space right of the last column still gets the header
	 * color.
	 */
	private void drawColumnHeaders(Canvas canvas) {
		
		paint.setColor(headersColor);
		canvas.drawRect(0, 0, Spreadsheet.canvasWidth, COLUMN_HEADER_HEIGHT * zoomScale, paint);
		
		float x = ROW_HEADER_WIDTH * zoomScale + rowOffsetFromHeader;
		float width;
		float height = COLUMN_HEADER_HEIGHT * zoomScale;

		int indexOfColumnHeaderToBeDrawn = indexOfFirstVisibleColumn;
		while (indexOfColumnHeaderToBeDrawn < numColumns && x < Spreadsheet.canvasWidth) {
			Cell c = columnHeaderCells.get(indexOfColumnHeaderToBeDrawn);
			width = columnWidths[indexOfColumnHeaderToBeDrawn] * zoomScale;
			c.draw(x, 0, width, height, zoomScale, canvas);
			
			if (indexOfColumnHeaderToBeDrawn == this.indexOfSelectedColumn) {
				// The selected column's band runs the full canvas height, over the cells below its
				// header.
				canvas.drawRect(x, 0, x + width, Spreadsheet.canvasHeight, selectedOutlineBrush);
				canvas.drawRect(x, 0, x + width, Spreadsheet.canvasHeight, selectedFillBrush);
			}
			
			x += width;
			indexOfColumnHeaderToBeDrawn++;
		}
	}
	
	/**
	 * Fills the whole left strip first, then draws one header per visible row at that row's scaled
	 * height.
	 */
	private void drawRowHeaders(Canvas canvas) {
		
		paint.setColor(headersColor);
		canvas.drawRect(0, 0, ROW_HEADER_WIDTH * zoomScale, canvasHeight, paint);
		
		float y = COLUMN_HEADER_HEIGHT * zoomScale + columnOffsetFromHeader;
		float width = ROW_HEADER_WIDTH * zoomScale;
		
		int indexOfRowHeaderToBeDrawn = indexOfFirstVisibleRow;
		while (indexOfRowHeaderToBeDrawn < numRows && y < Spreadsheet.canvasHeight) {
			Cell c = rowHeaderCells.get(indexOfRowHeaderToBeDrawn);
			float height = rows[indexOfRowHeaderToBeDrawn].getHeight() * zoomScale;
			c.draw(0, y, width, height, zoomScale, canvas);
			
			if (indexOfRowHeaderToBeDrawn == this.indexOfSelectedRow) {
				// The selected row's band runs the full canvas width, over the cells beside its
				// header.
				canvas.drawRect(0, y, Spreadsheet.canvasWidth, y + height, selectedOutlineBrush);
				canvas.drawRect(0, y, Spreadsheet.canvasWidth, y + height, selectedFillBrush);
			}
			
			y += height;
			indexOfRowHeaderToBeDrawn++;
		}
	}
	
	/**
	 * Hit test for content cells: walks rows, then columns, from the first visible ones until the
	 * summed edge reaches the touch. Only the row and column indices of the result are read by
	 * setSelected.
	 */
	private CellMetaData getCellTouched(float touchX, float touchY) {
		float cellTop = COLUMN_HEADER_HEIGHT * zoomScale + columnOffsetFromHeader;
		if (touchY < cellTop) return null;
		
		float cellLeft = ROW_HEADER_WIDTH * zoomScale + rowOffsetFromHeader;
		if (touchX < cellLeft) return null;
		
		int cellRowIndex = indexOfFirstVisibleRow - 1;
		float y = cellTop;
		// Starting one before the first visible row, each pass takes the next row; with top 60 and
		// rows 50 high, touchY 130 ends at y 160 on the second visible row.
		while (y < touchY) {
			cellRowIndex++;
			// Touch is below the last row, so no cell is hit.
			if (cellRowIndex >= numRows) return null;
			
			y += rows[cellRowIndex].getHeight() * zoomScale;
		}
		
		int cellColumnIndex = indexOfFirstVisibleColumn - 1;
		float x = cellLeft;
		while (x < touchX) {
			cellColumnIndex++;
			if (cellColumnIndex >= numColumns) return null;
			
			x += columnWidths[cellColumnIndex] * zoomScale;
		}
		
		return new CellMetaData(
				cellRowIndex, 
				cellColumnIndex, 
				x, 
				y, 
				columnWidths[cellColumnIndex], 
				rows[cellRowIndex].getHeight());
	}
	
	/**
	 * Row and column index plus a screen rectangle; header metadata uses -1 for the index that
	 * does not apply.
	 */
	private class CellMetaData {
		private int rowIndex;
		private int columnIndex;
		private float top;
		private float left; 
		private float width;
		private float height;
		
		private CellMetaData(
				int rowIndex,
				int columnIndex,
				float left,
				float top,
				float width,
				float height) {
			this.rowIndex = rowIndex;
			this.columnIndex = columnIndex;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
	}

	public float getRowHeight(int rowIndex) {
		return rows[rowIndex].getHeight();
	}

	/**
	 * Tests only the -1 sentinel, which setSelected restores when clearing.
	 */
	public boolean isColumnSelected() {
		return indexOfSelectedColumn != -1;
	}
	
	public boolean isRowSelected() {
		return indexOfSelectedRow != -1;
	}
	
	/**
	 * Adds deltaX to the stored unscaled width, then setColumnWidth clamps it; expects a column to
	 * be selected.
	 */
	public void resizeSelectedColumn(float deltaX) {
		setColumnWidth(indexOfSelectedColumn, getColumnWidth(indexOfSelectedColumn) + deltaX);
	}
	
	/**
	 * Adds deltaY to the selected row's stored height through setRowHeight; expects a row to be
	 * selected.
	 */
	public void resizeSelectedRow(float deltaY) {
		setRowHeight(indexOfSelectedRow, getRowHeight(indexOfSelectedRow) + deltaY);
	}
	
	/**
	 * Returns true if a column header, a row header or a cell was selected; the previous selection
	 * is cleared even when it returns false.
	 */
	public boolean setSelected(float x, float y) {
		
		boolean success = false;
		
		// deselect all other selections
		if (this.indexOfSelectedColumn != -1) {
			columnHeaderCells.get(this.indexOfSelectedColumn).setSelected(false);
			this.indexOfSelectedColumn = -1;
		}
		if (this.indexOfSelectedRow != -1) {
			rowHeaderCells.get(this.indexOfSelectedRow).setSelected(false);
			this.indexOfSelectedRow = -1;
		}
		if (this.rowIndexOfSelectedCell != -1 && this.columnIndexOfSelectedCell != -1) {
			rows[this.rowIndexOfSelectedCell].getCell(this.columnIndexOfSelectedCell).setSelected(false);
			this.columnIndexOfSelectedCell = -1;
			this.rowIndexOfSelectedCell = - 1;
		}
		
		// select only what is touched
		CellMetaData columnHeaderSelected = getColumnHeaderCellTouched(x, y);
		if(columnHeaderSelected != null) {
			this.indexOfSelectedColumn = columnHeaderSelected.columnIndex;		
			columnHeaderCells.get(this.indexOfSelectedColumn).setSelected(true);
			
			success = true;
		}
		else {
			CellMetaData rowHeaderSelected = getRowHeaderCellTouched(x, y);
			if (rowHeaderSelected != null) {
				this.indexOfSelectedRow = rowHeaderSelected.rowIndex;
				rowHeaderCells.get(this.indexOfSelectedRow).setSelected(true);
				
				success = true;
			} else {
				CellMetaData cellSelected = getCellTouched(x, y);
				if (cellSelected != null) {
					this.rowIndexOfSelectedCell = cellSelected.rowIndex;
					this.columnIndexOfSelectedCell = cellSelected.columnIndex;
					rows[this.rowIndexOfSelectedCell].getCell(this.columnIndexOfSelectedCell).setSelected(true);
					success = true;
				}
			}
		}
		return success;
	}
	
	/**
	 * Priority is cell, then column header, then row header; a selected non-text cell gives an
	 * empty string.
	 */
	public String getSelectedText() {
		String selectedText = "";
		if (this.rowIndexOfSelectedCell != -1 && this.columnIndexOfSelectedCell != -1) {
			Cell selectedCell = rows[this.rowIndexOfSelectedCell].getCell(this.columnIndexOfSelectedCell);
			if(selectedCell.getCellType() == WeChartProtocolBuffer.CellType_PB.TEXT_CELL) {
				selectedText = ((TextCell)selectedCell).getText();
			}
		} else if (indexOfSelectedColumn != -1) {
			selectedText += columnHeaderCells.get(this.indexOfSelectedColumn).getText();
		} else if (this.indexOfSelectedRow  != -1) {
			selectedText += rowHeaderCells.get(this.indexOfSelectedRow).getText();
		}
		return selectedText;
	}
	
	/**
	 * Same priority as getSelectedText; text is dropped when the selected cell is not a TEXT_CELL.
	 */
	public void setText(String text) {
		if (this.rowIndexOfSelectedCell != -1 && this.columnIndexOfSelectedCell != -1) {
			Cell selectedCell = rows[this.rowIndexOfSelectedCell].getCell(this.columnIndexOfSelectedCell);
			if(selectedCell.getCellType() == WeChartProtocolBuffer.CellType_PB.TEXT_CELL) {
				((TextCell)selectedCell).setText(text);
			}
		} else if (indexOfSelectedColumn != -1) {
			columnHeaderCells.get(this.indexOfSelectedColumn).setText(text);
		} else if (this.indexOfSelectedRow  != -1) {
			rowHeaderCells.get(this.indexOfSelectedRow).setText(text);
		}
	}

	public int getSelectedColumnIndex() {
		return this.indexOfSelectedColumn;
	}
	
	public int getSelectedRowIndex() {
		return this.indexOfSelectedRow;
	}
	
	/**
	 * At most one of the two indices is set, so max picks it: with a row selected and no cell, (4,
	 * -1) gives 4; with nothing selected the result is -1.
	 */
	public int getRowIndexOfSelectedCell() {
		return Math.max(this.indexOfSelectedRow, this.rowIndexOfSelectedCell);
	}
	
	public int getColumnIndexOfSelectedCell() {
		return Math.max(this.indexOfSelectedColumn, this.columnIndexOfSelectedCell);
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public Cell getSelectedCell() {
		Cell c = null;
		if (this.rowIndexOfSelectedCell != -1 && this.columnIndexOfSelectedCell != -1) {
			c = rows[this.rowIndexOfSelectedCell].getCell(this.columnIndexOfSelectedCell);
		} else if (this.indexOfSelectedColumn != -1) {
			c = columnHeaderCells.get(this.indexOfSelectedColumn);
		} else if (this.indexOfSelectedRow != -1) {
			c = rowHeaderCells.get(this.indexOfSelectedRow);
		}
		return c;
	}
	
	/**
	 * Header cells replace entries in the header lists and text or image cells go into the row;
	 * cells of any other type get their selected flag set but are not stored.
	 */
	public void setCell(Cell cell, int columnIndex, int rowIndex) {
		WeChartProtocolBuffer.CellType_PB cellType = cell.getCellType();
		// The new cell takes over the selected look of the one it replaces.
		cell.setSelected(isSelected(cellType, rowIndex, columnIndex));
		switch (cellType) {
		case COLUMN_HEADER_CELL:
			columnHeaderCells.set(columnIndex, (ColumnHeaderCell)cell);
			break;
		case ROW_HEADER_CELL:
			rowHeaderCells.set(rowIndex, (RowHeaderCell)cell);
			break;
		case TEXT_CELL:
		case IMAGE_CELL:
			rows[rowIndex].setCell(cell, columnIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * deltaX and deltaY are in screen pixels and go straight into the scroll offsets.
	 */
	public void pan(float deltaX, float deltaY)
	{
		updateSpreadsheetLocation(deltaX, deltaY);
	}

	public void zoom(float scale) {
		// keep the focus point fixed on screen: find where the focus point
		// would land at the new scale and shift the sheet by the difference
		float oldScale = zoomScale;
		float newScale = scale;
		
		// zoom horizontally
		float scaledFocusX = zoomFocusX - rowOffsetFromHeader - ROW_HEADER_WIDTH * oldScale;
		float normalizedFocusX = scaledFocusX/oldScale;
		float screenNormalizedFocusX = ROW_HEADER_WIDTH * newScale + rowOffsetFromHeader + normalizedFocusX * newScale;

		float horizontalOffset = zoomFocusX - screenNormalizedFocusX;
		
		// zoom vertically
		float scaledFocusY = zoomFocusY - columnOffsetFromHeader - COLUMN_HEADER_HEIGHT * oldScale;
		float normalizedFocusY = scaledFocusY/oldScale;
		float screenNormalizedFocusY = COLUMN_HEADER_HEIGHT * newScale + columnOffsetFromHeader + normalizedFocusY  * newScale;

		float verticalOffset = zoomFocusY - screenNormalizedFocusY;
		
		// The new scale is stored before relocating, so updateSpreadsheetLocation measures widths
		// and heights at the new zoom.
		zoomScale = scale;
		updateSpreadsheetLocation(horizontalOffset, verticalOffset);
	}
	
	/**
	 * After shifting, keeps each offset smaller in size than the first visible column or row by
	 * moving the first visible index. For example with columns 150 wide, offset -20 and deltaX
	 * -200, the offset becomes -220, one column is skipped and it ends at -70.
	 */
	private void updateSpreadsheetLocation(float deltaX, float deltaY) {
        // update final positioning of offsets
        // moving left
        rowOffsetFromHeader += deltaX;
        if(deltaX < 0) {
        	// At the last column the loop breaks after adding its width back, leaving the index on
        	// that column.
        	while(columnWidths[indexOfFirstVisibleColumn] * zoomScale < Math.abs(rowOffsetFromHeader)) {
        		rowOffsetFromHeader += columnWidths[indexOfFirstVisibleColumn] * zoomScale;
        		if(indexOfFirstVisibleColumn+1 >= this.numColumns) break;
            	indexOfFirstVisibleColumn++;
        	}
        } 
        // moving right
        else if (deltaX > 0) {
        	// Steps back one column at a time while the offset is positive; from -70 with deltaX
        	// +100 the offset is 30, and stepping back one 150-wide column gives -120.
        	while(indexOfFirstVisibleColumn > 0 && rowOffsetFromHeader > 0) {
        		indexOfFirstVisibleColumn = Math.max(0, indexOfFirstVisibleColumn - 1);
            	rowOffsetFromHeader -= columnWidths[indexOfFirstVisibleColumn] * zoomScale;
        	}
        	// At the first column the offset cannot go positive, so the sheet does not scroll past
        	// its left edge.
        	if(indexOfFirstVisibleColumn == 0)
        		rowOffsetFromHeader = Math.min(0, rowOffsetFromHeader);
        }

        // moving up
        columnOffsetFromHeader += deltaY;
        // Same normalization as the horizontal case, using row heights and the first visible row.
        if(deltaY < 0) {
        	while(rows[indexOfFirstVisibleRow].getHeight() * zoomScale < Math.abs(columnOffsetFromHeader)) {
        		columnOffsetFromHeader += rows[indexOfFirstVisibleRow].getHeight() * zoomScale;
        		if(indexOfFirstVisibleRow+1 >= this.numRows) break;
            	indexOfFirstVisibleRow++;
        	}
        }
        // moving down
        else if (deltaY > 0) { 
        	while(indexOfFirstVisibleRow > 0 && columnOffsetFromHeader > 0) {
        		indexOfFirstVisibleRow = Math.max(0, indexOfFirstVisibleRow - 1);
        		columnOffsetFromHeader -= rows[indexOfFirstVisibleRow].getHeight() * zoomScale;
        	}
        	// At the first row the offset cannot go positive, so the sheet does not scroll past
        	// its top.
        	if(indexOfFirstVisibleRow == 0)
        		columnOffsetFromHeader = Math.min(0, columnOffsetFromHeader);
        }
	}

	public float getZoomScale() {
		return zoomScale;
	}

	/**
	 * Must be set before zoom, which reads these fields to keep this point fixed.
	 */
	public void setZoomFocusPoint(float x, float y) {
		zoomFocusX = x;
		zoomFocusY = y;
	}

	/**
	 * Truncates the float edges to ints; getCellMetaData returns null when no cell is selected or
	 * it lies off screen, so callers need a visible selected cell.
	 */
	public Rect getSelectedCellRect() {
		CellMetaData meta = getCellMetaData(rowIndexOfSelectedCell, columnIndexOfSelectedCell, zoomScale);
		return new Rect((int)meta.left, (int)meta.top, (int)(meta.left+meta.width), (int)(meta.top+meta.height));
	}

	/**
	 * Writes the static field, so the width applies to every Spreadsheet instance.
	 */
	public void setCanvasWidth(int width) {
		this.canvasWidth = width;
	}
	
	public void setCanvasHeight(int height) {
		this.canvasHeight = height;
	}

	/**
	 * Compares only the selection index that fits the type: both indices for content cells, the
	 * row index for row headers, the column index for column headers.
	 */
	public boolean isSelected(WeChartProtocolBuffer.CellType_PB cellType, int rowIndex, int columnIndex) {
		switch (cellType) {
			case TEXT_CELL:
			case IMAGE_CELL:
				if (rowIndexOfSelectedCell == rowIndex && columnIndexOfSelectedCell == columnIndex) {
					return true;
				}
				break;
			case ROW_HEADER_CELL:
				if (indexOfSelectedRow == rowIndex) {
					return true;
				}
				break;
			case COLUMN_HEADER_CELL:
				if (indexOfSelectedColumn == columnIndex) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}
}
