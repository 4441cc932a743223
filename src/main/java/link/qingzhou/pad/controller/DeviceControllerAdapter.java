/*
 * Builds the routing table for DeviceController. It has eight routes, each pairing a path mapping,
 * an HTTP method rule and CORS settings with its own handler class. The constructor fills an
 * insertion-ordered map once. The MappingAdapter base class then reads that map through
 * getMappingMap and reaches the controller through getHost. Every route gets the same permissive
 * CORS policy, and all routes but getFaceList accept GET only.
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

/**
 * AdapterRegister creates this adapter and places it in the default namespace.
 */
public final class DeviceControllerAdapter extends MappingAdapter {
    /**
     * One DeviceController instance is passed to every handler, so all eight routes share it and
     * any state it holds.
     */
    private DeviceController mHost = new DeviceController();
    /**
     * LinkedHashMap keeps the routes in the order they are put below.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public DeviceControllerAdapter() {
        // These locals get new objects for each route, so no Mapping, Path, Method, Addition or
        // CrossOrigin instance is shared between two routes.
        Mapping mapping;
        Path path;
        Method method;
        Addition addition;
        CrossOrigin crossOrigin;

        // Each block from here repeats one recipe: a new Mapping with two path rules, a method
        // rule, an empty Addition and a fresh CrossOrigin, then one put.
        mapping = new Mapping();
        path = new Path();
        // Registering both forms makes the route match with or without a trailing slash.
        path.addRule("/device/getDeviceInfo");
        path.addRule("/device/getDeviceInfo/");
        mapping.setPath(path);
        method = new Method();
        // The mapping's method rule admits GET only. The CORS method list below is a separate
        // setting for what preflight responses advertise.
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        // Any origin is allowed, together with credentials and any request header.
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        // Exposed headers stay empty, so scripts see only the response headers browsers expose by
        // default.
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        // Max age is in seconds, so browsers may cache this preflight result for 3600 s, one hour.
        crossOrigin.setMaxAge(3600L);
        // The handler receives the shared host plus this route's own mapping, addition and CORS
        // objects.
        mMappingMap.put(mapping, new DeviceControllerGetDeviceInfoHandler(mHost, mapping, addition, crossOrigin));

        mapping = new Mapping();
        path = new Path();
        path.addRule("/device/checkDeviceInfo");
        path.addRule("/device/checkDeviceInfo/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(3600L);
        // Uses the same GET-only, two-path-form and CORS pattern as the first route; only the path
        // and handler class differ.
        mMappingMap.put(mapping, new DeviceControllerCheckDeviceInfoHandler(mHost, mapping, addition, crossOrigin));

        mapping = new Mapping();
        path = new Path();
        path.addRule("/device/exit");
        path.addRule("/device/exit/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(3600L);
        mMappingMap.put(mapping, new DeviceControllerExitHandler(mHost, mapping, addition, crossOrigin));

        mapping = new Mapping();
        path = new Path();
        path.addRule("/device/frp");
        path.addRule("/device/frp/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(3600L);
        mMappingMap.put(mapping, new DeviceControllerFrpHandler(mHost, mapping, addition, crossOrigin));

        mapping = new Mapping();
        path = new Path();
        path.addRule("/device/showFaceDialog");
        path.addRule("/device/showFaceDialog/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(3600L);
        mMappingMap.put(mapping, new DeviceControllerShowFaceDialogHandler(mHost, mapping, addition, crossOrigin));

        mapping = new Mapping();
        path = new Path();
        path.addRule("/device/cleanExpireData");
        path.addRule("/device/cleanExpireData/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(3600L);
        mMappingMap.put(mapping, new DeviceControllerCleanExpireDataHandler(mHost, mapping, addition, crossOrigin));

        mapping = new Mapping();
        path = new Path();
        path.addRule("/device/getBase64");
        path.addRule("/device/getBase64/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(3600L);
        mMappingMap.put(mapping, new DeviceControllerGetBase64Handler(mHost, mapping, addition, crossOrigin));

        mapping = new Mapping();
        path = new Path();
        path.addRule("/device/getFaceList/");
        path.addRule("/device/getFaceList");
        mapping.setPath(path);
        method = new Method();
        // getFaceList is the only route whose mapping accepts POST instead of GET.
        method.addRule("POST");
        mapping.setMethod(method);
        addition = new Addition();
        crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{ "*" });
        crossOrigin.setAllowedHeaders(new String[]{ "*" });
        crossOrigin.setExposedHeaders(new String[]{  });
        crossOrigin.setMethods(new HttpMethod[]{
            HttpMethod.POST,
            HttpMethod.GET,
            HttpMethod.OPTIONS
        });
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(3600L);
        // Put last, so getFaceList comes last in the insertion-ordered map.
        mMappingMap.put(mapping, new DeviceControllerGetFaceListHandler(mHost, mapping, addition, crossOrigin));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the live map rather than a copy, so changes made through it affect routing.
        return mMappingMap;
    }

    @Override
    protected DeviceController getHost() {
        // Exposes the shared controller instance to the base class.
        return mHost;
    }
}
