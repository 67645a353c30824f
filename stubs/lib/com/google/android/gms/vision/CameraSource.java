// Stand-in for play-services-vision's CameraSource (not served): the camera is a device and is not
// rebuilt. Its frame is a plain grey picture of the requested size; takePicture hands it on as JPEG.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class CameraSource {

    public static final int CAMERA_FACING_FRONT = 1;

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private final int facing;
    private final Bitmap frame;

    private CameraSource(int facing, int width, int height) {
        this.facing = facing;
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
    }

    public int getCameraFacing() {
        return facing;
    }

    public Bitmap getFrame() {
        return frame;
    }

    /**
     * This stub calls back at once with the grey frame as JPEG at quality 90; the library's
     * takePicture also takes a shutter callback and captures from the camera.
     */
    public void takePicture(PictureCallback callback) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        callback.onPictureTaken(jpeg.toByteArray());
    }

    public static class Builder {
        private int facing;
        private int width = 640;
        private int height = 480;

        public Builder(Context context) {
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(facing, width, height);
        }
    }
}
