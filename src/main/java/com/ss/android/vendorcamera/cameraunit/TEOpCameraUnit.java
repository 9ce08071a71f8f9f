/*
 * Adapts a vendor camera-unit SDK to the VendorCameraBase interface. A static CameraUnitClient is
 * authenticated once; each instance then picks a camera type string for the requested facing and
 * mode, opens it, and drives preview, capture and feature toggles through a CameraDevice. Open,
 * internal camera switches and synchronous authentication are blocking for the caller: each closes
 * mCameraOpenLock, starts the asynchronous SDK call, and waits up to 2500 ms for a callback on the
 * background thread to open the lock again. A mode object (video, photo, night or slow motion)
 * adds its session and preview settings inside startCapture, which configures the stream and moves
 * the state to 4. Feature changes are stored in mFeatureParams and mirrored in
 * mCameraSetting.mExtParameters; changes that need a new stream set mShouldReCreateStream and are
 * applied by afterSetFeatureRestart, while the others re-issue the preview request through
 * startPreview.
 */
package com.ss.android.vendorcamera.cameraunit;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.oplus.ocs.base.common.ConnectionResult;
import com.oplus.ocs.base.common.api.OnConnectionFailedListener;
import com.oplus.ocs.base.common.api.OnConnectionSucceedListener;
import com.oplus.ocs.camera.CameraDevice;
import com.oplus.ocs.camera.CameraDeviceConfig;
import com.oplus.ocs.camera.CameraDeviceInfo;
import com.oplus.ocs.camera.CameraParameter;
import com.oplus.ocs.camera.CameraPictureCallback;
import com.oplus.ocs.camera.CameraPreviewCallback;
import com.oplus.ocs.camera.CameraRecordingCallback;
import com.oplus.ocs.camera.CameraStateCallback;
import com.oplus.ocs.camera.CameraUnit;
import com.oplus.ocs.camera.CameraUnitClient;
import com.ss.android.vendorcamera.VendorActionStateCallback;
import com.ss.android.vendorcamera.VendorBufferCallback;
import com.ss.android.vendorcamera.VendorCameraBase;
import com.ss.android.vendorcamera.VendorCameraEvents;
import com.ss.android.vendorcamera.VendorCameraFocusSettings;
import com.ss.android.vendorcamera.VendorCameraFrame;
import com.ss.android.vendorcamera.VendorCameraLog;
import com.ss.android.vendorcamera.VendorCameraSetting;
import com.ss.android.vendorcamera.VendorGyro;
import com.ss.android.vendorcamera.VendorSurfaceManager;
import com.ss.android.vendorcamera.VendorSurfaceWrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Camera state values used here: 0 after reset, 1 while opening, 2 once onCameraOpened fires, 4
 * once startCapture has started preview, and 6 when openCamera throws. Public operations check
 * these values before they touch the device.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class TEOpCameraUnit extends VendorCameraBase {


    public static final String TAG = "TEOpCameraUnit";
    /**
     * Milliseconds passed to ConditionVariable.block, both for the synchronous authentication wait
     * and for every camera-open wait. When it elapses, the caller reports -428 instead of waiting
     * forever.
     */
    public static final int OPEN_CAMERA_TIME_OUT = 2500;

    /**
     * Shared by all instances and written by the authentication listeners on the background
     * thread. create reuses sCameraUnitClient only while this is true, and the synchronous path
     * returns null when it is still false after the wait.
     */
    public static boolean sbAuthSuccess = false;
    /**
     * Hand-off between caller threads and SDK callbacks: it is closed before an asynchronous
     * request and opened by whichever callback ends it, whether success, failure, error or
     * disconnect. The caller then waits on it with a timeout. Because failure callbacks open it
     * too, a block that returns true does not by itself mean the camera opened.
     */
    public final ConditionVariable mCameraOpenLock = new ConditionVariable();
    /**
     * Started in the constructor and stopped only by destroy. Its handler receives authentication,
     * camera state and preview callbacks, not only authentication ones, so all of those run off
     * the caller's thread.
     */
    public HandlerThread mBackgroundThread;
    public Handler mBackgroundHandler;

    /**
     * Handler supplied to open. It is used to register the gyro listener and to deliver picture
     * callbacks, while device and preview callbacks go to the background handler.
     */
    public Handler mCameraHandler;

    //system camera 设备
    public CameraDevice mCameraDevice;
    /**
     * Capabilities for the current camera type and mode. onCameraOpened and switchMode set it and
     * reset clears it; together with mCameraDevice and the client, it decides isDeviceReady.
     */
    public CameraDeviceInfo mCameraDeviceInfo;

    //统一回调接口
    public VendorCameraEvents mVendorCameraEvents;
    /**
     * Stored by init. The picture callback returns early when this is null, so images and capture
     * failures are then dropped without any report.
     */
    public VendorBufferCallback mVendorPictureCallback;
    public VendorActionStateCallback mVendorActionStateCallback;

    /**
     * SDK mode string derived from VendorCameraSetting.mMode by getCameraUnitMode. It chooses the
     * mode object, the camera lookup, and which stream configs startCapture adds.
     */
    public String mModeType = "video_mode";
    /**
     * Source of the preview, capture and video surfaces. startCapture and startPreview read it on
     * every call, so init must set it before preview starts.
     */
    public VendorSurfaceManager mSurfaceManager;

    /**
     * Static, so one client is shared by every instance; create fills it. getCameraDeviceInfo
     * returns null while it is null, which makes the capability queries return null or empty
     * results.
     */
    public static CameraUnitClient sCameraUnitClient;
    /**
     * Mode-specific helper, rebuilt whenever the device opens or the mode changes. startCapture
     * calls it, so it must be set before preview; it is not replaced when mModeType matches none
     * of the four known strings.
     */
    public CameraUnitCameraMode mMode;
    /**
     * Optional, set through setGyro. setFocus registers mGyroListener on it only when it is
     * non-null.
     */
    public VendorGyro mVendorGyro;
    /**
     * Latest SENSOR_SENSITIVITY from preview metadata. It holds -1 until a frame reports the key,
     * and again whenever a frame lacks it.
     */
    public int mCurrentISOValue = -1;

    //特性改变后是否需要重建预览流
    public boolean mShouldReCreateStream = false;
    //当ai夜景视频或者superstabilization打开时需要内部处理切换主摄与卫星摄像头逻辑
    public boolean mSwitchCameraInternally = false;

    /**
     * Builds an instance and makes sure the shared client exists. A client is fetched again when
     * none exists or when an earlier authentication did not succeed; if that yields null, the new
     * instance's background thread is stopped and null is returned. On the asynchronous path the
     * client comes back before authentication finishes, so sbAuthSuccess may still be false when
     * the caller goes on.
     */
    public static VendorCameraBase create(Context context) {
        VendorCameraLog.i(TAG, "create camera unit...sCameraUnitClient = " + sCameraUnitClient + ", sbAuthSuccess = " + sbAuthSuccess);

        TEOpCameraUnit instance = new TEOpCameraUnit();

        if (sCameraUnitClient == null || !sbAuthSuccess) {
            // The authentication listeners registered here capture this instance. Later
            // authentication results therefore report through this instance's events and lock,
            // even when other instances reuse the client.
            sCameraUnitClient = instance.getCameraClient(context);
            if (sCameraUnitClient == null) {
                instance.destroy();
                return null;
            }
        }
        return instance;
    }

    /**
     * The background thread is started first because getCameraClient registers its listeners on
     * mBackgroundHandler. Each instance owns one such thread until destroy.
     */
    public TEOpCameraUnit() {

        //init background threead
        mBackgroundThread = new HandlerThread("authentication-thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

    }

    /**
     * Only logs the recording state reported by the SDK.
     */
    public CameraRecordingCallback mCameraRecordingCallback = new CameraRecordingCallback() {
        @Override
        public void onRecordingResult(CameraRecordingResult recordingResult) {
            super.onRecordingResult(recordingResult);
            VendorCameraLog.i(TAG, "recordingResult = " + recordingResult.getRecordingState());
        }
    };

    /**
     * setFocus registers this listener after a focus request with focusMode 2. On a change it
     * resets exposure compensation to 0, sets FOCUS_MODE 2 (which its log line calls continuous
     * focus) and re-issues preview, but only while the device is ready and in state 4. It then
     * unregisters itself in every case, so one focus request causes at most one such reset.
     */
    public final VendorGyro.GyroListener mGyroListener = new VendorGyro.GyroListener() {

        @Override
        public void onChange() {
            if (isDeviceReady() && 4 == mCameraState) {
                mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                mCameraDevice.setParameter(CameraParameter.FOCUS_MODE, 2);
                try {
                    startPreview(mSurfaceManager);
                } catch (IllegalArgumentException e) {
                    VendorCameraLog.e(TAG, "setFocus exception occurred: ", e);
                }
            }
            VendorCameraLog.i(TAG, "gyro onChange set focus mode to continuous focus.");

            if (mVendorGyro != null) {
                mVendorGyro.unregister(mGyroListener);
            }

        }
    };

    /**
     * 相机或设备的状态回调
     */
    public final CameraStateCallback mCameraStateCallback = new CameraStateCallback() {

        // Runs on the background thread. It marks state 2, keeps the device, loads its info for
        // the current mode and camera type, and builds the matching mode object before the lock is
        // released. A mode string outside the four known ones leaves the previous mMode in place.
        @Override
        public void onCameraOpened(CameraDevice cameraDevice) {
            super.onCameraOpened(cameraDevice);
            VendorCameraLog.i(TAG, "mCameraStateCallback onCameraOpened");
            setCameraState(2);
            mCameraDevice = cameraDevice;
            VendorCameraLog.i(TAG, "onCameraOpened, mSwitchCameraInternally = " + mSwitchCameraInternally);
            mCameraDeviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);

            if ("video_mode".equals(mModeType)) {
                mMode = new CameraUnitVideoMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);
            } else if ("photo_mode".equals(mModeType)) {
                mMode = new CameraUnitImageMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);
            } else if ("night_mode".equals(mModeType)) {
                mMode = new CameraUnitNightMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);
            } else if ("slowvideo_mode".equals(mModeType)) {
                mMode = new CameraUnitSlowMotionMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);
            }

            // Released only once device info and mode are set, so open returns with them ready.
            // During an internal switch the lock is not released here. It is released further
            // down, only after startCapture has rebuilt the preview on the new camera, so
            // switchCameraInternally returns with the preview already running.
            if (!mSwitchCameraInternally) {
                mCameraOpenLock.open();
            }

            // A normal open reports success (0) to the client. An internal switch reports nothing
            // upward and calls startCapture on the new device instead.
            if (!mSwitchCameraInternally && mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraOpened(0, String.valueOf(11));
            } else if (mSwitchCameraInternally) {
                //如果是内部switch camera起预览
                startCapture();
                mCameraOpenLock.open();
            }
        }

        @Override
        public void onSessionConfigured() {
            super.onSessionConfigured();
        }

        // Releases any waiting open so it returns at once instead of timing out, then reports -428
        // through onCameraOpened. The camera state is not changed here.
        @Override
        public void onSessionConfigureFail(CameraErrorResult result) {
            super.onSessionConfigureFail(result);
            VendorCameraLog.e(TAG, "mCameraStateCallback onSessionConfigureFail");
            mCameraOpenLock.open();
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraOpened(-428, String.valueOf(11));
            }
        }

        // During an internal switch the lock is not opened here, so the close of the old device
        // cannot end switchCameraInternally's wait early. That wait then ends only when the new
        // device opens or a failure callback fires.
        @Override
        public void onCameraClosed() {
            super.onCameraClosed();
            VendorCameraLog.i(TAG, "mCameraStateCallback onCameraClosed " + "mSwitchCameraInternally = " + mSwitchCameraInternally);
            if (!mSwitchCameraInternally) {
                mCameraOpenLock.open();
            }

        }

        // Only releases any waiter and logs. No state reset and no client event happen here.
        @Override
        public void onCameraDisconnected() {
            super.onCameraDisconnected();
            mCameraOpenLock.open();
            VendorCameraLog.e(TAG, "mCameraStateCallback onCameraDisconnected");
        }

        // Releases the waiter first so a blocked open or switch returns. It then tears the device
        // down with reset (state 0) and reports -401 with the SDK's error text.
        @Override
        public void onCameraError(CameraErrorResult result) {
            super.onCameraError(result);
            mCameraOpenLock.open();
            String errMsg = "mCameraStateCallback onCameraError, result: " + result.getErrorInfo();
            VendorCameraLog.e(TAG, errMsg);
            //if camera error, destroy camera instance and notify client a necessary message.
            reset();
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraError(-401, errMsg);
            }
        }
    };

    /**
     * 预览画面的回调
     */
    public final CameraPreviewCallback mCameraPreviewCallback = new CameraPreviewCallback() {

        // Runs for each preview result on the background thread. The sensitivity value is cast to
        // int only after a null check on the same key.
        @Override
        public void onPreviewMetaReceived(CameraPreviewResult metaResult) {
            if (metaResult != null) {
                mCurrentISOValue = metaResult.get(CaptureResult.SENSOR_SENSITIVITY) != null ? (int) metaResult.get(CaptureResult.SENSOR_SENSITIVITY) : -1;
            }
            super.onPreviewMetaReceived(metaResult);
        }
    };

    // 照片拍摄的回调接口
    public final CameraPictureCallback mPictureCallbackCallback = new CameraPictureCallback() {

        @Override
        public void onCaptureShutter(long timestamp) {
            super.onCaptureShutter(timestamp);
            VendorCameraLog.i(TAG, "onCaptureShutter");
        }

        @Override
        public void onCaptureMetaReceived(CameraPictureResult metaResult) {
            super.onCaptureMetaReceived(metaResult);
            VendorCameraLog.i(TAG, "onCaptureMetaReceived");
        }

        // Forwards the string form of the capture failure to onTakePictureError when a picture
        // callback is set.
        @Override
        public void onCaptureFailed(CameraPictureResult failureResult) {
            super.onCaptureFailed(failureResult);
            VendorCameraLog.e(TAG, "onCaptureFailed: " + failureResult.getCaptureFailure());
            if (mVendorPictureCallback == null) {
                return;
            }
            mVendorPictureCallback.onTakePictureError(failureResult.getCaptureFailure().toString());
        }

        // Wraps the SDK image in a VendorCameraFrame. JPEG stays JPEG and every other format is
        // labelled YUV420, the rotation is passed as 0, and the frame is reported with type 1.
        @Override
        public void onImageReceived(CameraPictureImage image) {
            super.onImageReceived(image);
            VendorCameraLog.i(TAG, "onImageReceived");
            if (mVendorPictureCallback == null) {
                return;
            }
            byte[] byteData = image.getImage();

            VendorCameraFrame.ETEPixelFormat eFormat;
            if (image.getFormat() == ImageFormat.JPEG) {
                eFormat = VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_JPEG;
            } else {
                eFormat = VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_YUV420;
            }
            VendorCameraFrame frame = new VendorCameraFrame(byteData, eFormat, image.getWidth(), image.getHeight(), 0);
            mVendorPictureCallback.onImageAvailable(1, frame);

        }


    };

    /**===================private function start====================*/

    private CameraUnitClient getCameraClient(@NonNull Context context) {
        // There are two authentication paths. When the SDK supports asynchronous authentication,
        // listeners are attached and the client is returned at once; sbAuthSuccess changes later
        // on the background thread. Otherwise the lock is closed, the listeners open it on success
        // or failure, and this thread blocks for up to 2500 ms. The client is kept only if
        // authentication succeeded, so a timeout or a failure returns null and create discards the
        // instance.
        if (CameraUnitClient.isSupportAsyncAuthenticate(context)) {
            final CameraUnitClient cameraUnitClient = CameraUnit.getCameraClient(context);
            if (cameraUnitClient == null) {
                return null;
            }
            cameraUnitClient
                    //当鉴权成功之后有回调
                    .addOnConnectionSucceedListener(new OnConnectionSucceedListener() {
                        @Override
                        public void onConnectionSucceed() {
                            sbAuthSuccess = true;
                            VendorCameraLog.i(TAG, "getCameraClient, AsyncAuthentication success!");
                        }
                    }, mBackgroundHandler)
                    //当鉴权失败之后有回调
                    .addOnConnectionFailedListener(new OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            sbAuthSuccess = false;
                            VendorCameraLog.e(TAG, "getCameraClient, AsyncAuthentication Failed!!!");
                            if (mVendorCameraEvents != null) {
                                mVendorCameraEvents.onCameraOpened(-428, String.valueOf(11));
                            }
                        }
                    }, mBackgroundHandler);
            return cameraUnitClient;
        }

        CameraUnitClient cameraUnitClient = null;
        // The lock is closed before the listeners are attached, so a result that arrives right
        // away still opens the lock this thread then waits on.
        mCameraOpenLock.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraUnitClient = CameraUnit.getCameraClient(context);
        }
        if (cameraUnitClient == null) {
            return null;
        }
        cameraUnitClient
                //当鉴权成功之后有回调
                .addOnConnectionSucceedListener(new OnConnectionSucceedListener() {
            @Override
            public void onConnectionSucceed() {
                VendorCameraLog.i(TAG, "getCameraClient, Authentication success.");
                sbAuthSuccess = true;
                mCameraOpenLock.open();
            }
        }, mBackgroundHandler)
                //当鉴权失败之后有回调
                .addOnConnectionFailedListener(new OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                VendorCameraLog.e(TAG, "getCameraClient, Authentication Failed!!!");
                sbAuthSuccess = false;
                mCameraOpenLock.open();
                if (mVendorCameraEvents != null) {
                    mVendorCameraEvents.onCameraOpened(-428, String.valueOf(11));
                }
            }
        }, mBackgroundHandler);

        // On timeout -428 is reported, but the code still falls through to the sbAuthSuccess
        // check, which decides the return value.
        if (!mCameraOpenLock.block(OPEN_CAMERA_TIME_OUT)) {
            VendorCameraLog.e(TAG, "getCameraClient, time out waiting to lock camera authentication.");
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraOpened(-428, String.valueOf(11));
            }
        }

        if (!sbAuthSuccess) {
            cameraUnitClient = null;
        }
        return cameraUnitClient;
    }

    /**
     * 判断当前设备的ID是否和模式匹配
     * @param cameraID 设备ID
     * @param modeType 相机模式
     * @return
     */
    private boolean isValidCameraId(String cameraID, String modeType) {
        // Returns true only when the client lists the camera type and that type's mode list
        // contains modeType. A null map or a missing entry gives false.
        Map<String, List<String>> modes = sCameraUnitClient.getAllSupportCameraMode();
        VendorCameraLog.d(TAG, "isValidCameraId, modeType: " + modeType + ", cameraId: " + cameraID + ", modes = " + modes);
        if (modes == null || modes.get(cameraID) == null || !modes.get(cameraID).contains(modeType)) {
            return false;
        }
        return true;
    }

    /**
     * 选择要使用的摄像头，返回摄像头标识符
     * @param facing 摄像头朝向
     * @param modeType 摄像头模式
     * @return 摄像头标识符
     */
    private String selectCamera(int facing, String modeType) {
        // Fixed mapping from facing code to camera type: 0 rear_main, 1 front_main, 2 rear_wide, 3
        // rear_tele, 5 rear_main_rear_wide, 8 rear_sat. Any other code, or a type that does not
        // list modeType, yields null. For example, facing 2 with video_mode returns rear_wide only
        // if rear_wide's mode list contains video_mode.
        VendorCameraLog.d(TAG, "selectCamera facing = " + facing + ", modeType = " + modeType);

        // 摄像头id列表
        Set<String> cameraList = sCameraUnitClient.getAllSupportCameraMode().keySet();
        if (null == cameraList || 0 == cameraList.size()) {
            VendorCameraLog.e(TAG, "selectCamera, Camera list is 0");
            return null;
        }

        // 返回值cameraType
        String cameraType;

        // 根据facing在相机列表中选择对应的cameraType
        if (0 == facing) {
            if (isValidCameraId("rear_main", modeType)) {
                cameraType = "rear_main";
            } else {
                cameraType = null;
            }
        } else if (1 == facing){
            if (isValidCameraId("front_main", modeType)) {
                cameraType = "front_main";
            } else {
                cameraType = null;
            }
        } else if (2 == facing){
            if (isValidCameraId("rear_wide", modeType)) {
                cameraType = "rear_wide";
            } else {
                cameraType = null;
            }
        } else if (3 == facing){
            if (isValidCameraId("rear_tele", modeType)) {
                cameraType = "rear_tele";
            } else {
                cameraType = null;
            }
        } else if (5 == facing){
            if (isValidCameraId("rear_main_rear_wide", modeType)) {
                cameraType = "rear_main_rear_wide";
            } else {
                cameraType = null;
            }
        } else if (8 == facing){
            if (isValidCameraId("rear_sat", modeType)) {
                cameraType = "rear_sat";
            } else {
                cameraType = null;
            }
        } else {
            cameraType = null;
        }

        VendorCameraLog.i(TAG, "selectCamera facing: " + facing + " cameraType: " + cameraType);
        return cameraType;
    }

    /**
     * selectCamera
     * @return 判断鉴权流程状态
     *         0. success
     *        -1. fail
     *
     */
    private int selectCamera() {

        //搜索鉴权成功的摄像头
        String cameraId = selectCamera(mCameraSetting.mFacing, mModeType);
        // When nothing matches the requested facing, this falls back to whichever type the
        // client's key set yields first. Only rear_main and front_main are accepted as fallbacks,
        // and they overwrite mFacing with 0 or 1. Any other first key makes open fail with -1, and
        // mVendorCameraID has already been overwritten by then.
        if ("".equals(cameraId) || cameraId == null) {
            VendorCameraLog.w(TAG, "selectCamera, could not find available camera id");

            //use the first.
            Set<String> cameraList = sCameraUnitClient.getAllSupportCameraMode().keySet();
            if (cameraList.isEmpty()) {
                VendorCameraLog.w(TAG, "selectCamera, no supported camera.");
                return -1;
            }
            mCameraSetting.mVendorCameraID = (String) cameraList.toArray()[0];

            if ("rear_main".equals(mCameraSetting.mVendorCameraID)) {
                mCameraSetting.mFacing = 0;
            } else if ("front_main".equals(mCameraSetting.mVendorCameraID)) {
                mCameraSetting.mFacing = 1;
            } else {
                VendorCameraLog.w(TAG, "Unknown facing.");
                return -1;
            }

        } else {
            mCameraSetting.mVendorCameraID = cameraId;
        }

        return 0;
    }

    /**
     * Tears the device down without notifying the client: it unregisters the gyro listener, stops
     * preview, closes the device and returns to state 0. mMode, mCameraSetting and mFeatureParams
     * are kept, so a later open or switch reuses the same settings.
     */
    private void reset() {
        VendorCameraLog.i(TAG, "reset");
        if (mVendorGyro != null) {
            mVendorGyro.unregister(mGyroListener);
        }
        if (mCameraDevice != null) {
            mCameraDevice.stopPreview();
            mCameraDevice.close(true);
            mCameraDevice = null;
        }
        setCameraState(0);
        mCameraDeviceInfo = null;
    }

    /**
     * get iso range.
     * @return 0: iso max
     *         1: iso min
     */
    private List<Long> getSupportedISORange(String cameraID, String modeType) {
        // Returns [max, min] as Longs only when the sensor range reaches at least 800 and goes
        // down to at most 100. For example, [50, 6400] gives [6400, 50], while [100, 640] gives an
        // empty list, as does missing device info.
        List<Long> supportedIso = new ArrayList<>();

        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(modeType, cameraID);
        if (deviceInfo == null) {
            return supportedIso;
        }
        Range<Integer> range = deviceInfo.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        //feasible iso range must more than 800 - 100
        if (range == null || range.getUpper() < 800 || range.getLower() > 100) {
            return supportedIso;
        }
        supportedIso.add(Long.valueOf(range.getUpper()));//iso max
        supportedIso.add(Long.valueOf(range.getLower()));//iso min

        VendorCameraLog.i(TAG, "getSupportedISORange, iso range = " + supportedIso);

        return supportedIso;
    }

    /**
     * 获取支持的闪光灯模式
     *
     * @return 支持的闪光灯模式
     */
    private List<Integer> getSupportedFlashMode(String cameraID, String modeType) {
        // Translates SDK flash strings to the client's codes: auto 0, off 1, on 2, torch 3.
        // Unknown strings are skipped, so the result can be shorter than the SDK list;
        // setFlashMode uses the reverse mapping.
        List<Integer> modes = new ArrayList<>();

        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(modeType, cameraID);
        if (deviceInfo == null) {
            return modes;
        }

        List<String> flashMode = deviceInfo.getPreviewParameterRange(CameraParameter.FLASH_MODE);
        if (flashMode == null) {
            VendorCameraLog.e(TAG, "getSupportedFlashMode failed, flash mode is not available");
            return new ArrayList<>();
        }

        for (int index = 0; index < flashMode.size(); index++) {

            String flash = flashMode.get(index);
            switch (flash) {
                case "on":
                    modes.add(2);
                    break;
                case "auto":
                    modes.add(0);
                    break;
                case "off":
                    modes.add(1);
                    break;
                case "torch":
                    modes.add(3);
                    break;
                default:
                    break;
            }

        }
        return modes;
    }

    /**
     * 获取可支持的顺序fps
     *
     * @return
     */
    private List<Range<Integer>[]> getAvailableFPSRanges(String cameraID, String modeType) {
        // Puts the whole CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES array in the list as its single
        // element, so callers unpack element 0. For example, ranges [15, 30] and [30, 30] come
        // back as one entry holding both. Missing info or an empty array gives an empty list.
        List<Range<Integer>[]> list = new ArrayList<>();
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(modeType, cameraID);
        if (deviceInfo == null) {
            return list;
        }
        Range<Integer>[] supportedFPSRanges = deviceInfo.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        VendorCameraLog.i(TAG, "getAvailableFPSRanges, supportedFPSRanges = " + Arrays.toString(supportedFPSRanges));
        if (supportedFPSRanges == null || supportedFPSRanges.length <= 0) {
            return list;
        }
        list.add(supportedFPSRanges);

        return list;
    }

    /**
     * Maps the client's numeric mode to an SDK mode string: 0 video_mode, 1 and 3 photo_mode, 4
     * night_mode, 5 slowvideo_mode. Any other value falls back to video_mode.
     */
    private String getCameraUnitMode(int mode) {
        String modType = "video_mode";
        switch (mode) {
            case 0:
                modType = "video_mode";
                break;
            case 5:
                modType = "slowvideo_mode";
                break;
            case 1:
            case 3:
                modType = "photo_mode";
                break;
            case 4:
                modType = "night_mode";
                break;
            default:
        }

        return modType;
    }

    /**
     * Re-issues the repeating preview request with every preview surface and the current device
     * parameters. Setters in this class call it right after setParameter. It needs mCameraDevice
     * and mCameraDeviceInfo to be set, and each caller catches the IllegalArgumentException it
     * declares and turns it into -1 or a log line.
     */
    private void startPreview(VendorSurfaceManager surfaceManager) throws IllegalArgumentException {
        VendorCameraLog.i(TAG, "startPreview");
        Map<String, Surface> surfaceMap = new HashMap<>();
        if (surfaceManager != null) {
            List<VendorSurfaceWrap> surfaceWrapList = surfaceManager.getPreviewSurfaceList();
            for (VendorSurfaceWrap surface : surfaceWrapList) {
                // Each surface is keyed by the first physical camera type in the device info.
                surfaceMap.put(mCameraDeviceInfo.getPhysicalCameraTypeList().get(0), surface.getSurface());
                VendorCameraLog.i(TAG, "startPreview add preview surface: " + surface.getSurface());
            }
        }

        //set orientation
        int sensorOrientation = mCameraDeviceInfo.get(CameraCharacteristics.SENSOR_ORIENTATION);
        mCameraDevice.setParameter(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);

        // Preview metadata goes to mCameraPreviewCallback on the background handler, which keeps
        // mCurrentISOValue up to date.
        mCameraDevice.startPreview(surfaceMap, mCameraPreviewCallback, mBackgroundHandler);
    }

    /**
     * Codes 1 to 4 pass through unchanged and anything else becomes 2, so the SDK always receives
     * one of these four surface types.
     */
    private int surfaceTypeTranslate(int sdkSurfaceType) {
        int opSurfaceType;
        switch (sdkSurfaceType) {
            case 1:
                opSurfaceType = 1;
                break;
            case 2:
                opSurfaceType = 2;
                break;
            case 3:
                opSurfaceType = 3;
                break;
            case 4:
                opSurfaceType = 4;
                break;
            default:
                opSurfaceType = 2;

        }
        return opSurfaceType;
    }

    /**
     * Device operations here check this readiness test first. It says nothing about the camera
     * state, so callers that need a running preview also check for state 4.
     */
    private boolean isDeviceReady() {
        return null != sCameraUnitClient && null != mCameraDevice && null != mCameraDeviceInfo;
    }

    /**
     * Builds the feature names for one camera type and mode. The wide-angle flag depends only on
     * whether rear_wide supports the mode, whatever cameraID is, and the flash flag depends on the
     * preview parameter. The rest depends on the mode: video checks stabilization, 3HDR and AI
     * night support, photo checks capture HDR, and night and slow video add their feature without
     * any check.
     */
    private List<String> getModeSupportedFeature(String cameraID, String modeType) {
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(modeType, cameraID);
        if (deviceInfo == null) {
            VendorCameraLog.e(TAG, "getModeSupportedFeature failed, deviceInfo is null");
            return new ArrayList<>();
        }

        List<String> supportedFeatures = new ArrayList<>();

        //广角
        Map<String, List<String>> allModes = sCameraUnitClient.getAllSupportCameraMode();
        if (allModes == null) {
            VendorCameraLog.e(TAG, "getModeSupportedFeature failed, getAllSupportCameraMode is null, cameraId = " + cameraID + " modeType = " + modeType);
            return new ArrayList<>();
        }
        if (allModes.get("rear_wide") != null && allModes.get("rear_wide").contains(modeType)) {
            supportedFeatures.add("device_support_wide_angle_mode");
        }

        //闪光灯模式
        boolean isSupportFlash = deviceInfo.isSupportPreviewParameter(CameraParameter.FLASH_MODE);
        if (isSupportFlash) {
            supportedFeatures.add("flash_mode");
        }


        switch (modeType) {
            case "video_mode":
                //判断视频防抖
                if (deviceInfo.isSupportConfigureParameter(CameraParameter.VIDEO_STABILIZATION_MODE)) {
                    List<String> modes = deviceInfo.getConfigureParameterRange(CameraParameter.VIDEO_STABILIZATION_MODE);

                    if (modes != null) {
                        if (modes.contains("super_stabilization")) {
                            supportedFeatures.add("enable_super_Stabilization");
                        }

                        if (modes.contains("video_stabilization")) {
                            supportedFeatures.add("enable_video_stabilization");
                        }
                    }
                }

                //支持视频hdr
                if (deviceInfo.isSupportConfigureParameter(CameraParameter.VIDEO_3HDR_MODE)) {
                    supportedFeatures.add("enable_video_hdr");
                }

                //支持AINightVideo
                boolean isAINightVideo = deviceInfo.isSupportConfigureParameter(CameraParameter.AI_NIGHT_VIDEO_MODE);
                if(isAINightVideo){
                    supportedFeatures.add("enable_ai_night_video");
                }

                break;
            case "photo_mode":
                //支持拍照hdr
                if (deviceInfo.isSupportPreviewParameter(CameraParameter.CAPTURE_HDR_MODE)) {
                    supportedFeatures.add("enable_capture_hdr");
                }
                break;
            case "night_mode":
                //超级夜景
                supportedFeatures.add("enable_capture_super_night");
                break;
            case "slowvideo_mode":
                //支持动态帧率
                supportedFeatures.add("video_fps");
                break;
            default:
                break;
        }
        return supportedFeatures;
    }

    /**
     * Synchronized on the instance, so lookups from caller threads and from onCameraOpened on the
     * background thread run one at a time. For multi_camera_mode, info that spans more than one
     * physical camera is replaced by the rear_main entry for that mode; other modes return the
     * client's answer unchanged.
     */
    private synchronized CameraDeviceInfo getCameraDeviceInfo(String modeType, String cameraID) {
        VendorCameraLog.d(TAG, "getCameraDeviceInfo, modeType = " + modeType + ", cameraType = " + cameraID);

        if (null == sCameraUnitClient) {
            return null;
        }
        CameraDeviceInfo cameraDeviceInfo = sCameraUnitClient.getCameraDeviceInfo(cameraID, modeType);

        if ("multi_camera_mode".equals(modeType)) {
            if (cameraDeviceInfo != null && cameraDeviceInfo.getPhysicalCameraTypeList().size() > 1) {
                cameraDeviceInfo = sCameraUnitClient.getCameraDeviceInfo("rear_main", "multi_camera_mode");
            }
        }
        VendorCameraLog.d(TAG, "getCameraDeviceInfo, deviceInfo = " + cameraDeviceInfo);

        return cameraDeviceInfo;
    }

    /**
     * 获取配置的特性
     *
     * @param params
     */
    private void getConfiguredFeatures(Map<String, String> params) {

        // Fills params with the stream-affecting features that the size queries must take into
        // account. In video mode on any camera except rear_sat, HDR and stabilization are added
        // except on front_main, and plain stabilization takes priority over super stabilization;
        // AI night video is added on front_main too. In slow video, a video_fps array such as [30,
        // 240] becomes the Range string "[30, 240]"; fewer than two entries add nothing.
        if (null != mCameraSetting && null != mCameraSetting.mExtParameters) {
            if ("video_mode".equals(mModeType) && !"rear_sat".equals(mCameraSetting.mVendorCameraID)) {
                if (!"front_main".equals(mCameraSetting.mVendorCameraID)) {
                    if (mCameraSetting.mExtParameters.getBoolean("enable_video_hdr")) {
                        params.put(CameraParameter.VIDEO_3HDR_MODE.getKeyName(), "on");
                    }

                    if (mCameraSetting.mExtParameters.getBoolean("enable_video_stabilization")) {
                        params.put(CameraParameter.VIDEO_STABILIZATION_MODE.getKeyName(), "video_stabilization");

                    } else if (mCameraSetting.mExtParameters.getBoolean("enable_super_Stabilization")) {
                        params.put(CameraParameter.VIDEO_STABILIZATION_MODE.getKeyName(), "super_stabilization");
                    }
                }
                //支持AINightVideo
                if(mCameraSetting.mExtParameters.getBoolean("enable_ai_night_video")){
                    params.put(CameraParameter.AI_NIGHT_VIDEO_MODE.getKeyName(), String.valueOf(1));
                }
            } else if ("slowvideo_mode".equals(mModeType)) {
                int[] fpss = mCameraSetting.mExtParameters.getIntArray("video_fps");
                if (fpss != null && fpss.length >= 2) {
                    params.put(CameraParameter.VIDEO_DYNAMIC_FPS.getKeyName(), new Range(fpss[0], fpss[1]).toString());
                }
            }
        }

        VendorCameraLog.d(TAG, "getConfiguredFeatures, features: " + params);

    }

    /**
     * 内部切换摄像头
     *
     * @param cameraId
     */
    private void switchCameraInternally(final String cameraId) {
        // Closes the current device and opens cameraId with the same settings. Callers set
        // mSwitchCameraInternally before moving to rear_main and clear it only after a switch back
        // to rear_sat returns, so in both directions onCameraOpened runs startCapture before
        // opening the lock. The wait lasts up to 2500 ms. A timeout reports -428 and resets the
        // device; an exception sets state 6, resets and reports -401.
        VendorCameraLog.i(TAG, "switchCameraInternally" + ", new camera type = " + cameraId + ", old camera type = " + mCameraSetting.mVendorCameraID);
        reset();
        mCameraOpenLock.close();
        try {
            setCameraState(1);
            // The camera type is updated before opening, so onCameraOpened looks up info for the
            // new camera and startCapture builds its configs for it.
            mCameraSetting.mVendorCameraID = cameraId;
            sCameraUnitClient.openCamera(cameraId, mCameraStateCallback, mBackgroundHandler);

            if (!mCameraOpenLock.block(OPEN_CAMERA_TIME_OUT)) {
                VendorCameraLog.w(TAG, "switchCameraInternally, Time out waiting to lock camera opening.");
                if (mVendorCameraEvents != null) {
                    mVendorCameraEvents.onCameraOpened(-428, String.valueOf(11));
                }
                reset();
            }
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "open camera exception occur", e);
            setCameraState(6);
            reset();
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraOpened(-401, String.valueOf(11));
            }
        }

    }

    /**
     * Reverse of getSupportedFlashMode's mapping: 0 auto, 1 off, 2 on, 3 torch, and any other code
     * becomes off. It returns -100 without touching the device when the current device info does
     * not list that string. Callers restart preview afterwards.
     */
    private int setFlashMode(int flashMode) {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setFlashMode, device is not ready.");
        }

        String mode;
        switch (flashMode) {
            case 1:
                mode = "off";
                break;
            case 2:
                mode = "on";
                break;
            case 0:
                mode = "auto";
                break;
            case 3:
                mode = "torch";
                break;
            default:
                mode = "off";
                break;
        }

        //判断是否支持
        List<String> supportedFlashMode = mCameraDeviceInfo.getPreviewParameterRange(CameraParameter.FLASH_MODE);
        if (supportedFlashMode == null || !supportedFlashMode.contains(mode)) {
            VendorCameraLog.e(TAG, "setFlashMode, flashMode: " + mode + " is not supported in System!");
            return -100;
        }
        mCameraDevice.setParameter(CameraParameter.FLASH_MODE, mode);

        return 0;
    }

    /**
     * Answers for the current camera type and mode. exposure_compensation is always true, each
     * other listed key checks the matching configure or preview parameter, and unknown keys give
     * false.
     */
    private boolean isFeatureSupported(String key) {
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if ("exposure_compensation".equals(key)) {
            return true;
        } else if ("enable_video_hdr".equals(key)) {
            return deviceInfo.isSupportConfigureParameter(CameraParameter.VIDEO_3HDR_MODE);
        } else if ("enable_ai_night_video".equals(key)) {
            return deviceInfo.isSupportConfigureParameter(CameraParameter.AI_NIGHT_VIDEO_MODE);
        } else if ("enable_video_stabilization".equals(key)) {
            return deviceInfo.isSupportConfigureParameter(CameraParameter.VIDEO_STABILIZATION_MODE);
        } else if ("video_fps".equals(key)) {
            return deviceInfo.isSupportConfigureParameter(CameraParameter.VIDEO_FPS);
        } else if ("flash_mode".equals(key)) {
            return deviceInfo.isSupportPreviewParameter(CameraParameter.FLASH_MODE);
        } else if ("enable_capture_hdr".equals(key)) {
            return deviceInfo.isSupportPreviewParameter(CameraParameter.CAPTURE_HDR_MODE);
        } else if ("portrait_bokeh_level".equals(key)) {
            return deviceInfo.isSupportPreviewParameter(CameraParameter.KEY_BLUR_LEVEL_RANGE);
        }
        return false;
    }

/**===================private function end====================*/

    /**
     * 打开相机
     *
     * @param handler 相机相关工作的线程handler
     * @param setting 相机配置参数
     * @return
     */
    @Override
    public int open(Handler handler, VendorCameraSetting setting) {
        // Blocking open. It returns -100 for a null setting, -108 when no client exists, the -1
        // from selectCamera when no usable camera type is found, and -401 on timeout or when
        // openCamera throws. A non-idle state is only logged. The state moves to 1 before the SDK
        // call, and success means only that some callback released the lock within 2500 ms.
        if(setting == null) {
            VendorCameraLog.e(TAG, "open camera failed, cameraSetting is null");
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraOpened(-401, String.valueOf(11));
            }
            return -100;
        }
        int ret = 0;
        VendorCameraLog.d(TAG, "open, camera mode = " + setting.mMode);
        if (null == sCameraUnitClient) {
            VendorCameraLog.e(TAG, "open, mCameraUnitClient is null.");
            return -108;
        }
        if (0 != mCameraState) {
            VendorCameraLog.i(TAG, "open, camera state is not idle, no need to open camera.");
        }
        mCameraHandler = handler;
        mCameraSetting = setting;
        setCameraState(1);
        // mModeType must be set before selectCamera, which checks the camera type against this
        // mode.
        mModeType = getCameraUnitMode(mCameraSetting.mMode);
        //选择要使用的相机标识符
        ret = selectCamera();
        if (ret != 0) {
            setCameraState(0);
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraOpened(-428, String.valueOf(11));
            }
            return ret;
        }

        // Closed right before openCamera, so the release from the state callback cannot be missed.
        mCameraOpenLock.close();

        try {
            sCameraUnitClient.openCamera(mCameraSetting.mVendorCameraID, mCameraStateCallback, mBackgroundHandler);

            if (!mCameraOpenLock.block(OPEN_CAMERA_TIME_OUT)) {
                VendorCameraLog.w(TAG, "open, time out waiting to lock camera opening.");
                setCameraState(0);
                if (mVendorCameraEvents != null) {
                    mVendorCameraEvents.onCameraOpened(-428, String.valueOf(11));
                }
                return -401;
            }

        } catch (Exception e) {
            VendorCameraLog.e(TAG, "open camera exception occur", e);
            setCameraState(6);
            reset();
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onCameraOpened(-401, String.valueOf(11));
            }
            return -401;
        }

        return 0;

    }

    /**
     * 初始化，启动相机时调用一次
     *
     * @param events 相机事件回调
     */
    @Override
    public void init(VendorCameraEvents events, VendorBufferCallback pictureCallback, VendorActionStateCallback actionStateCallback, VendorSurfaceManager surfaceManager) {
        // Stores the client callbacks and the surface manager. Call it before open: open reports
        // its result through these events, and startCapture reads the surface manager.
        mVendorCameraEvents = events;
        mSurfaceManager = surfaceManager;
        mVendorPictureCallback = pictureCallback;
        mVendorActionStateCallback = actionStateCallback;
    }

    /**
     * 获取支持的预览尺寸列表
     *
     * @param classType
     * @return
     */
    @Override
    public <T> List<Size> getSupportedPreviewSizes(@NonNull Class<T> classType) {
        // The size lists depend on the configured features. Video and slow video query video
        // sizes; other modes query preview sizes with query mode 2. It returns null, not an empty
        // list, when no device info is available.
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if (deviceInfo == null) {
            VendorCameraLog.e(TAG, "getSupportedPreviewSizes, deviceInfo is null");
            return null;
        }

        Map<String, String> params = new HashMap<>();
        getConfiguredFeatures(params);
        //预览尺寸查询模式
        int mode = 2;

        List<Size> sizeList;
        if ("video_mode".equals(mModeType) || "slowvideo_mode".equals(mModeType)) {
            sizeList = deviceInfo.getSupportVideoSize(params);
        } else {
            sizeList = deviceInfo.getSupportPreviewSize(mode, params);
        }

        return sizeList;
    }

    /**
     * 获取支持的拍照尺寸列表
     *
     * @return List<Size>
     */
    @Override
    public List<Size> getSupportedCaptureSizes(int format) {
        // Returns the SDK's picture sizes, filtered by the same configured features as the preview
        // query, or null when no device info exists.
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if (deviceInfo == null) {
            VendorCameraLog.e(TAG, "getSupportedCaptureSizes, deviceInfo is null");
            return null;
        }

        Map<String, String> featurs = new HashMap<>();
        getConfiguredFeatures(featurs);

        return deviceInfo.getSupportPictureSize(featurs);
    }

    /**
     * 获取支持的视频尺寸列表
     *
     * @return List<Size>
     */
    @Override
    public <T> List<Size> getSupportedVideoSizes(@NonNull Class<T> classType, int format) {
        // Runs the same video-size query that getSupportedPreviewSizes uses for video modes, but
        // in any mode.
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if (deviceInfo == null) {
            VendorCameraLog.e(TAG, "getSupportedVideoSizes, deviceInfo is null");
            return null;
        }
        Map<String, String> features = new HashMap<>();
        getConfiguredFeatures(features);
        return deviceInfo.getSupportVideoSize(features);
    }

    /**
     * 根据key，获取对应的value值
     */
    @Override
    public <T> T get(CameraCharacteristics.Key<T> key) {
        // Reads a static characteristic through getCameraDeviceInfo instead of mCameraDeviceInfo.
        // It therefore needs only the client and mCameraSetting, not an open device.
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if (deviceInfo == null) {
            VendorCameraLog.e(TAG, "get parameter failed, deviceInfo is null");
            return null;
        }
        return deviceInfo.get(key);
    }

    /**
     * 获取支持的自动对焦
     *
     * @return 支持的自动对焦模式列表
     */
    @Override
    public int[] getSupportedAutoFocus() {
        // Translates SDK focus codes to client codes: 1 to 1, 2 to 4, 3 to 2, 4 to 3, the inverse
        // of setFocus's mapping. The array has one slot per SDK entry, so an unknown code leaves 0
        // in its slot.
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if (deviceInfo == null) {
            VendorCameraLog.e(TAG, "getSupportedAutoFocus failed, deviceInfo is null");
            return new int[0];
        }

        //获取支持的对焦模式
        List<Integer> focusModes = deviceInfo.getPreviewParameterRange(CameraParameter.FOCUS_MODE);
        if (focusModes == null) {
            VendorCameraLog.e(TAG, "getSupportedAutoFocus failed, focus mode is not available");
            return new int[0];
        }

        int[] modes = new int[focusModes.size()];

        for (int index = 0; index < focusModes.size(); index++) {
            switch (focusModes.get(index)) {
                case 1:
                    modes[index] = 1;
                    break;
                case 2:
                    modes[index] = 4;
                    break;
                case 3:
                    modes[index] = 2;
                    break;
                case 4:
                    modes[index] = 3;
                    break;
                default:
                    break;
            }
        }


        return modes;
    }

    /**
     * 设置对焦模式
     *
     * @param focusMode 对焦
     * @param focus     对焦模式
     * @return 0 成功；其他 失败
     */
    @Override
    public int setFocus(int focusMode, VendorCameraFocusSettings focus) {
        // Requires a ready device (-440 otherwise) and a running preview, that is state 4 (-1
        // otherwise).
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setFocus failed, device is not ready");
            return -440;

        }

        if (4 != mCameraState) {
            VendorCameraLog.e(TAG, "setFocus failed, camera is not previewing, mCameraState = " + mCameraState);
            return -1;
        }

        // Client focus codes map to SDK codes 1 to 1, 2 to 3, 3 to 4 and 4 to 2, and unknown codes
        // to 3. Only code 2 arms the gyro listener, which later sets FOCUS_MODE 2 once the device
        // moves.
        boolean shouldListenGyro = false;
        int afMode;
        switch (focusMode) {
            case 1:
                afMode = 1;
                break;
            case 2:
                afMode = 3;
                shouldListenGyro = true;
                break;
            case 3:
                afMode = 4;
                break;
            case 4:
                afMode = 2;
                break;
            default:
                afMode = 3;
                break;
        }

        // Each focus request resets exposure compensation to 0 on the device before the new focus
        // mode is applied.
        mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        mCameraDevice.setParameter(CameraParameter.FOCUS_MODE, afMode);

        if (focus != null) {
            Rect rect = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            VendorCameraLog.d(TAG, "SENSOR_INFO_ACTIVE_ARRAY_SIZE: rectSensorActiveArraySize = " + rect);
            // AF uses the base region size and AE uses twice that (flag 1); see
            // _calculateFocusRect.
            RectF regionAF = _calculateFocusRect(focus, 0);
            RectF regionAE = _calculateFocusRect(focus, 1);
            mCameraDevice.setParameter(CameraParameter.AF_REGIONS, regionAF);
            mCameraDevice.setParameter(CameraParameter.AE_REGIONS, regionAE);
            VendorCameraLog.i(TAG, "setFocus focus rect = " + regionAF + " aeRect = " + regionAE);
        }

        VendorCameraLog.i(TAG, "setFocus focus mode = " + afMode);

        // The parameters take effect by re-issuing preview. On failure -1 is returned and the gyro
        // listener is not registered.
        try {
            startPreview(mSurfaceManager);
        } catch (IllegalArgumentException e) {
            VendorCameraLog.e(TAG, "setFocus exception occurred: ", e);
            return -1;
        }

        if (shouldListenGyro && mVendorGyro != null) {
            //注册陀螺仪监听
            mVendorGyro.register(mGyroListener, mCameraHandler);
        }

        return 0;
    }

    /**
     * 设置ae(测光)
     *
     * @param ae ae, 点击测光、双击测光
     * @return 0 成功；其他 失败
     */
    @Override
    public int setAE(VendorCameraFocusSettings ae) {
        // Metering only: it resets exposure compensation to 0, sets the double-size AE region,
        // forces CONTROL_MODE auto with AE on, then re-issues preview. A null ae still resets
        // compensation and restarts preview. Returns -1 when the device is not ready or not
        // previewing.
        if (!isDeviceReady()) {
            return -1;
        }

        if (4 != mCameraState) {
            VendorCameraLog.e(TAG, "setAE failed, camera is not previewing, mCameraState = " + mCameraState);
            return -1;
        }

        mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

        if (ae != null) {
            Rect rect = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            VendorCameraLog.d(TAG, "SENSOR_INFO_ACTIVE_ARRAY_SIZE: rectSensorActiveArraySize = " + rect);
            RectF regionAE = _calculateFocusRect(ae, 1);
            mCameraDevice.setParameter(CameraParameter.AE_REGIONS, regionAE);
            mCameraDevice.setParameter(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            VendorCameraLog.i(TAG, "setAE, aeRect = " + regionAE);
        }
        try {
            startPreview(mSurfaceManager);
            return 0;
        } catch (IllegalArgumentException e) {
            VendorCameraLog.e(TAG, "setAE exception occurred: ", e);
            return -1;
        }
    }

    /**
     * Builds a region in coordinates normalized to the view size and centered on the tap. The side
     * length is 90 times the display density, rounded by adding 0.5 and truncating, and doubled
     * when flag is non-zero. For example, density 3 gives 270; in a 1080x1920 view that is 0.25 by
     * 0.140625, so a tap at (540, 960) yields left 0.375, right 0.625, top 0.4296875 and bottom
     * 0.5703125. Taps near an edge give values outside 0 to 1.
     */
    public RectF _calculateFocusRect(VendorCameraFocusSettings focus, int flag) {
        RectF rectf = new RectF();
        float x = focus.getX();
        float y = focus.getY();
        Float echo = 90 * focus.getDisplayDensity() + 0.5f;

        int temp = echo.intValue();

        if (flag != 0) {
            temp *= 2;
        }

        int nWidth = focus.getWidth();
        int nHeight = focus.getHeight();
        float newWidth = temp * 1.0f / nWidth;
        float newHeight = temp * 1.0f / nHeight;

        float focusX = x / nWidth;
        float focusY = y / nHeight;

        rectf.left = focusX - newWidth / 2;
        rectf.right = focusX + newWidth / 2;
        rectf.top = focusY - newHeight / 2;
        rectf.bottom = focusY + newHeight / 2;

        return rectf;
    }

    /**
     * 返回支持的变焦参数
     *
     * @return 支持的变焦值
     */
    @Override
    public float[] getSupportedZoom() {
        // Returns [min, max] from the first and last entries of the SDK zoom-ratio list, or an
        // empty array when the info or the list is missing. Entries in between are ignored.
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if (deviceInfo == null) {
            VendorCameraLog.w(TAG, "getSupportedZoom, deviceInfo is null.");
            return new float[0];
        }
        List<Float> factors;
        factors = deviceInfo.getPreviewParameterRange(CameraParameter.ZOOM_RATIO);
        if (factors == null || factors.isEmpty()) {
            VendorCameraLog.w(TAG, "getSupportedZoom, zoom range is empty.");
            return new float[0];
        }
        VendorCameraLog.i(TAG, "Zoom range: [" + factors.get(0) + ", " + factors.get(factors.size() - 1) + "]");
        float max = factors.get(factors.size() - 1);
        float min = factors.get(0);
        return new float[]{min, max};
    }

    /**
     * 设置变焦参数
     *
     * @param zoom 变焦参数值
     * @return 0 成功；其他 失败
     */
    @Override
    public int setZoom(float zoom) {
        // Requires a ready device (-440) and state 4 (-1). The client's onZoom fires before the
        // preview restart, so it is reported even when the restart then fails and -1 is returned.
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setZoom failed, you must open camera first.");
            return -440;
        }

        if (4 != mCameraState) {
            VendorCameraLog.e(TAG, "setZoom failed, camera is not previewing, mCameraState = " + mCameraState);
            return -1;
        }

        mCameraDevice.setParameter(CameraParameter.ZOOM_RATIO, zoom);
        VendorCameraLog.i(TAG, "setZoom zoom value = " + zoom);
        if (mVendorCameraEvents != null) {
            mVendorCameraEvents.onZoom(zoom);
        }
        try {
            startPreview(mSurfaceManager);
            return 0;
        } catch (IllegalArgumentException e) {
            VendorCameraLog.e(TAG, "setZoom exception occurred: ", e);
            return -1;
        }
    }

    /**
     * 启动预览
     */
    @Override
    public void startCapture() {
        // Configures the session and starts preview. It is allowed from state 2, just after
        // opening, or state 4, when rebuilding a running stream. Failures are reported through
        // onPreviewError with -425 and leave the state as it was.
        VendorCameraLog.i(TAG, "Camera startCapture..." );

        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "startCapture failed, Device is not ready.");
            return;
        }
        if (mCameraState != 2
                && mCameraState != 4) {
            VendorCameraLog.w(TAG, "startCapture failed Invalid state: " + mCameraState);
            return;
        }

        try {
            CameraDeviceConfig.Builder builder = mCameraDevice.createCameraDeviceConfig();

            List<CameraDeviceConfig.PreviewConfig> previewConfigList = new ArrayList<>();
            List<VendorSurfaceWrap> surfaceWrapList = mSurfaceManager.getPreviewSurfaceList();
            for (VendorSurfaceWrap surface : surfaceWrapList) {
                VendorCameraLog.i(TAG, "startCapture add preview Config, size = " + surface.getSurfaceSize() + " type = " + surface.getSurfaceType());
                // Each preview surface is bound to the current camera type, with its size and a
                // translated surface type.
                CameraDeviceConfig.PreviewConfig previewConfig = new CameraDeviceConfig.PreviewConfig(mCameraSetting.mVendorCameraID,
                        surface.getSurfaceSize(), surfaceTypeTranslate(surface.getSurfaceType()));
                previewConfigList.add(previewConfig);
            }
            builder.setPreviewConfig(previewConfigList);

            //take picture config
            if ("night_mode".equals(mModeType)
                    || "portrait_mode".equals(mModeType)
                    || "photo_mode".equals(mModeType)) {
                List<CameraDeviceConfig.PictureConfig> pictureConfigList = new ArrayList<>();

                List<VendorSurfaceWrap> pictures = mSurfaceManager.getCaptureSurfaceList();
                for (VendorSurfaceWrap surface : pictures) {
                    VendorCameraLog.i(TAG, "startCapture add picture Config, size = " + surface.getSurfaceSize() + " type = " + surface.getSurfaceType() + " format = " + surface.getFormat());
                    CameraDeviceConfig.PictureConfig pictureConfig = new CameraDeviceConfig.PictureConfig(mCameraSetting.mVendorCameraID,
                            surface.getSurfaceSize(), surface.getFormat());
                    pictureConfigList.add(pictureConfig);
                }

                builder.setPictureConfig(pictureConfigList);
            }
            //video config
            if ("video_mode".equals(mModeType) || "slowvideo_mode".equals(mModeType)) {
                if (mSurfaceManager.getVideoSurfaceList().size() > 0) {
                    VendorCameraLog.i(TAG, "startCapture add video size = " + mSurfaceManager.getVideoSurfaceList().get(0).getSurfaceSize());
                    builder.setVideoSize(mSurfaceManager.getVideoSurfaceList().get(0).getSurfaceSize());
                }
            }

            //卫星摄像头录像时强制打开视频防抖开关
            if ("rear_sat".equals(mCameraSetting.mVendorCameraID)
                    && "video_mode".equals(mModeType)) {
                // These flags are written before the mode object, which was built with this same
                // mCameraSetting, adds its session settings. So rear_sat video always runs with
                // plain stabilization on and super stabilization off.
                mCameraSetting.mExtParameters.putBoolean("enable_video_stabilization", true);
                mCameraSetting.mExtParameters.putBoolean("enable_super_Stabilization", false);
            }
            // Order matters here: the mode adds its settings to the builder, the session is
            // configured from the built config, and only then are preview parameters applied.
            mMode.setSessionConfig(builder);
            mCameraDevice.configure(builder.build());

            //调用需要在configure之后
            mMode.setPreviewParameter();
            // A stream rebuilt after feature changes applies the stored flash mode again,
            // defaulting to 1 (off). The return value is ignored, so an unsupported mode only
            // logs.
            if (mShouldReCreateStream) {
                //do resetting
                setFlashMode(mFeatureParams.getInt("flash_mode", 1));
            }
            startPreview(mSurfaceManager);
            // State 4 is set only after preview starts, and the recreate flag is cleared after
            // that, so an exception on the way leaves the flag set.
            setCameraState(4);

            mShouldReCreateStream = false;

            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onPreviewSuccess();
            }

            VendorCameraLog.i(TAG, "startCapture done");
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "startCapture failed, exception occurred: ", e);
            if (mVendorCameraEvents != null) {
                mVendorCameraEvents.onPreviewError(-425, "startCapture failed, exception occurred: " + e.getMessage());
            }
        }
    }

    /**
     * 停止预览
     */
    @Override
    public void stopCapture() {
        //stop preview
        VendorCameraLog.i(TAG, "stopCapture...");
        // Acts only in state 4. When a rebuild is pending, the state stays 4 after stopping, so
        // the following startCapture and the setters that require state 4 still see a previewing
        // camera; otherwise it drops to 2, ready for startCapture.
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "stopCapture Device is not ready.");
            return;
        }

        if (mCameraState != 4) {
            VendorCameraLog.w(TAG, "stopCapture, Invalid state: " + mCameraState);
            return;
        }

        try {
            // A failure to stop is only logged; the finally block still updates the state.
            mCameraDevice.stopPreview();
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "stopCapture failed, exception occur", e);
        } finally {

            if (!mShouldReCreateStream) {
                setCameraState(2);
            }
        }

    }

    /**
     * 结束调用（销毁）init至少调用一次，至多调用一次
     */
    @Override
    public void close() {
        // The internal-switch flag is cleared first, so later callbacks take the normal path.
        // While an open is in progress (state 1) it returns without closing or notifying.
        // Otherwise it resets the device, reports onCameraClosed and calls the base close; the
        // background thread keeps running until destroy.
        VendorCameraLog.i(TAG, "close...");
        mSwitchCameraInternally = false;

        if (mCameraState == 1) {
            VendorCameraLog.i(TAG, "close, Camera is opening or pending, ignore close operation.");
            return;
        }

        reset();

        if (mVendorCameraEvents != null) {
            mVendorCameraEvents.onCameraClosed();
        }
        super.close();
    }

    /**
     * 根据facing获取对应特性的范围
     *
     * @param key
     * @param facing
     * @param mode
     * @param <T>
     * @return
     */
    @Override
    public <T> List<T> getFeatureParameterRange(@NonNull CameraCharacteristics.Key<T> key, int facing, int mode) {
        // Answers for any facing and mode without opening a camera, resolving the camera type the
        // way open would. Three keys are handled here by name, each with its own element type:
        // flash_mode gives Integer codes, the AE FPS key gives one Range array, and support_iso
        // gives Long [max, min]. The casts are unchecked, so callers must ask with matching types.
        // Other keys go to the base class.
        String modeType = getCameraUnitMode(mode);

        String cameraID = selectCamera(facing, modeType);
        if (cameraID == null) {
            VendorCameraLog.w(TAG, "getFeatureParameterRange failed, cameraType is null facing = " + facing + " mode = " + mode);
            return new ArrayList<>();
        }

        if ("flash_mode".equals(key.getName())) {
            return (List<T>) getSupportedFlashMode(cameraID, modeType);
        } else if (CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES.getName().equals(key.getName())) {
            return (List<T>) getAvailableFPSRanges(cameraID, modeType);
        } else if ("support_iso".equals(key.getName())) {
            return (List<T>) getSupportedISORange(cameraID, modeType);
        } else {
            return super.getFeatureParameterRange(key, facing, mode);
        }
    }

    /**
     * 设置功能参数
     *
     * @param parameters 功能参数
     * @return true 需要重启 false 无需重启 (并且，失败也返回false)
     */
    @Override
    public boolean setFeatureParameters(Bundle parameters) {
        // A true result tells the caller to run afterSetFeatureRestart. Changes that only need new
        // request parameters restart preview here instead.
        if (parameters == null) {
            VendorCameraLog.e(TAG, "setFeatureParameters failed, parameters is null");
            return false;
        }

        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setFeatureParameters failed, device is not ready");
            return false;
        }

        boolean needRestartPreview = false;

        // Cleared first, so the result reflects only the changes made in this call.
        mShouldReCreateStream = false;

        //超级夜景
        if (parameters.containsKey("enable_capture_super_night")) {
            boolean enable = parameters.getBoolean("enable_capture_super_night", false);
            if (enable != mFeatureParams.getBoolean("enable_capture_super_night", false)) {
                mFeatureParams.putBoolean("enable_capture_super_night", enable);
                mCameraSetting.mExtParameters.putBoolean("enable_capture_super_night", enable);

                mCameraSetting.mMode = enable ? 4 : 1;  //需要重新创建camera,改变mode

                VendorCameraLog.i(TAG, "setFeatureParameters switch mode to " + mCameraSetting.mMode);
                switchMode(mCameraSetting);
                return false;
            }
        }

        // An FPS pair that differs from the stored one is saved. An upper bound of 240 or more
        // switches to slow-motion mode 5 and returns, skipping the remaining keys; a smaller upper
        // bound sets the AE target range and restarts preview. For example, [30, 60] sets the
        // range and [30, 240] switches the mode.
        if (parameters.containsKey("video_fps")) {
            int[] fpS = parameters.getIntArray("video_fps");
            int[] oldFpS = mFeatureParams.getIntArray("video_fps");
            //fps改变
            if (fpS != null && fpS.length >= 2) {
                if (oldFpS == null || !(fpS[0] == oldFpS[0] && fpS[1] == oldFpS[1])) {

                    mFeatureParams.putIntArray("video_fps", fpS);
                    mCameraSetting.mExtParameters.putIntArray("video_fps", fpS);
                    if (fpS[1] >= 240) {
                        mCameraSetting.mMode = 5;  //需要重新创建camera,改变mode
                        VendorCameraLog.i(TAG, "setFeatureParameters switch mode to " + mCameraSetting.mMode);
                        switchMode(mCameraSetting);
                        return false;
                    }

                    mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(fpS[0], fpS[1]));
                    needRestartPreview = true;
                    VendorCameraLog.i(TAG, "setFeatureParameters set fps to " + Arrays.toString(fpS));
                }
            }
        }

        Set<String> keys = parameters.keySet();

        // Bundle key order is not defined, so when several keys in one call trigger camera
        // switches or restarts, they run in no fixed order. Keys that fail
        // VendorCameraSetting.Parameters.isValid are skipped.
        for (String key : keys) {
            Object value = parameters.get(key);
            if (!VendorCameraSetting.Parameters.isValid(key, value)) {
                VendorCameraLog.e(TAG, "setFeatureParameters, continue, key = " + key + " is invalid");
                continue;
            }
            //super stabilization
            if ("enable_super_Stabilization".equals(key)) {

                boolean enable = parameters.getBoolean("enable_super_Stabilization", false);
                if (mFeatureParams.getBoolean("enable_super_Stabilization", false) != enable) {
                    mFeatureParams.putBoolean("enable_super_Stabilization", enable);
                    mCameraSetting.mExtParameters.putBoolean("enable_super_Stabilization", enable);
                    if ("rear_sat".equals(mCameraSetting.mVendorCameraID) && enable) {
                        //卫星打开super stabilization切为主摄,并且内部切换摄像头起预览，然后不再向上层回调预览成功的消息
                        VendorCameraLog.i(TAG, "setFeatureParameters, switch to main camera because super stabilization is on, set mSwitchCameraInternally to true");
                        mSwitchCameraInternally = true;
                        switchCameraInternally("rear_main");
                    } else if (mSwitchCameraInternally) {
                        //卫星打开super stabilization切为主摄,目前关闭super stabilization需要切回卫星摄像头了
                        switchCameraInternally("rear_sat");
                        VendorCameraLog.i(TAG, "setFeatureParameters, switch to sat camera because super stabilization is off, set mSwitchCameraInternally to false");
                        mSwitchCameraInternally = false;

                    } else if (mCameraState == 4) {
                        mShouldReCreateStream = true;
                    }
                    VendorCameraLog.i(TAG, "setFeatureParameters, put ENABLE_SUPER_STABILIZATION " + enable);
                }
            }

            // Stored for the next session; it marks a rebuild only while previewing.
            if ("enable_video_stabilization".equals(key)) {
                boolean enable = parameters.getBoolean("enable_video_stabilization", false);
                if (mFeatureParams.getBoolean("enable_video_stabilization", false) != enable) {
                    mFeatureParams.putBoolean("enable_video_stabilization", enable);
                    mCameraSetting.mExtParameters.putBoolean("enable_video_stabilization", enable);
                    if (mCameraState == 4) {
                        mShouldReCreateStream = true;
                    }

                    VendorCameraLog.i(TAG, "setFeatureParameters, put ENABLE_VIDEO_STABILIZATION " + enable);
                }
            }

            if ("enable_video_hdr".equals(key)) {
                boolean enable = parameters.getBoolean("enable_video_hdr", false);
                if (mFeatureParams.getBoolean("enable_video_hdr", false) != enable) {
                    mFeatureParams.putBoolean("enable_video_hdr", enable);
                    mCameraSetting.mExtParameters.putBoolean("enable_video_hdr", enable);
                    if (mCameraState == 4) {
                        mShouldReCreateStream = true;
                    }

                    VendorCameraLog.i(TAG, "setFeatureParameters put ENABLE_HDR " + enable);
                }
            }

            //Ai night video
            if ("enable_ai_night_video".equals(key)) {
                boolean enable = parameters.getBoolean("enable_ai_night_video", false);
                if (mFeatureParams.getBoolean("enable_ai_night_video", false) != enable) {
                    mFeatureParams.putBoolean("enable_ai_night_video", enable);
                    mCameraSetting.mExtParameters.putBoolean("enable_ai_night_video", enable);
                    //卫星摄像头开aiNightVideo切为主摄参数切换的值

                    if ("rear_sat".equals(mCameraSetting.mVendorCameraID)
                            && enable) {
                        //卫星打开AINightVideo切为主摄
                        VendorCameraLog.i(TAG, "setFeatureParameters, switch to main camera because ai night video is on, set mSwitchCameraInternally to true");
                        mSwitchCameraInternally = true;
                        switchCameraInternally("rear_main");
                    } else if (mSwitchCameraInternally) {
                        //卫星打开AINightVideo切为主摄,目前关闭AINightVideo需要切回卫星摄像头了
                        switchCameraInternally("rear_sat");
                        VendorCameraLog.i(TAG, "setFeatureParameters, switch to sat camera because ai night is off, set mSwitchCameraInternally to false");
                        mSwitchCameraInternally = false;
                    } else if (mCameraState == 4) {
                        mShouldReCreateStream = true;
                    }

                    VendorCameraLog.i(TAG, "setFeatureParameters put ENABLE_AI_NIGHT_VIDEO " + enable);
                }
            }

            //闪光灯
            if (key.equals("flash_mode")) {
                int flashMode = parameters.getInt("flash_mode", 1);
                if (flashMode != mFeatureParams.getInt("flash_mode", 1)) {
                    int ret = setFlashMode(flashMode);
                    if (ret == 0) {
                        needRestartPreview = true;
                        mFeatureParams.putInt("flash_mode", flashMode);
                        VendorCameraLog.i(TAG, "setFeatureParameters set FLASH_MODE " + flashMode);
                    }
                }
            }

            //hdr拍照模式
            if ("enable_capture_hdr".equals(key)) {
                boolean enable = parameters.getBoolean("enable_capture_hdr", false);
                if (mFeatureParams.getBoolean("enable_capture_hdr", false) != enable) {
                    mFeatureParams.putBoolean("enable_capture_hdr", enable);
                    mCameraDevice.setParameter(CameraParameter.CAPTURE_HDR_MODE, enable ? "on" : "off");
                    needRestartPreview = true;
                    VendorCameraLog.i(TAG, "setFeatureParameters set ENABLE_CAPTURE_HDR " + enable);
                }
            }

            // Exposure compensation is applied directly; the stored value is compared against a
            // default of 0.
            if ("exposure_compensation".equals(key)) {
                int exposure = parameters.getInt("exposure_compensation", 0);
                if (exposure != mFeatureParams.getInt("exposure_compensation", 0)) {
                    mCameraDevice.setParameter(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
                    mFeatureParams.putInt("exposure_compensation", exposure);
                    needRestartPreview = true;
                    VendorCameraLog.i(TAG, "setFeatureParameters set exposure = " + exposure);
                }
            }
        }

        VendorCameraLog.i(TAG, "setFeatureParameters mShouldReCreateStream = " + mShouldReCreateStream + "， shouldStartPreview = " + needRestartPreview);

        // A pending rebuild wins: the parameters set above take effect through the rebuild, not
        // through a preview restart here.
        if (mShouldReCreateStream) {
            return true;
        } else if (needRestartPreview) {
            try {
                startPreview(mSurfaceManager);

            } catch (IllegalArgumentException e) {
                VendorCameraLog.e(TAG, "setFeatureParameters exception occurred: ", e);
            }
            return false;
        }

        return false;
    }

    /**
     * Rebuilds the stream after setFeatureParameters returned true. stopCapture keeps state 4
     * while the rebuild flag is set, and startCapture reconfigures the session and clears the
     * flag.
     */
    @Override
    public void afterSetFeatureRestart() {

        stopCapture();
        startCapture();
    }

    /**
     * 获取当前模式下支持的特性
     *
     * @return 特性列表
     */
    @Override
    public List<String> getCurrentSelectSupportedFeature() {
        // Uses the currently selected camera type and mode from mCameraSetting, which open
        // assigns.
        VendorCameraLog.i(TAG, "getCurrentSelectSupportedFeature cameraId = " + mCameraSetting.mVendorCameraID + ", mModeType = " + mModeType);
        return getModeSupportedFeature(mCameraSetting.mVendorCameraID, mModeType);
    }

    /**
     * 获取相机达到的所有特性，包括前后摄像头、模式、特性
     *
     * @return
     */
    @Override
    public List<String> getAllSupportedFeature(int facing, int mode) {
        // Queries features for any facing and mode without opening a camera. It returns an empty
        // list when the client, the camera type or support for the mode is missing. Duplicates are
        // removed through a HashSet, so the result's order is not kept.
        if (null == sCameraUnitClient) {
            VendorCameraLog.e(TAG, "getAllSupportedFeature failed, cameraUnitClient is null, facing = " + facing);
            return new ArrayList<>();
        }

        String curModType = getCameraUnitMode(mode);
        String cameraId = selectCamera(facing, curModType);
        if (cameraId == null) {
            VendorCameraLog.e(TAG, "getAllSupportedFeature failed, cameraId is null, facing = " + facing);
            return new ArrayList<>();
        }

        Map<String, List<String>> allModes = sCameraUnitClient.getAllSupportCameraMode();
        if (allModes == null) {
            VendorCameraLog.e(TAG, "getAllSupportedFeature failed, getAllSupportCameraMode is null");
            return new ArrayList<>();
        }

        VendorCameraLog.i(TAG, "getAllSupportedFeature, allModes = " + allModes + ", cameraId = " + cameraId + ", cameraUnitMode = " + curModType);
        List<String> supportedModes = allModes.get(cameraId);
        //该facing下无支持模式，或者不支持当前模式
        if (supportedModes == null || !supportedModes.contains(curModType)) {
            VendorCameraLog.e(TAG, "getAllSupportedFeature failed, supportedModes are null or do not support this mode.");
            return new ArrayList<>();
        }

        List<String> features = getModeSupportedFeature(cameraId, curModType);
        Set<String> allFeatures = new HashSet<>(features);
        features = new ArrayList<>(allFeatures);
        VendorCameraLog.i(TAG, "getAllSupportedFeature features = " + features);

        return features;

    }

    /**
     * 开始录像
     *
     * @return 0 代表成功，其他代表失败
     */
    @Override
    public int startRecord() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "startRecord failed, device is not ready");

        }
        return 0;
    }

    /**
     * 结束录像
     *
     * @return 0 代表成功，其他代表失败
     */
    @Override
    public int stopRecord() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "stopRecord failed, device is not ready");

        }

        return 0;
    }

    /**
     * 拍照
     */
    @Override
    public void takePicture() {
        // Refused in video and slow-video modes, where startCapture configures no picture outputs.
        // Results come back through mPictureCallbackCallback on the handler passed to open.
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "takePicture failed, device is not ready");
            return;
        }
        if ("video_mode".equals(mModeType)
                || "slowvideo_mode".equals(mModeType)) {
            VendorCameraLog.e(TAG, "takePicture is not supported in video mode");

            return;
        }

        VendorCameraLog.i(TAG, "takePicture");

        mCameraDevice.takePicture(mPictureCallbackCallback, mCameraHandler);
    }

    /**
     * 切换模式
     *
     * @param setting setting
     */
    @Override
    public void switchMode(VendorCameraSetting setting) {
        // Changes the mode on the open device without reopening it. A different mode string
        // reloads the device info, rebuilds the mode object and restarts capture; the same mode
        // string returns at once, so modes 1 and 3 count as the same. Only setting.mMode is read;
        // mCameraSetting is not replaced.
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "switchMode failed, device is not ready");
            return;
        }

        if (setting == null) {
            VendorCameraLog.e(TAG, "switchMode failed, setting is null");
            return;
        }

        String newModeType = getCameraUnitMode(setting.mMode);
        if (mModeType.equals(newModeType)) {
            VendorCameraLog.i(TAG, "switchMode return, mode is same type = " + newModeType);
            return;
        }

        VendorCameraLog.i(TAG, "switchMode to " + newModeType);
        mModeType = newModeType;
        mCameraDeviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);

        if ("video_mode".equals(mModeType)) {
            mMode = new CameraUnitVideoMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);

        } else if ("photo_mode".equals(mModeType)) {
            mMode = new CameraUnitImageMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);

        } else if ("night_mode".equals(mModeType)) {
            mMode = new CameraUnitNightMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);
        } else if ("slowvideo_mode".equals(mModeType)) {
            mMode = new CameraUnitSlowMotionMode(mCameraDevice, mCameraDeviceInfo, mCameraSetting, mFeatureParams);
        }
        //重启
        stopCapture();
        startCapture();
    }

    /**
     * 返回给定CameraID支持的相机模式
     *
     * @return 相机模式
     */

    @Override
    public int[] getSupportedModes(String cameraID) {
        // Reports only video_mode as 0 and photo_mode as 1; other SDK modes are dropped. For
        // example, [video_mode, night_mode, photo_mode] gives [0, 1], and an unknown camera gives
        // an empty array.
        CameraUnitClient client = sCameraUnitClient;
        if (client == null) {
            VendorCameraLog.e(TAG, "getSupportedModes failed, camera unit instance is null");
            return new int[0];
        }
        Map<String, List<String>> allModes = client.getAllSupportCameraMode();
        if (allModes == null) {
            return new int[0];
        }
        List<String> modes = allModes.get(cameraID);
        if (modes == null) {
            return new int[0];
        }
        List<Integer> supportedModes = new ArrayList<>();
        for (String mode : modes) {
            switch (mode) {
                case "video_mode":
                    supportedModes.add(0);
                    break;
                case "photo_mode":
                    supportedModes.add(1);
                    break;
                default:
                    break;
            }
        }
        int[] result = new int[supportedModes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = supportedModes.get(i);
        }
        return result;
    }

    /**
     * 返回曝光补偿范围
     *
     * @return 曝光补偿最小值、最大值
     */
    @Override
    public List<Float> getExposureCompensation() {
        // Returns the [lower, upper] AE compensation range as floats, so [-12, 12] becomes [-12.0,
        // 12.0]. Without device info it returns an empty list, and without the key it returns the
        // base class's answer.
        CameraDeviceInfo deviceInfo = getCameraDeviceInfo(mModeType, mCameraSetting.mVendorCameraID);
        if (deviceInfo == null) {
            VendorCameraLog.e(TAG, "getExposureCompensation failed, device is not ready");
            return new ArrayList<>();
        }
        Range<Integer> aeRange = deviceInfo.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (aeRange != null) {
            List<Float> supportExpoRangeList = new ArrayList<>();
            supportExpoRangeList.add((float) aeRange.getLower());
            supportExpoRangeList.add((float) aeRange.getUpper());

            return supportExpoRangeList;
        }

        return super.getExposureCompensation();
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Stops this instance's background thread, using quitSafely on API 18 and later so queued
        // messages finish first. create calls it when no client could be obtained.
        VendorCameraLog.i(TAG, "destroy...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBackgroundThread.quitSafely();
        } else {
            mBackgroundThread.quit();
        }
        mBackgroundHandler = null;
        mBackgroundThread = null;
    }

    @Override
    public Surface getVideoSurface() {
        // Returns the device's video surface when a device is open, otherwise null.
        return mCameraDevice != null ? mCameraDevice.getVideoSurface() : null;
    }

    @Override
    public int getCurrentISOValue() {
        return mCurrentISOValue;
    }

    @Override
    public void setGyro(VendorGyro vendorGyro) {
        // Stores the gyro used by setFocus. Replacing it does not unregister a listener from the
        // previous gyro.
        mVendorGyro = vendorGyro;
    }
}
