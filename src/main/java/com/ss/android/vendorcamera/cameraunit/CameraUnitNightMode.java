package com.ss.android.vendorcamera.cameraunit;

import android.os.Bundle;

import com.oplus.ocs.camera.CameraDevice;
import com.oplus.ocs.camera.CameraDeviceConfig;
import com.oplus.ocs.camera.CameraDeviceInfo;
import com.oplus.ocs.camera.CameraParameter;
import com.ss.android.vendorcamera.VendorCameraSetting;

import java.util.List;

/**
 * Night mode uses focus mode 1 like photo mode, not the 2 used by video modes.
 */
public class CameraUnitNightMode extends CameraUnitCameraMode {
    public static final String TAG = "CameraUnitNightMode";

    /**
     * Constructor of {@link CameraUnitNightMode}.
     *
     * @param cameraDevice The instance of {@link CameraDevice} to use.
     * @param cameraDeviceInfo The instance of {@link CameraDeviceInfo} to get info from.
     * @param settings The {@link VendorCameraSetting} of the camera mode.
     * @param featureParams The bundle that records which features have been enabled.
     */
    public CameraUnitNightMode(CameraDevice cameraDevice, CameraDeviceInfo cameraDeviceInfo,
                               VendorCameraSetting settings, Bundle featureParams) {
        super(cameraDevice, cameraDeviceInfo, settings, featureParams);
    }

    @Override
    public void setSessionConfig(CameraDeviceConfig.Builder configBuilder) {
        configBuilder.setMode("night_mode");
    }

    @Override
    public void setPreviewParameter() {
        super.setPreviewParameter();
        List<Integer> focusParameterList;

        // 仅在设备支持时设置对焦模式1
        if (mCameraDeviceInfo != null &&
                (focusParameterList = mCameraDeviceInfo.getPreviewParameterRange(CameraParameter.FOCUS_MODE)) != null
                && focusParameterList.contains(1)){
            // Set only when the device info is non-null and its preview focus range lists 1. In
            // every other case the focus mode is left unchanged.
            mCameraDevice.setParameter(CameraParameter.FOCUS_MODE, 1);
        }
    }
}
