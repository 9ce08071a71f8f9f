package com.ss.android.vendorcamera.cameraunit;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.oplus.ocs.camera.CameraDevice;
import com.oplus.ocs.camera.CameraDeviceConfig;
import com.oplus.ocs.camera.CameraDeviceInfo;
import com.oplus.ocs.camera.CameraParameter;
import com.ss.android.vendorcamera.VendorCameraSetting;

import java.util.List;

/**
 * TargetApi only silences lint; nothing here checks the API level at runtime.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraUnitImageMode extends CameraUnitCameraMode {
    public static final String TAG = "CameraUnitImageMode";

    /**
     * Constructor of {@link CameraUnitImageMode}.
     *
     * @param cameraDevice The instance of {@link CameraDevice} to use.
     * @param cameraDeviceInfo The instance of {@link CameraDeviceInfo} to get info from.
     * @param settings The {@link VendorCameraSetting} of the camera mode.
     * @param featureParams The bundle that records which features have been enabled.
     */
    public CameraUnitImageMode(CameraDevice cameraDevice, CameraDeviceInfo cameraDeviceInfo,
                               VendorCameraSetting settings, Bundle featureParams) {
        super(cameraDevice, cameraDeviceInfo, settings, featureParams);
    }

    @Override
    public void setSessionConfig(CameraDeviceConfig.Builder configBuilder) {
        configBuilder.setMode("photo_mode");
    }

    @Override
    public void setPreviewParameter() {
        // Exposure compensation is reset before the focus mode is chosen.
        super.setPreviewParameter();
        List<Integer> focusParameterList;

        // 仅在设备支持时设置对焦模式1
        if (mCameraDeviceInfo != null &&
                (focusParameterList = mCameraDeviceInfo.getPreviewParameterRange(CameraParameter.FOCUS_MODE)) != null
                && focusParameterList.contains(1)){
            // Reached only when the device info is non-null and its preview focus range lists 1. A
            // null info or a null range skips this without an exception and leaves the focus mode
            // as it was.
            mCameraDevice.setParameter(CameraParameter.FOCUS_MODE, 1);
        }
    }

}
