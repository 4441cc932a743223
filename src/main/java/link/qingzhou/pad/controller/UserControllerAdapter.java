/*
 * Registers the two user routes with the server. The constructor builds one mapping for login and
 * one for register. Each pairs a path rule set, a POST method rule, an empty Addition and a
 * CrossOrigin setting with its handler. The framework reads the routes back through getMappingMap
 * and the shared controller through getHost. Both handlers receive the same UserController
 * instance.
 */
package link.qingzhou.pad.controller;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;
import com.yanzhenjie.andserver.http.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UserControllerAdapter extends MappingAdapter {
    /**
     * A single controller shared by every handler this adapter creates and returned by getHost.
     */
    private UserController mHost = new UserController();
    /**
     * A LinkedHashMap keeps insertion order, so login is listed before register.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public UserControllerAdapter() {
        {

            Mapping mMapping = new Mapping();

            Path mPath = new Path();

            mPath.addRule("/user/login");
            // The path is registered with and without a trailing slash, so "/user/login/" reaches
            // the same handler as "/user/login".
            mPath.addRule("/user/login/");

            mMapping.setPath(mPath);

            Method mMethod = new Method();

            // Only POST matches this mapping, even though the CrossOrigin below also lists GET and
            // OPTIONS.
            mMethod.addRule("POST");

            mMapping.setMethod(mMethod);

            Addition mAddition = new Addition();

            CrossOrigin mCrossOrigin = new CrossOrigin();
            // Every origin and request header is allowed, credentials are permitted, and a
            // preflight answer may be cached for 3600 seconds.
            mCrossOrigin.setOrigins(new String[] {"*"});
            mCrossOrigin.setAllowedHeaders(new String[] {"*"});
            mCrossOrigin.setExposedHeaders(new String[] {});
            mCrossOrigin.setMethods(new HttpMethod[] {HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS});
            mCrossOrigin.setAllowCredentials(true);
            mCrossOrigin.setMaxAge(3600);

            // Each handler gets the same mHost plus its own mapping and CORS object.
            mMappingMap.put(mMapping, new UserControllerLoginHandler(mHost, mMapping, mAddition, mCrossOrigin));
        }
        {

            Mapping mMapping = new Mapping();

            Path mPath = new Path();

            // Same pattern as login: both path spellings map to the register handler.
            mPath.addRule("/user/register/");
            mPath.addRule("/user/register");

            mMapping.setPath(mPath);

            Method mMethod = new Method();

            mMethod.addRule("POST");

            mMapping.setMethod(mMethod);

            Addition mAddition = new Addition();

            CrossOrigin mCrossOrigin = new CrossOrigin();
            mCrossOrigin.setOrigins(new String[] {"*"});
            mCrossOrigin.setAllowedHeaders(new String[] {"*"});
            mCrossOrigin.setExposedHeaders(new String[] {});
            mCrossOrigin.setMethods(new HttpMethod[] {HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS});
            mCrossOrigin.setAllowCredentials(true);
            mCrossOrigin.setMaxAge(3600);

            // Registered second, after login.
            mMappingMap.put(mMapping, new UserControllerRegisterHandler(mHost, mMapping, mAddition, mCrossOrigin));
        }
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected UserController getHost() {
        return mHost;
    }
}
