/*
 * Collects the HTTP handler adapters for the device, user and school controllers under the
 * "default" key and hands them to the server's Register when it calls onRegister. The constructor
 * fills the map once. onRegister then looks up the requested namespace and appends the default
 * adapters to it, unless the namespace is "default" itself.
 */
package link.qingzhou.pad.andserver.processor.generator;

import android.content.Context;

import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import link.qingzhou.pad.controller.DeviceControllerAdapter;
import link.qingzhou.pad.controller.SchoolControllerAdapter;
import link.qingzhou.pad.controller.UserControllerAdapter;

public final class AdapterRegister implements OnRegister {

    /**
     * Maps a namespace to its adapter list; only "default" is filled, with three adapters.
     */
    private Map<String, List<HandlerAdapter>> mMap = new HashMap<>();

    public AdapterRegister() {
        List<HandlerAdapter> adapterList;

        adapterList = new ArrayList<>();
        adapterList.add(new DeviceControllerAdapter());
        adapterList.add(new UserControllerAdapter());
        adapterList.add(new SchoolControllerAdapter());
        mMap.put("default", adapterList);

    }

    @Override
    public void onRegister(Context context, String namespace, Register register) {
        // An unknown namespace gets a fresh empty list, so it ends up with just the default
        // adapters.
        List<HandlerAdapter> adapterList = mMap.get(namespace);
        if (adapterList == null) {
            adapterList = new ArrayList<>();
        }
        List<HandlerAdapter> defaultList = mMap.get("default");
        // 本身就是 default 时不再追加一遍
        if (defaultList != null && !defaultList.isEmpty() && adapterList != defaultList) {
            adapterList.addAll(defaultList);
        }
        if (adapterList != null && !adapterList.isEmpty()) {
            for (HandlerAdapter adapter : adapterList) {
                register.addAdapter(adapter);
            }
        }
    }
}
