package com.ss.android.vendorcamera.camerakit;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ActionDataCallback;
import com.huawei.camera.camerakit.ActionStateCallback;
import com.huawei.camera.camerakit.CameraDeviceCallback;
import com.huawei.camera.camerakit.CameraInfo;
import com.huawei.camera.camerakit.CameraKit;
import com.huawei.camera.camerakit.Mode;
import com.huawei.camera.camerakit.ModeCharacteristics;
import com.huawei.camera.camerakit.ModeConfig;
import com.huawei.camera.camerakit.ModeStateCallback;
import com.huawei.camera.camerakit.RequestKey;
import com.ss.android.vendorcamera.VendorActionStateCallback;
import com.ss.android.vendorcamera.VendorBufferCallback;
import com.ss.android.vendorcamera.VendorCameraBase;
import com.ss.android.vendorcamera.VendorCameraEvents;
import com.ss.android.vendorcamera.VendorCameraFocusSettings;
import com.ss.android.vendorcamera.VendorCameraFrame;
import com.ss.android.vendorcamera.VendorCameraLog;
import com.ss.android.vendorcamera.VendorCameraSetting;
import com.ss.android.vendorcamera.VendorCameraUtils;
import com.ss.android.vendorcamera.VendorGyro;
import com.ss.android.vendorcamera.VendorSurfaceManager;
import com.ss.android.vendorcamera.VendorSurfaceWrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a state number in mCameraState. open sets 1, onCreated sets 2, startCapture sets 3, and
 * onPreview sets 4 once preview runs and sets 2 when it stops. Calls to startRecording() without a
 * file set 5, and stopRecord returns to 4. Failures in open, onCreateFailed and switchMode set 6,
 * and reset forces 0, after which open can start over. Most public methods first check
 * isDeviceReady and return an error code or an empty result while no mode exists.
 */
@RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
public class TEHwCameraKit extends VendorCameraBase {

    public static final String TAG = "TEHwCameraKit";

    /**
     * Process-wide CameraKit instance shared by every TEHwCameraKit. create fills it once and
     * later calls reuse it. open, getSupportedModes and getAllSupportedFeature do nothing useful
     * while it is null.
     */
    public static CameraKit sCameraKit = null;
    /**
     * One-permit lock shared by all instances that serializes open, mode switching, capture
     * configuration and recording. It stays held across asynchronous work: open and startCapture
     * acquire it and the mode state callbacks release it. Any new path that takes it must release
     * it on every outcome, or later acquire calls block.
     */
    public static final MySemaphore mCameraLock = new MySemaphore(1);
    /**
     * Live CameraKit mode. onCreated and onConfigured store it and onReleased clears it; together
     * with sCameraKit and mModeCharacteristics it decides isDeviceReady.
     */
    public Mode mCameraMode;
    /**
     * Builder taken from the mode in onCreated. startCapture adds surfaces to it, and reset and
     * onReleased drop it, so configuring again needs a new open.
     */
    public ModeConfig.Builder mModeConfigBuilder;
    /**
     * Caller's handler from open. startCapture reuses it when it reopens the camera, and onFocus
     * uses it to register the gyro listener after a rect focus succeeds.
     */
    public Handler mHandler;
    /**
     * Size of the last preview surface added in startCapture. It is the target when picking the
     * closest supported video size for the internal video reader.
     */
    public Size mPreviewSize = new Size(1920, 1080);
    /**
     * Fallback video size used when no size list exists for the requested rate. It is also the
     * size recorded with the internal video surface in mSurfaceManager.
     */
    public Size mVideoSize = new Size(1920, 1080);
    // 默认模式为录像
    public int mModeType = 5;
    /**
     * Per-mode helper built by getCameraKitModeByType in open and switchMode. startCapture hands
     * it the builder through setSessionConfig, and the ISO and exposure range queries read from
     * it.
     */
    public HwCameraKitMode mCameraKitMode;

    /**
     * Characteristics of the chosen camera and mode type. They are fetched right after createMode
     * or changeMode, so sizes and ranges can be read before the mode callback arrives;
     * handleParams fetches them again if they are null.
     */
    public ModeCharacteristics mModeCharacteristics;

    public VendorCameraEvents mCameraEvents;
    public VendorSurfaceManager mSurfaceManager;
    public VendorBufferCallback mVendorPictureCallback;
    public VendorActionStateCallback mVendorActionStateCallback;

    /**
     * Sensor orientation read from the mode characteristics; takePicture passes it as the image
     * rotation.
     */
    public int mSensorOrientation;
    /**
     * Cache from feature key to the mode types that support it. getFeatureModeMap builds it, and
     * getModeTypeByFeature rebuilds it when the camera id differs from the current setting.
     */
    public Map<String, List<Integer>> mFeatureModeMap;

    /**
     * Internal reader whose surface serves as the video target for video-type modes that have no
     * external video surface. Each startCapture that needs it replaces it, and close closes it.
     */
    public ImageReader mVideoImageReader = null;
    /**
     * Set through setGyro. onFocus registers on it without a null check after a rect focus
     * succeeds, so it must be set before rect focus is used.
     */
    public VendorGyro vendorGyro;
    /**
     * When false, setZoom raises any zoom below 1.0 to 1.0.
     */
    public boolean mbEnableSat = true;
    /**
     * Zoom that onConfigured applies before preview. open resets it to 1.0, and startCapture
     * lowers it to the smallest supported zoom when mFacing is 2.
     */
    public float mStartZoom = 1.0f;
    /**
     * setFocus sets it for rect focus types on the caller's thread, and onFocus reads and clears
     * it on the background thread, which is why it is volatile. Only the first focus success after
     * a rect request arms the gyro listener.
     */
    public volatile boolean afNeedCallback = false;
    /**
     * Milliseconds switchMode waits for mCameraLock before reporting an error.
     */
    public static final int OPEN_CAMERA_TIME_OUT = 5000;
    /**
     * Tells onCreated to call startCapture instead of reporting onCameraOpened. It is set when
     * startCapture has to reopen the camera and cleared when onCreated uses it.
     */
    public boolean needStartCapture = false;

    /**
     * Focus rects live in a 2000-unit space from -1000 to 1000 on each axis; calculateFocusRect
     * maps screen points into it and isValidRect checks rects against it.
     */
    public static final int COORDINATE_LENGTH = 2000;
    public static final int COORDINATE_HALF_LENGTH = 1000;
    /**
     * Length of the weight array in getModeTypeByFeature, which is indexed by mode type, so every
     * mode type in mFeatureModeMap must be below 20.
     */
    public static final int MAX_MODE_SIZE = 20;

    /**
     * Thread that receives all CameraKit callbacks and image-reader callbacks. open creates a new
     * one and destroyThread quits it.
     */
    public HandlerThread mBackgroundThread;
    public Handler mBackgroundHandler;

    /**
     * Capture mode types in priority order. getModeTypeByFeature breaks ties by position here, so
     * 1 wins over 9, which wins over 4, and so on. getModeSupportedFeatures also uses this list to
     * decide which modes may offer face_ae.
     */
    public static final int[] CAPTURE_MODES = {1, 9, 4, 3, 2, 6};

    /**
     * Video mode types in priority order for getModeTypeByFeature. onPreview auto-starts recording
     * only for mode types in this list.
     */
    public static final int[] VIDEO_MODES = {5, 10, 8, 7};

    /**
     * When a request holds only these keys, setFeatureParameters applies them directly with
     * handleParams. It neither merges them into the camera setting nor reconsiders the mode type.
     */
    public static final String[] COMMON_PARAMETERS = {
            "exposure_compensation",
            "flash_mode",
            "support_exposure",
            "support_iso"
    };

    /**
     * One-shot listener that onFocus arms after a rect focus succeeds. On the first gyro change,
     * while preview runs in state 4, it puts the mode back to focus type 1 with no rect. It then
     * unregisters itself, so a touch focus lasts only until that first change.
     */
    public final VendorGyro.GyroListener gyroListener = new VendorGyro.GyroListener() {
        @Override
        public void onChange() {
            // Skipped when the mode is gone or preview is not in state 4; the listener still
            // unregisters below.
            if (isDeviceReady() && mCameraState == 4) {
                int ret = mCameraMode.setFocus(1, null);
                VendorCameraLog.d(TAG, "vendorGyro onChange set focus ret = " + ret);
            }
            vendorGyro.unregister(gyroListener);
        }
    };

    /**
     * Device availability and torch callbacks only log. open registers them and close unregisters
     * them.
     */
    public final CameraDeviceCallback mCameraCallback = new CameraDeviceCallback() {

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            VendorCameraLog.d(TAG, "onCameraAvailable: " + cameraId);
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            VendorCameraLog.d(TAG, "onCameraUnavailable: " + cameraId);
        }

        @Override
        public void onCameraAccessPrioritiesChanged(@NonNull String cameraId) {
            VendorCameraLog.d(TAG, "onCameraAccessPrioritiesChanged: " + cameraId);
        }

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            VendorCameraLog.d(TAG, "onTorchModeChanged: " + cameraId + ",enable= " + enabled);
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            VendorCameraLog.d(TAG, "onTorchModeUnavailable: " + cameraId);
        }
    };

    /**
     * Receives capture output on the background thread and repackages it as VendorCameraFrame
     * objects for mVendorPictureCallback. Data types 1 and 2 are forwarded with the same type
     * number; other types are dropped, and so is everything while no picture callback is set.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    public final ActionDataCallback mActionDataCallback = new ActionDataCallback() {

        @Override
        public void onThumbnailAvailable(Mode mode, int type, Size size, byte[] data) {
            VendorCameraLog.d(TAG, "onThumbnailAvailable type = " + type);
            if (mVendorPictureCallback == null) {
                return;
            }

            switch (type) {
                case 1:
                    // Thumbnails arrive as encoded bytes, so they become a JPEG buffer frame of
                    // the reported size instead of a frame built from image planes.
                    VendorCameraFrame frame =
                            new VendorCameraFrame(
                                    size.getWidth(),
                                    size.getHeight(),
                                    0L);

                    frame.initBufferFrame(
                            data, 0,
                            VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_JPEG,
                            0);
                    mVendorPictureCallback.onThumbnailAvailable(
                            1,
                            frame);
                    break;
                case 2:
                    frame =
                            new VendorCameraFrame(
                                    size.getWidth(),
                                    size.getHeight(),
                                    0L);

                    frame.initBufferFrame(
                            data, 0,
                            VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_JPEG,
                            0);
                    mVendorPictureCallback.onThumbnailAvailable(
                            2,
                            frame);
                    break;
                default:
                    break;
            }

        }

        // Builds the frame from the Image planes. The format is JPEG when the image is JPEG and
        // YUV420 for any other image format, so formats outside these two are labeled YUV420.
        @Override
        public void onImageAvailable(Mode mode, int type, Image image) {

            VendorCameraLog.d(TAG, "onImageAvailable type = " + type);
            if (mVendorPictureCallback == null) {
                return;
            }
            switch (type) {
                case 1:
                    Image.Plane[] planes = image.getPlanes();
                    VendorCameraFrame.ETEPixelFormat format = null;
                    if (image.getFormat() == ImageFormat.JPEG) {
                        format = VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_JPEG;
                    } else {
                        format = VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_YUV420;
                    }
                    VendorCameraFrame frame = new VendorCameraFrame(planes, format,
                            image.getWidth(), image.getHeight(),
                            0);
                    if (mVendorPictureCallback != null) {
                        mVendorPictureCallback.onImageAvailable(
                                1,
                                frame);
                    }
                    break;
                case 2:
                    planes = image.getPlanes();
                    if (image.getFormat() == ImageFormat.JPEG) {
                        format = VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_JPEG;
                    } else {
                        format = VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_YUV420;
                    }
                    frame = new VendorCameraFrame(planes, format,
                            image.getWidth(), image.getHeight(),
                            0);
                    if (mVendorPictureCallback != null) {
                        mVendorPictureCallback.onImageAvailable(
                                2,
                                frame);
                    }
                    break;
                default:
                    break;
            }
        }

        // Raw sensor images carry their DngCreator inside the frame, so the receiver can write a
        // DNG file. Types 1 and 2 are forwarded unchanged.
        @Override
        public void onRawImageAvailable(
                Mode mode,
                int type,
                Image image,
                DngCreator dngCreator) {
            VendorCameraLog.d(TAG, "onRawImageAvailable type = " + type);
            if (mVendorPictureCallback == null) {
                return;
            }

            VendorCameraFrame frame = null;
            switch (type) {
                case 1:
                    frame = new VendorCameraFrame(
                            image.getPlanes(),
                            VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_RAW_SENSOR,
                            image.getWidth(), image.getHeight(),
                            90, dngCreator);
                    if (mVendorPictureCallback != null) {
                        mVendorPictureCallback.onImageAvailable(
                                1,
                                frame);
                    }
                    break;
                case 2:
                    frame = new VendorCameraFrame(
                            image.getPlanes(),
                            VendorCameraFrame.ETEPixelFormat.PIXEL_FORMAT_RAW_SENSOR,
                            image.getWidth(), image.getHeight(),
                            90, dngCreator);
                    if (mVendorPictureCallback != null) {
                        mVendorPictureCallback.onImageAvailable(
                                2,
                                frame);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Turns CameraKit action states into calls on the picture callback, the action callback or
     * mCameraEvents, all on the background thread. Most handlers log and return while their target
     * listener is null.
     */
    public final ActionStateCallback mActionStateCallback = new ActionStateCallback() {

        @Override
        public void onBurst(Mode mode, int state, @Nullable BurstResult result) {

            if (mVendorPictureCallback == null) {
                VendorCameraLog.d(TAG, "on Burst vendorPictureCallback is null state = " + state);
                return;
            }

            // Burst states 1 to 3 pass through as numbers. States -3 and -1 become error strings,
            // and any other state is ignored.
            switch (state) {
                case 1:
                    mVendorPictureCallback.onBurst(1);
                    break;
                case 2:
                    mVendorPictureCallback.onBurst(2);
                    break;
                case 3:
                    mVendorPictureCallback.onBurst(3);
                    break;
                case -3:
                    mVendorPictureCallback.onBurstError("burst not ready");
                    break;
                case -1:
                    mVendorPictureCallback.onBurstError("error unknown");
                    break;
                default:
            }
        }

        @Override
        public void onTakePicture(Mode mode, int state, TakePictureResult result) {

            if (mVendorPictureCallback == null) {
                VendorCameraLog.d(TAG, "onTakePicture vendorPictureCallabck is null state = " + state);
                return;
            }

            // Picture states 1 to 5 are forwarded with an exposure time of 0, except state 2,
            // which carries result.getExposureTime(). Negative states -3, -4 and -1 become error
            // messages.
            switch (state) {
                case 1:
                    mVendorPictureCallback.onTakePictureState(1, 0);
                    break;
                case 2:
                    long exposureTime = result.getExposureTime();
                    mVendorPictureCallback.onTakePictureState(2, exposureTime);
                    break;
                case 3:
                    mVendorPictureCallback.onTakePictureState(3, 0);
                    break;
                case 4:
                    mVendorPictureCallback.onTakePictureState(4, 0);
                    break;
                case 5:
                    mVendorPictureCallback.onTakePictureState(5, 0);
                    break;
                case -3:
                    mVendorPictureCallback.onTakePictureError("capture not ready");
                    break;
                case -4:
                    mVendorPictureCallback.onTakePictureError("unsupported operation");
                    break;
                case -1:
                    mVendorPictureCallback.onTakePictureError("error unknow");
                    break;
                default:
            }

        }

        // Scene detection results go to the action callback. On state 1 the scene effect is also
        // switched on, on every detection, while enable_ai_scene is set in the camera setting.
        @Override
        @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
        public void onSceneDetection(Mode mode, int state,
                                     @Nullable SceneDetectionResult result) {
            if (mVendorActionStateCallback == null) {
                VendorCameraLog.d(TAG, "onSceneDetect " +
                        "vendorActionStateCallback is null state = " + state);
                return;
            }
            switch (state) {
                case -1:
                    mVendorActionStateCallback.onActionError("scene detect unknown error");
                    break;
                case 1:
                    //开启扩展-AI场景检测 HW_SCENE_EFFECT_ENABLE
                    if (mCameraSetting.mExtParameters
                            .getBoolean("enable_ai_scene", false)) {
                        int res = mCameraMode.setParameter(
                                RequestKey.HW_SCENE_EFFECT_ENABLE,
                                true);
                        VendorCameraLog.d(TAG, "onSceneDetection effect enable = " + res);
                    }
                    VendorCameraLog.d(TAG, "onSceneDetection result = " + result.getScenes());
                    mVendorActionStateCallback.onSceneDetection(result.getScenes());
                    break;
            }
        }

        // Forwards focus states 1 to 5 to the action callback, and -1 becomes an error. State 4 is
        // also where a pending rect focus arms the gyro listener.
        @Override
        public void onFocus(Mode mode, int state, @Nullable FocusResult result) {
            super.onFocus(mode, state, result);
            if (mVendorActionStateCallback == null) {
                VendorCameraLog.d(TAG, "onFocus vendorActionStateCallback is null");
                return;
            }

            VendorCameraLog.d(TAG, "Focus state: " + state);
            switch (state) {
                case -1:
                    VendorCameraLog.d(TAG, "Focus state: unknown");
                    mVendorActionStateCallback.onActionError("focus unknown error");
                    break;
                case 1:
                    VendorCameraLog.d(TAG, "Focus state: foucs mode changed");
                    mVendorActionStateCallback.onFocus(1);
                    break;
                case 2:
                    VendorCameraLog.d(TAG, "Focus state: foucs moving");
                    mVendorActionStateCallback.onFocus(2);
                    break;
                case 3:
                    VendorCameraLog.d(TAG, "Focus state: locked");
                    mVendorActionStateCallback.onFocus(3);
                    break;
                case 4:
                    VendorCameraLog.d(TAG, "Focus state: foucs success");
                    mVendorActionStateCallback.onFocus(4);
                    // Only the first success after setFocus with type 2 or 3, and only while
                    // preview is in state 4, registers the one-shot gyro listener on the caller's
                    // handler. Clearing the flag first stops later successes from registering
                    // again.
                    if (afNeedCallback && mCameraState == 4) {
                        afNeedCallback = false;
                        vendorGyro.register(gyroListener, mHandler);
                    }
                    break;
                case 5:
                    VendorCameraLog.d(TAG, "Focus state: failed");
                    mVendorActionStateCallback.onFocus(5);
                    break;
                default:
            }
        }

        // Forwards faces and smiles for states 1 and 2. With face_ae set, state 1 also runs a
        // debounce that moves focus to the largest face.
        @Override
        public void onFaceDetection(
                Mode mode,
                int state,
                @Nullable FaceDetectionResult result) {
            super.onFaceDetection(mode, state, result);
            if (mVendorActionStateCallback == null) {
                VendorCameraLog.d(TAG, "onFaceDetection vendorActionStateCallback is null");
                return;
            }

            switch (state) {
                case -1:
                    mVendorActionStateCallback.onActionError("face detect unknown error");
                    break;
                case 1:
                    boolean isFaceAeEnable = mCameraSetting.mExtParameters
                            .getBoolean("face_ae", false);
                    Face[] faces = result.getFaces();
                    // Counts consecutive detections in mFaceAeBean. A gap of more than 400 ms
                    // since the previous face restarts the count at 0. The focus call fires when
                    // the count reads 6 before it is incremented, so with faces every 100 ms it
                    // fires on the seventh callback and not again until a gap resets the count.
                    if (isFaceAeEnable && faces != null && faces.length > 0) {
                        if (System.currentTimeMillis() - mFaceAeBean.lastFaceTimestamp > 400) {
                            mFaceAeBean.faceDetectCount = 0;
                        }
                        mFaceAeBean.lastFaceTimestamp = System.currentTimeMillis();
                        if (mFaceAeBean.faceDetectCount == 6) {
                            Rect faceRect = getBiggestFace(faces);
                            int ret = mCameraMode.setFocus(2, faceRect);
                            VendorCameraLog.e(TAG, "on face detect set focus " +
                                    " rect = " + faceRect + "  res = " + ret);
                        }
                        mFaceAeBean.faceDetectCount++;
                    }
                    mVendorActionStateCallback.onFaceDetection(
                            1,
                            result.getFaces(),
                            result.getSmiles());
                    break;
                case 2:
                    mVendorActionStateCallback.onFaceDetection(
                            2,
                            result.getFaces(),
                            result.getSmiles());
                    break;
                default:
            }
        }

        // Recording states are translated through TypeTranslate.RECORDING_STATE_MAP_VENDOR_2_OUT.
        // A state with no entry is dropped.
        @Override
        public void onRecording(Mode mode, int state, @Nullable RecordingResult result) {
            super.onRecording(mode, state, result);
            if (mCameraEvents == null) {
                VendorCameraLog.d(TAG, "onRecording mCameraEvents is null");
                return;
            }
            VendorCameraLog.d(TAG, "onRecording state = " + state);
            Integer recordState = TypeTranslate.RECORDING_STATE_MAP_VENDOR_2_OUT.get(state);
            if (recordState != null) {
                mCameraEvents.onRecording(recordState);
            }
        }

        // Preview state 1 counts only while startCapture's state 3 is set. It reports success and
        // moves to state 4; then, for a video mode type with mStartRecord set, mFacing other than
        // 1 and a live mode, it starts recording at once. Preview state 2 moves back to state 2.
        @Override
        public void onPreview(Mode mode, int state, PreviewResult result) {
            if (state == 1) {
                if (mCameraState != 3) {
                    VendorCameraLog.e(TAG, "onPreview state error = " + mCameraState);
                    return;
                }
                VendorCameraLog.i(TAG, "on preview start and begin record");
                if (mCameraEvents != null) {
                    mCameraEvents.onPreviewSuccess();
                }
                setCameraState(4);
                if (mCameraSetting.mStartRecord
                        && VendorCameraUtils.contains(VIDEO_MODES, mModeType)
                        && mCameraSetting.mFacing != 1
                        && isDeviceReady()) {
                    VendorCameraLog.i(TAG, "call start record");
                    try {
                        mCameraMode.startRecording();
                        // State 5 is set only when startRecording did not throw; a throw leaves
                        // the state at 4.
                        setCameraState(5);
                    } catch (Exception e) {
                        VendorCameraLog.e(TAG, "onPreview startRecording failed, " + e.getMessage());
                    }
                }
            } else if (state == 2) {
                VendorCameraLog.i(TAG, "on preview stop");
                setCameraState(2);

            }
        }

    };

    /**
     * Mode lifecycle callbacks on the background thread. Each one releases mCameraLock first,
     * handing back the permit left taken by open, startCapture or switchMode. A release when the
     * permit is already free has no effect.
     */
    public final ModeStateCallback mModeStateCallback = new ModeStateCallback() {

        @Override
        public void onCreated(Mode mode) {
            VendorCameraLog.i(TAG, "onCreated mode Type = " + mode.getType());
            // The lock is released before anything else because the needStartCapture path below
            // calls startCapture. startCapture acquires the same lock on this thread and would
            // block if the permit were still held.
            mCameraLock.release();
            mCameraMode = mode;

            // Creation is not used if it finishes after the state has left 1 (for example after
            // close has reset it to 0) or after destroyThread has cleared the handler. reset runs
            // instead, and no open result is reported.
            if (mCameraState != 1 || mBackgroundHandler == null) {
                VendorCameraLog.e(TAG, "onCreated failed, mCameraState " +
                        "is invalid state = " + mCameraState + " handler = " + mBackgroundHandler);
                reset();
                return;
            }

            mModeConfigBuilder = mCameraMode.getModeConfigBuilder();
            // A null builder leaves the state at 1 and reports nothing.
            if (mModeConfigBuilder == null) {
                VendorCameraLog.e(TAG, "onCreated failed, mModeConfigBuilder is null");
                return;
            }

            // Data and state callbacks run on mBackgroundHandler, so all the forwarding above
            // happens on that thread.
            mModeConfigBuilder.setDataCallback(mActionDataCallback, mBackgroundHandler);
            mModeConfigBuilder.setStateCallback(mActionStateCallback, mBackgroundHandler);
            setCameraState(2);
            // A reopen requested by startCapture goes straight into capture setup instead of
            // reporting onCameraOpened.
            if (needStartCapture) {
                VendorCameraLog.i(TAG, "onCreated needStartCapture");
                needStartCapture = false;
                startCapture();
            } else {
                if (mCameraEvents != null) {
                    mCameraEvents.onCameraOpened(0, mCameraSetting.mVendorCameraID);
                }
            }
        }

        // Creation failure sets state 6 and calls reset. The CameraKit error code is then passed
        // on as the open result.
        @Override
        public void onCreateFailed(String cameraId, int modeType, int errorCode) {
            VendorCameraLog.w(TAG, "onCreated failed modeType = " + modeType);
            mCameraLock.release();
            setCameraState(6);
            reset();
            if (mCameraEvents != null) {
                mCameraEvents.onCameraOpened(errorCode, mCameraSetting.mVendorCameraID);
            }
        }

        // When configuration is done, zoom and feature parameters are applied to the configured
        // mode first and preview starts after them. onPreview later moves the state to 4.
        @Override
        public void onConfigured(Mode mode) {
            VendorCameraLog.i(TAG, "onConfigured mode type = " +
                    mode.getType());
            mCameraLock.release();
            mCameraMode = mode;

            // Only a configuration started by startCapture (state 3) goes on; the lock is released
            // either way.
            if (mCameraState != 3) {
                VendorCameraLog.e(TAG, "onConfigured state error = " + mCameraState);
                return;
            }

            if (!isDeviceReady()) {
                return;
            }
            setZoom(mStartZoom);
            handleParams(mCameraSetting.mExtParameters);
            // State and readiness are checked again just before startPreview. A throw from
            // startPreview is logged and leaves the state at 3.
            if (mCameraState == 3 && isDeviceReady()) {
                try {
                    mCameraMode.startPreview();
                } catch (Exception e) {
                    VendorCameraLog.e(TAG, "onConfigured start preview " + e.getMessage());
                }
            } else {
                VendorCameraLog.e(TAG, "onConfigured " +
                        "state error = " + mCameraState);
            }

        }

        // On configuration failure the record of sent parameters is cleared, so the next mode
        // receives them all again. Then it resets and tells the events listener.
        @Override
        public void onConfigureFailed(Mode mode, int errorCode) {
            VendorCameraLog.w(TAG, "onConfigureFailed mode type = " +
                    mode.getType());
            mCameraLock.release();
            mFeatureParams.clear();
            reset();
            if (mCameraEvents != null) {
                mCameraEvents.onConfigureFailed();
            }
        }

        // Clearing mFeatureParams makes the next handleParams resend every value to a new mode.
        // Clearing mCameraMode makes isDeviceReady false.
        @Override
        public void onReleased(Mode mode) {
            VendorCameraLog.i(TAG, "onReleased mode type = " +
                    mode.getType());
            mCameraLock.release();
            mFeatureParams.clear();
            mCameraMode = null;
            mModeConfigBuilder = null;
        }


        // A fatal error frees the lock and forgets the sent parameters, but keeps mCameraMode and
        // the state as they are.
        @Override
        public void onFatalError(Mode mode, int errorCode) {
            VendorCameraLog.e(TAG, "onFatalError " + mode + " errorCode = " + errorCode);
            mCameraLock.release();
            mFeatureParams.clear();
        }

    };

    /**
     * Returns a new instance only when the shared CameraKit can be obtained and
     * isExposureCompensationOk passes; otherwise returns null. sCameraKit stays set after a failed
     * exposure check, so a later call skips getInstance.
     */
    public static TEHwCameraKit create(Context context) {
        String version = CameraKit.getKitVersion(context);
        VendorCameraLog.i(TAG, "create... version = " + version);

        TEHwCameraKit kit = new TEHwCameraKit();
        if (sCameraKit == null) {
            try {
                sCameraKit = CameraKit.getInstance(context);
            } catch (Exception e) {
                VendorCameraLog.e(TAG, "Create TEHwCameraKit Failed." + e.getMessage());
                sCameraKit = null;
                return null;
            }
        }

        if (sCameraKit == null) {
            VendorCameraLog.e(TAG, "Create TEHwCameraKit Failed. create instance is null");
            return null;
        }

        if (!isExposureCompensationOk()) {
            VendorCameraLog.e(TAG, "Create TEHwCameraKit Failed. exposure compensation not support");
            return null;
        }

        return kit;
    }

    /**
     * 只检查第一个朝向类型为 1 的摄像头的录像模式是否支持曝光补偿
     */
    public static boolean isExposureCompensationOk() {
        boolean ret = false;
        String[] cameraIdList = sCameraKit.getCameraIdList();
        // No cameras, or no camera of facing type 1, gives false.
        if (cameraIdList == null || cameraIdList.length <= 0) {
            VendorCameraLog.e(TAG, "selectCameraTag failed, cameraList is null");
            return ret;
        }
        for (String id : cameraIdList) {
            CameraInfo cameraInfo = sCameraKit.getCameraInfo(id);
            if (cameraInfo != null && cameraInfo.getFacingType() == 1) {
                ModeCharacteristics characteristics =
                        sCameraKit.getModeCharacteristics(id, 5);
                ret = characteristics != null
                        && characteristics.getSupportedParameters()
                        .contains(RequestKey.HW_EXPOSURE_COMPENSATION_VALUE);
                break;
            }
        }
        return ret;
    }

    /**
     * Semaphore whose release adds a permit only when none is available. Callback paths and
     * finally blocks can release more than once, and this cap stops an extra release from letting
     * two holders in. For example: acquire leaves 0, release gives 1, and a second release still
     * gives 1.
     */
    static class MySemaphore extends Semaphore {

        public MySemaphore(int permits) {
            super(permits);
            VendorCameraLog.d(TAG, "MySemaphore " + availablePermits());
        }

        @Override
        public void acquire() throws InterruptedException {
            super.acquire();
            VendorCameraLog.d(TAG, "acquire " + availablePermits());
        }

        @Override
        public void release() {
            // 最多只保留一个许可
            int permits = availablePermits();
            if (permits == 0) {
                super.release();
            }
            VendorCameraLog.d(TAG, "release " + availablePermits());
        }
    }

    public TEHwCameraKit() {
        VendorCameraLog.d(TAG, TAG);
    }

    /**
     * Starts an asynchronous open: it checks inputs, takes mCameraLock, chooses the camera and
     * mode type, and calls createMode. Early rejections return negative codes. Otherwise it
     * returns 0, and the outcome arrives through mCameraEvents.onCameraOpened from the mode
     * callbacks or from the catch block.
     */
    @Override
    public int open(Handler handler, VendorCameraSetting cameraSetting) {
        // Every call quits any earlier background thread and starts a new one, and does so before
        // the argument checks, so even a rejected open replaces the thread.
        destroyThread();
        mBackgroundThread = new HandlerThread("background-thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        if (handler == null) {
            VendorCameraLog.d(TAG, "open failed handler is null");
            return -112;
        }
        if (cameraSetting == null) {
            VendorCameraLog.d(TAG, "open failed cameraSetting is null");
            return -100;
        }
        if (sCameraKit == null) {
            VendorCameraLog.d(TAG, "open failed sCameraKit is null");
            return -108;
        }
        VendorCameraLog.i(TAG, "open mode = " + cameraSetting.mMode + " state = " + mCameraState);
        try {
            // Blocks until any earlier open, configuration or recording call finishes. On success
            // the permit stays taken until a mode callback releases it.
            mCameraLock.acquire();

            // A previous failure (state 6) is cleared through reset before trying again.
            if (mCameraState == 6) {
                VendorCameraLog.i(TAG, "open camera state error, reset");
                reset();
            }

            // State 1 means another createMode is still pending, so the permit is handed back and
            // -1 is returned.
            if (mCameraState == 1) {
                VendorCameraLog.i(TAG, "open camera state opening, just return");
                mCameraLock.release();
                return -1;
            }
            mHandler = handler;
            // Each open starts at zoom 1.0; startCapture may lower it for mFacing 2.
            mStartZoom = 1.0f;
            sCameraKit.registerCameraDeviceCallback(mCameraCallback, mBackgroundHandler);

            // State 1 is set before selectCamera so that onCreated accepts the mode; if selection
            // fails, the state goes back to 0.
            setCameraState(1);
            // selectCamera writes the chosen camera id, and possibly a corrected facing, into
            // cameraSetting.
            int ret = selectCamera(cameraSetting);
            if (ret != 0) {
                VendorCameraLog.d(TAG, "select camera failed");
                setCameraState(0);
                mCameraLock.release();
                return ret;
            }
            // Runs before mCameraSetting is replaced. That way getModeTypeByFeature compares the
            // new camera id with the previous setting's id and rebuilds mFeatureModeMap when the
            // camera changed. On the first open the null map short-circuits that comparison.
            mModeType = getModeTypeByFeature(
                    cameraSetting.mExtParameters,
                    cameraSetting.mVendorCameraID,
                    cameraSetting.mMode);

            mCameraSetting = cameraSetting;
            if (!isValidMode(mCameraSetting.mVendorCameraID, mModeType)) {
                // 不支持该模式，设置为默认的录像模式
                VendorCameraLog.w(TAG, "Does not support mode: " + mModeType + " and set it to video mode");
                mModeType = 5;
            }

            VendorCameraLog.d(TAG, "open, begin create mode");
            // createMode reports through mModeStateCallback on the background handler. Until then
            // mCameraMode is null and isDeviceReady stays false.
            sCameraKit.createMode(mCameraSetting.mVendorCameraID, mModeType, mModeStateCallback, mBackgroundHandler);

            // Characteristics are read right away so size and range queries work while creation is
            // still pending.
            mModeCharacteristics = sCameraKit.getModeCharacteristics(
                    mCameraSetting.mVendorCameraID, mModeType);
            VendorCameraLog.d(TAG, "open mModeCharacteristics = "
                    + mModeCharacteristics + "mode type = " + mModeType);
            // Must come after the mCameraSetting assignment above, because the helper is built
            // with the current setting.
            mCameraKitMode = getCameraKitModeByType(mModeType, mModeCharacteristics);
            if (mModeCharacteristics != null) {
                mSensorOrientation = mModeCharacteristics
                        .get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
        } catch (Exception e) {
            // Any exception here sets state 6, frees the lock, resets, and reports -401 as the
            // open result.
            VendorCameraLog.e(TAG, "try to create mode failed, exception: ", e);
            setCameraState(6);
            mCameraLock.release();
            reset();
            if (mCameraEvents != null) {
                mCameraEvents.onCameraOpened(-401, mCameraSetting.mVendorCameraID);
            }
        }
        return 0;
    }

    /**
     * Stores the listeners and the surface manager, and only logs which listeners are null. Call
     * it before open, because selectCamera reports errors through mCameraEvents without a null
     * check. Call it also before startCapture, which reads mSurfaceManager.
     */
    @Override
    public void init(VendorCameraEvents events,
                     VendorBufferCallback pictureCallback,
                     VendorActionStateCallback actionStateCallback,
                     VendorSurfaceManager surfaceManager) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("init");
        if (events == null) {
            stringBuilder.append(" events is null");
        }

        if (pictureCallback == null) {
            stringBuilder.append(" pictureCallback is null");
        }

        if (actionStateCallback == null) {
            stringBuilder.append(" actionStateCallback is null");
        }
        VendorCameraLog.d(TAG, stringBuilder.toString());

        mCameraEvents = events;
        mSurfaceManager = surfaceManager;
        mVendorPictureCallback = pictureCallback;
        mVendorActionStateCallback = actionStateCallback;
    }

    @Override
    public void setGyro(VendorGyro gyro) {
        vendorGyro = gyro;
    }

    /**
     * Returns an empty list until open has fetched the mode characteristics.
     */
    @Override
    public <T> List<Size> getSupportedPreviewSizes(@NonNull Class<T> klass) {
        if (mModeCharacteristics == null) {
            VendorCameraLog.e(TAG, "getSupportedPreviewSizes failed, device not ready");
            return new ArrayList<>();
        }
        return mModeCharacteristics.getSupportedPreviewSizes(klass);
    }

    @Override
    public List<Size> getSupportedCaptureSizes(int format) {
        if (mModeCharacteristics == null) {
            VendorCameraLog.e(TAG, "getSupportedCaptureSizes failed, device not ready");
            return new ArrayList<>();
        }
        return mModeCharacteristics.getSupportedCaptureSizes(format);
    }

    /**
     * Looks up the characteristics' map from frame rate to MediaRecorder sizes and returns the
     * entry for fps. A rate with no entry gives null rather than an empty list, and startCapture
     * checks for that null.
     */
    @Override
    public <T> List<Size> getSupportedVideoSizes(
            @NonNull final Class<T> klass,
            int fps) {
        List<Size> videoSizes = new ArrayList<>();
        if (mModeCharacteristics == null) {
            VendorCameraLog.e(TAG, "getSupportedVideoSizes failed, device not ready");
            return videoSizes;
        }

        Map<Integer, List<Size>> recordSizes = mModeCharacteristics.getSupportedVideoSizes(MediaRecorder.class);
        if (recordSizes == null) {
            VendorCameraLog.e(TAG, "getSupportedVideoSizes failed, recordSizes map is null");
            return videoSizes;
        }
        VendorCameraLog.d(TAG, "getSupportedVideoSizes, recordSizes = " + recordSizes + ", fps = " + fps);
        return recordSizes.get(fps);

    }

    /**
     * Returns null until the mode itself exists, not just its characteristics.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    public <T> T get(CameraCharacteristics.Key<T> key) {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "get parameter key = " + key.getName()
                    + " failed, device not ready");
            return null;
        }
        return mModeCharacteristics.get(key);
    }

    /**
     * Copies the vendor focus modes 0 to 3 slot for slot. Any other value leaves 0 in its slot, so
     * [1, 4] becomes [1, 0].
     */
    @Override
    public int[] getSupportedAutoFocus() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "getSupportedAutoFocus failed, recordSizes map is null");
            return new int[0];
        }

        int[] res = mModeCharacteristics.getSupportedAutoFocus();
        int[] out = new int[res.length];
        for (int i = 0; i < res.length; i++) {
            switch (res[i]) {
                case 0:
                    out[i] = 0;
                    break;
                case 1:
                    out[i] = 1;
                    break;
                case 2:
                    out[i] = 2;
                    break;
                case 3:
                    out[i] = 3;
                    break;
                default:
            }
        }
        return out;
    }

    /**
     * Maps focusType to the CameraKit focus mode and sends it with a rect built from
     * focusSettings. Types 2 and 3 need a valid rect in the -1000 to 1000 space and set
     * afNeedCallback. Types 0 and 1 send whatever rect was computed, possibly null. Any other type
     * keeps mode 2 without the rect check and without setting afNeedCallback.
     */
    @Override
    public int setFocus(int focusType, VendorCameraFocusSettings focusSettings) {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setFocus failed, device is not ready");
            return -440;
        }

        Rect focusRect = calculateFocusRect(focusSettings);
        int hwFocusMode = 2;
        switch (focusType) {
            case 0:
                hwFocusMode = 0;
                break;
            case 1:
                hwFocusMode = 1;
                break;
            case 2:
                hwFocusMode = 2;
                if (!isValidRect(focusRect)) {
                    VendorCameraLog.d(TAG, "setFocus failed, rect is not valid rect = " + focusRect);
                    return -100;
                }
                afNeedCallback = true;
                break;
            case 3:
                hwFocusMode = 3;
                if (!isValidRect(focusRect)) {
                    VendorCameraLog.d(TAG, "setFocus failed, rect is not valid rect = " + focusRect);
                    return -100;
                }
                afNeedCallback = true;
                break;
            default:

        }

        // The CameraKit result code is returned as is.
        int res = mCameraMode.setFocus(hwFocusMode, focusRect);
        VendorCameraLog.d(TAG, "setFocus res = " + res
                + " mode = " + hwFocusMode
                + " focusRect = " + focusRect);
        return res;
    }

    @Override
    public float[] getSupportedZoom() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "getSupportedZoom failed, device is not ready");
            return new float[0];
        }
        return mModeCharacteristics.getSupportedZoom();
    }

    /**
     * Returns -1 for any nonzero CameraKit result. onZoom is notified with the applied value only
     * on success; for example, 0.6 with mbEnableSat false is sent and reported as 1.0.
     */
    @Override
    public int setZoom(float value) {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setZoom failed, device is not ready");
            return -440;
        }

        if (!mbEnableSat && value < 1.0f) {
            value = 1.0f;
        }
        int res = mCameraMode.setZoom(value);
        if (res != 0) {
            VendorCameraLog.e(TAG, "setZoom failed error code = " + res);
            return -1;
        }
        VendorCameraLog.d(TAG, "setZoom res = " + res + " zoom value = " + value);
        if (mCameraEvents != null) {
            mCameraEvents.onZoom(value);
        }
        return 0;
    }

    /**
     * When the device is not ready, or capture is already in state 3, 4 or 5, the work is turned
     * into a fresh open with needStartCapture set, and onCreated calls back in here. An open still
     * in state 1 is not repeated: needStartCapture is set for its onCreated. On the
     * configuring path, the lock acquired below stays held until onConfigured or
     * onConfigureFailed.
     */
    @Override
    public void startCapture() {
        VendorCameraLog.d(TAG, "Camera startCapture");
        if (!isDeviceReady()) {
            VendorCameraLog.i(TAG, "startCapture Device failed, device is not ready. reopen");
            needStartCapture = true;
            // An open that still waits for onCreated keeps its thread and lock; onCreated starts
            // the capture.
            if (mCameraState == 1) {
                return;
            }
            open(mHandler, mCameraSetting);
            return;
        }

        if (mCameraState == 4
                || mCameraState == 3
                || mCameraState == 5) {
            VendorCameraLog.i(TAG, "has start capture state = " + mCameraState + " try reopen");
            // reset releases the running mode and sets state 0 before the reopen, so the open
            // below gets past its checks for states 6 and 1.
            reset();
            needStartCapture = true;
            open(mHandler, mCameraSetting);
            return;
        }

        try {
            mCameraLock.acquire();

            // A state other than 2 is only logged; setup continues anyway.
            if (mCameraState != 2) {
                VendorCameraLog.w(TAG, "startCapture Invalid state: " + mCameraState);
            }
            setCameraState(3);
            if (!mSurfaceManager.getPreviewSurfaceList().isEmpty()) {
                // Every preview surface is added, and mPreviewSize ends up holding the size of the
                // last one in the list.
                for (VendorSurfaceWrap surface : mSurfaceManager.getPreviewSurfaceList()) {
                    mModeConfigBuilder.addPreviewSurface(surface.getSurface());
                    mPreviewSize = surface.getSurfaceSize();
                    VendorCameraLog.d(TAG, "startCapture add preview surface is " + surface.getSurface()
                            + " size = " + surface.getSurfaceSize() + " surface type = "
                            + surface.getSurfaceType() + ", format = " + surface.getFormat());
                }
            }
            // Configuration goes on only when there is at least one capture surface and the mode
            // type is neither 8 nor 7. Every other case logs, releases the lock and returns
            // without configuring.
            if (!mSurfaceManager.getCaptureSurfaceList().isEmpty()
                    && mModeType != 8
                    && mModeType != 7) {
                for (VendorSurfaceWrap surface : mSurfaceManager.getCaptureSurfaceList()) {
                    mModeConfigBuilder
                            .addCaptureImage(surface.getSurfaceSize(), surface.getFormat());
                    VendorCameraLog.d(TAG, "startCapture add capture surface format = "
                            + surface.getFormat() + " size = " + surface.getSurfaceSize() + " surface type = "
                            + surface.getSurfaceType());
                }

                if (!mSurfaceManager.getVideoSurfaceList().isEmpty()) {
                    for (VendorSurfaceWrap surface : mSurfaceManager.getVideoSurfaceList()) {
                        // used super slow motion mode,the surface must is size.
                        if (mModeType == 7) {
                            mModeConfigBuilder.addVideoSize(surface.getSurfaceSize());
                            VendorCameraLog.d(TAG, "startCapture add video surface "
                                    + " size = " + surface.getSurfaceSize());
                        } else {
                            mModeConfigBuilder.addVideoSurface(surface.getSurface());
                            VendorCameraLog.d(TAG, "startCapture add video surface is "
                                    + surface.getSurface() + " size = " + surface.getSurfaceSize()
                                    + " surface type = " + surface.getSurfaceType() + " format = "
                                    + surface.getFormat());
                        }
                    }
                } else {
                    // 录像类模式没有外部录像 surface 时，使用内部 ImageReader 的 surface
                    if (needConfigVideoSurface()) {
                        // The frame rate comes from video_fps: a single entry is the rate, and two
                        // or more entries use the second one, so {30, 60} gives 60. A missing or
                        // empty array gives 0.
                        int[] videoFpsArray = mCameraSetting.mExtParameters
                                .getIntArray("video_fps");
                        int videoFps = 0;
                        if (videoFpsArray != null) {
                            if (videoFpsArray.length == 1) {
                                videoFps = videoFpsArray[0];
                            } else if (videoFpsArray.length >= 2) {
                                videoFps = videoFpsArray[1];
                            }
                        }
                        // The supported size closest to the preview size is chosen. mVideoSize is
                        // the fallback when the rate has no size list.
                        List<Size> supportedVideoSizes =
                                getSupportedVideoSizes(MediaRecorder.class, videoFps);
                        Size videoSize = mVideoSize;
                        if (supportedVideoSizes != null) {
                            videoSize = VendorCameraUtils.getClosestSupportedSize(
                                    getSupportedVideoSizes(MediaRecorder.class, videoFps),
                                    mPreviewSize);
                        }
                        // The reader is created for mode 7 as well. Mode 7 is given only the size,
                        // while the surface is still registered with mSurfaceManager below.
                        Surface surface = getVideoImageReaderSurface(videoSize);
                        if (mModeType == 7) {
                            mModeConfigBuilder.addVideoSize(videoSize);
                            VendorCameraLog.d(TAG, "startCapture, add customized video surface size = "
                                    + videoSize);
                        } else {
                            mModeConfigBuilder.addVideoSurface(surface);
                            VendorCameraLog.d(TAG, "startCapture, add customized video surface is "
                                    + surface + " size = " + videoSize);
                        }
                        // Registers the internal surface with mSurfaceManager, whose video surface
                        // list startRecord and stopRecord require to be non-empty. It is recorded
                        // with mVideoSize, type 3 and PRIVATE format.
                        mSurfaceManager.addVideoSurface(surface, mVideoSize,
                                3, ImageFormat.PRIVATE);
                    }
                }
                // The mode helper adds its own session settings to the builder before configure.
                mCameraKitMode.setSessionConfig(mModeConfigBuilder);
                // For mFacing 2 the start zoom becomes the first supported zoom value, and
                // onConfigured applies it before preview.
                if (mCameraSetting.mFacing == 2) {
                    mStartZoom = getZoomMinValue();
                    VendorCameraLog.d(TAG, "facing is wide angle, start zoom = " + mStartZoom);
                }
                // configure finishes asynchronously in onConfigured or onConfigureFailed.
                mCameraMode.configure();
            } else {
                VendorCameraLog.e(TAG, "startCapture failed, preview " +
                        "surface is null");
                mCameraLock.release();
                return;
            }
        } catch (Throwable e) {
            // Any throw during setup frees the lock, resets, and reports -401 through
            // onPreviewError.
            mCameraLock.release();
            VendorCameraLog.e(TAG, "start capture failed " + e.getMessage());
            e.printStackTrace();
            reset();
            if (mCameraEvents != null) {
                mCameraEvents.onPreviewError(-401, null);
            }
        }
    }

    /**
     * True for mode types 5, 7, 8 and 10. These are the types that get the internal video reader
     * when no external video surface exists.
     */
    private boolean needConfigVideoSurface() {
        return 5 == mModeType || 7 == mModeType || 8 == mModeType ||
                10 == mModeType;
    }

    /**
     * Tears down the running mode and the background thread. tryAcquire does not wait: if another
     * call holds the lock, teardown goes ahead anyway, and MySemaphore's cap keeps the finally
     * release from raising the count above one.
     */
    @Override
    public void stopCapture() {
        VendorCameraLog.i(TAG, "stopCapture");
        try {
            if (!mCameraLock.tryAcquire()) {
                VendorCameraLog.i(TAG, "stopCapture failed, try get lock failed");
            }
            // With no mode there is nothing to tear down. The thread is kept, and the finally
            // block still releases.
            if (!isDeviceReady()) {
                VendorCameraLog.i(TAG, "stopCapture return, device not ready");
                return;
            }

            reset();
            destroyThread();
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "stopCapture failed, exception occur" + e);
        } finally {
            mCameraLock.release();
        }
    }


    /**
     * Uses the same lock handling as stopCapture, but runs even when no mode exists. It resets,
     * quits the thread, reports onCameraClosed, unregisters the device callback and closes the
     * internal video reader.
     */
    @Override
    public void close() {
        VendorCameraLog.d(TAG, "close... ");
        try {
            if (!mCameraLock.tryAcquire()) {
                VendorCameraLog.i(TAG, "close failed, try get lock failed");
            }
            if (mCameraState == 1) {
                VendorCameraLog.i(TAG, "Camera is opening or pending, not ignore close operation.");
            }
            reset();
            destroyThread();
            if (mCameraEvents != null) {
                mCameraEvents.onCameraClosed();
            }
            if (sCameraKit != null) {
                sCameraKit.unregisterCameraDeviceCallback(mCameraCallback);
            }

            if (mVideoImageReader != null) {
                mVideoImageReader.close();
                mVideoImageReader = null;
            }
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "close failed, exception occur" + e);
        } finally {
            mCameraLock.release();
        }
    }

    /**
     * Removes the common keys from a copy of the request. If only common keys were present, it
     * applies the request directly. Otherwise it merges the rest into
     * mCameraSetting.mExtParameters and recomputes the mode type: a different type goes to
     * switchMode without applying parameters here, and the same type applies all merged parameters
     * at once.
     */
    @Override
    public boolean setFeatureParameters(Bundle featureParams) {
        if (featureParams == null) {
            VendorCameraLog.e(TAG, "setFeatureParameters failed, parameters is null");
            return false;
        }

        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setFeatureParameters failed, device is not ready");
            return false;
        }

        // The copy leaves featureParams itself intact for the direct path below.
        Bundle filteredBundle = new Bundle();
        filteredBundle.putAll(featureParams);

        for (String key : COMMON_PARAMETERS) {
            if (featureParams.containsKey(key)) {
                filteredBundle.remove(key);
            }
        }
        Set<String> keySet = filteredBundle.keySet();

        // 只有通用参数时直接设置，不切换模式
        if (keySet.isEmpty()) {
            // For example, {flash_mode: 0} holds only a common key, so it is applied to the
            // current mode and not stored in mExtParameters.
            handleParams(featureParams);
            return false;
        }

        // Only the non-common keys are merged into the stored setting.
        mCameraSetting.mExtParameters.putAll(filteredBundle);
        int targetMode = getModeTypeByFeature(
                mCameraSetting.mExtParameters,
                mCameraSetting.mVendorCameraID,
                mCameraSetting.mMode);

        if (targetMode != mModeType) {
            switchMode(targetMode);
            VendorCameraLog.d(TAG, "setFeatureParameters mode switch to " + targetMode);
            return false;
        }

        handleParams(mCameraSetting.mExtParameters);
        return false;
    }

    @Override
    public void afterSetFeatureRestart() {
    }

    /**
     * Returns the features of the current mode type for this camera, plus the exposure, ISO and
     * exposure-time keys of the live characteristics. The list is not deduplicated, so a key can
     * appear twice.
     */
    @Override
    public List<String> getCurrentSelectSupportedFeature() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "getCurrentSelectSupportedFeature failed, device is not ready");
            return new ArrayList<>();
        }
        List<String> modeFeatures = getModeSupportedFeatures(mCameraSetting.mVendorCameraID, mModeType);
        modeFeatures.addAll(getModeSupportedFeatureCurrent());
        return modeFeatures;
    }

    /**
     * Accepts only mode 0 and 1: mode 1 collects the features of the capture mode types and mode 0
     * those of the video mode types, for the first camera matching facing. The parameter keys of
     * every supported mode are logged first.
     */
    @Override
    public List<String> getAllSupportedFeature(int facing, int mode) {
        if (sCameraKit == null) {
            VendorCameraLog.e(TAG, "getAllSupportedFeature failed, sCameraKit is null");
            return new ArrayList<>();
        }

        if (mode != 0 && mode != 1) {
            VendorCameraLog.e(TAG, "getAllSupportedFeature failed, mode is invalid");
            return new ArrayList<>();
        }

        String cameraId = selectCameraTag(facing);
        if (cameraId == null) {
            VendorCameraLog.e(TAG, "getAllSupportedFeature failed, camera id is null");
            return new ArrayList<>();
        }
        VendorCameraLog.d(TAG, "getAllSupportedFeature cameraId = " + cameraId);
        int[] modes = sCameraKit.getSupportedModes(cameraId);
        for (int modeType : modes) {
            ModeCharacteristics characteristics =
                    sCameraKit.getModeCharacteristics(cameraId, modeType);
            List<CaptureRequest.Key<?>> keys = characteristics.getSupportedParameters();
            StringBuilder stringBuilder = new StringBuilder("mode id " + modeType + " features :");
            for (CaptureRequest.Key<?> key : keys) {
                stringBuilder.append(key.getName()).append(",");
            }
            VendorCameraLog.d(TAG, stringBuilder.toString());
        }
        switch (mode) {
            case 1:
                return getNormalModeSupportedFeatures(cameraId);
            case 0:
                return getVideoModeSupportedFeatures(cameraId);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Checks readiness and surfaces, then waits for mCameraLock and requires state 4. The finally
     * block releases the lock on the early returns inside the try as well. Exceptions are logged
     * and 0 is returned.
     */
    @Override
    public int startRecord() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "startRecord failed, device is not ready");
            return -440;
        }

        if (mSurfaceManager.getVideoSurfaceList().isEmpty()) {
            VendorCameraLog.i(TAG, "startRecord failed, not record surface");
            return -414;
        }

        if (!mSurfaceManager.isAllSurfaceValid()) {
            VendorCameraLog.i(TAG, "startRecord failed, not surface valid");
            return -414;
        }

        try {
            mCameraLock.acquire();
            if (mCameraState != 4) {
                VendorCameraLog.i(TAG, "start record failed, state is recording");
                return -1;
            }
            // Mode 7 records to a file. It needs file_path in the setting and a check area, which
            // is the first range from the characteristics halved around the origin by
            // getDefaultCenterArea.
            if (mModeType == 7) {
                String filePath = mCameraSetting.mExtParameters.getString("file_path");
                if (filePath == null) {
                    VendorCameraLog.e(TAG, "startRecord failed, super slow motion must "
                            + "set file path parameter in camera setting !!");
                    return -100;
                }
                VendorCameraLog.d(TAG, "super slow motion file path = " + filePath);
                List<Rect> checkAreas = mModeCharacteristics.getParameterRange(
                        RequestKey.HW_SUPER_SLOW_CHECK_AREA
                );
                if (checkAreas == null || checkAreas.isEmpty()) {
                    VendorCameraLog.e(TAG, "HW_SUPER_SLOW_CHECK_AREA return null or empty");
                    return -1;
                }
                Rect checkArea = getDefaultCenterArea(checkAreas.get(0));
                VendorCameraLog.d(TAG, "set slow motion check area = " + checkArea);
                mCameraMode.setParameter(RequestKey.HW_SUPER_SLOW_CHECK_AREA, checkArea);
                VendorCameraLog.d(TAG, "startRecord for super slow motion path = " + filePath);
                mCameraMode.startRecording(new File(filePath));
            } else {
                VendorCameraLog.i(TAG, "startRecord " + mCameraState);
                mCameraMode.startRecording();
                setCameraState(5);
            }
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "startRecord failed, " + e.getMessage());
        } finally {
            mCameraLock.release();
        }

        return 0;
    }

    /**
     * Works like startRecord in reverse: it requires state 5, stops recording and returns to state
     * 4. The lock is released in finally on every path.
     */
    @Override
    public int stopRecord() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "stopRecord failed, device is not ready");
            return -440;
        }

        if (mSurfaceManager.getVideoSurfaceList().isEmpty()) {
            VendorCameraLog.i(TAG, "stopRecord failed, not record surface");
            return -414;
        }


        if (!mSurfaceManager.isAllSurfaceValid()) {
            VendorCameraLog.i(TAG, "startRecord failed, not surface valid");
            return -414;
        }

        try {
            mCameraLock.acquire();

            if (mCameraState != 5) {
                VendorCameraLog.i(TAG, "stop record failed, state is running");
                return -1;
            }

            VendorCameraLog.i(TAG, "stopRecord " + mCameraState);
            mCameraMode.stopRecording();
            setCameraState(4);
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "stopRecord failed, " + e.getMessage());
        } finally {
            mCameraLock.release();
        }
        return 0;
    }

    /**
     * Sets the rotation from mSensorOrientation before every capture. Results arrive through
     * onTakePicture and the data callbacks.
     */
    @Override
    public void takePicture() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "takePicture failed, device is not ready");
            return;
        }
        mCameraMode.setImageRotation(mSensorOrientation);
        mCameraMode.takePicture();
    }

    /**
     * Maps the outward mode to a CameraKit type, 0 to 5 and anything else to 1, and switches only
     * when that differs from the current type. The new setting is kept only when a switch happens.
     */
    @Override
    public void switchMode(VendorCameraSetting newSetting) {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "switchMode failed, device is not ready");
            return;
        }

        int newModeType = 1;
        if (newSetting.mMode == 0) {
            newModeType = 5;
        }

        if (newModeType == mModeType) {
            VendorCameraLog.d(TAG, "switch mode return, new type is same with current type = "
                    + newModeType);
            return;
        }
        mCameraSetting = newSetting;
        switchMode(newModeType);
    }

    /**
     * Translates CameraKit types into outward modes: type 1 is listed as 1 and type 5 as 0, in
     * that order, so [1, 5, 7] becomes [1, 0].
     */
    @Override
    public int[] getSupportedModes(String cameraId) {
        if (sCameraKit == null) {
            VendorCameraLog.e(TAG, "getSupportedModes failed cameraKit instance is null");
            return new int[0];
        }
        int[] modes = sCameraKit.getSupportedModes(cameraId);
        List<Integer> modeList = new ArrayList<>();
        if (VendorCameraUtils.contains(modes, 1)) {
            modeList.add(1);
        }
        if (VendorCameraUtils.contains(modes, 5)) {
            modeList.add(0);
        }

        int[] out = new int[modeList.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = modeList.get(i);
        }
        return out;
    }

    /**
     * Collects the frame rates the video-type modes offer: 60 when mode 10 lists a target fps
     * range whose upper end is 60, plus every rate key of the MediaRecorder size maps of modes 8
     * and 7. The set removes duplicates, and the returned order is unspecified.
     */
    public List<Integer> getAvailableVideoFps(String cameraId) {
        Set<Integer> fpsArray = new HashSet<>();
        int[] supportedModes = sCameraKit.getSupportedModes(cameraId);
        if (VendorCameraUtils.contains(supportedModes, 10)) {
            ModeCharacteristics characteristics =
                    sCameraKit.getModeCharacteristics(cameraId, 10);
            if (characteristics.getSupportedParameters()
                    .contains(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)) {
                Range<Integer>[] fpsRanges = characteristics
                        .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                for (Range<Integer> range : fpsRanges) {
                    // 60FPS
                    if (range.getUpper() == 60) {
                        fpsArray.add(60);
                        break;
                    }
                }
            }
        }

        if (VendorCameraUtils.contains(supportedModes, 8)) {
            ModeCharacteristics characteristics =
                    sCameraKit.getModeCharacteristics(cameraId, 8);
            Set<Integer> slowMotionFpsSet = characteristics
                    .getSupportedVideoSizes(MediaRecorder.class).keySet();
            if (slowMotionFpsSet != null) {
                fpsArray.addAll(slowMotionFpsSet);
            }
        }

        if (VendorCameraUtils.contains(supportedModes, 7)) {
            ModeCharacteristics characteristics =
                    sCameraKit.getModeCharacteristics(cameraId, 7);
            Set<Integer> superSlowFpsSet = characteristics
                    .getSupportedVideoSizes(MediaRecorder.class).keySet();
            if (superSlowFpsSet != null) {
                fpsArray.addAll(superSlowFpsSet);
            }
        }
        return new ArrayList<>(fpsArray);
    }

    /**
     * Looks up the value range for a feature key by name. facing picks the camera, and cameraMode
     * 1 picks type 1 (otherwise 5) for the filter and face queries. Aperture, bokeh, fair light
     * and beauty read fixed mode types, while ISO, exposure, exposure compensation and flash read
     * the open mode. Unknown keys return an empty list, and because the casts are unchecked, T
     * must match what each helper returns.
     */
    @Override
    public <T> List<T> getFeatureParameterRange(
            CameraCharacteristics.Key<T> key,
            int facing,
            int cameraMode) {
        String cameraId = selectCameraTag(facing);
        if (cameraId == null) {
            VendorCameraLog.w(TAG, "getFeatureParameterRange failed, cameraId is null");
            return new ArrayList<>();
        }
        int modeType = 5;
        if (cameraMode == 1) {
            modeType = 1;
        }

        switch (key.getName()) {
            case "filter_type":
                return (List<T>) getSupportedFilterType(cameraId, modeType);
            case "filter_level":
                return (List<T>) getSupportedFilterLevel(cameraId, modeType);
            case "ai_movie":
                return (List<T>) getSupportedAIMovie(cameraId);
            case "support_iso":
                return (List<T>) getSupportedISO();
            case "support_exposure":
                return (List<T>) getSupportedExposure();
            case "beauty_body_shaping":
                return (List<T>) getSupportedBeauty(cameraId, (byte) 4);
            case "fair_light":
                return (List<T>) getSupportedFairLightType(cameraId);
            case "aperture":
                return (List<T>) getSupportedAperture(cameraId);
            case "portrait_bokeh_level":
                return (List<T>) getSupportedPortraitBokeh(cameraId);
            case "beauty_face_slender":
                return (List<T>) getSupportedBeauty(cameraId, (byte) 2);
            case "beauty_skin_smooth":
                return (List<T>) getSupportedBeauty(cameraId, (byte) 1);
            case "beauty_skin_tone":
                return (List<T>) getSupportedBeauty(cameraId, (byte) 3);
            case "video_fps":
                return (List<T>) getAvailableVideoFps(cameraId);
            case "exposure_compensation":
                return (List<T>) getExposureCompensation();
            case "flash_mode":
                return (List<T>) getSupportedFlashMode();
            case "face_detect":
                return (List<T>) getSupportedFaceDetection(cameraId, modeType);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Uses the CameraKit range when the open mode supports the exposure compensation key, and the
     * base class result otherwise.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    public List<Float> getExposureCompensation() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "getExposureCompensation failed, device is not ready");
            return new ArrayList<>();
        }
        if (mModeCharacteristics.getSupportedParameters()
                .contains(RequestKey.HW_EXPOSURE_COMPENSATION_VALUE)) {
            return mModeCharacteristics.getParameterRange(RequestKey.HW_EXPOSURE_COMPENSATION_VALUE);
        } else {
            return super.getExposureCompensation();
        }
    }

    /**
     * Produces a square of 285 units (1000 / 3.5, truncated) in the focus space, or null when the
     * settings are null. Width and height must be nonzero, because the integer divisions below
     * would throw otherwise.
     */
    private Rect calculateFocusRect(VendorCameraFocusSettings cameraFocusSettings) {
        if (cameraFocusSettings == null) {
            return null;
        }

        int width = cameraFocusSettings.getWidth();
        int height = cameraFocusSettings.getHeight();
        int x = cameraFocusSettings.getX();
        int y = cameraFocusSettings.getY();
        int size = (int) (COORDINATE_HALF_LENGTH / 3.5f);
        // 屏幕坐标转换到 [-1000, 1000] 的对焦坐标系，x/y 轴互换
        int tmpX = y * COORDINATE_LENGTH / height - COORDINATE_HALF_LENGTH;
        // Example: width 1080, height 1920, point (540, 960). Then tmpX = 960 * 2000 / 1920 - 1000
        // = 0 and tmpY = 1000 - 540 * 2000 / 1080 = 0, which gives the rect (-142, -142, 143,
        // 143).
        int tmpY = COORDINATE_HALF_LENGTH - x * COORDINATE_LENGTH / width;
        Rect rect = new Rect();
        // The upper clamp bound 1000 - 285 = 715 keeps right and bottom at or below 1000. For a
        // corner point (0, 0), tmpX is -1000 and tmpY is 1000, so left is held at -1000 and top at
        // 715, producing (-1000, 715, -715, 1000).
        rect.left = VendorCameraUtils.clamp(tmpX - size / 2, -COORDINATE_HALF_LENGTH,
                COORDINATE_HALF_LENGTH - size);
        rect.top = VendorCameraUtils.clamp(tmpY - size / 2, -COORDINATE_HALF_LENGTH,
                COORDINATE_HALF_LENGTH - size);
        rect.right = rect.left + size;
        rect.bottom = rect.top + size;
        VendorCameraLog.d(TAG, "calculateFocusRect point is " + tmpX + "," + tmpY + "," + rect);
        return rect;
    }

    /**
     * Accepts only a non-null, non-empty rect that lies wholly inside the -1000 to 1000 focus
     * space; otherwise setFocus returns -100 for rect focus types.
     */
    public static boolean isValidRect(Rect rect) {
        return rect != null && !rect.isEmpty()
                && rect.left >= -COORDINATE_HALF_LENGTH && rect.right <= COORDINATE_HALF_LENGTH
                && rect.top >= -COORDINATE_HALF_LENGTH && rect.bottom <= COORDINATE_HALF_LENGTH;
    }

    /**
     * Keeps the vendor flash modes 0 to 3 and drops any other value.
     */
    private List<Integer> getSupportedFlashMode() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "getSupportedFlashMode failed, device is not ready");
            return new ArrayList<>();
        }

        int[] res = mModeCharacteristics.getSupportedFlashMode();
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < res.length; i++) {
            switch (res[i]) {
                case 0:
                    out.add(0);
                    break;
                case 1:
                    out.add(1);
                    break;
                case 2:
                    out.add(2);
                    break;
                case 3:
                    out.add(3);
                    break;
                default:
                    break;
            }
        }
        return out;
    }

    /**
     * Passes modes 0 to 3 through and sends any other value as 1. Returns the CameraKit result, or
     * -440 when no mode exists.
     */
    private int setFlashMode(int mode) {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "setFlashMode failed, device is not ready");
            return -440;
        }

        int flashMode = 1;
        switch (mode) {
            case 0:
                flashMode = 0;
                break;
            case 1:
                flashMode = 1;
                break;
            case 2:
                flashMode = 2;
                break;
            case 3:
                flashMode = 3;
                break;
            default:
                break;
        }

        int res = mCameraMode.setFlashMode(flashMode);
        VendorCameraLog.d(TAG, "setFlashMode res = " + res + " mode = " + flashMode);
        return res;
    }

    /**
     * Takes the first entry of the supported zoom list as the minimum, or 1.0 when the list is
     * empty. Returns -440.0 when no mode exists.
     */
    private float getZoomMinValue() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "getZoomMinValue failed, device is not ready");
            return -440.0f;
        }

        float[] zooms = getSupportedZoom();
        float min = 1.0f;
        if (zooms != null && zooms.length > 0) {
            min = zooms[0];
        }
        VendorCameraLog.d(TAG, "getZoomMinValue ");
        return min;
    }

    /**
     * The aperture range always comes from mode type 2 of the given camera, whatever mode is open.
     * It is empty when that mode or key is missing.
     */
    private List<Float> getSupportedAperture(String cameraId) {
        ModeCharacteristics characteristics = sCameraKit.getModeCharacteristics(cameraId, 2);
        if (characteristics == null) {
            VendorCameraLog.d(TAG, "getSupportedAperture failed, cameraid = "
                    + cameraId + " not has bokeh mode");
            return new ArrayList<>();
        }

        if (characteristics.getSupportedParameters().contains(RequestKey.HW_APERTURE)) {
            return characteristics.getParameterRange(RequestKey.HW_APERTURE);
        }
        VendorCameraLog.d(TAG, "getSupportedAperture failed ,"
                + "BOKEH_MODE not has parameter aperture");
        return new ArrayList<>();
    }

    /**
     * Bokeh levels come from mode type 4 of the given camera, and the list is empty when that mode
     * or key is missing.
     */
    public List<Byte> getSupportedPortraitBokeh(String cameraId) {
        ModeCharacteristics characteristics = sCameraKit.getModeCharacteristics(cameraId, 4);
        if (characteristics == null) {
            VendorCameraLog.d(TAG, "getSupportedPortraitBokeh failed, cameraId = "
                    + cameraId + " not has portrait mode");
            return new ArrayList<>();
        }

        if (characteristics.getSupportedParameters().contains(RequestKey.HW_PORTRAIT_SPOTS_BOKEH)) {
            List<Byte> used = characteristics.getParameterRange(RequestKey.HW_PORTRAIT_SPOTS_BOKEH);
            VendorCameraLog.d(TAG, "getSupportedPortraitBokeh res = " + used);
            return used;
        }
        VendorCameraLog.d(TAG, "getSupportedPortraitBokeh failed, not has key");
        return new ArrayList<>();
    }

    /**
     * Fair light types also come from mode type 4, with the same empty-list fallback.
     */
    public List<Byte> getSupportedFairLightType(String cameraId) {
        ModeCharacteristics characteristics = sCameraKit.getModeCharacteristics(cameraId, 4);
        if (characteristics == null) {
            VendorCameraLog.d(TAG, "getSupportedFairLightType failed, cameraId = "
                    + cameraId + " not has portrait mode");
            return new ArrayList<>();
        }

        if (characteristics.getSupportedParameters().contains(RequestKey.HW_PORTRAIT_FAIRLIGHT)) {
            List<Byte> used = characteristics.getParameterRange(RequestKey.HW_PORTRAIT_FAIRLIGHT);
            VendorCameraLog.d(TAG, "getSupportedFairLightType res = " + used.toString());
            return used;
        }
        VendorCameraLog.d(TAG, "getSupportedFairLightType failed, not has key");
        return new ArrayList<>();
    }

    /**
     * Reads the AI movie values from mode 5 and keeps only 0 to 5; for example, [0, 2, 9] becomes
     * [0, 2].
     */
    private List<Byte> getSupportedAIMovie(String cameraId) {
        ModeCharacteristics characteristics =
                sCameraKit.getModeCharacteristics(cameraId, 5);
        if (characteristics == null) {
            VendorCameraLog.d(TAG, "getSupportedAIMovie failed, cameraId = " +
                    cameraId + " not has video mode");
            return new ArrayList<>();
        }

        if (characteristics.getSupportedParameters().contains(RequestKey.HW_AI_MOVIE)) {
            List<Byte> res = characteristics.getParameterRange(RequestKey.HW_AI_MOVIE);
            List<Byte> modes = new ArrayList<>();
            for (Byte mode : res) {
                switch (mode) {
                    case 0:
                        modes.add((byte) 0);
                        break;
                    case 1:
                        modes.add((byte) 1);
                        break;
                    case 2:
                        modes.add((byte) 2);
                        break;
                    case 3:
                        modes.add((byte) 3);
                        break;
                    case 4:
                        modes.add((byte) 4);
                        break;
                    case 5:
                        modes.add((byte) 5);
                        break;
                    default:
                }
            }
            VendorCameraLog.d(TAG, "getSupportedAIMovie res = " + modes.toString());
            return modes;
        }
        VendorCameraLog.d(TAG, "getSupportedAIMovie failed, not has key");
        return new ArrayList<>();
    }

    /**
     * Translates each vendor filter type through FILTER_TYPE_MAP_VENDOR_2_OUT and drops types with
     * no entry. handleParams uses the reverse map when it sets one.
     */
    private List<Byte> getSupportedFilterType(String cameraId, int mode) {
        ModeCharacteristics characteristics = sCameraKit.getModeCharacteristics(cameraId, mode);
        if (characteristics == null) {
            VendorCameraLog.d(TAG, "getSupportedFilterType failed, cameraId = "
                    + cameraId + " not has " + mode + " mode");
            return new ArrayList<>();
        }

        if (characteristics.getSupportedParameters().contains(RequestKey.HW_FILTER_EFFECT)) {
            List<Byte> filterTypes = characteristics.getParameterRange(RequestKey.HW_FILTER_EFFECT);
            List<Byte> validTypes = new ArrayList<>();
            for (Byte type : filterTypes) {
                Byte convertType = TypeTranslate
                        .FILTER_TYPE_MAP_VENDOR_2_OUT.get(type);
                if (convertType != null) {
                    validTypes.add(convertType);
                }
            }
            VendorCameraLog.d(TAG, "getSupportedFilterType res = " + validTypes.toString());
            return validTypes;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Filter levels are returned as the characteristics give them, without translation.
     */
    private List<Integer> getSupportedFilterLevel(String cameraId, int mode) {
        ModeCharacteristics characteristics = sCameraKit.getModeCharacteristics(cameraId, mode);
        if (characteristics == null) {
            VendorCameraLog.d(TAG, "getSupportedFilterLevel failed, cameraId = "
                    + cameraId + " not has " + mode + " mode");
            return new ArrayList<>();
        }

        if (characteristics.getSupportedParameters().contains(RequestKey.HW_FILTER_LEVEL)) {
            List<Integer> filterTypes = characteristics
                    .getParameterRange(RequestKey.HW_FILTER_LEVEL);
            VendorCameraLog.d(TAG, "getSupportedFilterLevel res = " + filterTypes.toString());
            return filterTypes;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * ISO and exposure lists come from the helper of the open mode, and null becomes an empty
     * list.
     */
    private List<Long> getSupportedISO() {
        if (!isDeviceReady()) {
            VendorCameraLog.w(TAG, "getSupportedISO failed, device is not ready");
            return new ArrayList<>();
        }

        List<Long> res = mCameraKitMode.getSupportedISO();
        if (res == null) {
            return new ArrayList<>();
        }
        return res;
    }

    private List<Long> getSupportedExposure() {
        if (!isDeviceReady()) {
            VendorCameraLog.e(TAG, "getSupportedExposure failed, device is not ready");
            return new ArrayList<>();
        }

        List<Long> res = mCameraKitMode.getSupportedExposure();
        if (res == null) {
            return new ArrayList<>();
        }
        return res;
    }

    /**
     * Beauty values always come from mode type 4. Type 3 values are translated through
     * BEAUTY_SKIN_TONE_MAP_VENDOR_2_OUT, with -1 for a value that has no entry; other types are
     * returned as is.
     */
    private List<Integer> getSupportedBeauty(String cameraId, byte beautyType) {
        ModeCharacteristics characteristics = sCameraKit.getModeCharacteristics(cameraId, 4);
        if (characteristics == null) {
            VendorCameraLog.d(TAG, "getSupportedBeauty failed, cameraId = "
                    + cameraId + " not has portrait mode");
            return new ArrayList<>();
        }

        int[] res = characteristics.getSupportedBeauty(beautyType);
        if (res == null) {
            return new ArrayList<>();
        }
        if (beautyType == 3) {
            List<Integer> out = new ArrayList<>();
            for (int i = 0; i < res.length; i++) {
                Integer convertResult = TypeTranslate.BEAUTY_SKIN_TONE_MAP_VENDOR_2_OUT.get(res[i]);
                if (convertResult == null) {
                    convertResult = -1;
                } else {
                    convertResult = TypeTranslate.BEAUTY_SKIN_TONE_MAP_VENDOR_2_OUT.get(res[i]);
                }
                out.add(convertResult);
            }
            return out;
        } else {
            List<Integer> out = new ArrayList<>();
            for (int i = 0; i < res.length; i++) {
                out.add(res[i]);
            }
            return out;
        }
    }

    /**
     * Keeps face detection types 1 and 2 from the requested mode and drops the rest. The mode type
     * must exist for the camera, because its characteristics are used without a null check.
     */
    private List<Integer> getSupportedFaceDetection(String cameraId, int mode) {
        int[] res = sCameraKit
                .getModeCharacteristics(cameraId, mode)
                .getSupportedFaceDetection();
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < res.length; i++) {
            switch (res[i]) {
                case 1:
                    out.add(1);
                    break;
                case 2:
                    out.add(2);
                    break;
                default:
                    break;
            }
        }
        return out;
    }

    /**
     * Types 1 and 2 pass through, and any other value is sent as 1.
     */
    private int setFaceDetection(int targetType, boolean enable) {
        int faceType = 1;
        switch (targetType) {
            case 1:
                faceType = 1;
                break;
            case 2:
                faceType = 2;
                break;
            default:
                break;
        }
        int res = mCameraMode.setFaceDetection(faceType, enable);
        VendorCameraLog.d(TAG, "setFaceDetection res = " + res + " mode = " + faceType + " enable = " + enable);
        return res;
    }

    /**
     * Ready only when the kit, a live mode from onCreated or onConfigured, and the characteristics
     * all exist. The characteristics appear right after createMode, before the mode does.
     */
    private boolean isDeviceReady() {
        return sCameraKit != null && mCameraMode != null && mModeCharacteristics != null;
    }

    /**
     * Acts only when both the thread and the handler exist, then clears both so the next open
     * starts a fresh thread.
     */
    private void destroyThread() {
        if (mBackgroundThread != null && mBackgroundHandler != null) {
            VendorCameraLog.d(TAG, "destroyThread");
            // quitSafely lets messages that are already due run before the looper stops; older
            // releases have only quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            mBackgroundHandler = null;
            mBackgroundThread = null;
        }
    }

    /**
     * Checks the live mode's parameter keys. support_iso and support_exposure can each be added
     * twice: once for the pro sensor key and once for the super night key.
     */
    private List<String> getModeSupportedFeatureCurrent() {
        List<String> features = new ArrayList<>();
        if (mModeCharacteristics.getSupportedParameters().contains(RequestKey.HW_EXPOSURE_COMPENSATION_VALUE)) {
            features.add("exposure_compensation");
        }

        if (mModeCharacteristics.getSupportedParameters().contains(RequestKey.HW_PRO_SENSOR_ISO_VALUE)) {
            features.add("support_iso");
        }

        if (mModeCharacteristics.getSupportedParameters().contains(RequestKey.HW_PRO_SENSOR_EXPOSURE_TIME_VALUE)) {
            features.add("support_exposure");
        }

        if (mModeCharacteristics.getSupportedParameters().contains(RequestKey.HW_SUPER_NIGHT_ISO)) {
            features.add("support_iso");
        }

        if (mModeCharacteristics.getSupportedParameters().contains(RequestKey.HW_SUPER_NIGHT_EXPOSURE)) {
            features.add("support_exposure");
        }
        return features;
    }

    /**
     * Union of the features of capture types 1, 3, 6, 2 and 4, where the last four count only when
     * the camera supports them. The HashSet removes duplicates and leaves the order unspecified.
     */
    private List<String> getNormalModeSupportedFeatures(String cameraId) {
        int[] modes = sCameraKit.getSupportedModes(cameraId);
        List<String> features = new ArrayList<>();
        features.addAll(getModeSupportedFeatures(cameraId, 1));
        if (VendorCameraUtils.contains(modes, 3)) {
            features.addAll(getModeSupportedFeatures(cameraId, 3));
        }
        if (VendorCameraUtils.contains(modes, 6)) {
            features.addAll(getModeSupportedFeatures(cameraId, 6));
        }
        if (VendorCameraUtils.contains(modes, 2)) {
            features.addAll(getModeSupportedFeatures(cameraId, 2));
        }
        if (VendorCameraUtils.contains(modes, 4)) {
            features.addAll(getModeSupportedFeatures(cameraId, 4));
        }
        return new ArrayList<>(new HashSet<>(features));
    }

    /**
     * The same union for video types 5, 8, 7 and 10.
     */
    private List<String> getVideoModeSupportedFeatures(String cameraId) {
        int[] modes = sCameraKit.getSupportedModes(cameraId);
        List<String> features = new ArrayList<>();
        features.addAll(getModeSupportedFeatures(cameraId, 5));
        if (VendorCameraUtils.contains(modes, 8)) {
            features.addAll(getModeSupportedFeatures(cameraId, 8));
        }
        if (VendorCameraUtils.contains(modes, 7)) {
            features.addAll(getModeSupportedFeatures(cameraId, 7));
        }
        if (VendorCameraUtils.contains(modes, 10)) {
            features.addAll(getModeSupportedFeatures(cameraId, 10));
        }
        return new ArrayList<>(new HashSet<>(features));
    }

    /**
     * Lists the outward feature keys one mode type supports. The shared keys depend on filter,
     * exposure compensation, face detection, zoom below 1.0 and flash support, and then each mode
     * type adds its own. Modes 3, 6, 7 and 8 add theirs without checking parameter keys, and mode
     * 10 always lists enable_video_stabilization. The result order is unspecified.
     */
    private List<String> getModeSupportedFeatures(String cameraId, int mode) {
        Set<String> features = new HashSet<>();
        ModeCharacteristics characteristics = sCameraKit.getModeCharacteristics(cameraId, mode);
        if (characteristics == null) {
            VendorCameraLog.i(TAG, "getModeSupportedFeatures failed, modeCharacteristics is null, mode = " + mode);
            return new ArrayList<>();
        }
        // Filter support needs both the effect key and the level key; either one alone adds
        // neither feature.
        if (characteristics.getSupportedParameters().contains(RequestKey.HW_FILTER_EFFECT)
                && characteristics.getSupportedParameters().contains(RequestKey.HW_FILTER_LEVEL)) {
            features.add("filter_type");
            features.add("filter_level");
        }
        if (characteristics.getSupportedParameters()
                .contains(RequestKey.HW_EXPOSURE_COMPENSATION_VALUE)) {
            features.add("exposure_compensation");
        }
        int[] types = characteristics
                .getSupportedFaceDetection();
        if (types != null && types.length > 0) {
            features.add("face_detect");
            // face_ae is offered only for capture mode types whose face detection list includes
            // type 1.
            if (VendorCameraUtils.contains(types, 1)
                    && VendorCameraUtils.contains(CAPTURE_MODES, mode)) {
                features.add("face_ae");
            }
        }

        // Any zoom value below 1.0 marks wide-angle support, and one such value is enough.
        float[] zooms = characteristics.getSupportedZoom();
        if (zooms != null) {
            for (float f : zooms) {
                if (f < 1f) {
                    features.add("device_support_wide_angle_mode");
                    break;
                }
            }
        }
        int[] flashModes = characteristics.getSupportedFlashMode();
        if (flashModes != null && flashModes.length > 0) {
            features.add("flash_mode");
        }
        // 根据不同的模式添加不同的功能类型
        switch (mode) {
            case 1:
                if (characteristics.getSupportedSceneDetection()) {
                    features.add("enable_ai_scene");
                }
                if (characteristics.getSupportedParameters().contains(RequestKey.HW_SENSOR_HDR)) {
                    features.add("enable_capture_hdr");
                }
                break;
            case 2:
                if (characteristics.getSupportedParameters().contains(RequestKey.HW_APERTURE)) {
                    features.add("aperture");
                }
                break;
            case 3:
                features.add("enable_capture_hdr");
                break;
            case 4:
                features.addAll(getBeautyFeatures(characteristics));
                break;
            case 5:
                List<CaptureRequest.Key<?>> videoModeParams = characteristics.getSupportedParameters();
                if (videoModeParams.contains(RequestKey.HW_VIDEO_STABILIZATION)) {
                    features.add("enable_video_stabilization");
                }

                if (videoModeParams.contains(RequestKey.HW_AI_MOVIE)) {
                    features.add("ai_movie");
                }

                if (videoModeParams.contains(RequestKey.HW_SENSOR_HDR)) {
                    features.add("enable_video_hdr");
                }
                features.addAll(getBeautyFeatures(characteristics));
                break;
            case 6:
                features.add("enable_capture_super_night");
                break;
            case 7:
                features.add("video_fps");
                features.add("file_path");
                break;
            case 8:
                features.add("video_fps");
                break;
            case 10:
                List<CaptureRequest.Key<?>> proVideoParams = characteristics.getSupportedParameters();
                features.add("enable_video_stabilization");
                if (proVideoParams.contains(CaptureRequest.NOISE_REDUCTION_MODE)) {
                    features.add("noise_reduce");
                }
                if (proVideoParams.contains(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)) {
                    features.add("video_fps");
                }
                break;
            default:
        }
        return new ArrayList<>(features);
    }

    /**
     * Shared by modes 4 and 5. It adds the bokeh, fair light and HDR keys, plus each beauty type
     * 4, 2, 1 and 3 whose level list is non-empty.
     */
    private List<String> getBeautyFeatures(ModeCharacteristics characteristics) {
        List<String> features = new ArrayList<>();
        List<CaptureRequest.Key<?>> portraitModeParams = characteristics.getSupportedParameters();
        if (portraitModeParams.contains(RequestKey.HW_PORTRAIT_SPOTS_BOKEH)) {
            features.add("portrait_bokeh_level");
        }
        if (portraitModeParams.contains(RequestKey.HW_PORTRAIT_FAIRLIGHT)) {
            features.add("fair_light");
        }

        if (characteristics.getSupportedParameters().contains(RequestKey.HW_SENSOR_HDR)) {
            features.add("enable_capture_hdr");
        }

        int[] bodyShaping = characteristics.getSupportedBeauty((byte) 4);
        int[] faceSlender = characteristics
                .getSupportedBeauty((byte) 2);
        int[] skinSmooth = characteristics
                .getSupportedBeauty((byte) 1);
        int[] skinTone = characteristics
                .getSupportedBeauty((byte) 3);
        if (bodyShaping != null && bodyShaping.length > 0) {
            features.add("beauty_body_shaping");
        }
        if (faceSlender != null && faceSlender.length > 0) {
            features.add("beauty_face_slender");
        }
        if (skinSmooth != null && skinSmooth.length > 0) {
            features.add("beauty_skin_smooth");
        }
        if (skinTone != null && skinTone.length > 0) {
            features.add("beauty_skin_tone");
        }
        return features;
    }

    /**
     * Inverts the per-mode feature lists into a map from feature to mode types, in the order
     * getSupportedModes lists the modes. For example, filter_type supported by modes 1 and 5 gives
     * filter_type -> [1, 5].
     */
    private Map<String, List<Integer>> getFeatureModeMap(String cameraId) {
        Map<String, List<Integer>> featureModeMap = new HashMap<>();
        int[] modeTypes = sCameraKit.getSupportedModes(cameraId);
        for (int mode : modeTypes) {
            List<String> features = getModeSupportedFeatures(cameraId, mode);
            for (String feature : features) {
                List<Integer> modes = featureModeMap.get(feature);
                if (modes == null) {
                    modes = new ArrayList<>();
                    featureModeMap.put(feature, modes);
                }
                modes.add(mode);
            }
        }
        VendorCameraLog.i(TAG, "getFeatureModeMap map = " + featureModeMap);
        return featureModeMap;
    }

    /**
     * Halves each edge with integer division, which truncates toward zero. An area centered on the
     * origin, such as (-1000, -1000, 1000, 1000), shrinks to (-500, -500, 500, 500) around the
     * same center; an area starting at (0, 0) shrinks toward that corner instead.
     */
    private Rect getDefaultCenterArea(Rect totalArea) {
        Rect res = new Rect();
        res.left = totalArea.left / 2;
        res.top = totalArea.top / 2;
        res.right = totalArea.right / 2;
        res.bottom = totalArea.bottom / 2;
        return res;
    }

    /**
     * Uses the first camera matching the requested facing. With no match, it reports -401 through
     * mCameraEvents, falls back to the first camera, and rewrites mFacing from that camera's
     * facing type (1 becomes 0, 0 becomes 1). It returns -1 only when no camera exists, and it
     * modifies the setting passed in.
     */
    private int selectCamera(VendorCameraSetting targetSetting) {
        String cameraTag = selectCameraTag(targetSetting.mFacing);
        if (cameraTag == null) {
            mCameraEvents.onCameraError(-401,
                    "selectCamera : Camera size is 0.");
            String[] cameraList = sCameraKit.getCameraIdList();
            if (cameraList == null || cameraList.length <= 0) {
                VendorCameraLog.e(TAG, "selectCamera failed, cameraList is null");
                return -1;
            }
            targetSetting.mVendorCameraID = cameraList[0];
            CameraInfo cameraInfo = sCameraKit.getCameraInfo(cameraList[0]);
            if (cameraInfo.getFacingType() == 1) {
                targetSetting.mFacing = 0;
            } else if (cameraInfo.getFacingType() == 0) {
                targetSetting.mFacing = 1;
            } else {
                VendorCameraLog.w(TAG, "select camera Unknown facing.");
            }
        } else {
            targetSetting.mVendorCameraID = cameraTag;
        }
        return 0;
    }

    /**
     * Facing 0 and 2 both look for CameraKit facing type 1, and every other facing looks for type
     * 0. Returns the first matching id, or null.
     */
    private String selectCameraTag(int facing) {
        String[] cameraList = sCameraKit.getCameraIdList();
        if (cameraList == null || cameraList.length <= 0) {
            VendorCameraLog.e(TAG, "selectCameraTag failed, cameraList is null");
            return null;
        }

        int facingType;
        if (facing == 0
                || facing == 2) {
            facingType = 1;
        } else {
            facingType = 0;
        }

        for (String s : cameraList) {
            CameraInfo cameraInfo = sCameraKit.getCameraInfo(s);
            if (cameraInfo != null && cameraInfo.getFacingType() == facingType) {
                return s;
            }
        }
        return null;
    }

    /**
     * Releases the mode only when the state is not already 0, and unregisters the gyro listener.
     * It then forces state 0 and drops the builder. mCameraMode is cleared only in onReleased, not
     * here.
     */
    private void reset() {
        if (mCameraMode != null && mCameraState != 0) {
            VendorCameraLog.i(TAG, "reset to release");
            mCameraMode.release();
        }
        if (vendorGyro != null) {
            vendorGyro.unregister(gyroListener);
        }
        setCameraState(0);
        mModeConfigBuilder = null;
    }

    /**
     * Waits up to OPEN_CAMERA_TIME_OUT ms for the lock, then asks CameraKit to change the live
     * mode and updates the type, characteristics, helper and orientation right away. The permit
     * stays taken for the mode state callbacks to release. On timeout it reports -401 and changes
     * nothing.
     */
    private void switchMode(int mode) {
        try {
            if (!mCameraLock.tryAcquire(OPEN_CAMERA_TIME_OUT, TimeUnit.MILLISECONDS)) {
                String errmsg = "innerOpen : Time out waiting to lock camera opening.";
                VendorCameraLog.e(TAG, errmsg);
                mCameraEvents.onCameraError(-401, errmsg);
                return;
            }

            sCameraKit.changeMode(mCameraMode, mode, mModeStateCallback);
            mModeType = mode;
            mModeCharacteristics = sCameraKit.getModeCharacteristics(
                    mCameraSetting.mVendorCameraID, mModeType);
            mCameraKitMode = getCameraKitModeByType(mode, mModeCharacteristics);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    mModeCharacteristics != null) {
                mSensorOrientation = mModeCharacteristics
                        .get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
        } catch (Exception e) {
            VendorCameraLog.e(TAG, "switchMode failed, " + e.getMessage());
            setCameraState(6);
            mCameraLock.release();
            reset();
            if (mCameraEvents != null) {
                mCameraEvents.onCameraOpened(-401,
                        mCameraSetting.mVendorCameraID);
            }
        }
    }

    /**
     * Chooses the CameraKit mode type for a request by trying, in order: a video request with a
     * known special frame rate; a valid key_feature that exactly one mode supports; and the mode
     * supporting the most valid feature keys, with ties broken by order in CAPTURE_MODES or
     * VIDEO_MODES. targetMode 0 means video and defaults to 5; any other value means capture and
     * defaults to 1.
     */
    private int getModeTypeByFeature(
            Bundle bundle,
            String cameraId,
            int targetMode) {
        if (mFeatureModeMap == null
                || !cameraId.equals(mCameraSetting.mVendorCameraID)) {
            VendorCameraLog.d(TAG, "getModeTypeByFeature getFeatureModeMap");
            mFeatureModeMap = getFeatureModeMap(cameraId);
        }

        int defaultMode = 1;
        int[] sortedMode = CAPTURE_MODES;
        if (targetMode == 0) {
            defaultMode = 5;
            sortedMode = VIDEO_MODES;
        }
        // The same frame rate rule as in startCapture: one entry is the rate, and two or more use
        // the second.
        int[] fpsArray = bundle.getIntArray("video_fps");
        VendorCameraLog.d(TAG, "getModeTypeByFeature fps = " + Arrays.toString(fpsArray));
        int fps = 0;
        if (fpsArray != null) {
            if (fpsArray.length == 1) {
                fps = fpsArray[0];
            } else if (fpsArray.length >= 2) {
                fps = fpsArray[1];
            }
        }

        // Only video requests use the rate: 60 selects 10, 120 or 240 select 8, and 480, 960,
        // 1920, 3840 or 7680 select 7. For example, video_fps {30, 240} returns 8. Other rates
        // fall through to the feature count.
        if (defaultMode == 5 && fps > 0) {
            if (fps == 60) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature set camera setting mode to pro video");
                return 10;
            } else if (fps == 120 || fps == 240) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature set camera setting mode to slow motion");
                return 8;
            } else if (fps == 480 || fps == 960 || fps == 1920
                    || fps == 3840 || fps == 7680) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature set camera setting mode to super slow motion");
                return 7;
            }
        }

        // A key_feature that passes isFeatureValid and maps to exactly one mode type is returned
        // directly. Several mode types, or none, fall through to counting.
        if (bundle.containsKey("key_feature")) {
            String feature = bundle.getString("key_feature");
            if (isFeatureValid(feature, bundle)) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature key feature = " + feature);
                List<Integer> modes = mFeatureModeMap.get(feature);
                if (modes == null || modes.isEmpty()) {
                    VendorCameraLog.e(TAG, "getModeTypeByFeature failed, not find feature");
                } else {
                    if (modes.size() == 1) {
                        VendorCameraLog.d(TAG, "getModeTypeByFeature "
                                + "get key feature mode " + modes.get(0));
                        return modes.get(0);
                    }
                }
            }
        }

        // 统计每个模式支持的有效特性数，数量相同时按默认顺序取优先级最高的模式
        int[] weight = new int[MAX_MODE_SIZE];
        // Each valid feature key adds one to every mode type that supports it. For example,
        // face_ae -> [1, 4] and filter_type -> [1, 4, 5] give weights 2, 2 and 1 for modes 1, 4
        // and 5.
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            // 跳过不是特性的 key
            if (key.equals("video_fps")
                    || key.equals("key_feature")
                    || key.equals("file_path")) {
                continue;
            }

            if (!isFeatureValid(key, bundle)) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature feature not valid skip : " + key);
                continue;
            }
            VendorCameraLog.d(TAG, "getModeTypeByFeature parameters key = " + key);
            List<Integer> modes = mFeatureModeMap.get(key);
            if (modes == null) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature not find feature key = " + key);
                continue;
            }
            for (int i : modes) {
                weight[i]++;
            }
        }
        // Walks the priority list and keeps every mode type tied for the highest nonzero weight;
        // with the weights above and CAPTURE_MODES, this gives [1, 4]. Mode types missing from the
        // list never win.
        List<Integer> maxMode = new ArrayList<>();
        int maxWeight = 0;
        for (int aSortedMode : sortedMode) {
            if (weight[aSortedMode] > maxWeight) {
                maxMode = new ArrayList<>();
                maxMode.add(aSortedMode);
                maxWeight = weight[aSortedMode];
            } else if (maxWeight > 0 && weight[aSortedMode] == maxWeight) {
                maxMode.add(aSortedMode);
            }
        }
        // With no weight the default stays. A single winner, or the tie winner below, is used only
        // when the camera supports it; otherwise the default is returned.
        int mode = defaultMode;
        if (maxMode.isEmpty()) {
            VendorCameraLog.d(TAG, "getModeTypeByFeature maxMode empty return mode " + mode);
        } else if (maxMode.size() == 1) {
            if (!isValidMode(cameraId, maxMode.get(0))) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature get max mode failed, " +
                        "target mode " + maxMode.get(0) + " is not valid");
                return defaultMode;
            }
            VendorCameraLog.d(TAG, "getModeTypeByFeature get max mode " + maxMode.get(0));
            mode = maxMode.get(0);
        } else {
            // Ties go to the lowest index in the priority list. Because maxMode was filled in that
            // order, its first entry already wins, so [1, 4] picks 1.
            mode = maxMode.get(0);
            int priority = 20;
            for (int m : maxMode) {
                int index = findArrayIndex(sortedMode, m);
                if (index >= 0 && index < priority) {
                    mode = m;
                    priority = index;
                }
            }
            if (!isValidMode(cameraId, mode)) {
                VendorCameraLog.d(TAG, "getModeTypeByFeature get max mode failed, target mode "
                        + mode + " is not valid");
                return defaultMode;
            }
            VendorCameraLog.d(TAG, "getModeTypeByFeature get max priority mode " + maxMode.get(0));
        }
        return mode;
    }

    private int findArrayIndex(int[] array, int target) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decides whether a bundle value actually asks for a feature, using the type
     * VendorCameraSetting.Parameters.sKeySupportTypes gives for the key: booleans must be true,
     * numbers above 0, and strings and int arrays non-empty. Three keys differ: beauty_skin_tone
     * counts from 0, flash_mode counts unless it is 1, and noise_reduce counts unless it is off.
     * Keys with no listed type never count.
     */
    private boolean isFeatureValid(String feature, Bundle bundle) {
        VendorCameraLog.d(TAG, "isFeatureValid key = " + feature);
        Class<?> type = VendorCameraSetting.Parameters.sKeySupportTypes.get(feature);
        if (type == Boolean.class) {
            return bundle.getBoolean(feature);
        } else if (type == Integer.class) {
            if (feature.equals("beauty_skin_tone")) {
                return bundle.getInt(feature) >= 0;
            } else if (feature.equals("flash_mode")) {
                return bundle.getInt(feature) != 1;
            } else {
                return bundle.getInt(feature) > 0;
            }
        } else if (type == Float.class) {
            return bundle.getFloat(feature) > 0;
        } else if (type == Long.class) {
            return bundle.getLong(feature) > 0;
        } else if (type == String.class) {
            if (feature.equals("noise_reduce")) {
                return !"off".equals(bundle.getString(feature));
            } else {
                return !bundle.getString(feature).isEmpty();
            }
        } else if (type == Byte.class) {
            return bundle.getByte(feature) > 0;
        } else if (type == int[].class) {
            int[] array = bundle.getIntArray(feature);
            return array != null && array.length > 0;
        }
        return false;
    }

    /**
     * Linear search of the camera's supported mode types.
     */
    private boolean isValidMode(String cameraId, int mode) {
        int[] modes = sCameraKit.getSupportedModes(cameraId);
        for (int m : modes) {
            if (m == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the helper class for the mode type with the current mCameraSetting. Types without a
     * dedicated class, such as 3 and 9, get the base HwCameraKitMode.
     */
    private HwCameraKitMode getCameraKitModeByType(
            int modeType,
            ModeCharacteristics modeCharacteristics) {
        switch (modeType) {
            case 5:
                return new HwCameraKitVideoMode(mCameraSetting, modeCharacteristics);

            case 2:
                return new HwCameraKitBokenMode(mCameraSetting, modeCharacteristics);

            case 1:
                return new HwCameraKitPhotoMode(mCameraSetting, modeCharacteristics);

            case 4:
                return new HwCameraKitPortraitMode(mCameraSetting, modeCharacteristics);

            case 10:
                return new HwCameraKitProVideoMode(mCameraSetting, modeCharacteristics);

            case 8:
                return new HwCameraKitSlowMotionMode(mCameraSetting, modeCharacteristics);

            case 6:
                return new HwCameraKitSuperNightMode(mCameraSetting, modeCharacteristics);

            case 7:
                return new HwCameraKitSuperSlowMotionMode(mCameraSetting, modeCharacteristics);
            default:

        }
        return new HwCameraKitMode(mCameraSetting, modeCharacteristics);
    }

    /**
     * Sends each valid key of extParam to the live mode. A value is sent only when it differs from
     * what mFeatureParams recorded as last sent, and is then recorded. Since the callbacks clear
     * mFeatureParams when a mode is released or fails, the next call resends everything. A null
     * mode stops the whole loop, and missing characteristics are fetched once more before giving
     * up.
     */
    private void handleParams(Bundle extParam) {
        Set<String> keySet = extParam.keySet();
        for (String key : keySet) {
            // Keys rejected by VendorCameraSetting.Parameters.isValid are skipped one at a time
            // without stopping the loop.
            if (!VendorCameraSetting.Parameters.isValid(key, extParam.get(key))) {
                VendorCameraLog.e(TAG, "handleParams continue, key = " + key + " is invalid");
                continue;
            }
            if (mCameraMode == null) {
                VendorCameraLog.e(TAG, "handleParams mCameraMode is null");
                return;
            }
            if (mModeCharacteristics == null) {
                VendorCameraLog.e(TAG, "handleParams mModeCharacteristics is null need refind mode type = " + mModeType);
                mModeCharacteristics = sCameraKit.getModeCharacteristics(mCameraSetting.mVendorCameraID, mModeType);
                if (mModeCharacteristics == null) {
                    VendorCameraLog.e(TAG, "handleParams mModeCharacteristics = null");
                    return;
                }
            }

            switch (key) {
                case "portrait_bokeh_level": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(RequestKey.HW_PORTRAIT_SPOTS_BOKEH)) {
                        byte level = extParam.getByte(
                                "portrait_bokeh_level",
                                (byte) 0);
                        // An unset entry reads as 0, so a requested level of 0 with nothing
                        // recorded sends nothing.
                        byte saved = mFeatureParams.getByte(
                                "portrait_bokeh_level",
                                (byte) 0);
                        if (level != saved) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_PORTRAIT_SPOTS_BOKEH,
                                    level);
                            mFeatureParams.putByte("portrait_bokeh_level", level);
                            VendorCameraLog.i(TAG, "handleParams set bokeh type = "
                                    + level + " res = " + ret);
                        }
                    }
                }
                break;
                case "fair_light": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(RequestKey.HW_PORTRAIT_FAIRLIGHT)) {
                        byte fairlight = extParam.getByte("fair_light", (byte) 0);
                        byte saved = mFeatureParams.getByte("fair_light", (byte) 0);
                        if (fairlight != saved) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_PORTRAIT_FAIRLIGHT, fairlight);
                            mFeatureParams.putByte("fair_light", fairlight);
                            VendorCameraLog.i(TAG, "handleParams set fair light type = "
                                    + fairlight + " res = " + ret);
                        }
                    }
                }
                break;
                case "beauty_body_shaping": {
                    int bodyShapingLevel = extParam.getInt("beauty_body_shaping", 0);
                    int saved = mFeatureParams.getInt("beauty_body_shaping", 0);
                    // The level is recorded before setBeauty, whatever the result, so the same
                    // level is not sent again until it changes or the record is cleared.
                    if (isDeviceReady()
                            && bodyShapingLevel != saved) {
                        mFeatureParams.putInt(
                                "beauty_body_shaping",
                                bodyShapingLevel);
                        int res = mCameraMode.setBeauty(
                                (byte) 4,
                                bodyShapingLevel);
                        VendorCameraLog.i(TAG, "handleParams set body shaping level = "
                                + bodyShapingLevel + " res = " + res);
                    }
                }
                break;
                case "beauty_face_slender": {
                    int faceSlenderLevel = extParam.getInt("beauty_face_slender", 0);
                    int saved = mFeatureParams.getInt("beauty_face_slender", 0);
                    if (isDeviceReady()
                            && faceSlenderLevel != saved) {
                        mFeatureParams.putInt(
                                "beauty_face_slender",
                                faceSlenderLevel);
                        int res = mCameraMode.setBeauty(
                                (byte) 2,
                                faceSlenderLevel);
                        VendorCameraLog.i(TAG, "handleParams set faceSlender level = "
                                + faceSlenderLevel + " res = " + res);
                    }
                }
                break;
                case "beauty_skin_smooth": {
                    int skinSmoothLevel = extParam.getInt("beauty_skin_smooth", 0);
                    int saved = mFeatureParams.getInt("beauty_skin_smooth", 0);
                    if (isDeviceReady()
                            && skinSmoothLevel != saved) {
                        mFeatureParams.putInt(
                                "beauty_skin_smooth",
                                skinSmoothLevel);
                        int res = mCameraMode.setBeauty(
                                (byte) 1,
                                skinSmoothLevel);
                        VendorCameraLog.i(TAG, "handleParams set skinSmooth level = "
                                + skinSmoothLevel + " res = " + res);
                    }
                }
                break;
                case "beauty_skin_tone": {
                    // Skin tone uses -1 as its unset default, so level 0 is sent on first use. The
                    // outward level is translated through BEAUTY_SKIN_TONE_MAP_OUT_2_VENDOR and
                    // sent as -1 when it has no entry.
                    int skinToneLevel = extParam.getInt("beauty_skin_tone", -1);
                    int saved = mFeatureParams.getInt("beauty_skin_tone", -1);
                    if (isDeviceReady()
                            && skinToneLevel != saved) {
                        mFeatureParams.putInt(
                                "beauty_skin_tone",
                                skinToneLevel);
                        Integer vendorLevel = TypeTranslate.BEAUTY_SKIN_TONE_MAP_OUT_2_VENDOR
                                .get(skinToneLevel);
                        if (vendorLevel == null) {
                            vendorLevel = -1;
                        } else {
                            vendorLevel = TypeTranslate.BEAUTY_SKIN_TONE_MAP_OUT_2_VENDOR.get(skinToneLevel);
                        }
                        int res = mCameraMode.setBeauty(
                                (byte) 3,
                                vendorLevel);
                        VendorCameraLog.i(TAG, "handleParams set skinTone level = "
                                + vendorLevel + " res = " + res);
                    }
                }
                break;

                // Flash is left alone when the mode reports no flash modes. Otherwise, a value
                // that differs from the recorded one (default 1) is set only if the mode lists it.
                case "flash_mode": {
                    int[] modes = mModeCharacteristics.getSupportedFlashMode();
                    if (modes == null || modes.length == 0) {
                        break;
                    }
                    int flashMode = extParam.getInt("flash_mode", 1);
                    int saved = mFeatureParams.getInt("flash_mode", 1);
                    if (isDeviceReady()
                            && flashMode != saved && VendorCameraUtils.contains(modes, flashMode)) {
                        int res = setFlashMode(flashMode);
                        mFeatureParams.putInt("flash_mode", flashMode);
                        VendorCameraLog.i(TAG, "handleParams set flash mode res = "
                                + res + " mode = " + flashMode);
                    }
                }
                break;
                case "face_detect": {
                    int faceDetectType = extParam.getInt(
                            "face_detect",
                            0);
                    int savedType = mFeatureParams.getInt(
                            "face_detect",
                            0);
                    if (isDeviceReady()
                            && faceDetectType != savedType) {
                        // face_detect 0 turns off the previously recorded type, and any other
                        // value turns that type on.
                        if (faceDetectType == 0) {
                            setFaceDetection(savedType, false);
                        } else {
                            setFaceDetection(faceDetectType, true);
                        }
                        VendorCameraLog.i(TAG, "handleParams set face detect type = " + faceDetectType);
                        mFeatureParams.putInt("face_detect", faceDetectType);
                    }
                }
                break;
                case "face_ae": {
                    boolean enable = extParam.getBoolean("face_ae", false);
                    boolean saved = mFeatureParams.getBoolean("face_ae", false);
                    if (isDeviceReady()
                            && enable != saved) {
                        mFeatureParams.putBoolean("face_ae", enable);
                        int faceDetectType = extParam.getInt(
                                "face_detect",
                                0);
                        // Enabling face_ae turns on face detection type 1 unless face_detect
                        // already asks for type 1. Disabling it turns type 1 off only when
                        // face_detect is 0, so a detection requested on its own keeps running. The
                        // debounce in onFaceDetection reads face_ae from the camera setting.
                        if (enable && faceDetectType != 1) {
                            setFaceDetection(1, true);
                        } else if (!enable
                                && faceDetectType == 0) {
                            setFaceDetection(1, false);
                        }
                        VendorCameraLog.i(TAG, "handleParams set face ae = " + enable);
                    }
                }
                break;
                case "exposure_compensation": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(RequestKey.HW_EXPOSURE_COMPENSATION_VALUE)) {
                        int exposureLevel = extParam.getInt("exposure_compensation", 0);
                        int saved = mFeatureParams.getInt("exposure_compensation", 0);

                        // The value is recorded first and sent as a float. If the mode rejects it
                        // while recording (state 5), recording is stopped and the state returns to
                        // 4.
                        if (exposureLevel != saved) {
                            mFeatureParams.putInt("exposure_compensation", exposureLevel);
                            int res = mCameraMode.setParameter(RequestKey.HW_EXPOSURE_COMPENSATION_VALUE,
                                    (float) exposureLevel);
                            VendorCameraLog.i(TAG, "setExposureCompensation exposure = " +
                                    exposureLevel + " res = " + res + " camerastate = " + mCameraState);
                            if (res != 0) {
                                if (mCameraState == 5) {
                                    mCameraMode.stopRecording();
                                    setCameraState(4);
                                    VendorCameraLog.i(TAG, "setExposureCompensation stop record");
                                }
                            }
                        }
                    }
                }
                break;

                case "filter_type": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(RequestKey.HW_FILTER_EFFECT)) {
                        byte filterType = extParam.getByte("filter_type", (byte) 0);
                        byte savedType = mFeatureParams.getByte("filter_type", (byte) 0);
                        // The outward filter type is recorded, but the translated vendor type is
                        // what gets sent; a type with no vendor entry is ignored.
                        Byte vendorFilterType = TypeTranslate.FILTER_TYPE_MAP_OUT_2_VENDOR
                                .get(filterType);
                        if (vendorFilterType != null
                                && filterType != savedType) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_FILTER_EFFECT,
                                    vendorFilterType);
                            mFeatureParams.putByte("filter_type", filterType);
                            VendorCameraLog.i(TAG, "handleParams set filter type = "
                                    + vendorFilterType + " res = " + ret);
                        }
                    }
                }
                break;
                case "filter_level": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(RequestKey.HW_FILTER_LEVEL)) {
                        int filterLevel = extParam.getInt("filter_level", -1);
                        int savedLevel = mFeatureParams.getInt("filter_level", -1);
                        // Only levels above 0 are sent. The unset default of -1 means any first
                        // positive level counts as a change.
                        if (filterLevel > 0
                                && filterLevel != savedLevel) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_FILTER_LEVEL,
                                    filterLevel);
                            mFeatureParams.putInt("filter_level", filterLevel);
                            VendorCameraLog.i(TAG, "handleParams set filter level = "
                                    + filterLevel + " res = " + ret);
                        }
                    }
                }
                break;
                case "ai_movie": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(RequestKey.HW_AI_MOVIE)) {
                        byte aiMovie = extParam.getByte("ai_movie", (byte) 0);
                        byte savedAIMovie = mFeatureParams.getByte("ai_movie", (byte) 0);
                        if (aiMovie != savedAIMovie) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_AI_MOVIE,
                                    aiMovie);
                            mFeatureParams.putByte("ai_movie", aiMovie);
                            VendorCameraLog.i(TAG, "handleParams set aiMovie value = "
                                    + aiMovie + " res = " + ret);
                        }
                    }
                }
                break;
                case "aperture": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(RequestKey.HW_APERTURE)
                            && extParam.containsKey("aperture")) {
                        float value = extParam.getFloat("aperture", 0);
                        float savedValue = mFeatureParams.getFloat("aperture", 0);
                        // An aperture of 0 or less is never sent.
                        if (value > 0 && value != savedValue) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_APERTURE,
                                    value);
                            mFeatureParams.putFloat("aperture", value);
                            VendorCameraLog.i(TAG, "handleParams set aperture value = "
                                    + value + " res = " + ret);
                        }
                    }
                }
                break;
                case "enable_ai_scene": {
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedSceneDetection()) {
                        boolean enableAIScene = extParam.getBoolean(
                                "enable_ai_scene",
                                false);
                        // Scene detection is set on every call that has the key, with no
                        // comparison to a recorded value.
                        int res = mCameraMode.setSceneDetection(enableAIScene);
                        VendorCameraLog.i(TAG, "handleParams scene detect res = "
                                + res + " sceneOpen = " + enableAIScene);
                    }
                }
                break;
                case "noise_reduce": {
                    String mode = extParam.getString("noise_reduce");
                    if (mode == null) {
                        break;
                    }
                    if (isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(CaptureRequest.NOISE_REDUCTION_MODE)) {
                        List<Integer> modes = mModeCharacteristics
                                .getParameterRange(CaptureRequest.NOISE_REDUCTION_MODE);
                        // The value compared and sent is read from mCameraSetting.mExtParameters.
                        // On the call paths here, that bundle either is the one passed in or has
                        // had the request merged into it.
                        String noiseReduceValue = mCameraSetting
                                .mExtParameters.getString("noise_reduce");
                        String savedNoiseReduce = mFeatureParams.getString("noise_reduce");
                        Integer outMode = TypeTranslate.NOISE_REDUCE_OUT_2_VENDOR.get(noiseReduceValue);
                        // A new value is applied only when its TypeTranslate entry is among the
                        // mode's supported noise reduction modes. It is recorded before the switch
                        // below, which sends the matching CaptureRequest constant or leaves res at
                        // -1.
                        if (!noiseReduceValue.equals(savedNoiseReduce)
                                && outMode != null && modes.contains(outMode)) {
                            int res = -1;
                            mFeatureParams.putString(
                                    "noise_reduce",
                                    noiseReduceValue);
                            switch (noiseReduceValue) {
                                case "fast":
                                    if (modes.contains(CaptureRequest.NOISE_REDUCTION_MODE_FAST)) {
                                        res = mCameraMode.setParameter(
                                                CaptureRequest.NOISE_REDUCTION_MODE,
                                                CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                                    }
                                    break;
                                case "high_quality":
                                    if (modes.contains(CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)) {
                                        res = mCameraMode.setParameter(
                                                CaptureRequest.NOISE_REDUCTION_MODE,
                                                CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                                    }
                                    break;
                                case "off":
                                    if (modes.contains(CaptureRequest.NOISE_REDUCTION_MODE_OFF)) {
                                        res = mCameraMode.setParameter(
                                                CaptureRequest.NOISE_REDUCTION_MODE,
                                                CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                                    }
                                    break;
                                default:
                            }
                            VendorCameraLog.i(TAG, "handleParams，"
                                    + " noise reduce res = " + res + " mode = " + noiseReduceValue);
                        }
                    }
                }
                break;
                case "enable_video_hdr":
                case "enable_capture_hdr": {
                    // Both HDR keys share this branch and one sensor setting, and a video change
                    // is handled before a capture change. The loop enters once for each HDR key
                    // present, so when both change, one pass sends the video value and the other
                    // the capture value. With only enable_capture_hdr true and nothing recorded,
                    // video reads false and is unchanged, so the capture value is sent.
                    if (isDeviceReady() && mModeCharacteristics
                            .getSupportedParameters()
                            .contains(RequestKey.HW_SENSOR_HDR)) {
                        boolean videoHdr =
                                extParam.getBoolean("enable_video_hdr", false);
                        boolean captureHdr =
                                extParam.getBoolean("enable_capture_hdr", false);
                        boolean saved =
                                mFeatureParams.getBoolean("enable_video_hdr", false);
                        if (saved != videoHdr) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_SENSOR_HDR,
                                    videoHdr);
                            VendorCameraLog.i(TAG, "handleParams，"
                                    + " video sensor hdr res = " + ret + " open = " + videoHdr);
                            mFeatureParams.putBoolean("enable_video_hdr", videoHdr);
                        } else {
                            saved = mFeatureParams.getBoolean(
                                    "enable_capture_hdr",
                                    false);
                            if (saved != captureHdr) {
                                int ret = mCameraMode.setParameter(
                                        RequestKey.HW_SENSOR_HDR,
                                        captureHdr);
                                VendorCameraLog.i(TAG, "handleParams photo sensor hdr res = "
                                        + ret + " open = " + captureHdr);
                                mFeatureParams.putBoolean(
                                        "enable_capture_hdr",
                                        captureHdr);
                            }
                        }
                    }
                }
                break;
                case "enable_video_stabilization": {
                    if (isDeviceReady() && mModeCharacteristics
                            .getSupportedParameters()
                            .contains(RequestKey.HW_VIDEO_STABILIZATION)) {
                        boolean enable = extParam
                                .getBoolean("enable_video_stabilization", false);
                        // The unset default is true here but false for the request, so with
                        // nothing recorded, a request for false is sent and a request for true is
                        // not.
                        boolean saved = mFeatureParams.getBoolean(
                                "enable_video_stabilization",
                                true);
                        if (saved != enable) {
                            int ret = mCameraMode.setParameter(
                                    RequestKey.HW_VIDEO_STABILIZATION,
                                    enable);
                            VendorCameraLog.i(TAG, "handleParams video stable res = "
                                    + ret + ", open = " + enable);
                            mFeatureParams.putBoolean(
                                    "enable_video_stabilization",
                                    enable);
                        }
                    }
                }
                break;
                // Sends a fixed range (fps, fps), such as [60, 60], when the mode supports target
                // fps ranges and some listed range reaches that rate. The rate is not compared
                // with a recorded value.
                case "video_fps": {
                    int[] intArray = extParam.getIntArray("video_fps");
                    int targetFPS = 0;
                    if (intArray != null) {
                        if (intArray.length == 1) {
                            targetFPS = intArray[0];
                        } else if (intArray.length >= 2) {
                            targetFPS = intArray[1];
                        }
                    }
                    if (targetFPS > 0 && isDeviceReady()
                            && mModeCharacteristics.getSupportedParameters()
                            .contains(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)
                            && isFpsRangeAvailable(targetFPS)) {
                        int res = mCameraMode.setParameter(
                                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                new Range<>(targetFPS, targetFPS));
                        VendorCameraLog.i(TAG, "handleParams set video fps = "
                                + targetFPS + " res = " + res);
                    }
                }
                break;
                default:
            }
        }
    }

    /**
     * True when any available range has an upper end at or above rangeMax. For example, ranges
     * [15, 30] and [30, 60] accept 60 but not 120.
     */
    private boolean isFpsRangeAvailable(int rangeMax) {
        Range<Integer>[] fpsRanges =
                (Range<Integer>[]) mModeCharacteristics
                        .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        VendorCameraLog.d(TAG, "isFpsRangeAvailable，supported ranges = "
                + Arrays.toString(fpsRanges) + "， request rangeMax = " + rangeMax);
        for (Range<Integer> fpsRange : fpsRanges) {
            if (fpsRange.getUpper() >= rangeMax) {
                return true;
            }
        }
        VendorCameraLog.d(TAG, "isFpsRangeAvailable false rangeMax = " + rangeMax);
        return false;
    }

    /**
     * Replaces the internal video reader with one of the given size in PRIVATE format that holds
     * up to 5 images, and returns its surface. The previous reader is closed first, so its surface
     * must no longer be in use.
     */
    private Surface getVideoImageReaderSurface(Size videoSize) {
        if (mVideoImageReader != null) {
            mVideoImageReader.close();
        }

        // 只丢弃帧，不做处理
        ImageReader.OnImageAvailableListener onImageAvailableListener =
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // Each frame is taken and closed right away, so the reader never holds its
                        // limit of 5 images and new frames keep arriving.
                        Image image = reader.acquireNextImage();
                        if (image != null) {
                            image.close();
                        }
                    }
                };

        // From API 29 on, the reader's buffers are also flagged for video encoder use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mVideoImageReader = ImageReader.newInstance(
                    videoSize.getWidth(),
                    videoSize.getHeight(),
                    ImageFormat.PRIVATE, 5,
                    HardwareBuffer.USAGE_VIDEO_ENCODE);
            VendorCameraLog.i(TAG, "create image reader success");
        } else {
            mVideoImageReader = ImageReader.newInstance(
                    videoSize.getWidth(),
                    videoSize.getHeight(),
                    ImageFormat.PRIVATE,
                    5);
        }

        // Frames are drained on the background thread.
        mVideoImageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
        return mVideoImageReader.getSurface();
    }
}
