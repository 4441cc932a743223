/*
 * Generic result envelope holding a code, a message and a data payload. The factory methods are
 * instance methods that ignore the receiver and return a new raw CommonResult; the failure
 * variants take the code and message either directly or from an EmBussinessError.
 */
package link.qingzhou.andserver.response;

import link.qingzhou.andserver.error.EmBussinessError;

public class CommonResult<T> {

    /**
     * SUCCESS is the code create(T) sets; failure results carry whatever code the caller or the
     * error supplies.
     */
    public static final int SUCCESS = 200;
    public static final int FAIL = -1;

    public CommonResult create(T data) {
        return create(SUCCESS, null, data);
    }

    public CommonResult failWith(int code, String msg) {
        return failWith(code, msg, null);
    }

    public CommonResult failWith(int code, String msg, T data) {
        return create(code, msg, data);
    }

    public CommonResult failWith(EmBussinessError emBussinessError) {
        return failWith(emBussinessError, null);
    }

    public CommonResult failWith(EmBussinessError emBussinessError, T data) {
        return create(emBussinessError.getErrorCode(), emBussinessError.getErrorMsg(), data);
    }

    /**
     * Every other factory ends here. The fields come straight from the arguments, so msg stays
     * null for success results.
     */
    public CommonResult create(int code, String msg, T data) {
        CommonResult result = new CommonResult();
        result.setCode(code);
        result.setMsg(msg);
        result.setData(data);
        return result;
    }

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
