/*
 * Shared base for row and column headers. It holds the resize-dot geometry in unscaled pixels and
 * a filled, anti-aliased black paint at alpha 128 of 255, so the dots are drawn half transparent.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

public class HeaderCell extends TextCell
{
    protected final int NUM_RESIZE_BUTTON_CIRCLES              = 3;
    protected final int RESIZE_BUTTON_CIRCLE_RADIUS            = 3;
    protected final int RESIZE_BUTTON_CIRCLE_PADDING           = 2;
    protected final int DISTANCE_BETWEEN_RESIZE_BUTTON_CIRCLE_CENTERS = 8;
    protected final int RESIZER_BUTTON_PADDING = 10;
    
    protected Paint paint;

    public HeaderCell(Context context)
    {
        super(context);
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setAlpha(128);
    }
}
