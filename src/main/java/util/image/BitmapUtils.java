/*
 * Loads images as small, upright bitmaps and handles their files on disk. decodeSampledBitmap
 * reads the file's dimensions first and picks a power-of-two sample size with
 * calculateInSampleSize for a 200×200 target. It then decodes the file, reads the EXIF orientation
 * and turns the result with rotateBitmap. saveBitmap writes a bitmap as JPEG to a file that
 * getImageFile can name inside a subfolder of the public Pictures directory, and deleteRecursive
 * removes single files or whole folders.
 */
package util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils
{
    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * target. For example, height 1000 and width 800 with a 200×200 target give halves of 500 and
     * 400. At size 1, 500>200 and 400>200, so the size doubles to 2. At size 2, 400/2=200 is not
     * above 200, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;

            // Any image over the target on either side is sampled at least by 2. For example,
            // height 300 and width 150 never enter the loop, and the size is raised from 1 to 2.
            if(inSampleSize == 1) inSampleSize = 2;
        }
        Log.e("height", String.valueOf(height));
        Log.e("width", String.valueOf(width));
        Log.e("inSampleSize", String.valueOf(inSampleSize));
        return inSampleSize;
    }

    /**
     * Rotates about the centre. The input is recycled only when createBitmap returns a new object,
     * so after a non-zero angle the caller must use the returned bitmap and not the one passed in.
     */
    public static final Bitmap rotateBitmap(Bitmap bitmap, int angle)
    {
        if (angle == 0 || bitmap == null) return bitmap;
        Bitmap rotatedBitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (bitmap != rotatedBitmap)
        {
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(String imagePath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; its return
        // value is not needed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);// Calculate inSampleSize

        options.inSampleSize = calculateInSampleSize(options, 200, 200);

        options.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel instead of 4 and keeps no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        // A file that can't be decoded gives null, and that null is returned as is.
        if (bitmap != null)
        {
            ExifInterface exif;
            try
            {
                exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                Log.e("rotate", String.valueOf(orientation));
                // EXIF orientations 3, 6 and 8 are plain 180°, 90° and 270° clockwise turns. The
                // value 1 and mirrored values leave the bitmap as decoded.
                switch (orientation)
                {
                    case 3:
                        bitmap = rotateBitmap(bitmap, 180);
                        break;
                    case 6:
                        bitmap = rotateBitmap(bitmap, 90);
                        break;
                    case 8:
                        bitmap = rotateBitmap(bitmap, 270);
                        break;
                    default:
                        break;
                }
            }
            catch (IOException e)
            {
                // If the EXIF data can't be read, the decoded bitmap is still returned, just
                // unrotated.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Writes JPEG at quality 100. Returns false when the bitmap can't be encoded or opening or
     * writing the stream throws.
     */
    public static boolean saveBitmap(Bitmap bitmap, File destFile)
    {
        boolean result = false;
        try
        {
            FileOutputStream out = new FileOutputStream(destFile);
            // result is set only after close, so a failing close yields false even when compress
            // succeeded.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            result = written;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only builds a path; the file itself is not created. For example, "42" gives IMG_42.jpg in
     * the subfolder. Returns null when the folder is missing and mkdirs fails.
     */
    public static File getImageFile(String fileName)
    {
        File imageFile = null;
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fcall");
        if (!folder.exists() && !folder.mkdirs()) return null;
        imageFile = new File(folder.getPath() + File.separator + "IMG_" + fileName + ".jpg");
        return imageFile;
    }

    /**
     * Goes depth-first, deleting children before their folder, because a non-empty directory can't
     * be deleted. The &= keeps deleting the remaining children after a failure and still reports
     * false. A path that doesn't exist returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.exists())
        {
            boolean isSucceed = true;
            if (fileOrDirectory.isDirectory())
            {
                File[] children = fileOrDirectory.listFiles();
                // A folder whose contents can't be listed can't be emptied.
                if (children == null) return false;
                for (File child : children)
                    isSucceed &= deleteRecursive(child);
                isSucceed &= fileOrDirectory.delete();
            }

            // Once a folder has been deleted, isFile is false, so this second delete only runs for
            // plain files.
            if (fileOrDirectory.isFile())
                isSucceed &= fileOrDirectory.delete();
            if (!isSucceed) Log.e("Delete", "Delete failed;");
            return isSucceed;
        }
        else
        {
            Log.e("Delete", "File does not exist.");
            return false;
        }
    }
}
