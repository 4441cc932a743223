/*
 * Runs one HTTP route that reads a PageRequest from the request body and returns
 * DeviceController.getFaceList(pageRequest). onHandle gathers the context, converter, multipart
 * view, body and path variables like the other handlers. It then deserialises the body with the
 * message converter placed in the request attributes, rejects requests where no PageRequest came
 * out, and wraps the host's result in a REST view.
 */
package link.qingzhou.pad.controller;

import android.content.Context;

import com.yanzhenjie.andserver.error.BodyMissingException;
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
import com.yanzhenjie.andserver.util.TypeWrapper;

import java.lang.reflect.Type;
import java.util.Map;

import link.qingzhou.andserver.model.PageRequest;
import link.qingzhou.andserver.response.CommonReturnType;

public final class DeviceControllerGetFaceListHandler extends MappingHandler {

    /**
     * Controller that receives the parsed page request; cast to DeviceController on each call.
     */
    private Object mHost;

    public DeviceControllerGetFaceListHandler(Object host,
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
        // For methods that do not allow a body, requestBody stays null, and the conversion below
        // is skipped.
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        Map<String, String> variableValueArray = getPathVariable(path);

        PageRequest pageRequest = null;
        // Both a registered converter and a body are needed to parse. Without either, pageRequest
        // stays null.
        if (messageConverter != null && requestBody != null) {
            // The anonymous TypeWrapper subclass captures PageRequest as a runtime Type for the
            // converter.
            Type type = new TypeWrapper<PageRequest>(){}.getType();
            pageRequest = (PageRequest)messageConverter.convert(requestBody.stream(), requestBody.contentType(), type);
        }
        // pageRequest is null when there is no converter, when the method allows no body, or when
        // the converter returns null. All three cases give BodyMissingException, so getFaceList
        // always receives a non-null request.
        if (pageRequest == null) {
            throw new BodyMissingException();
        }

        CommonReturnType ret = ((DeviceController)mHost).getFaceList(pageRequest);
        return new ObjectView(true, ret);

    }
}
