/*
 * Wraps camera2 with vendor extension features: it reads the extensions library version by
 * reflection, asks a device wrapper which modes and algorithms a camera supports, creates capture
 * sessions tagged with a vendor session operation, and writes vendor tags into request builders.
 * The instance keeps the opened camera id and the current session operation; openCamera sets the
 * first, session creation may replace the second, and the "Default" queries and apply methods read
 * both. Each apply method returns early when the SDK is disabled, most first stamp the session
 * operation through applyCommonParam, and an unsupported feature is written as off rather than
 * skipped. A library version of 41 or lower sends size queries to legacyCamera and turns several
 * apply methods into no-ops.
 */
package camera.sdk;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import camera.sdk.model.BeautyConfig;
import camera.sdk.model.CaptureModes;
import camera.sdk.model.FpsRange;

import com.xiaomi.extensions.MiCameraDeviceWrapper;
import com.xiaomi.extensions.MiCustomFpsRange;
import com.xiaomi.extensions.vendortag.CameraCharacteristicsVendorTags;
import com.xiaomi.extensions.vendortag.CaptureRequestVendorTags;
import com.xiaomi.extensions.vendortag.CaptureResultVendorTags;
import com.xiaomi.extensions.vendortag.VendorTagHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

@RequiresApi(Build.VERSION_CODES.P)
public class MiCameraSdk {
    /**
     * Cached extensions version; 0 means not yet read or unreadable, and since 0 is never cached,
     * getLibExtensionsVersion repeats the reflection on every call while it stays 0.
     */
    public static int libVersion = 0;

    public static final String TAG = "MiCamera";
    /**
     * Set only by openCamera and null before it; the Default queries and apply methods use it as
     * the target camera.
     */
    public String cameraId;
    public MiCameraDeviceWrapper deviceWrapper;
    public CameraManager cameraManager;
    /**
     * Starts at 0 and is replaced only by session creation with a mode of 65290 or above, so a
     * value below that threshold never reaches the SESSION_OPERATION tag.
     */
    public int sessionOperation = 0x0;
    public LegacyCamera legacyCamera;

    private boolean isNotSupported(){
        return false;
    }
    @RequiresPermission(Manifest.permission.CAMERA)
    public MiCameraSdk(Context context){
        cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        // If getCameraCharacteristics throws, or a vendor class can't be loaded before
        // deviceWrapper is assigned, deviceWrapper stays null, isSdkEnabled is false and every
        // apply method returns early; the version string is read only to log it.
        try {
            String versionContent = (String) VendorTagHelper.getValueSafely(cameraManager.getCameraCharacteristics("0"),
                    CameraCharacteristicsVendorTags.MIVI_VERSION);
            Log.d(TAG, "MiCamera: MIVI VERSION > " + versionContent);
            deviceWrapper = new MiCameraDeviceWrapper(context);
            // legacyCamera exists only when the extensions version is 41 or lower, and the size
            // getters take the legacyCamera path in exactly that case. When the block throws
            // before this line, legacyCamera stays null and those getters return an empty list.
            if (MiCameraSdk.getLibExtensionsVersion() <= 41){
                legacyCamera = new LegacyCamera(context);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError error){
            Log.e(TAG, "MiCamera: sdk is not supported in this devices");
        }
    }
    /**
     * Reads the HDR_MODE result tag only when the library version is above 40; a missing tag or an
     * older library yields false, any nonzero value true.
     */
    public static boolean isHdrMode(CaptureResult captureResult) {
        if (MiCameraSdk.getLibExtensionsVersion() > 40) {
            Integer result = (Integer) VendorTagHelper.getValueQuietly(captureResult,
                    CaptureResultVendorTags.HDR_MODE);
            if (result != null) {
                return result != 0;
            }
        }
        return false;
    }
    /**
     * Same gating as isHdrMode, but this tag is read as a Byte; e.g. a result of 1 gives true, an
     * absent tag gives false.
     */
    public static boolean isHdrDetected(CaptureResult captureResult) {
        if (MiCameraSdk.getLibExtensionsVersion() > 40) {
            Byte result = (Byte) VendorTagHelper.getValueQuietly(captureResult,
                    CaptureResultVendorTags.HDR_DETECTED);
            if (result != null) {
                return result != 0;
            }
        }
        return false;
    }

    /**
     * Tries the vendor BuildConfig first and then the androidx extensions impl BuildConfig,
     * reading the VERSION_CODE field of whichever loads. Returns 0 when neither class loads, the
     * field is missing or reading it fails; a successful read is cached in libVersion for later
     * calls.
     */
    public static int getLibExtensionsVersion() {
        if (libVersion > 0) return libVersion;
        Class buildClass = null;
        Field field = null;

        try {
            buildClass=Class.forName("com.xiaomi.extensions.BuildConfig");
        } catch (ClassNotFoundException e) {
            Log.i(TAG,"getLibExtensionsVersion: can not find class\uff1acom.xiaomi.extensions.BuildConfig");
        }
        if (buildClass == null) {
            try {
                buildClass=Class.forName("androidx.camera.extensions.impl.BuildConfig");
            } catch (ClassNotFoundException e) {
                Log.i(TAG,"getLibExtensionsVersion: can not find class: androidx.camera.extensions.impl.BuildConfig");
            }
        }

        try {
            if (buildClass == null) {
                Log.w(TAG, "getLibExtensionsVersion: can not find class : BuildConfig");
                return 0;
            }
            field = buildClass.getDeclaredField("VERSION_CODE");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        try {
            if (field == null) {
                Log.w(TAG, "getLibExtensionsVersion: can not find Field VERSION_CODE");
                return 0;
            }
            // VERSION_CODE is static, so the object passed to getInt is ignored; setAccessible
            // allows reading it even if it isn't public.
            field.setAccessible(true);
            libVersion = field.getInt(BuildInfo.class);
            Log.i(TAG, "getLibExtensionsVersion: > " + libVersion);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return libVersion;
    }

    /**
     * Gate for the algorithm queries and most apply methods; false whenever the constructor left
     * deviceWrapper null, otherwise the wrapper's isAlgoEnable result.
     */
    public boolean isSdkEnabled(){
        return deviceWrapper != null && deviceWrapper.isAlgoEnable();
    }

    /**
     * Uses the state left by openCamera and the last session creation; before them cameraId is
     * null and sessionOperation is 0.
     */
    public List<Integer> getDefaultSupportedAlgos() {
        return getSupportedAlgos(sessionOperation,cameraId);
    }

    /**
     * A disabled SDK gives a new empty list rather than null.
     */
    public List<Integer> getSupportedAlgos(int mode, String cameraId){
        if(!isSdkEnabled()) return new ArrayList<>();
        return  deviceWrapper.getSupportedAlgoList(mode,cameraId);
    }

    /**
     * Reflectively reads each public field of CaptureModes as an int and keeps the values at least
     * one camera supports. With a library version of 41 or lower isModeSupported is always false,
     * so the list comes back empty.
     */
    public List<Integer> getSupportedModes(){
        List<Integer> modes = new ArrayList<>();
        Class captureSceneClass = CaptureModes.class;
        Field[] fields = captureSceneClass.getFields();
        for (Field field:fields){
            try {
                int mode = field.getInt(captureSceneClass);
                if (isModeSupportedByAnyCamera(mode)){
                    modes.add(mode);
                }

            } catch (IllegalAccessException e) {
                Log.w(TAG, "getSupportedModeList: ",e );
            }
        }
        return modes;
    }
    /**
     * Only libraries above version 41 can answer; at version 41 this returns false without asking
     * deviceWrapper. It does not check isSdkEnabled.
     */
    public boolean isModeSupported(int mode,String cameraId){
        if (getLibExtensionsVersion() > 41){
            return deviceWrapper.isModeSupported(mode, cameraId);
        } else {
            return false;
        }
    }

    /**
     * Stops at the first camera id that supports the mode; a CameraAccessException while listing
     * ids is treated as unsupported.
     */
    public boolean isModeSupportedByAnyCamera(int mode){
        try {
            for(String id: cameraManager.getCameraIdList()){
                if (isModeSupported(mode,id)) return true;
            }
            return false;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the algorithm against the current session operation and the camera from openCamera.
     */
    public boolean isDefaultAlgoSupported(int algo){
        return isAlgoSupported(sessionOperation,cameraId,algo);
    }
    public boolean isAlgoSupported(int mode,String cameraId,int algo){
        if(!isSdkEnabled()) return false;
        return deviceWrapper.isAlgoSupported(mode,cameraId,algo);
    }
    public boolean isAlgoConflict(int mode, int algoA, int algoB){
        if(!isSdkEnabled()) return false;
        return deviceWrapper.isAlgoConflict(mode,algoA,algoB);
    }
    /**
     * Same as isAlgoConflict, with the mode taken from the current sessionOperation.
     */
    public boolean hasAlgoConflictWithSession(int algoA,int algoB){
        if(!isSdkEnabled()) return false;
        return isAlgoConflict(sessionOperation,algoA,algoB);
    }

    /**
     * Records cameraId before opening so later Default queries and apply methods target this
     * camera; the id stays recorded even if the open throws.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void openCamera(@NonNull String cameraId, final @NonNull CameraDevice.StateCallback callback,
            @Nullable Handler handler) throws CameraAccessException {
        this.cameraId = cameraId;
        cameraManager.openCamera(this.cameraId,callback,handler);
    }
    /**
     * Builds one OutputConfiguration per surface and, when the SDK is enabled, writes the session
     * operation into builder and passes builder.build() as session parameters, so builder must be
     * non-null in that case and keeps the tag afterwards. A mode below 65290 keeps the earlier
     * sessionOperation; e.g. after a session with 65290, a call with mode 0 still tags 65290.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void createSession(int mode, final CameraDevice cameraDevice , CaptureRequest.Builder builder, @NonNull List<Surface> surfaces, @NonNull Executor executor, @NonNull final CameraCaptureSession.StateCallback callback) throws CameraAccessException {
        if(cameraDevice == null ) throw new IllegalArgumentException("cameraDevice can not be null!");
        // Below API P the list-based createCaptureSession runs on executor with a Handler on that
        // thread's looper, and mode and builder are not used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            executor.execute(()->{
                try {
                    cameraDevice.createCaptureSession(surfaces,callback,new Handler(Looper.myLooper()));
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            });
            Log.e(TAG, String.format("createCaptureSession: do not support createCaptureSession in this sdk version : %d , adapting to older function to work only ", android.os.Build.VERSION.SDK_INT));
            return;
        }
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        for(Surface s:surfaces){
                outputConfigurations.add(new OutputConfiguration(s));
        }
        Log.d(TAG, "createCaptureSession: sessionOperation " + mode);
        // only vendor session modes (65290 and above) replace the current session operation
        if (mode >= 65290) {
            this.sessionOperation = mode;
        }
        SessionConfiguration configuration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                outputConfigurations,executor,
                callback);
        // When disabled, builder is left untouched and the session is created without session
        // parameters.
        if(isSdkEnabled()) {
            if (this.sessionOperation >= 65290){
                VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.SESSION_OPERATION, this.sessionOperation);
            }
            configuration.setSessionParameters(builder.build());
        }
        cameraDevice.createCaptureSession(configuration);
    }
    /**
     * Differs from createSession in building its own request from template srfId and taking the
     * session type from the caller; that builder is used only as session parameters and is not
     * handed back.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void createSessionWithRequest(int mode, @NonNull final CameraDevice cameraDevice, int srfId, int sessionType, @NonNull List<Surface> surfaces, @NonNull Executor executor, final CameraCaptureSession.StateCallback callback) throws CameraAccessException {
        if(cameraDevice == null ) throw new IllegalArgumentException("cameraDevice can not be null!");
        // Created before the API check, so createCaptureRequest can throw even on the pre-P path.
        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(srfId);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            executor.execute(()->{
                try {
                    cameraDevice.createCaptureSession(surfaces,callback,new Handler(Looper.myLooper()));
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            });
            Log.e(TAG, String.format("createCaptureSession: do not support createCaptureSession in this sdk version : %d , adapting to older function to work only ", android.os.Build.VERSION.SDK_INT));
            return;
        }
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        for(Surface s:surfaces){
            outputConfigurations.add(new OutputConfiguration(s));
        }
        Log.d(TAG, "createCaptureSession: sessionOperation " + mode);
        // Same rule as createSession: only modes of 65290 or above replace sessionOperation.
        if (mode >= 65290) {
            this.sessionOperation = mode;
        }
        SessionConfiguration configuration = new SessionConfiguration(sessionType,outputConfigurations,executor,callback);
        if(isSdkEnabled()) {
            if (this.sessionOperation >= 65290){
                VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.SESSION_OPERATION, this.sessionOperation);
            }
            configuration.setSessionParameters(builder.build());
        }
        cameraDevice.createCaptureSession(configuration);
    }
    /**
     * Algorithm 1 is checked against the current mode and camera; when unsupported the tag is
     * still written as 0, so a request that had HDR on is switched off rather than left as is.
     */
    public void applyHdr(CaptureRequest.Builder builder,boolean enable){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyHdr: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        boolean hdrEnabled = enable;
        if (!isDefaultAlgoSupported(1)){
            hdrEnabled = false;
            Log.w(TAG, "applyHdr: fail because currentMode is not support" +" | mode > "+sessionOperation+" | cameraId "+cameraId);
        }
        Log.d(TAG, "applyHdr: hdr enbale > " + hdrEnabled);
        // Enabled HDR also turns ZSL off; disabling HDR leaves any ZSL setting unchanged.
        if (hdrEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.HDR_MODE, hdrEnabled ? 1 : 0);
    }

    /**
     * Algorithm 32 gates this; unlike HDR and night mode, an enabled MFNR turns ZSL on.
     */
    public void applyMfnr(CaptureRequest.Builder builder,boolean enable){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyMFNR: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        boolean mfnrEnable = enable;
        if (!isDefaultAlgoSupported(32)){
            mfnrEnable = false;
            Log.w(TAG, "applyMFNR: fail because currentMode is not support" +" | mode > "+sessionOperation+" | cameraId "+cameraId);
        }
        Log.d(TAG, "applyMFNR: MFNR enbale > " + mfnrEnable);
        if (mfnrEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        }
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.MFNR_ENBALE, mfnrEnable ? 1 : 0);
    }

    /**
     * applyCommonParam runs before the null check, so a null config still gets the session tag.
     * When algorithm 2 is unsupported both smoothing and slim ratio are written as 0, clearing any
     * earlier values.
     */
    public void applyBeauty(CaptureRequest.Builder builder, BeautyConfig config){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyBeauty: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        if(config == null){
            Log.w(TAG, "applyBeauty: but beautyConfig is null");
            return;
        }
        int smoothSkin = config.getSmoothSkin();
        int slimRatio = config.getSlimFaceRatio();
        if (!isDefaultAlgoSupported(2)){
            smoothSkin = 0;
            slimRatio = 0;
            Log.w(TAG, "applyBeauty: fail because currentMode is not support"+" | mode > "+this.sessionOperation+" | cameraId "+cameraId);
        }
        Log.d(TAG, "applyBeauty: smoothSkin " + smoothSkin + " | slimFaceRatio " +slimRatio);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BEAUTY_SKIN_SMOOTH, smoothSkin);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BEAUTY_SLIM_FACE_RATIO, slimRatio);
    }

    /**
     * Algorithm 4 gates this; bokeh makes no ZSL change.
     */
    public void applyBokeh(CaptureRequest.Builder builder,boolean enable){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyBokeh: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        boolean bokehenable = enable;
        if (!isDefaultAlgoSupported(4)){
            bokehenable = false;
            Log.w(TAG, "applyBokeh: fail because currentMode is not support" +" | mode > "+sessionOperation+" | cameraId "+cameraId);
        }
        Log.d(TAG, "applyBokeh: enableBokeh > " + bokehenable);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BOKEH_ENABLE, bokehenable ? 1 : 0);
    }

    /**
     * A constant list of 25 strings, not queried from the device; Arrays.asList gives a fixed-size
     * list, so add or remove throws UnsupportedOperationException.
     */
    public List<String> getSupportedFNumbers(){
        String[] numbers = new String[]{
                "1.0", "1.1", "1.2", "1.4", "1.6", "1.8", "2", "2.2", "2.5",
                "2.8", "3.2", "3.5", "4", "4.5", "5.0",
                "5.6", "6.3", "7.1", "8", "9", "10",
                "11", "13", "14", "16"
        };
        return Arrays.asList(numbers);
    }
    /**
     * The version check runs before the enable check, and the string is written as given without
     * matching it against getSupportedFNumbers.
     */
    public void applyBokehFNumber(CaptureRequest.Builder builder,String fnumber){
        if (getLibExtensionsVersion() <= 41){
            Log.w(TAG, "applyBokehFNumble: but current rom is not supported, current version is " + getLibExtensionsVersion());
            return;
        }
        if(!isSdkEnabled()){
            Log.w(TAG, "applyBokehFNumble: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        Log.d(TAG, "applyBokehFNumble: fnumber > " + fnumber);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BOKEH_F_NUMBER, fnumber);
    }

    /**
     * The orientation is written as given, with no range check or conversion.
     */
    public void applyDeviceOrientation(CaptureRequest.Builder builder,int orientation){
        if (getLibExtensionsVersion() <= 41){
            Log.w(TAG, "applyDeviceOrientation: but current rom is not supported, current version is " + getLibExtensionsVersion());
            return;
        }
        if(!isSdkEnabled()){
            Log.w(TAG, "applyDeviceOrientation: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        Log.d(TAG, "applyDeviceOrientation: orientation > " + orientation);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.DEVICE_ORIENTATION, orientation);
    }

    /**
     * Algorithm 8 gates this; enabled night mode turns ZSL off, and the log line only appears in
     * that case.
     */
    public void applyNightMode(CaptureRequest.Builder builder,boolean enable){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyNightMode: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        boolean nightEnable = enable;
        if (!isDefaultAlgoSupported(8)){
            nightEnable =false;
            Log.w(TAG, "applyNightMode: fail because currentMode is not support" +" | mode > "+sessionOperation+" | cameraId "+cameraId);
        }
        if (nightEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Log.d(TAG, "applyNightMode: " + " > " + nightEnable);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL,false);
        }
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.NIGHT_ENABLE, nightEnable ? 1 : 0);
    }

    /**
     * Algorithm 16 gates this, and the result goes to the standard
     * CONTROL_VIDEO_STABILIZATION_MODE key (1 on, 0 off) instead of a vendor tag.
     */
    public void applyVideoStabilization(CaptureRequest.Builder builder,boolean enable){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyVideoStabilization: return because sdk is disable");
            return;
        }
        applyCommonParam(builder);
        boolean stableEnable = enable;
        if (!isDefaultAlgoSupported(16)){
            stableEnable = false;
            Log.w(TAG, "applyVideoStabilization: fail because currentMode is not support" +" | mode > "+sessionOperation+" | cameraId "+cameraId);
        }
        Log.d(TAG, "applyVideoStabilization: " + " > " + stableEnable);
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, stableEnable ? 1 : 0);
    }

    /**
     * Algorithm 64 gates this; unlike most apply methods it does not call applyCommonParam, and
     * the tag takes a byte.
     */
    public void applyDepurple(CaptureRequest.Builder builder, boolean enable){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyDepurpleParam: return because sdk is disable");
            return;
        }
        if (!isDefaultAlgoSupported(64)){
            enable = false;
            Log.w(TAG, "applyDepurpleParam: fail because currentMode is not support" +" | mode > "+sessionOperation+" | cameraId "+cameraId);
        }
        Log.d(TAG, "applyDepurpleParam: " + " > " + enable);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.DEPURPLE_ENBALE, enable ? (byte)1 : (byte)0);
    }

    /**
     * enable is derived before the range check, and 0 and 100 both pass: 0 writes flag 0 and param
     * 0, 50 writes flag 6 and param 50, and -1 or 101 writes nothing. No applyCommonParam call is
     * made.
     */
    public void applyVideoBokeh(CaptureRequest.Builder builder, float value) {
        if (getLibExtensionsVersion() <= 41){
            Log.w(TAG, "applyVideoBokeh: but current rom is not supported, current version is " + getLibExtensionsVersion());
            return;
        }
        if(!isSdkEnabled()){
            Log.w(TAG, "applyVideoBokeh: return because sdk is disable");
            return;
        }
        boolean enable = value > 0;
        if (value < 0 || value > 100){
            Log.w(TAG, "applyVideoBokeh: value must be in (0,100)");
            return;
        }
        Log.d(TAG, "applyVideoBokeh: value > " + value);
        // camera "0" and lens type 3 use the rear video bokeh tags
        if (!"0".equals(cameraId) && getCameraLensType(cameraId) != 3) {
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_FRONT_ENBALE, enable ? 6 : 0);
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_FRONT_PARAM, value);
        } else {
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_REAR_ENBALE, enable ? 6 : 0);
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_REAR_PARAM, (int)value);
        }
    }

    /**
     * No algorithm support check or applyCommonParam call; the tag takes a byte, 2 when enabled
     * and 0 otherwise.
     */
    public void applyVideoHdr10(CaptureRequest.Builder builder, boolean enable){
        if (getLibExtensionsVersion() <= 41){
            Log.w(TAG, "applyVideoHDR10: but current rom is not supported, current version is " + getLibExtensionsVersion());
            return;
        }
        if(!isSdkEnabled()){
            Log.w(TAG, "applyVideoHDR10: return because sdk is disable");
            return;
        }
        Log.d(TAG, "applyVideoHDR10: value > " + enable);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.HDR_VIDEO_MODE, (byte)(enable ? 2 : 0));
    }

    /**
     * A sessionOperation below 65290 leaves any SESSION_OPERATION already in the builder
     * unchanged, so it does not clear an earlier value.
     */
    public void applyCommonParam(CaptureRequest.Builder builder){
        if(!isSdkEnabled()){
            Log.w(TAG, "applyCommonParam: return because sdk is disable");
            return;
        }
        Log.d(TAG, "applyCommonParam: sessionOperation > " + this.sessionOperation);
        if (this.sessionOperation >= 65290){
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.SESSION_OPERATION, this.sessionOperation);
        } else{
            Log.i(TAG, "applyCommonParam: don't set session operation with unsupported mode > " + this.sessionOperation);
        }
    }

    /**
     * -1 marks a disabled SDK; otherwise the wrapper's value is returned as is.
     */
    public int getCameraLensType(String cameraId){
        if (!isSdkEnabled()){
            Log.w(TAG, "getCameraLensType: return -1 because sdk is disable");
            return -1;
        }
        return this.deviceWrapper.getCameraLensType(cameraId);
    }

    /**
     * Converts each vendor range into an FpsRange of width, height and max fps, skipping null
     * entries. A disabled SDK gives an empty list, while a null from the wrapper is passed on as
     * null.
     */
    public List<FpsRange> getSupportedHFpsRanges(String cameraId){
        if(!isSdkEnabled()){
            Log.w(TAG, "getSupportedHFpsRange: return empty list because sdk is disable");
            return new ArrayList<>();
        }
        List<MiCustomFpsRange> fpsRanges;
        if ((fpsRanges = deviceWrapper.getHFpsRanges(cameraId)) == null) return null;
        List<FpsRange> list = new ArrayList<>();
        for (MiCustomFpsRange vendorItem:fpsRanges) {
            if (vendorItem != null) {
                list.add(
                        new FpsRange(vendorItem.getWidth(), vendorItem.getHeight(), vendorItem.getFpsMax())
                );
            }
        }
        return list;
    }
    /**
     * Above version 41 the wrapper answers directly, with no isSdkEnabled check; otherwise
     * legacyCamera answers, or an empty list is returned when the constructor didn't create it.
     */
    public List<Size> getPreviewSizes(int mode, String id){
        if (getLibExtensionsVersion() > 41) {
            return deviceWrapper.getPreviewSize(mode, id);
        } else {
            return legacyCamera == null ? new ArrayList<>() : legacyCamera.getPreviewSizes(mode, id);
        }
    }

    /**
     * Same version routing as getPreviewSizes, for video sizes.
     */
    public List<Size> getVideoSizes(int mode, String id){
        if (getLibExtensionsVersion() > 41){
            return deviceWrapper.getVideoSize(mode, id);
        }
        return legacyCamera == null ? new ArrayList<>() : legacyCamera.getVideoSizes(mode, id);
    }

    /**
     * Same version routing as getPreviewSizes, for still-capture sizes.
     */
    public List<Size> getCaptureSizes(int mode, String id){
        if (getLibExtensionsVersion() > 41){
            return deviceWrapper.getCaptureSize(mode, id);
        }
        return legacyCamera == null ? new ArrayList<>() : legacyCamera.getCaptureSizes(mode, id);
    }

    /**
     * Same version routing as getPreviewSizes, for continuous YUV sizes.
     */
    public List<Size> getContinueYuvSizes(int mode, String id){
        if (getLibExtensionsVersion() > 41) {
            return deviceWrapper.getContinueYuvSize(mode, id);
        }
        return legacyCamera == null ? new ArrayList<>() : legacyCamera.getContinueYuvSizes(mode, id);
    }

}
