/*
 * Serves the register route. It requires a non-empty password parameter and accepts an optional
 * oldPassword, then passes both to register on the host, which decides whether the change is
 * allowed. onHandle does the same preparation as the other handlers in this package before the
 * parameter handling.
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

@SuppressWarnings("all")
public final class UserControllerRegisterHandler extends MappingHandler {
    /**
     * The shared UserController from the adapter, cast at call time.
     */
    private Object mHost;

    public UserControllerRegisterHandler(Object object, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(object, mapping, addition, crossOrigin);
        this.mHost = object;
    }

    @Override
    protected View onHandle(HttpRequest httpRequest, HttpResponse httpResponse) throws Throwable {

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
        // The body is read only when the method allows one.
        if (method.allowBody()) {
            requestBody = httpRequest.getBody();
        }

        getPathVariable(path);

        String password = null;
        String tempPassword = httpRequest.getParameter("password");
        // An absent or empty new password throws ParamMissingException("password"), so an empty
        // password can never be stored through this route.
        if (TextUtils.isEmpty(tempPassword)) {
            throw new ParamMissingException("password");
        } else {
            try {
                password = String.valueOf(tempPassword);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        // Not validated: oldPassword may be null or empty here. register accepts that only while
        // no password is stored. Once one exists, a missing oldPassword fails the equality check
        // there with LOGIN_2_ERROR.
        String oldPassword = httpRequest.getParameter("oldPassword");

        // password is non-empty at this point. oldPassword is passed through exactly as received.
        CommonReturnType retVal = ((UserController) mHost).register(password, oldPassword);

        return new ObjectView(true, retVal);
    }
}
