package activity;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Runs on the UI thread. It turns the loaded bitmap into a circular drawable and sets it on the
 * activity's avatar view.
 */
final class DetailContactActivity$1$1 implements Runnable {

    final Bitmap bitmap;
    final DetailContactActivity$1 target;

    DetailContactActivity$1$1(DetailContactActivity$1 target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(
                target.activity.getResources(), this.bitmap);
        round.setCircular(true);
        target.activity.avatar.setImageDrawable(round);
    }
}
