/*
 * Camera frames flow through onPreviewFrame, which runs zxing on each frame until one decodes,
 * then sets the result and finishes. The camera is opened in onResume (or once permission is
 * granted) and released in onPause. The preview needs both the camera and a created surface;
 * whichever of openCamera and surfaceCreated comes second starts it. The scanned flag makes the
 * result be set only once, even if more frames arrive before finish takes effect.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.utils.Constants;

import java.io.IOException;

/**
 * Reads a QR code from the camera preview frames (NV21; the luminance plane is decoded with
 * zxing). With the extra typeScan "login" the text "login;password" goes back as result 10010
 * (Constants.QR_LOGIN_REQUEST_CODE) in the String[] QR_LOGIN_PARAMS {login, password}; otherwise
 * the text (e.g. "geo:lat,lon", as AddPointActivity's QR image holds it) goes back as result
 * 10006 (Constants.QR_REQUEST_CODE) in QR_COORDINATES.
 */
@SuppressWarnings("deprecation")
public class QrScannerActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QrScannerActivity";
    /**
     * Checked in onRequestPermissionsResult so that answers to other requests are ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    private SurfaceHolder surfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; tells openCamera whether it can start
     * the preview itself.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    /**
     * Taken from the camera's preview size at open; they size the luminance source, so they must
     * match the frame buffers.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Never cleared, so this screen returns at most one result.
     */
    private boolean scanned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        surfaceHolder = ((SurfaceView) findViewById(R.id.surface_qr_preview)).getHolder();
        surfaceHolder.addCallback(this);
        // The camera is not opened here; onResume or the permission answer opens it.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (hasCameraPermission()) {
                openCamera();
            } else {
                // A denial closes the screen without setResult, so the caller receives
                // RESULT_CANCELED.
                finish();
            }
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // onResume and the permission callback can both call this, so a second call keeps the open
        // camera.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none; both that null and an exception lead to the toast below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera.open failed", e);
        }
        if (camera == null) {
            Toast.makeText(context, R.string.act_qr_no_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Rotates only the on-screen preview for portrait; the frame bytes given to onPreviewFrame
        // keep the sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            // Only logged; without a started preview, no frames arrive and nothing is decoded.
            Log.e(TAG, "Camera preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before release so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The preview is not stopped here; onPause releases the camera.
        surfaceReady = false;
    }

    /**
     * Called on the main thread for each preview frame; a frame without a readable QR code is
     * skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned || data == null) {
            return;
        }
        // Only the first width×height bytes, the luminance plane of the NV21 buffer, are read; the
        // crop covers the whole frame, and false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No code found or not readable in this frame; the next frame is tried.
            return;
        } finally {
            // Runs on both paths, so nothing from this attempt carries over to the next frame.
            reader.reset();
        }
        scanned = true;
        Log.d(TAG, "QR: " + text);
        Intent result = new Intent();
        if ("login".equals(getIntent().getStringExtra("typeScan"))) {
            // A limit of 2 splits at the first ';' only: "user;pa;ss" gives {"user", "pa;ss"}, and
            // text without ';' gives a one-element array with no password entry.
            result.putExtra("QR_LOGIN_PARAMS", text.split(";", 2));
            setResult(Constants.QR_LOGIN_REQUEST_CODE, result);
        } else {
            result.putExtra("QR_COORDINATES", text);
            // Any other or missing typeScan takes this branch with the raw text.
            setResult(Constants.QR_REQUEST_CODE, result);
        }
        finish();
    }
}
