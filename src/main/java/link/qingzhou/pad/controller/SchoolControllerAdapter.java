/*
 * Builds the AndServer route table for SchoolController, pairing each URL mapping with a handler
 * that wraps one shared controller instance. Every route accepts its path with and without a
 * trailing slash. info, getK12Api, getLocation and getK12School take GET and allow any origin.
 * updateSystemConfig takes POST and allows only the origin that WebActivity reports when each
 * request is checked. The framework reads the table through getMappingMap and the controller
 * through getHost.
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

import link.qingzhou.common.web.WebActivity;

public final class SchoolControllerAdapter extends MappingAdapter {

    /**
     * LinkedHashMap keeps routes in registration order; it is filled once in the constructor and
     * handed out by getMappingMap as the same instance.
     */
    private Map<Mapping, RequestHandler> mMappingMap;
    /**
     * Single controller shared by all five handlers, so any state it holds is shared across
     * routes.
     */
    private SchoolController mHost;

    public SchoolControllerAdapter() {
        mMappingMap = new LinkedHashMap<>();
        mHost = new SchoolController();
        
        Mapping infoMapping = new Mapping();
        Path infoPath = new Path(); 
        // Registering both "/school/info/" and "/school/info" lets either form of the URL match.
        infoPath.addRule("/school/info/");
        infoPath.addRule("/school/info");
        infoMapping.setPath(infoPath);
        Method infoMethod = new Method();
        infoMethod.addRule("GET");
        infoMapping.setMethod(infoMethod);
        Addition infoAddition = new Addition();
        CrossOrigin infoCrossOrigin = new CrossOrigin();
        // Any origin may call this read route; allowed headers are likewise "*", and no response
        // headers are exposed.
        infoCrossOrigin.setOrigins(new String[]{"*"});
        infoCrossOrigin.setAllowedHeaders(new String[]{"*"});
        infoCrossOrigin.setExposedHeaders(new String[]{});
        infoCrossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS});
        // Credentialed cross-origin requests are allowed, and the maxAge of 3600 lets browsers
        // cache the preflight result for one hour.
        infoCrossOrigin.setAllowCredentials(true);
        infoCrossOrigin.setMaxAge(3600L);
        RequestHandler infoHandler = new SchoolControllerInfoHandler(mHost,
            infoMapping,
            infoAddition,
            infoCrossOrigin);
        mMappingMap.put(infoMapping, infoHandler);
        
        Mapping getK12ApiMapping = new Mapping();
        Path getK12ApiPath = new Path(); 
        getK12ApiPath.addRule("/school/getK12Api/");
        getK12ApiPath.addRule("/school/getK12Api");
        getK12ApiMapping.setPath(getK12ApiPath);
        Method getK12ApiMethod = new Method();
        getK12ApiMethod.addRule("GET");
        getK12ApiMapping.setMethod(getK12ApiMethod);
        Addition getK12ApiAddition = new Addition();
        CrossOrigin getK12ApiCrossOrigin = new CrossOrigin();
        // Same open cross-origin policy as the info route, applied to the read of the stored
        // "servier" address.
        getK12ApiCrossOrigin.setOrigins(new String[]{"*"});
        getK12ApiCrossOrigin.setAllowedHeaders(new String[]{"*"});
        getK12ApiCrossOrigin.setExposedHeaders(new String[]{});
        getK12ApiCrossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS});
        getK12ApiCrossOrigin.setAllowCredentials(true);
        getK12ApiCrossOrigin.setMaxAge(3600L);
        RequestHandler getK12ApiHandler = new SchoolControllerGetK12ApiHandler(mHost,
            getK12ApiMapping,
            getK12ApiAddition,
            getK12ApiCrossOrigin);
        mMappingMap.put(getK12ApiMapping, getK12ApiHandler);
        
        Mapping getLocationMapping = new Mapping();
        Path getLocationPath = new Path(); 
        getLocationPath.addRule("/school/getLocation/");
        getLocationPath.addRule("/school/getLocation");
        getLocationMapping.setPath(getLocationPath);
        Method getLocationMethod = new Method();
        getLocationMethod.addRule("GET");
        getLocationMapping.setMethod(getLocationMethod);
        Addition getLocationAddition = new Addition();
        CrossOrigin getLocationCrossOrigin = new CrossOrigin();
        // Open cross-origin policy; the handler forwards to getLocation on the shared controller.
        getLocationCrossOrigin.setOrigins(new String[]{"*"});
        getLocationCrossOrigin.setAllowedHeaders(new String[]{"*"});
        getLocationCrossOrigin.setExposedHeaders(new String[]{});
        getLocationCrossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS});
        getLocationCrossOrigin.setAllowCredentials(true);
        getLocationCrossOrigin.setMaxAge(3600L);
        RequestHandler getLocationHandler = new SchoolControllerGetLocationHandler(mHost,
            getLocationMapping,
            getLocationAddition,
            getLocationCrossOrigin);
        mMappingMap.put(getLocationMapping, getLocationHandler);
        
        Mapping getK12SchoolMapping = new Mapping();
        Path getK12SchoolPath = new Path(); 
        getK12SchoolPath.addRule("/school/getK12School/");
        getK12SchoolPath.addRule("/school/getK12School");
        getK12SchoolMapping.setPath(getK12SchoolPath);
        Method getK12SchoolMethod = new Method();
        getK12SchoolMethod.addRule("GET");
        getK12SchoolMapping.setMethod(getK12SchoolMethod);
        Addition getK12SchoolAddition = new Addition();
        CrossOrigin getK12SchoolCrossOrigin = new CrossOrigin();
        // Open cross-origin policy; the handler forwards to getK12School, which needs a numeric
        // location code.
        getK12SchoolCrossOrigin.setOrigins(new String[]{"*"});
        getK12SchoolCrossOrigin.setAllowedHeaders(new String[]{"*"});
        getK12SchoolCrossOrigin.setExposedHeaders(new String[]{});
        getK12SchoolCrossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS});
        getK12SchoolCrossOrigin.setAllowCredentials(true);
        getK12SchoolCrossOrigin.setMaxAge(3600L);
        RequestHandler getK12SchoolHandler = new SchoolControllerGetK12SchoolHandler(mHost,
            getK12SchoolMapping,
            getK12SchoolAddition,
            getK12SchoolCrossOrigin);
        mMappingMap.put(getK12SchoolMapping, getK12SchoolHandler);
        
        Mapping updateSystemConfigMapping = new Mapping();
        Path updateSystemConfigPath = new Path(); 
        // Unlike the other routes, this one lists the path without a slash first and accepts POST
        // only.
        updateSystemConfigPath.addRule("/school/updateSystemConfig");
        updateSystemConfigPath.addRule("/school/updateSystemConfig/");
        updateSystemConfigMapping.setPath(updateSystemConfigPath);
        Method updateSystemConfigMethod = new Method();
        updateSystemConfigMethod.addRule("POST");
        updateSystemConfigMapping.setMethod(updateSystemConfigMethod);
        Addition updateSystemConfigAddition = new Addition();
        // 只有所配置的页面可跨域修改配置，每次请求时按当前配置取 origin
        CrossOrigin updateSystemConfigCrossOrigin = new CrossOrigin() {
            @Override
            public String[] getOrigins() {
                return new String[]{WebActivity.pageOrigin()};
            }
        };
        updateSystemConfigCrossOrigin.setAllowedHeaders(new String[]{"*"});
        updateSystemConfigCrossOrigin.setExposedHeaders(new String[]{});
        updateSystemConfigCrossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS});
        updateSystemConfigCrossOrigin.setAllowCredentials(true);
        // Credentials and a one-hour preflight cache match the other routes; only the origin rule
        // differs.
        updateSystemConfigCrossOrigin.setMaxAge(3600L);
        RequestHandler updateSystemConfigHandler = new SchoolControllerUpdateSystemConfigHandler(mHost,
            updateSystemConfigMapping,
            updateSystemConfigAddition,
            updateSystemConfigCrossOrigin);
        mMappingMap.put(updateSystemConfigMapping, updateSystemConfigHandler);
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // The framework looks up handlers in this map; it is not copied, so changes to it would
        // alter routing.
        return mMappingMap;
    }

    @Override
    protected SchoolController getHost() {
        // Returns the shared controller that every handler in the map calls.
        return mHost;
    }
}
