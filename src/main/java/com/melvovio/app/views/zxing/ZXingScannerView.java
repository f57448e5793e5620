package com.melvovio.app.views.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.google.zxing.Result;
import com.melvovio.app.utils.AppConfig;

import me.dm7.barcodescanner.core.CameraWrapper;

/**
 * Camera preview that decodes barcodes and QR codes, built on the barcodescanner library's view.
 * On top of the library it opens the camera itself through CameraUtil (back or front, switchable),
 * can tell whether that camera has a flash, and keeps its result handler across a stop and start,
 * so restarting the camera is enough to scan the next code. Without a camera the view stays empty
 * and every call is a no-op.
 */
public class ZXingScannerView extends me.dm7.barcodescanner.zxing.ZXingScannerView {

    /**
     * Receives each decoded code on the main thread. The preview pauses after a result until the
     * camera is started again.
     */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private Camera camera;
    private boolean useFrontCamera;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(final ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        registerResultHandler();
    }

    private void registerResultHandler() {
        final ResultHandler handler = resultHandler;
        // The library forgets its handler after each result; it gets a fresh wrapper every time.
        super.setResultHandler(handler == null ? null : new me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler() {
            @Override
            public void handleResult(Result rawResult) {
                handler.handleResult(rawResult);
            }
        });
    }

    /**
     * Chooses the camera the next start opens: the back camera when the device has one, else the
     * front camera.
     */
    public void initCamera() {
        useFrontCamera = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK) < 0
                && findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    /**
     * Opens the chosen camera and starts the preview and decoding. A camera that is already open
     * is released first.
     */
    @Override
    public void startCamera() {
        stopCamera();
        int facing = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera opened = useFrontCamera ? CameraUtil.openFrontCamera() : CameraUtil.openBackCamera();
        if (opened == null) {
            AppConfig.DebugLog.log("Scanner", "No camera could be opened");
            return;
        }
        camera = opened;
        setupCameraPreview(CameraWrapper.getWrapper(opened, findCameraId(facing)));
        registerResultHandler();
    }

    @Override
    public void stopCamera() {
        super.stopCamera();
        // The library has released the camera.
        camera = null;
    }

    /**
     * Changes between the back and the front camera; a running preview restarts on the other one.
     */
    public void switchCamera() {
        useFrontCamera = !useFrontCamera;
        if (camera != null) {
            startCamera();
        }
    }

    /**
     * True when the open camera has a flash that can be switched on.
     */
    public boolean isFlashAvailable() {
        return CameraUtil.isFlashAvailable(camera);
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }
}
