/*
 * Renders the spreadsheet held by the activity (`parent.ssheet`) on a `SurfaceView` and turns
 * touches into taps, pans, pinch zooms and header resizes. `init` must run before any surface
 * callback or touch, because it sets `parent`, `gv` and the scale detector and registers this view
 * for surface callbacks. `onTouchEvent` passes every event to the `ScaleGestureDetector` first.
 * The down and move events set the flags `panInProgress`, `zoomInProgress`, `resizingColumn` and
 * `resizingRow`, which `ACTION_UP` reads to decide what the gesture was. During a gesture, frames
 * are drawn without cell contents; the sheet is drawn in full when the gesture ends, and a
 * finished resize is sent to the session and saved to the database.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;

public class SpreadsheetViewController extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Marks that no finger is tracked; set on up and cancel.
	 */
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Pinch factors within 1% of 1.0 are ignored; for example, a factor of 1.005 differs by 0.005,
	 * so `onScale` returns false.
	 */
	private static final float ZOOM_TOLERANCE = 0.01f;
	/**
	 * `onScale` clamps the zoom to the range from `MIN_ZOOM` to `MAX_ZOOM`.
	 */
	private static float MAX_ZOOM = 5.0f;
	private static float MIN_ZOOM = 2.0f;
	/**
	 * Pixels that a single finger must move in x or y within one move before the drag becomes a
	 * pan.
	 */
	private final float TOUCH_TOLERANCE = 5f;
	  private SurfaceHolder mSurfaceHolder;
	  private SpreadsheetActivity parent;
	  private ScaleGestureDetector mScaleDetector;
	  /**
	   * Point from which the next move's `dx` and `dy` are measured.
	   */
	  private PointF lastTouch = new PointF(0f, 0f);
	  private int mActivePointerId;
	  private boolean panInProgress = false;
	  private boolean zoomInProgress = false;
	  /**
	   * Set on `ACTION_DOWN` and cleared on `ACTION_UP`; while set, moves resize the selected
	   * header instead of panning.
	   */
	  private boolean resizingColumn = false;
	  private boolean resizingRow = false;
	  /**
	   * Supplies the database through `myDB()`.
	   */
	  private Globals gv;

	  public SpreadsheetViewController (Context context) {
		  super (context);
	  }
 
	  public SpreadsheetViewController (Context context, AttributeSet attrs) {
		  super (context, attrs);
	  }

	  public SpreadsheetViewController (Context context, AttributeSet attrs, int defStyle) {
		  super (context, attrs, defStyle);
	  }
	  
	  @Override
	  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		  // Full redraw after a change in the surface's size or format.
		  draw(true);
	  }
	  
	  @Override
	  public boolean onTouchEvent (MotionEvent event) {
		  
		  // The detector sees each event before the switch, so `isInProgress()` and the listener's
		  // `zoomInProgress` are current when the cases test them.
		  mScaleDetector.onTouchEvent(event);
		  
		  // Without an index these are the coordinates of pointer index 0.
		  final float x = event.getX();
		  final float y = event.getY();
		  float dx = 0;
		  float dy = 0;
		  
		  final int action = event.getAction();
		  int currpointerIndex;
		  int pointerId;
		  int pointerIndex;
		  
		  // The mask strips the pointer-index bits that multi-touch actions carry.
		  switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mActivePointerId = event.getPointerId(0);
		        // A resize starts only when that column or row is already selected and the touch
		        // lands on its resizer handle; otherwise the gesture becomes a tap or a pan.
		        resizingColumn = parent.ssheet.isColumnSelected() && parent.ssheet.collidesWithSelectedColumnHeaderResizer(x, y);
		        resizingRow = parent.ssheet.isRowSelected() && parent.ssheet.collidesWithSelectedRowHeaderResizer(x, y);
			break;

			case MotionEvent.ACTION_UP:
				mActivePointerId = INVALID_POINTER_ID;
				// Resizes are checked before zoom and pan, so releasing a resize never counts as a
				// tap.
				if (resizingColumn) {
					int columnIndexBeingResized = parent.ssheet.getSelectedColumnIndex();
					// The final width is broadcast once per gesture, not on each move.
					if (parent.inSession()) {
						WeChartProtocolBuffer.ResizeColumnEvent_PB.Builder resizeColumnEvent = WeChartProtocolBuffer.ResizeColumnEvent_PB.newBuilder();
						WeChartProtocolBuffer.ColumnMetaData_PB.Builder columnMetaPB = WeChartProtocolBuffer.ColumnMetaData_PB.newBuilder();
						columnMetaPB.setIndex(columnIndexBeingResized);
						columnMetaPB.setWidth(parent.ssheet.getColumnWidth(columnIndexBeingResized));
						resizeColumnEvent.setColumnMeta(columnMetaPB);
						parent.sendData(WeChartProtocolBuffer.WeChartEventType_PB.RESIZE_COLUMN, resizeColumnEvent.build().toByteString());
					}
					// The width is saved locally whether or not a session is active.
					gv.myDB().updateColumnMetaData(parent.fileMeta.getId(), columnIndexBeingResized, parent.ssheet.getColumnWidth(columnIndexBeingResized));
					draw(true);
				}
				else if (resizingRow) {
					int rowIndexBeingResized = parent.ssheet.getSelectedRowIndex();
					if (parent.inSession()) {
						WeChartProtocolBuffer.ResizeRowEvent_PB.Builder resizeRowEvent = WeChartProtocolBuffer.ResizeRowEvent_PB.newBuilder();
						WeChartProtocolBuffer.RowMetaData_PB.Builder rowMetaPB = WeChartProtocolBuffer.RowMetaData_PB.newBuilder();
						rowMetaPB.setIndex(rowIndexBeingResized);
						rowMetaPB.setHeight(parent.ssheet.getRowHeight(rowIndexBeingResized));
						resizeRowEvent.setRowMeta(rowMetaPB);
						parent.sendData(WeChartProtocolBuffer.WeChartEventType_PB.RESIZE_ROW, resizeRowEvent.build().toByteString());
					}
					gv.myDB().updateRowMetaData(parent.fileMeta.getId(), rowIndexBeingResized, parent.ssheet.getRowHeight(rowIndexBeingResized));
					draw(true);
				}
				else if (zoomInProgress || mScaleDetector.isInProgress()) {
					// nothing to do when a zoom gesture ends
				}
				else if (panInProgress) {
					// Replaces the fast frames drawn during the drag with a full one.
					draw(true);
				}
				else {
				  	// `setSelected` reports whether the tap hit something selectable at x, y. The
				  	// keyboard opens only for a single cell, not for a whole selected column or
				  	// row.
				  	boolean cellIsSelected = parent.ssheet.setSelected(x, y);
					if (cellIsSelected) {
						parent.setText(parent.ssheet.getSelectedText());						
						if (!parent.ssheet.isColumnSelected() && !parent.ssheet.isRowSelected()) {
							parent.showKeyboard(false);
						}
					}
					else {
						// A tap on nothing clears the edit text and hides the keyboard.
						parent.setText("");
						parent.hideKeyboard();
					}
					draw(true);
				}
				// Reset after every release, so the next gesture starts with no mode set.
				panInProgress = false;
				zoomInProgress = false;
				resizingRow = false;
				resizingColumn = false;
			break;
			case MotionEvent.ACTION_CANCEL:
				mActivePointerId = INVALID_POINTER_ID;
				// A cancelled gesture ends here as on ACTION_UP, so the next tap is not taken for
				// a pan or zoom.
				panInProgress = false;
				zoomInProgress = false;
			break;
			case MotionEvent.ACTION_POINTER_UP:
				// Extracts the index of the lifted pointer from the action bits; lifting the
				// second finger gives index 1.
				pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				pointerId = event.getPointerId(pointerIndex);
				if (pointerId == mActivePointerId) {
					// With two fingers down, tracking moves to whichever one stays.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					mActivePointerId = event.getPointerId(newPointerIndex);
					// The next move measures from the new pointer, not from the lifted one.
					lastTouch.set(event.getX(newPointerIndex), event.getY(newPointerIndex));
					return true;
				}
			break;
			case MotionEvent.ACTION_MOVE:
		          // Compute the total offset.
				currpointerIndex = event.findPointerIndex(mActivePointerId);

				// compute current x and y
				final float currX = event.getX(currpointerIndex);
				final float currY = event.getY(currpointerIndex);

				// compute distance
				dx = currX - lastTouch.x;
				dy = currY - lastTouch.y;
				
				// Once a pinch has begun, `zoomInProgress` stays true until up or cancel, so no
				// pan or resize happens in the rest of that gesture.
				if (!mScaleDetector.isInProgress() && !zoomInProgress) {
					if (resizingColumn) {
						// Dividing by the zoom converts screen pixels to sheet units; a 30 px drag
						// at zoom 3 widens the column by 10.
						parent.ssheet.resizeSelectedColumn(dx / parent.ssheet.getZoomScale());
						draw(false);
					}
					else if (resizingRow) {
						parent.ssheet.resizeSelectedRow(dy / parent.ssheet.getZoomScale());
						draw(false);
					}
					else if (panInProgress || event.getPointerCount() == 1 && (Math.abs(dx) > TOUCH_TOLERANCE || Math.abs(dy) > TOUCH_TOLERANCE)) {
						parent.ssheet.pan(dx, dy);
						panInProgress = true;
						draw(false);
					}
					else {
						// Below the tolerance lastTouch stays put, so a slow drag adds up until it pans.
						return true;
					}
				}
			break;
		  }
		  // Recorded on every event but a move below the tolerance or the tracked finger's lift, so
		  // the next move measures its delta from here.
		  lastTouch.set(x, y);
		  return true;
	}
	  
	  @Override
	  public void surfaceCreated(SurfaceHolder holder) {
		  draw(true);
	  }

	  @Override
	  protected void onSizeChanged (int w, int h, int oldw, int oldh) {	  
		  // These static fields give `Spreadsheet` the view's size.
		  Spreadsheet.canvasHeight = h;
		  Spreadsheet.canvasWidth = w;
		  super.onSizeChanged (w, h, oldw, oldh);
	  }
	  
	  @Override
	  public void surfaceDestroyed(SurfaceHolder holder) {
		  // nada
	  }

	  /**
	   * Must be called before the view is shown or touched. Registering the callback is what makes
	   * `surfaceCreated` draw the sheet.
	   */
	  public void init (SpreadsheetActivity parent_, Globals gv_) {
		  gv = gv_;
		  parent = parent_;
		  mScaleDetector = new ScaleGestureDetector(parent, new MyScaleListener());
		  mSurfaceHolder = getHolder();
		  mSurfaceHolder.addCallback(this);
	  }
	  
	  /**
	   * Clears to white and redraws the whole sheet; false skips cell contents for faster frames
	   * during gestures. Without a surface (the screen is not shown) nothing is drawn; surfaceCreated
	   * draws the sheet once there is one.
	   */
	  public void draw(boolean drawCellContents) {
		  Canvas canvas = mSurfaceHolder.lockCanvas();
		  if (canvas == null) {
			  return;
		  }
		  canvas.drawColor(Color.WHITE);
		  parent.ssheet.draw(canvas, drawCellContents);
		  mSurfaceHolder.unlockCanvasAndPost(canvas);
	  }
	  
	  /**
	   * Locks only the selected cell's rectangle, so only that area is repainted; if no canvas is
	   * returned, nothing is drawn.
	   */
	  public void drawSelectedCell() {
		  Canvas canvas = mSurfaceHolder.lockCanvas(parent.ssheet.getSelectedCellRect());
		  if (canvas == null) {
			  return;
		  }
		  parent.ssheet.drawSelectedCell(canvas);
		  mSurfaceHolder.unlockCanvasAndPost(canvas);
	  }
	  
	  /**
	   * Maps each pinch step onto the sheet's zoom scale.
	   */
	  private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		    
		    @Override
			public boolean onScale(ScaleGestureDetector detector) {
			   	boolean retVal = false;
			   	if (Math.abs(1.0 - detector.getScaleFactor()) > ZOOM_TOLERANCE) {
			   		float currZoomScale = parent.ssheet.getZoomScale();
			        // At zoom 3 with a factor of 1.1 the result is 3.3; at zoom 4 with a factor of
			        // 2 it is 8, which the next line clamps to 5.
			        currZoomScale *= detector.getScaleFactor();
	
			        // Don't let the object get too small or too large.
			        currZoomScale = Math.max(MIN_ZOOM, Math.min(currZoomScale, MAX_ZOOM));	
			        // Skips the redraw when the clamp leaves the zoom unchanged, such as when
			        // pinching out while already at 5.
			        if (currZoomScale != parent.ssheet.getZoomScale()) {
			        	parent.ssheet.zoom(currZoomScale);
			        	draw(false);
			        }
			        // Returning true makes the detector measure the next factor from here; false
			        // lets small changes add up until they pass the tolerance.
			        retVal = true;
			   }
			    return retVal;
		    }
		    
		    @Override
			public void onScaleEnd(ScaleGestureDetector detector) {
		    	// Draws the sheet in full once the pinch ends; `zoomInProgress` stays set until
		    	// the finger lifts.
		    	draw(true);
		    	super.onScaleEnd(detector);
		    }
	    	
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// The focus point anchors the zoom; returning true lets the pinch go on.
				zoomInProgress = true;
				parent.ssheet.setZoomFocusPoint(detector.getFocusX(), detector.getFocusY());
				return true;
			}
		}
}
