/*
 * Registers a JSON message converter with the AndServer framework. A namespace without its own
 * entry falls back to "default", and because the map holds only that entry, every namespace gets
 * the single converter created in the constructor.
 */
package link.qingzhou.pad.andserver.processor.generator;

import android.content.Context;

import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.Map;

import link.qingzhou.andserver.config.JsonMessageConverter;

public final class ConverterRegister implements OnRegister {

    private Map<String, JsonMessageConverter> mMap = new HashMap<>();

    public ConverterRegister() {
        mMap.put("default", new JsonMessageConverter());
    }

    @Override
    public void onRegister(Context context, String namespace, Register register) {
        JsonMessageConverter converter = mMap.get(namespace);
        if (converter == null) {
            converter = mMap.get("default");
        }
        if (converter != null) {
            register.setConverter(converter);
        }
    }
}
