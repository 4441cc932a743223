/*
 * Message text for face engine error codes. Values 3 and 4 have fixed texts. Any other code is
 * shown as an activation failure number.
 */
package link.qingzhou.common;

/**
 * GlobalInfo.reportErr 上报的错误码的说明：3、4，以及人脸引擎激活错误码 + 5
 */
public class QzErrorCode {
    public static final int ERR_NO_ACTIVE_CODE = 3;
    public static final int ERR_CREATE_ENGINE = 4;
    public static final int ERR_ACTIVE_OFFSET = 5;

    public static String getErrMsg(int code) {
        switch (code) {
            case ERR_NO_ACTIVE_CODE:
                return "人脸引擎无激活码";
            case ERR_CREATE_ENGINE:
                return "人脸引擎创建失败";
            default:
                // Example: code 7 gives an activation failure numbered 7 - 5 = 2.
                return "人脸引擎激活失败(" + (code - ERR_ACTIVE_OFFSET) + ")";
        }
    }
}
