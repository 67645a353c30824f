package activity;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Receives the avatar bitmap and hands it to the UI thread before any view is touched.
 */
final class DetailContactActivity$1 extends BitmapImageViewTarget {

    final DetailContactActivity activity;

    DetailContactActivity$1(DetailContactActivity activity, ImageView view) {
        super(view);
        this.activity = activity;
    }

    @Override
    protected final void setResource(Bitmap resource) {
        Bitmap bitmap = resource;
        // runOnUiThread runs at once when already on the UI thread.
        this.activity.runOnUiThread(new DetailContactActivity$1$1(this, bitmap));
    }
}
