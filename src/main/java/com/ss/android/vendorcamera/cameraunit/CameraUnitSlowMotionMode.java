package com.ss.android.vendorcamera.cameraunit;

import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;

import androidx.annotation.RequiresApi;

import com.oplus.ocs.camera.CameraDevice;
import com.oplus.ocs.camera.CameraDeviceConfig;
import com.oplus.ocs.camera.CameraDeviceInfo;
import com.oplus.ocs.camera.CameraParameter;
import com.ss.android.vendorcamera.VendorCameraSetting;

import java.util.List;

/**
 * Inherits the video preview path but replaces the session setup entirely.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraUnitSlowMotionMode extends CameraUnitVideoMode {
    public static final String TAG = "CameraUnitSlowMotionMode";

    /**
     * Constructor of {@link CameraUnitSlowMotionMode}.
     *
     * @param cameraDevice The instance of {@link CameraDevice} to use.
     * @param cameraDeviceInfo The instance of {@link CameraDeviceInfo} to get info from.
     * @param settings The {@link VendorCameraSetting} of the camera mode.
     * @param featureParams The bundle that records which features have been enabled.
     */
    public CameraUnitSlowMotionMode(CameraDevice cameraDevice, CameraDeviceInfo cameraDeviceInfo,
                               VendorCameraSetting settings, Bundle featureParams) {
        super(cameraDevice, cameraDeviceInfo, settings, featureParams);
    }

    /**
     * Does not call super, so AI night video, stabilization and 3-HDR are never configured.
     * mEnableSuperStabilization therefore stays false.
     */
    public void setSessionConfig(CameraDeviceConfig.Builder configBuilder) {
        configBuilder.setMode("slowvideo_mode");

        // 读取的帧率未被使用, 慢动作固定为240fps
        int[] videoFps = mCameraSettings.mExtParameters.getIntArray("video_fps");
        configBuilder.setParameter(CameraParameter.VIDEO_DYNAMIC_FPS, new Range<>(240, 240));
    }

    public void setPreviewParameter() {
        // The video preview setup runs first and already sets flip, focus mode 2 and an fps range
        // taken from video_fps. The 240 range below must come after it to replace that range.
        super.setPreviewParameter();
        mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(240, 240));

        // Flip is on only for the vendor camera id "front_main"; any other id, or null, turns it
        // off.
        mCameraDevice.setParameter(CameraParameter.CAPTURE_FLIP_MODE_ENABLE,
                "front_main".equals(mCameraSettings.mVendorCameraID));
        List<Integer> focusParameterList;

        // 仅在设备支持时设置对焦模式2
        if (mCameraDeviceInfo != null &&
                (focusParameterList = mCameraDeviceInfo.getPreviewParameterRange(CameraParameter.FOCUS_MODE)) != null
                && focusParameterList.contains(2)){
            mCameraDevice.setParameter(CameraParameter.FOCUS_MODE, 2);
        }
    }
}
