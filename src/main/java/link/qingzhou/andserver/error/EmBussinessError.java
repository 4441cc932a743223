/*
 * Fixed error codes the API can return. The 2000x codes cover the license file and USB drive, and
 * the 3000x codes cover login.
 */
package link.qingzhou.andserver.error;

/**
 * 接口业务错误：错误码与说明
 */
public enum EmBussinessError {
    DEVICE_2_ERROR(20002, "授权文件的有效期格式错误"),
    DEVICE_3_ERROR(20003, "授权文件无效或与本机不匹配"),
    DEVICE_4_ERROR(20004, "授权已过期"),
    DEVICE_5_ERROR(20005, "U盘中没有授权文件key.cer"),
    DEVICE_6_ERROR(20006, "未检测到U盘"),
    LOGIN_1_ERROR(30001, "设备未设置密码"),
    LOGIN_2_ERROR(30002, "密码错误");

    private final int errorCode;
    private final String errorMsg;

    /**
     * Each constant's code and text are fixed here and read through the getters by
     * BusinessException.
     */
    EmBussinessError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
