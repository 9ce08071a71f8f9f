package com.ss.android.vendorcamera.cameraunit;

import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;

import com.oplus.ocs.camera.CameraDevice;
import com.oplus.ocs.camera.CameraDeviceConfig;
import com.oplus.ocs.camera.CameraDeviceInfo;
import com.ss.android.vendorcamera.VendorCameraSetting;

/**
 * Base for one vendor camera mode. Subclasses pick the session mode and parameters in
 * setSessionConfig, then tune the repeating preview in setPreviewParameter.
 */
public abstract class CameraUnitCameraMode {
    public static final String TAG = "CameraUnitCameraMode";
    public CameraDevice mCameraDevice;
    public CameraDeviceInfo mCameraDeviceInfo;
    public VendorCameraSetting mCameraSettings;
    public Bundle mFeatureParams;

    /**
     * Constructor of {@link CameraUnitCameraMode}.
     *
     * @param cameraDevice The instance of {@link CameraDevice} to use.
     * @param cameraDeviceInfo The instance of {@link CameraDeviceInfo} to get info from.
     * @param settings The {@link VendorCameraSetting} of the camera mode.
     * @param featureParams The bundle that records which features have been enabled.
     */
    public CameraUnitCameraMode(CameraDevice cameraDevice, CameraDeviceInfo cameraDeviceInfo,
                               VendorCameraSetting settings, Bundle featureParams) {
        mCameraDevice = cameraDevice;
        mCameraSettings = settings;
        mCameraDeviceInfo = cameraDeviceInfo;
        mFeatureParams = featureParams;
    }

    /**
     * Set session config for each camera mode.
     *
     * @param configBuilder The {@link CameraDeviceConfig.Builder} to get session config
     *                      of each camera mode.
     */
    public abstract void setSessionConfig(CameraDeviceConfig.Builder configBuilder);

    /**
     * Subclasses call this first, so exposure compensation goes back to 0 before their own preview
     * settings. mCameraDevice is used without a null check, so it must be set.
     */
    public void setPreviewParameter() {
        // 预览时将曝光补偿重置为0
        mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
    }
}
