/*
 * Builds a front-facing camera source, sizes the face overlay to one frame taken from it and marks
 * the face detected in that frame, then waits for the capture button. The button takes a picture.
 * Its bytes are decoded and saved under the logged-in user's "_croped" image file. The broadcast
 * goes out only when that save reports success, and the activity finishes either way.
 */
package activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fpt.radvideovoicecall.v5.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.FaceDetector;

import util.image.BitmapUtils;
import util.CallState;
import widget.face_tracker.FaceGraphic;
import widget.face_tracker.ui.camera.GraphicOverlay;

/**
 * Takes the avatar picture with the front camera, the tracked face marked on the preview. The
 * picture is saved where ProfileEditActivity reads it, and "fcall.profile.update.avatar" tells it
 * so.
 */
public class CaptureCameraActivity extends AppCompatActivity {

    private CameraSource cameraSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_camera);

        cameraSource = new CameraSource.Builder(this).setFacing(CameraSource.CAMERA_FACING_FRONT).build();
        Bitmap frame = cameraSource.getFrame();
        GraphicOverlay overlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
        // The overlay scales every graphic from these frame dimensions to its own size, so it
        // needs them before the face graphic draws; with a zero width or height it would draw
        // coordinates unscaled.
        overlay.setCameraInfo(frame.getWidth(), frame.getHeight(), cameraSource.getCameraFacing());
        FaceGraphic faceGraphic = new FaceGraphic(overlay);
        faceGraphic.face = new FaceDetector().detect(frame);
        overlay.add(faceGraphic);

        findViewById(R.id.btnCapture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraSource.takePicture(new CameraSource.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data) {
                        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (BitmapUtils.saveBitmap(picture, BitmapUtils.getImageFile(CallState.userLogin + "_croped"))) {
                            sendBroadcast(new Intent("fcall.profile.update.avatar"));
                        }
                        // Reached whether or not the save worked, so a failed capture just closes
                        // the screen without sending the broadcast.
                        finish();
                    }
                });
            }
        });
    }
}
