package com.melvovio.app.views.zxing;

import android.hardware.Camera;

import com.melvovio.app.utils.AppConfig;

import java.util.List;

/**
 * Static helpers for opening a device camera and probing its flash; every open method returns null
 * instead of throwing.
 */
public class CameraUtil {

	/**
	 * Tries to open the back camera
	 * 
	 * @return a {@link Camera} or null if anything went wrong
	 */
	protected static Camera openBackCamera() {
		int numberOfCameras = Camera.getNumberOfCameras();

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Only the first camera with the wanted facing that opens is returned; later matches are
		// tried only if earlier ones throw.
		for(int camIdx = 0; camIdx < numberOfCameras; camIdx++){
			Camera.getCameraInfo(camIdx, cameraInfo);

			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
				try {
					// First open and release the default camera, then open this one by index
					Camera camera = null;
					try {
						camera = Camera.open();
					} catch (Exception e) {
						// ignored, the camera is opened by index below
					} catch (Throwable t) {
						Camera.open(camIdx);
						// Non-Exception throwables still propagate after the by-index attempt,
						// which leaves its camera unreleased.
						throw t;
					}
					if (camera != null) {
						// The default camera must be released before opening by index, or the
						// second open fails while it is held.
						camera.release();
					}

					camera = Camera.open(camIdx);
					if (camera != null) {
						return camera;
					}
				} catch (Exception e) {
					AppConfig.DebugLog.log("CameraUtil", "Error while opening back camera : " + e.getMessage());
				}
			}
		}

		// Reached when there are no cameras, none faces back, or every matching open failed.
		return null;
	}

	/**
	 * Tries to open the front facing camera
	 * 
	 * @return a {@link Camera} or null if no front camera could be opened
	 */
	protected static Camera openFrontCamera() {
		int numberOfCameras = Camera.getNumberOfCameras();

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for(int camIdx = 0; camIdx < numberOfCameras; camIdx++){
			Camera.getCameraInfo(camIdx, cameraInfo);

			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				try {
					// First open and release the default camera, then open this one by index
					Camera camera = null;
					try {
						camera = Camera.open();
					} catch (Exception e) {
						// ignored, the camera is opened by index below
					} catch (Throwable t) {
						Camera.open(camIdx);
						throw t;
					}
					if (camera != null) {
						camera.release();
					}

					// An open failure here is logged and the loop moves on to the next
					// front-facing camera.
					camera = Camera.open(camIdx);
					if (camera != null) {
						return camera;
					}
				} catch (Exception e) {
					AppConfig.DebugLog.log("CameraUtil", "Error while opening front camera : " + e.getMessage());
				}
			}
		}

		return null;
	}

	/**
	 * Tells if the camera supports a flash mode other than {@link Camera.Parameters#FLASH_MODE_OFF}.
	 */
	public static boolean isFlashAvailable(Camera camera) {
		boolean isAvailable = false;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			// A null current flash mode is taken as a device without flash, before the supported
			// list is read.
			if (params.getFlashMode() == null) {
				// The device does not have a flash feature
				return false;
			}
			List<String> supportedModes = params.getSupportedFlashModes();
			// A list holding only the off mode counts as no flash, so callers never toggle a flash
			// that cannot light.
			if (supportedModes == null || supportedModes.isEmpty()
					|| (supportedModes.size() == 1 && supportedModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
				// The device does not support any flash mode
				return false;
			}
			isAvailable = true;
		}
		return isAvailable;
	}
}
