/*
 * Produces a tinted, blurred copy of a bitmap. It draws the source at one eighth scale with the
 * colour filter, blurs that small bitmap with a RenderScript intrinsic, then scales the result
 * back to the requested size.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public final class ImageUtils {

    public static Bitmap blurBitmap(Context context, Bitmap sentBitmap, int color, int width, int height) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(
                    width / 8, height / 8,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Drawing through a 1/8 scale shrinks the work for the blur; 1080 by 1920 becomes 135
            // by 240. Sizes under 8 give zero, which makes createBitmap throw and the method
            // return null.
            canvas.scale(1f / 8f, 1f / 8f);
            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // SRC_ATOP paints the colour over the source only where it has pixels, keeping the
            // source alpha.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(sentBitmap, 0, 0, paint);
            RenderScript rs = RenderScript.create(context);

            final Allocation input = Allocation.createFromBitmap(rs, bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            final Allocation output = Allocation.createTyped(rs, input.getType());
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            script.setInput(input);
            // 25 is the largest radius this intrinsic accepts.
            script.setRadius(25f);
            script.forEach(output);
            output.copyTo(bitmap);
            rs.destroy();
            Bitmap retBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            return retBitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
