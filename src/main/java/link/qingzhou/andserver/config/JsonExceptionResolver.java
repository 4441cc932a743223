/*
 * Turns any exception thrown by an HTTP handler into a JSON failure body instead of an error page.
 * It logs the request path and message, then builds a CommonReturnType.
 */
package link.qingzhou.andserver.config;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.yanzhenjie.andserver.framework.ExceptionResolver;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import link.qingzhou.andserver.error.BusinessException;
import link.qingzhou.andserver.response.CommonReturnType;

/**
 * 接口异常转为失败结果 JSON：业务异常带它的错误码，其余（缺参数、缺请求体等）为 FAIL 与异常信息
 */
public class JsonExceptionResolver implements ExceptionResolver {
    private static final String TAG = "JsonExceptionResolver";

    @Override
    public void onResolve(HttpRequest request, HttpResponse response, Throwable e) {
        Log.w(TAG, request.getPath() + ": " + e.getMessage());
        // Example: a BusinessException made from LOGIN_2_ERROR gives code 30002 with its message.
        // A missing-parameter exception gives FAIL with the exception's own message.
        CommonReturnType result = e instanceof BusinessException
                ? CommonReturnType.failWith(((BusinessException) e).getErrorCode(), e.getMessage())
                : CommonReturnType.failWith(CommonReturnType.FAIL, e.getMessage());
        response.setBody(new JsonBody(JSON.toJSONString(result)));
    }
}
