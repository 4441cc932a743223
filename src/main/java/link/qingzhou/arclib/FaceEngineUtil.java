/*
 * Activates and initializes the ArcSoft FaceEngine SDK and keeps the outcome in static state.
 * createFaceEngine first calls initCode, which fetches the activation code, app id and app key
 * from the server through HttpWorker when the stored values are missing or an earlier activation
 * failed. initCode saves them to Constant and DeviceConfigV2. createFaceEngine then activates
 * online, initializes the engine with SDK enums converted from raw values, records the SDK version
 * and posts an EventFaceChange. A failed activation reports to GlobalInfo and sets
 * activeCodeNotValid, so the next call fetches the credentials again.
 */
package link.qingzhou.arclib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arcsoft.face.ActiveFileInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.VersionInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.math.BigDecimal;

import link.qingzhou.common.Constant;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.eventbus.EventFaceChange;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class FaceEngineUtil {
    public final static String TAG = "Arc31Pro";
    /**
     * Raw detect-mode values callers pass as detectMode; detectModeValue compares them against the
     * SDK enum's getMode.
     */
    public static final long ASF_DETECT_MODE_VIDEO = 0x00000000L;
    public static final long ASF_DETECT_MODE_IMAGE = 0xFFFFFFFFL;

    /**
     * Raw orientation values for detectFaceOrientPriority, which detectFaceOrientPriorityValue
     * maps to SDK enums through getPriority.
     */
    public static final int ASF_OP_0_ONLY = 0x1;
    public static final int ASF_OP_90_ONLY = 0x2;
    public static final int ASF_OP_270_ONLY = 0x3;
    public static final int ASF_OP_180_ONLY = 0x4;
    public static final int ASF_OP_0_HIGHER_EXT = 0x5;

    /**
     * Shared static state: activation that passes writes the version and activeSuccess, and
     * activation that fails sets activeCodeNotValid, which initCode reads.
     */
    private static VersionInfo faceVersionInfo;
    private static boolean activeSuccess = false;
    private static boolean activeCodeNotValid;

    // Keeps credentials out of the log output
    private static String mask(String value) {
        return TextUtils.isEmpty(value) ? "empty" : "***";
    }

    public static void initCode() {
        // The literal string "null" counts as missing, just like an empty value, and
        // activeCodeNotValid forces a refetch even when all three values exist.
        String activeCode = Constant.ACTIVE_CODE;
        String appId = Constant.APP_ID;
        String appKey = Constant.APP_KEY;

        // Missing credentials or a failed activation: fetch them again from the server
        if ("null".equals(activeCode) || StringUtils.isEmpty(activeCode)
                || StringUtils.isEmpty(appId) || StringUtils.isEmpty(appKey) || activeCodeNotValid) {
            Log.d(TAG, "active code invalid");
            // The reply is read as a JSON object with activationCode, appId and appKey; an empty
            // or "null" reply leaves the current credentials unchanged.
            String onLineFaceCode = HttpWorker.getInstance().getOnLineFaceCode();
            Log.d(TAG, "load code from net:" + mask(onLineFaceCode));
            if (!TextUtils.isEmpty(onLineFaceCode) && !"null".equals(onLineFaceCode)) {
                JSONObject codeObject = JSON.parseObject(onLineFaceCode);
                if (codeObject == null) {
                    return;
                }

                String tmpActivationCode = codeObject.getString("activationCode");
                String tmpAppId = codeObject.getString("appId");
                String tmpAppKey = codeObject.getString("appKey");
                // Constant is updated first, so createFaceEngine reads the new values right after
                // initCode returns; DeviceConfigV2 keeps them under the face* keys.
                Constant.setActiveCode(tmpActivationCode);
                Constant.setAppId(tmpAppId);
                Constant.setAppKey(tmpAppKey);
                //存到全局变量中去
                DeviceConfigV2.get().setConfig("faceActivationCode", tmpActivationCode);
                DeviceConfigV2.get().setConfig("faceAppId", tmpAppId);
                DeviceConfigV2.get().setConfig("faceAppKey", tmpAppKey);
            }

        }
    }

    public static FaceEngine createFaceEngine(Context context,
                                              long detectMode,
                                              int detectFaceOrientPriority,
                                              int detectFaceScaleVal,
                                              int detectFaceMaxNum,
                                              int combinedMask){
        initCode();
        // Read only after initCode, because that call may have just replaced them.
        String activeCode = Constant.ACTIVE_CODE;
        String appId = Constant.APP_ID;
        String appKey = Constant.APP_KEY;

        FaceEngine faceEngine = null;
        int errorCodeActive = 0;
        int initFaceEngine = 0;

        try {
            faceEngine = new FaceEngine();
            Log.d(TAG,"new a faceEngine");
            Log.d(TAG, "create engine start, ACTIVE_CODE: "+ mask(activeCode));
            Log.d(TAG, "create engine start, APP_ID: "+ appId);
            Log.d(TAG, "create engine start, APP_KEY: "+ mask(appKey));

            ActiveFileInfo fileInfo = new ActiveFileInfo();
            // The activation file info is only logged before the online activation.
            FaceEngine.getActiveFileInfo(context, fileInfo);
            Log.d(TAG, "ActiveFileInfo: " + fileInfo.toString());
            errorCodeActive = FaceEngine.activeOnline(context, activeCode, appId, appKey);

            // 0 = success; 90114 and 98314 are accepted as well
            if (errorCodeActive != 0 && errorCodeActive != 90114
                    && errorCodeActive != 98314) {
                Log.d(TAG, "激活失败"+errorCodeActive);
                // Adds the activation code plus 5 to GlobalInfo's error set and flags the
                // credentials, so the next initCode fetches them again.
                GlobalInfo.getInstance().reportErr(errorCodeActive + 5);
                activeCodeNotValid = true;
                return null;
            }
            // Only a fresh activation (0) calls updateFaceActivationCode; the two accepted
            // non-zero codes go straight on to init.
            if (errorCodeActive == 0) {
                Log.d(TAG, "ActiveCode success: " + mask(activeCode));
                HttpWorker.getInstance().updateFaceActivationCode();
            }

            // The init result decides the return value: activation can pass while init fails, and
            // the method then returns null.
            initFaceEngine = faceEngine.init(context, detectModeValue(detectMode),
                detectFaceOrientPriorityValue(detectFaceOrientPriority),
                detectFaceMaxNum, combinedMask);

            // The version, activeSuccess and the EventFaceChange post are all set whenever
            // activation passes, before the init result is checked.
            VersionInfo version = new VersionInfo();
            FaceEngine.getVersion(version);
            faceVersionInfo = version;
            activeSuccess = true;

            Log.i(TAG, "initEngine: version:" + version + ", faceScale: " + detectFaceScaleVal);
            Log.d(TAG, faceEngine.hashCode() + ", create FaceEngine: " + errorCodeActive
                    + ", " + initFaceEngine + ", " +faceEngine.hashCode());
            EventBus.getDefault().post(new EventFaceChange());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }


        return initFaceEngine == 0 ?faceEngine :null;
    }

    /**
     * Any value other than the IMAGE enum's mode falls back to VIDEO, not only the VIDEO mode
     * itself.
     */
    public static DetectMode detectModeValue(long mode) {
        return DetectMode.ASF_DETECT_MODE_IMAGE.getMode() == mode ?
                DetectMode.ASF_DETECT_MODE_IMAGE : DetectMode.ASF_DETECT_MODE_VIDEO;
    }

    /**
     * Matches the four single-orientation priorities; any other value falls back to
     * ASF_OP_ALL_OUT.
     */
    public static DetectFaceOrientPriority detectFaceOrientPriorityValue(long priority) {
        if (DetectFaceOrientPriority.ASF_OP_0_ONLY.getPriority() == priority) {
            return DetectFaceOrientPriority.ASF_OP_0_ONLY;
        }
        if (DetectFaceOrientPriority.ASF_OP_90_ONLY.getPriority() == priority) {
            return DetectFaceOrientPriority.ASF_OP_90_ONLY;
        }
        if (DetectFaceOrientPriority.ASF_OP_270_ONLY.getPriority() == priority) {
            return DetectFaceOrientPriority.ASF_OP_270_ONLY;
        }
        if (DetectFaceOrientPriority.ASF_OP_180_ONLY.getPriority() == priority) {
            return DetectFaceOrientPriority.ASF_OP_180_ONLY;
        }
        return DetectFaceOrientPriority.ASF_OP_ALL_OUT;
    }

    public static VersionInfo getVersion() {
        return faceVersionInfo;
    }

    /**
     * True once an activation in createFaceEngine passes; nothing shown here resets it.
     */
    public static boolean isActive() {
        return activeSuccess;
    }

    public static boolean isPro() {
        return true;
    }

    /**
     * Takes the exact BigDecimal of the float, multiplies it by 100 and truncates toward zero with
     * intValue, so 0.875f gives 87.
     */
    public static int plusHundred(Float v) {
        return new BigDecimal(v).multiply(new BigDecimal(100)).intValue();
    }
}
