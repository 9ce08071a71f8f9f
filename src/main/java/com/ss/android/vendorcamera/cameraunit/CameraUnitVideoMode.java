/*
 * Sets up a video capture session and then its preview on the vendor camera. setSessionConfig
 * picks the video mode, a frame-rate range and optional AI night video, stabilization and HDR
 * features from mCameraSettings.mExtParameters. setPreviewParameter then applies matching
 * per-request settings. The two methods share mEnableSuperStabilization, so setSessionConfig has
 * to run before setPreviewParameter for the preview to use 60 fps after super stabilization was
 * applied. Each feature the device accepts is recorded as true in mFeatureParams, the bundle
 * passed to the constructor.
 */
package com.ss.android.vendorcamera.cameraunit;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;

import com.oplus.ocs.camera.CameraDevice;
import com.oplus.ocs.camera.CameraDeviceConfig;
import com.oplus.ocs.camera.CameraDeviceInfo;
import com.oplus.ocs.camera.CameraParameter;
import com.ss.android.vendorcamera.VendorCameraLog;
import com.ss.android.vendorcamera.VendorCameraSetting;

import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraUnitVideoMode extends CameraUnitCameraMode {
    public static final String TAG = "CameraUnitVideoMode";
    /**
     * Reset and possibly set only by setSessionConfig; setPreviewParameter reads it to choose
     * 60-60 over the requested range.
     */
    public boolean mEnableSuperStabilization = false;

    /**
     * Constructor of {@link CameraUnitVideoMode}.
     *
     * @param cameraDevice The instance of {@link CameraDevice} to use.
     * @param cameraDeviceInfo The instance of {@link CameraDeviceInfo} to get info from.
     * @param settings The {@link VendorCameraSetting} of the camera mode.
     * @param featureParams The bundle that records which features have been enabled.
     */
    public CameraUnitVideoMode(CameraDevice cameraDevice, CameraDeviceInfo cameraDeviceInfo,
                               VendorCameraSetting settings, Bundle featureParams) {
        super(cameraDevice, cameraDeviceInfo, settings, featureParams);
    }

    @Override
    public void setSessionConfig(CameraDeviceConfig.Builder configBuilder) {
        configBuilder.setMode("video_mode");
        // 设置录像模式param
        int[] videoFps = mCameraSettings.mExtParameters.getIntArray("video_fps");
        // 帧率无效或facing为2时使用默认30fps
        if (videoFps == null || videoFps.length < 2 || mCameraSettings.mFacing == 2) {
            // Example: a missing "video_fps" key, a one-element array such as {24}, or mFacing 2
            // even with {60, 60} all end up as 30-30.
            videoFps = new int[] { 30, 30 };
        }
        // Index 0 is the lower bound and index 1 the upper; extra elements are ignored, and a pair
        // such as {60, 30} makes the Range constructor throw.
        configBuilder.setParameter(CameraParameter.VIDEO_DYNAMIC_FPS, new Range<>(videoFps[0], videoFps[1]));
        VendorCameraLog.i(TAG, "setSessionConfig set VIDEO_DYNAMIC_FPS to " + Arrays.toString(videoFps));

        // 设置当前超级防抖状态为未开启
        mEnableSuperStabilization = false;
        // With no device info, only the mode and frame rate are configured and no feature flag is
        // written to mFeatureParams.
        if (mCameraDeviceInfo != null) {
            //check whether AI_NIGHT_VIDEO_MODE support
            if (mCameraSettings.mExtParameters.getBoolean("enable_ai_night_video")) {
                // 设置AI夜景视频param
                boolean isSupportAINightVideoMode = mCameraDeviceInfo.isSupportConfigureParameter(
                        CameraParameter.AI_NIGHT_VIDEO_MODE);
                if (isSupportAINightVideoMode) {
                    configBuilder.setParameter(CameraParameter.AI_NIGHT_VIDEO_MODE, 1);
                    // The bundle flag is written only after support is confirmed, so it records
                    // what was applied, not what was requested.
                    mFeatureParams.putBoolean("enable_ai_night_video", true);
                    VendorCameraLog.i(TAG, "setSessionConfig, AI_NIGHT_VIDEO_MODE is set");
                } else {
                    VendorCameraLog.i(TAG, "setSessionConfig, AI_NIGHT_VIDEO_MODE is not support");
                }
            }

            // Super stabilization takes precedence: when its key is true,
            // "enable_video_stabilization" is never read, even if super stabilization turns out to
            // be unsupported.
            if (mCameraSettings.mExtParameters.getBoolean("enable_super_Stabilization")) {
                // The range list is fetched before the support check but is only searched when the
                // parameter is supported.
                List<String> pars = mCameraDeviceInfo.getConfigureParameterRange(
                        CameraParameter.VIDEO_STABILIZATION_MODE);
                boolean isSupportVideoStabilization = mCameraDeviceInfo.isSupportConfigureParameter(
                        CameraParameter.VIDEO_STABILIZATION_MODE);
                if (isSupportVideoStabilization) {
                    //开启超级防抖
                    if (pars.contains("super_stabilization")) {
                        // This branch also sets VIDEO_DYNAMIC_FPS a second time, to 60-60, after
                        // the range chosen at the top of the method.
                        configBuilder.setParameter(
                                CameraParameter.VIDEO_STABILIZATION_MODE, "super_stabilization");
                        //开启超级防抖时配置为60fps
                        configBuilder.setParameter(CameraParameter.VIDEO_DYNAMIC_FPS, new Range<>(60, 60));
                        //设置当前超级防抖状态为开启
                        mEnableSuperStabilization = true;
                        mFeatureParams.putBoolean("enable_super_Stabilization", true);
                        VendorCameraLog.i(TAG, "setSessionConfig, SUPER_STABILIZATION is set");
                    } else {
                        VendorCameraLog.i(TAG, "setSessionConfig, SUPER_STABILIZATION is not support");
                    }
                } else {
                    VendorCameraLog.i(TAG, "setSessionConfig, VIDEO_STABILIZATION_MODE is not support");
                }
            } else if (mCameraSettings.mExtParameters.getBoolean("enable_video_stabilization")) {
                List<String> pars = mCameraDeviceInfo.getConfigureParameterRange(
                        CameraParameter.VIDEO_STABILIZATION_MODE);
                boolean isSupportVideoStabilization = mCameraDeviceInfo.isSupportConfigureParameter(
                        CameraParameter.VIDEO_STABILIZATION_MODE);
                if (isSupportVideoStabilization) {
                    //开启一般防抖
                    if (pars.contains("video_stabilization")) {
                        configBuilder.setParameter(
                                CameraParameter.VIDEO_STABILIZATION_MODE, "video_stabilization");
                        mFeatureParams.putBoolean("enable_video_stabilization", true);
                        VendorCameraLog.i(TAG, "setSessionConfig, VIDEO_STABILIZATION is set");
                    } else {
                        VendorCameraLog.i(TAG, "setSessionConfig, VIDEO_STABILIZATION is not support");
                    }
                } else {
                    VendorCameraLog.i(TAG, "setSessionConfig, VIDEO_STABILIZATION_MODE is not support");
                }
            }
            // HDR is checked separately from stabilization, so it can be requested together with
            // either stabilization option.
            if (mCameraSettings.mExtParameters.getBoolean("enable_video_hdr")) {
                boolean isSupportVideo3HDRMode = mCameraDeviceInfo.isSupportConfigureParameter(
                        CameraParameter.VIDEO_3HDR_MODE);
                if (isSupportVideo3HDRMode) {
                    VendorCameraLog.i(TAG, "setSessionConfig, VIDEO_3HDR_MODE support");
                    configBuilder.setParameter(CameraParameter.VIDEO_3HDR_MODE, "on");
                    mFeatureParams.putBoolean("enable_video_hdr", true);
                    VendorCameraLog.i(TAG, "setSessionConfig, VIDEO_3HDR_MODE is set");
                } else {
                    VendorCameraLog.i(TAG, "setSessionConfig, VIDEO_3HDR_MODE is not support");
                }
            }
        }
    }

    @Override
    public void setPreviewParameter() {
        // The base call resets exposure compensation to 0 before the frame-rate range is chosen
        // from the stabilization state.
        super.setPreviewParameter();
        // 如果当前开启超级防抖,开启预览的时候同步设置60fps
        if (mEnableSuperStabilization) {
            mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(60, 60));
        } else {
            // 设置录像模式param
            int[] videoFps = mCameraSettings.mExtParameters.getIntArray("video_fps");
            // 帧率无效或facing为2时使用默认30fps
            if (videoFps == null || videoFps.length < 2 || mCameraSettings.mFacing == 2) {
                videoFps = new int[] { 30, 30 };
            }
            // Uses the same fallback as setSessionConfig, so preview and session ranges agree when
            // super stabilization is off; CameraUnitSlowMotionMode calls this method and then sets
            // 240-240.
            mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(videoFps[0], videoFps[1]));
            VendorCameraLog.i(TAG, "setPreviewParameter set CONTROL_AE_TARGET_FPS_RANGE to "
                    + Arrays.toString(videoFps));
        }
        // Calling equals on the literal means a null mVendorCameraID gives false, so flip is
        // enabled only for "front_main".
        mCameraDevice.setParameter(CameraParameter.CAPTURE_FLIP_MODE_ENABLE,
                "front_main".equals(mCameraSettings.mVendorCameraID));
        List<Integer> focusParameterList;

        // 仅在设备支持时设置对焦模式2
        if (mCameraDeviceInfo != null &&
                (focusParameterList = mCameraDeviceInfo.getPreviewParameterRange(CameraParameter.FOCUS_MODE)) != null
                && focusParameterList.contains(2)){
            // Focus mode 2 is set only when the preview parameter range lists it; otherwise the
            // focus mode is left as it was.
            mCameraDevice.setParameter(CameraParameter.FOCUS_MODE, 2);
        }
    }
}
