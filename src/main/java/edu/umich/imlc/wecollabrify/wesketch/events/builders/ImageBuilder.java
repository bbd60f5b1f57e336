package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawImage;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class ImageBuilder extends SketchEventBuilder {

    /** Image Event */
    private String imageId = null;
    private boolean resizing = false;
    private boolean repositioning = false;
    private Rect resizingRect = new Rect();

    //Drawing
    private Paint brush = new Paint();

    public ImageBuilder(Globals gv_, EditSlideActivity esa_) {
        super(gv_, esa_);
        setDefaultImageLocation();
    }

    public void setDefaultImageLocation() {
    }

    @Override
    public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX, int translateY) {
        try {
            // Load image
            FileInputStream fis = aContext.openFileInput(imageId);
            Bitmap imageBitmap;
            try {
                imageBitmap = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }


            // Distort image to fit draw area (src -> dst)
            Rect src = new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
            // Stretches the whole image into boundingRect, so resizing the rect distorts the image
            // rather than cropping it.
            c.drawBitmap(imageBitmap, src, boundingRect, brush);

            // Recycle bitmap => free memory (can't use object anymore)
            imageBitmap.recycle();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ------------------- TOOL FEEDBACK EVENTS -------------------

    @Override
    public void touchDown(PointF point) {
        // Resize handle around the bottom right corner
        resizingRect.set(boundingRect.right - 200, boundingRect.bottom - 200, boundingRect.right + 200, boundingRect.bottom + 200);
        resizing = resizingRect.contains((int) point.x, (int) point.y);

        // Resize takes priority; repositioning is only set when the touch misses the handle but
        // lands inside the image.
        if (!resizing)
            repositioning = boundingRect.contains((int) point.x, (int) point.y);

        touchDown.x = point.x;
        touchDown.y = point.y;
    }

    @Override
    public void touchMove(ArrayList<PointF> touchHistory) {
        // Most recent move
        int numTouchEvents = touchHistory.size();
        PointF lastMove = touchHistory.get(numTouchEvents-1);

        if (resizing) {
            // Moving left (past the left edge)
            if (lastMove.x < boundingRect.left) {
                boundingRect.right = boundingRect.left;
                boundingRect.left = (int) lastMove.x;
            } else
                boundingRect.right = (int) lastMove.x;

            // Moving up
            if (lastMove.y < boundingRect.top) {
                boundingRect.bottom = boundingRect.top;
                boundingRect.top = (int) lastMove.y;
            } else
                boundingRect.bottom = (int) lastMove.y;

        } else if (repositioning) {

            // Move bounding rect
            int deltaX = (int) (touchDown.x - lastMove.x);
            int deltaY = (int) (touchDown.y - lastMove.y);
            boundingRect.set(boundingRect.left - deltaX, boundingRect.top - deltaY, boundingRect.right - deltaX, boundingRect.bottom - deltaY);
            // The next move is measured from here, so the image keeps to the finger.
            touchDown.x = lastMove.x;
            touchDown.y = lastMove.y;

        }
    }

    @Override
    public void touchUp(PointF point) {

    }

    @Override
    public boolean clear() {
        setDefaultImageLocation();
        return false;
    }

    // ------------------- TOOL BUILDER METHODS -------------------

    @Override
    public SketchEvent build() {
        // No image was saved, so there is nothing to add.
        if (imageId == null)
            return null;

        // userId should already be attached, via gv.userId
        EventDrawImage eai = new EventDrawImage(
                -1, // userEventNum
                esa.getCurrentSlide().getId(), // slideId
                esa.fileMeta.getId(), // fileMetaId
                imageId,
                gv.userId,
                gv
        );
        // The event is drawn where the image is shown.
        eai.boundingRect.set(boundingRect);

        // Add image to slide's events
        esa.getCurrentSlide().addEvent(eai, true);
        eai.save();

        // Update screen
        esa.updateScreen(false);

        return eai;
    }


    public void onAddImageButtonPressed(Uri imageURI, Context context) {

        Bitmap bitmap;
        // Set again only once the chosen image is saved, so a failed add leaves no image to build.
        imageId = null;

        try {
            InputStream imageStream = context.getContentResolver().openInputStream(imageURI);
            bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            // Not an image that can be decoded
            if (bitmap == null)
                return;

            // Generate unique ID
            UUID uuid = UUID.randomUUID();
            // Prefixing the slide id ties the stored file name to the slide; the random UUID keeps
            // names distinct per added image.
            String newImageId = esa.getCurrentSlide().getId() + uuid.toString();

            // Save Image
            FileOutputStream fos = context.openFileOutput(
                    newImageId,
                    Context.MODE_PRIVATE
            );
            try {
                // Saved as PNG at quality 100; PNG ignores the quality value and is lossless.
                if (bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        fos
                ))
                    imageId = newImageId;
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
