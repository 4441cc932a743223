/*
 * Exception a handler can throw to end a request with a specific error code and message in the
 * JSON response.
 */
package link.qingzhou.andserver.error;

import link.qingzhou.andserver.response.CommonReturnType;

/**
 * 接口业务异常，由异常处理器转为 CommonReturnType 的失败结果
 */
public class BusinessException extends RuntimeException {

    private final int errorCode;

    /**
     * Takes both the code and the message from the enum constant.
     */
    public BusinessException(EmBussinessError error) {
        super(error.getErrorMsg());
        this.errorCode = error.getErrorCode();
    }

    /**
     * A free-text failure with the generic FAIL code.
     */
    public BusinessException(String msg) {
        super(msg);
        this.errorCode = CommonReturnType.FAIL;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
