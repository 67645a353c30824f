/*
 * Draws rounded corner brackets around one detected face on a camera preview overlay. The public
 * volatile face field holds the face to draw. draw reads that field once and maps the face box
 * from camera image coordinates to the overlay, mirroring it for the front camera. It then strokes
 * an arc and two lines at each corner with the accent-colored paint.
 */
package widget.face_tracker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.fpt.radvideovoicecall.v5.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.Face;

import widget.face_tracker.ui.camera.GraphicOverlay;

/**
 * Draws corner brackets around a tracked face on a {@link GraphicOverlay}.
 */
public final class FaceGraphic extends GraphicOverlay.Graphic {

    private static final int[] PALETTE = new int[]{Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.WHITE, Color.YELLOW};
    /**
     * Shared by all instances: each construction advances it before use, so successive graphics
     * cycle through the seven colors, the first getting index 1 (cyan).
     */
    private static int colorIndex;
    public volatile Face face;
    public int trackingCount;
    private Paint labelPaint;
    private Paint boxPaint;
    private Paint cornerPaint;

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        colorIndex = (colorIndex + 1) % PALETTE.length;
        int color = PALETTE[colorIndex];
        boxPaint = new Paint();
        boxPaint.setColor(color);
        labelPaint = new Paint();
        labelPaint.setColor(color);
        labelPaint.setTextSize(40.0f);
        cornerPaint = new Paint();
        cornerPaint.setColor(ContextCompat.getColor(overlay.getContext(), R.color.colorAccent));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(5f);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Copied into a local once so a concurrent write to the field cannot change or null it
        // partway through drawing.
        Face face = this.face;
        if (face == null) {
            return;
        }
        // Box center in camera image coordinates: position x 100 and width 80 give 140.
        float x = face.getPosition().x + face.getWidth() / 2.0f;
        if (GraphicOverlay.getCameraFacing(overlay) == CameraSource.CAMERA_FACING_FRONT) { // mirror horizontally
            // Front-camera previews are mirrored, so the translated x is flipped against the
            // overlay width: translated 280 on a 1080-wide overlay becomes 800.
            x = (overlay.getWidth() - this.translateX(x));
        } else {
            x = this.translateX(x);
        }
        float y = translateY(face.getPosition().y + face.getHeight() / 2.0f);

        /*
         * Box dimensions
         */
        float half_width = translateX(face.getWidth() / 2.0f);
        float half_height = translateY(face.getHeight() / 2.0f);
        float left = x - half_width;
        float top = y - half_height;
        float bottom = y + half_height;
        float right = x + half_width;
        // The cast binds before the division, so this is integer division of the truncated width:
        // width 170.6 gives cornerLength 10 and length 42. Both stay in image units, untranslated.
        final int cornerLength = (int) face.getWidth() / 16;
        final int length = (int) face.getWidth() / 4;

        // top left corner
        canvas.drawArc(left, top, left + cornerLength * 2, top + cornerLength * 2, 180, 90, false, cornerPaint);
        // The quarter arc above has radius cornerLength and ends where these two lines begin. Each
        // line runs on to length from the corner, forming an L-shaped bracket.
        canvas.drawLine(left, top + cornerLength, left, top + length, cornerPaint);
        canvas.drawLine(left + cornerLength, top, left + length, top, cornerPaint);
        // top right corner
        canvas.drawArc(right - cornerLength * 2, top, right, top + cornerLength * 2, 270, 90, false, cornerPaint);
        canvas.drawLine(right, top + cornerLength, right, top + length, cornerPaint);
        canvas.drawLine(right - length, top, right - cornerLength, top, cornerPaint);
        // bottom left corner
        canvas.drawArc(left, bottom - 2 * cornerLength, left + cornerLength * 2, bottom, 90, 90, false, cornerPaint);
        canvas.drawLine(left, bottom - length, left, bottom - cornerLength, cornerPaint);
        canvas.drawLine(left + cornerLength, bottom, left + length, bottom, cornerPaint);
        // bottom right corner
        canvas.drawArc(right - cornerLength * 2, bottom - 2 * cornerLength, right, bottom, 0, 90, false, cornerPaint);
        canvas.drawLine(right, bottom - length, right, bottom - cornerLength, cornerPaint);
        canvas.drawLine(right - length, bottom, right - cornerLength, bottom, cornerPaint);
    }

}
