/*
 * Non-generic, static-factory counterpart of CommonResult. Every factory funnels into create(code,
 * msg, data), which builds a new instance holding a status code, an optional message and an Object
 * payload.
 */
package link.qingzhou.andserver.response;

import link.qingzhou.andserver.error.EmBussinessError;

public class CommonReturnType {

    public static final int SUCCESS = 200;
    public static final int FAIL = -1;

    public static CommonReturnType create(Object data) {
        return create(SUCCESS, null, data);
    }

    /**
     * Differs from create(data) only in always using the string "ok" as data, so callers get a
     * non-null payload.
     */
    public static CommonReturnType success() {
        return create(SUCCESS, null, "ok");
    }

    public static CommonReturnType failWith(int code, String msg) {
        return failWith(code, msg, null);
    }

    public static CommonReturnType failWith(int code, String msg, Object data) {
        return create(code, msg, data);
    }

    /**
     * Copies the error's code and message; data stays null unless the two-argument overload
     * supplies it.
     */
    public static CommonReturnType failWith(EmBussinessError emBussinessError) {
        return failWith(emBussinessError, null);
    }

    public static CommonReturnType failWith(EmBussinessError emBussinessError, Object data) {
        return create(emBussinessError.getErrorCode(), emBussinessError.getErrorMsg(), data);
    }

    /**
     * msg is null on both success paths, because neither create(data) nor success() passes a
     * message.
     */
    public static CommonReturnType create(int code, String msg, Object data) {
        CommonReturnType result = new CommonReturnType();
        result.setCode(code);
        result.setMsg(msg);
        result.setData(data);
        return result;
    }

    private int code;
    private String msg;
    private Object data;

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
