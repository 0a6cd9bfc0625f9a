/*
 * QR scanner screen built on the android.hardware.Camera API and ZXing. The camera is opened in
 * onResume once the permission is granted and released in onPause. The SurfaceHolder callbacks
 * track whether a surface exists, so the preview display is attached by whichever of startCamera
 * and surfaceCreated runs second. Frames reach onPreviewFrame as the preview callback; mDecoded
 * stops further decoding, and any reopening, after the first hit.
 */
package com.alronix.pawlink;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview and decodes each preview frame (NV21, the preview size from the camera
 * parameters) as a QR code. The first decoded text finishes with RESULT_OK and the extra
 * "qrcode"; back finishes with RESULT_CANCELED and no data.
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private SurfaceView mPreview;
    /**
     * True between surfaceCreated and surfaceDestroyed; startCamera attaches the display only
     * while it is true.
     */
    private boolean mHasSurface = false;
    private Camera mCamera = null;
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Latched by the first decoded frame, so frames still arriving before the finish are ignored
     * and the camera is never reopened.
     */
    private boolean mDecoded = false;
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mPreview = new SurfaceView(this);
        mPreview.getHolder().addCallback(this);
        setContentView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After finish() from a denial or a decode, this keeps onResume from asking again or
        // opening the camera.
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // A grant is followed by onResume again, which then opens the camera.
            requestPermissions(new String[] {android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // Releasing in onPause frees the camera for other apps; onResume opens it again.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without the camera there is nothing to scan with.
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // An interrupted request arrives with an empty grantResults array and is handled like
            // a denial.
            finish();
        }
    }

    // the camera opened in onResume, null while paused
    Camera getCamera() {
        return mCamera;
    }

    private void startCamera() {
        if (mCamera != null || mDecoded) {
            return;
        }
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when the device has none.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // in use by another app, or the camera service refused
            mCamera = null;
        }
        if (mCamera == null) {
            finish();
            return;
        }

        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }
        // Read after setParameters so the size matches what the camera delivers; onPreviewFrame
        // relies on it to read each frame.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;

        // Back cameras are mounted landscape; turn the preview upright for the portrait screen.
        mCamera.setDisplayOrientation(90);
        // The callback is set before startPreview so the first frames reach onPreviewFrame.
        mCamera.setPreviewCallback(this);
        if (mHasSurface) {
            setPreviewDisplay(mPreview.getHolder());
        }
        mCamera.startPreview();
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The callback is removed before release so that no frame is delivered for a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The preview may start before the surface exists; the display is then set once the surface
     * is created.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The luminance plane is the first width * height bytes of an NV21 frame.
        if (mDecoded || data == null || mPreviewWidth <= 0 || mPreviewHeight <= 0
                || data.length < mPreviewWidth * mPreviewHeight) {
            return;
        }
        // The source covers the whole frame unrotated; the final false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
                0, 0, mPreviewWidth, mPreviewHeight, false);
        Result result = null;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            // reset clears the reader's state between frames, after a hit and after a miss alike.
            mReader.reset();
        }
        if (result != null && result.getText() != null) {
            mDecoded = true;
            Intent intent = new Intent();
            intent.putExtra("qrcode", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
