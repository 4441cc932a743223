/*
 * Handles the /device/cleanExpireData route. It calls DeviceController.cleanExpireData on the host
 * object it was built with, which passes the work to FacePassSDK, and answers with an empty body.
 * It follows the same request-reading steps as the other device handlers, and no request data
 * reaches the controller.
 */
package link.qingzhou.pad.controller;

import android.content.Context;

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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

public final class DeviceControllerCleanExpireDataHandler extends MappingHandler {
    /**
     * Holds the shared DeviceController from the adapter as an Object, cast when the route runs.
     */
    private Object mHost;

    public DeviceControllerCleanExpireDataHandler(Object controller, Mapping mapping,
            Addition addition, CrossOrigin crossOrigin) {
        super(controller, mapping, addition, crossOrigin);
        mHost = controller;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();

        Object converterAttribute = request.getAttribute("http.message.converter");
        MessageConverter converter = null;
        if (converterAttribute != null && converterAttribute instanceof MessageConverter) {
            converter = (MessageConverter) converterAttribute;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest =  (MultipartRequest) request;
        }
        if (method.allowBody()) {
            request.getBody();
        }

        Object pathVariable = getPathVariable(path);

        ((DeviceController) mHost).cleanExpireData();

        // cleanExpireData returns nothing, so the view carries null. An exception from the SDK
        // propagates out of onHandle instead of producing this view.
        return new ObjectView(true, null);
    }
}
