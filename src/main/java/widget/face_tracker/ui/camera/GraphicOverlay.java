/*
 * Holds a list of graphics and redraws each of them, in the order added, whenever the view draws;
 * setCameraInfo and add both post an invalidate so the change shows on the next frame. Each
 * Graphic keeps its overlay. Through translateX and translateY it maps preview coordinates to view
 * coordinates by the ratio of the view's size to the preview size given to setCameraInfo.
 */
package widget.face_tracker.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws its graphics, scaled from the preview's size to its
 * own.
 */
public class GraphicOverlay extends View {

    private final List<Graphic> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int getCameraFacing(GraphicOverlay overlay) {
        return overlay.facing;
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.facing = facing;
        postInvalidate();
    }

    public void add(Graphic graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }

    public abstract static class Graphic {

        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            // Example: a 640-wide preview on a 1280-wide view maps x = 100 to 200; before
            // setCameraInfo, previewWidth is 0 and x passes through unchanged, which also avoids
            // dividing by zero.
            return overlay.previewWidth == 0 ? x : x * overlay.getWidth() / overlay.previewWidth;
        }

        public float translateY(float y) {
            return overlay.previewHeight == 0 ? y : y * overlay.getHeight() / overlay.previewHeight;
        }
    }
}
