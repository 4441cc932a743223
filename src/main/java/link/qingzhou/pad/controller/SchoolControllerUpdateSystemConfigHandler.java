/*
 * Serves one route that updates a school's configuration. It first rejects requests from foreign
 * origins, then requires a schoolName request parameter and a request body. The body is converted
 * into a SchoolConfig, and both values are passed to updateSystemConfig on the host. Each check
 * throws before the host is called, so a rejected request changes nothing.
 */
package link.qingzhou.pad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.BodyMissingException;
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
import com.yanzhenjie.andserver.util.TypeWrapper;

import java.lang.reflect.Type;
import java.util.Arrays;

import link.qingzhou.andserver.error.BusinessException;
import link.qingzhou.andserver.response.CommonReturnType;
import link.qingzhou.pad.model.SchoolConfig;

@SuppressWarnings("all")
public final class SchoolControllerUpdateSystemConfigHandler extends MappingHandler {
    /**
     * The host from construction. It is cast to SchoolController only at the final call.
     */
    private Object mHost;

    public SchoolControllerUpdateSystemConfigHandler(Object object, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(object, mapping, addition, crossOrigin);
        this.mHost = object;
    }

    @Override
    protected View onHandle(HttpRequest httpRequest, HttpResponse httpResponse) throws Throwable {
        // 简单请求不经预检，这里同样只接受所配置页面的 origin
        String origin = httpRequest.getHeader("Origin");
        // The check runs before any parameter or body is read. A missing or empty Origin header
        // passes. A non-empty header must equal one of the configured origins exactly as a string.
        // For example, with origins set to {"*"}, only a literal "*" header would match, and any
        // real origin throws BusinessException.
        if (!TextUtils.isEmpty(origin) && !Arrays.asList(getCrossOrigin().getOrigins()).contains(origin)) {
            throw new BusinessException("Invalid CORS request.");
        }

        Context context = (Context) httpRequest.getAttribute("android.context");

        String path = httpRequest.getPath();
        HttpMethod method = httpRequest.getMethod();

        Object messageConverter = httpRequest.getAttribute("http.message.converter");
        MessageConverter converter = null;
        if (messageConverter != null && messageConverter instanceof MessageConverter) {
            converter = (MessageConverter) messageConverter;
        }

        MultipartRequest multipartRequest = null;
        if (httpRequest instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) httpRequest;
        }

        RequestBody requestBody = null;
        // For a method without a body, requestBody stays null, which later leads to
        // BodyMissingException.
        if (method.allowBody()) {
            requestBody = httpRequest.getBody();
        }

        getPathVariable(path);

        String schoolName = null;
        String tempSchoolName = httpRequest.getParameter("schoolName");
        // Checked before the body, so a request lacking both schoolName and a body reports the
        // parameter first. An empty value counts as missing, the same as an absent one.
        if (TextUtils.isEmpty(tempSchoolName)) {
            throw new ParamMissingException("schoolName");
        } else {
            try {
                schoolName = String.valueOf(tempSchoolName);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        SchoolConfig systemConfig = null;
        // Conversion happens only when both a converter and a body are available.
        if (converter != null && requestBody != null) {
            // The anonymous subclass preserves the generic type argument, so getType yields
            // SchoolConfig for the converter.
            TypeWrapper<SchoolConfig> wrapper = new TypeWrapper<SchoolConfig>() {};
            Type type = wrapper.getType();
            systemConfig = (SchoolConfig) converter.convert(requestBody.stream(), requestBody.contentType(), type);
        }
        // This covers three cases: no converter, no body, or a conversion that produced null. Any
        // of them throws BodyMissingException.
        if (systemConfig == null) {
            throw new BodyMissingException();
        }

        CommonReturnType retVal = ((SchoolController) mHost).updateSystemConfig(schoolName, systemConfig);

        return new ObjectView(true, retVal);
    }
}
