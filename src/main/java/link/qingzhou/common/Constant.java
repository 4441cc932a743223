/*
 * Global settings used by the face engine and the hardware code. The static fields take their
 * first values when the class loads.
 */
package link.qingzhou.common;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.utils.DeviceUtils;

/**
 * 全局常量：人脸引擎的激活信息（从 FaceEngineUtil 保存的配置读回），读卡器串口与摄像头高度
 */
public class Constant {

    /**
     * Read once, at class load. If that happens before DeviceConfigV2.init, getString returns ""
     * from the empty config. The setters below let later code correct the values.
     */
    public static String ACTIVE_CODE = DeviceConfigV2.get().getString("faceActivationCode");
    public static String APP_ID = DeviceConfigV2.get().getString("faceAppId");
    public static String APP_KEY = DeviceConfigV2.get().getString("faceAppKey");

    /** 读卡器串口序号，逗号分隔，如 "1,3" 表示 /dev/ttyS1 与 /dev/ttyS3 */
    public static String SERIAL_PORT_READER = DeviceUtils.getProp("persist.qz.cardReaders");

    /** 优先选用的摄像头预览高度 */
    public static int cameraH = 480;

    public static void setActiveCode(String activeCode) {
        ACTIVE_CODE = activeCode;
    }

    public static void setAppId(String appId) {
        APP_ID = appId;
    }

    public static void setAppKey(String appKey) {
        APP_KEY = appKey;
    }
}
