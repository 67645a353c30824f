// Stand-in for play-services-vision's FaceDetector (not served): the face detector is a device
// service and is not rebuilt. It reports one face, a box of half the frame's width in its middle.
package com.google.android.gms.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class FaceDetector {

    public Face detect(Bitmap frame) {
        float width = frame.getWidth() / 2f;
        return new Face(new PointF((frame.getWidth() - width) / 2f, (frame.getHeight() - width) / 2f), width, width);
    }
}
