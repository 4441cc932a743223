/*
 * Registers a JSON exception resolver with the AndServer framework. A namespace without its own
 * entry falls back to "default", and because the map holds only that entry, every namespace gets
 * the single resolver created in the constructor.
 */
package link.qingzhou.pad.andserver.processor.generator;

import android.content.Context;

import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.Map;

import link.qingzhou.andserver.config.JsonExceptionResolver;

public final class ResolverRegister implements OnRegister {

    private Map<String, JsonExceptionResolver> mMap = new HashMap<>();

    public ResolverRegister() {
        mMap.put("default", new JsonExceptionResolver());
    }

    @Override
    public void onRegister(Context context, String namespace, Register register) {
        JsonExceptionResolver resolver = mMap.get(namespace);
        if (resolver == null) {
            resolver = mMap.get("default");
        }
        if (resolver != null) {
            register.setResolver(resolver);
        }
    }
}
