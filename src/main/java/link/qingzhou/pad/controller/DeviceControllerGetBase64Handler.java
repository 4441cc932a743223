/*
 * Runs one HTTP route that reads a required "path" query or form parameter and returns
 * DeviceController.getBase64(path) as the response body. After the common request gathering done
 * by every DeviceController handler, onHandle checks the parameter, converts it, calls the host
 * and wraps the CommonReturnType in a REST view. A request without the parameter never reaches the
 * host.
 */
package link.qingzhou.pad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import link.qingzhou.andserver.response.CommonReturnType;
import java.util.Map;

public final class DeviceControllerGetBase64Handler extends MappingHandler {

    /**
     * Controller instance passed in by the adapter, cast to DeviceController when the route is
     * called.
     */
    private Object mHost;

    public DeviceControllerGetBase64Handler(Object host,
                                            Mapping mapping,
                                            Addition addition,
                                            CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        this.mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context)request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();

        MessageConverter messageConverter = null;
        Object messageConverterObject = request.getAttribute("http.message.converter");
        if (messageConverterObject != null && messageConverterObject instanceof MessageConverter) {
            messageConverter = (MessageConverter)messageConverterObject;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest)request;
        }

        RequestBody requestBody = null;
        // Only methods that allow a body read one here; this route's own data comes from the
        // "path" parameter, not the body.
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        Map<String, String> variableValueArray = getPathVariable(path);

        String varpath;
        String v = request.getParameter("path");
        // TextUtils.isEmpty is true for both null and "", so a missing parameter and "path=" with
        // no value both end here with ParamMissingException naming "path".
        if (TextUtils.isEmpty(v)) {
            throw new ParamMissingException("path");
        }
        try {
            // For a request with path=/sdcard/a.jpg, v and varpath are both "/sdcard/a.jpg". Any
            // throwable during this conversion is rethrown wrapped in ParamValidateException,
            // separating bad values from missing ones.
            varpath = String.valueOf(v);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }

        CommonReturnType ret = ((DeviceController)mHost).getBase64(varpath);
        // Whatever CommonReturnType the host builds, including null, is sent as the REST body.
        return new ObjectView(true, ret);

    }
}
