// Host stand-in for android.view.SurfaceView's surface under Robolectric, whose own SurfaceView
// shadow gives no canvas and never creates the surface. This shadow backs the holder with a Bitmap of
// the view's size: lockCanvas draws into it, getSurfaceFrame gives its size, the callbacks get
// surfaceCreated and surfaceChanged when the view is laid out, and the view shows the bitmap when the
// window is drawn. Named in src/test/resources/robolectric.properties.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

	private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		realView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				holder.setSize(right - left, bottom - top);
			}
		});
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Shows the surface's content where the view is drawn (for screenshots of the window). */
	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		if (holder.bitmap != null) {
			canvas.drawBitmap(holder.bitmap, 0, 0, null);
		}
	}

	/** The surface of the view: a bitmap that exists once the view has a size. */
	private class BitmapSurfaceHolder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<>();
		private Bitmap bitmap;

		void setSize(int width, int height) {
			if (width <= 0 || height <= 0
					|| (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)) {
				return;
			}
			boolean created = bitmap == null;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (Callback callback : new ArrayList<>(callbacks)) {
				if (created) {
					callback.surfaceCreated(this);
				}
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		@Override
		public void addCallback(Callback callback) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			Canvas canvas = lockCanvas();
			if (canvas != null && dirty != null) {
				canvas.clipRect(dirty);
			}
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			realView.postInvalidate();
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public Surface getSurface() {
			// Always null in this stub, unlike Android, whose holder gives a Surface object.
			return null;
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		/**
		 * Ignored here, so the bitmap keeps the layout size, unlike Android, where this fixes the
		 * surface buffer size.
		 */
		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
