/*
 * Single store for device settings, the registered device record and its school, all kept as JSON
 * strings in SharedPreferences. init loads saved config values and a table of defaults. Reads look
 * in config first, then in defaults. Writes go through apply, which saves the whole config and
 * posts EventConfigChanged when a key listed in validConfigs gets a different value.
 * loadConfigFromCloud fetches the device by MAC, then its school and cloud config, and merges them
 * in. It is started on a new thread from init when the "servier" value is non-empty.
 */
package link.qingzhou.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import link.qingzhou.common.dto.DeviceDo;
import link.qingzhou.common.dto.SchoolInfo;
import link.qingzhou.common.eventbus.EventConfigChanged;
import link.qingzhou.common.eventbus.EventSchoolIdDeviceIdValid;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.DeviceUtils;
import link.qingzhou.common.utils.SharedPreferencesUtils;
import link.qingzhou.common.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备配置：保存在 SharedPreferences（config、device、school 三项 JSON），缺少的键取默认值；
 * validConfigs 中的键变化时发出 EventConfigChanged。
 */
public class DeviceConfigV2 {
    private static final String TAG = "DeviceConfigV2";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_SCHOOL = "school";

    private static DeviceConfigV2 instance;

    /**
     * Null until init. Before then, getDevice and getSchoolInfo return null and apply does not
     * save.
     */
    private SharedPreferences sp;
    private String[] validConfigs = new String[0];
    /**
     * Unwrapped default values. They are never written to preferences, so changing a default takes
     * effect for any key not saved in config.
     */
    private final Map<String, Object> defaults = new HashMap<>();
    /**
     * Holds only values saved or received, not the defaults.
     */
    private JSONObject config = new JSONObject();

    public static synchronized DeviceConfigV2 get() {
        if (instance == null) {
            instance = new DeviceConfigV2();
        }
        return instance;
    }

    public synchronized void init(Context context, String[] validConfigs, Map<String, ValueWrapper> defaultConfig) {
        sp = SharedPreferencesUtils.get(context);
        this.validConfigs = validConfigs;
        // Cleared first, so calling init again replaces the defaults rather than merging them.
        defaults.clear();
        for (Map.Entry<String, ValueWrapper> e : defaultConfig.entrySet()) {
            defaults.put(e.getKey(), e.getValue().getValue());
        }
        JSONObject saved = JSON.parseObject(sp.getString(KEY_CONFIG, "{}"));
        config = saved == null ? new JSONObject() : saved;
        // The cloud load runs on its own thread, so init returns before it finishes.
        if (!StringUtils.isEmpty(getString("servier"))) {
            new Thread(() -> loadConfigFromCloud(context)).start();
        }
    }

    private synchronized Object value(String key) {
        // A saved value wins. A missing or null one falls back to the default, and a key in
        // neither gives null.
        Object v = config.get(key);
        return v != null ? v : defaults.get(key);
    }

    public int getInt(String key) {
        Object v = value(key);
        try {
            // Numbers are truncated, so 3.7 gives 3. The text " 12 " gives 12. Text such as "abc",
            // or a missing key, gives 0.
            return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public float getFloat(String key) {
        Object v = value(key);
        try {
            return v == null ? 0f : v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public boolean getBoolean(String key) {
        Object v = value(key);
        // True only for the text "true" in any letter case. A missing key or "1" gives false.
        return v != null && Boolean.parseBoolean(v.toString().trim());
    }

    public String getString(String key) {
        Object v = value(key);
        // A missing key gives "", never null.
        return v == null ? "" : v.toString();
    }

    public void setConfig(String key, String value) {
        Map<String, Object> values = new HashMap<>();
        values.put(key, value);
        apply(values);
    }

    public void setConfig(Map<String, ValueWrapper> values) {
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, ValueWrapper> e : values.entrySet()) {
            // A null wrapper stores null, so later reads fall back to the default.
            plain.put(e.getKey(), e.getValue() == null ? null : e.getValue().getValue());
        }
        apply(plain);
    }

    private void apply(Map<String, Object> values) {
        boolean changed = false;
        synchronized (this) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                // The old value comes through value(), so a default counts as the previous value.
                Object old = value(e.getKey());
                config.put(e.getKey(), e.getValue());
                // Values are compared as strings. Example: a default of Integer 5 replaced by the
                // string "5" counts as unchanged and posts no event. Keys outside validConfigs
                // never post, even when they change.
                if (Arrays.asList(validConfigs).contains(e.getKey()) && !Objects.equals(String.valueOf(old), String.valueOf(e.getValue()))) {
                    changed = true;
                }
            }
            if (sp != null) {
                // The whole config is written on every call, whether or not anything changed.
                sp.edit().putString(KEY_CONFIG, config.toJSONString()).apply();
            }
        }
        // Posted after the lock is released, so subscribers do not run while this object is
        // locked.
        if (changed) {
            EventBus.getDefault().post(new EventConfigChanged());
        }
    }

    /** 全部配置（默认值与已保存的值）的 JSON */
    public synchronized String jsonString() {
        // Defaults first, then saved values on top, so a saved value replaces the default of the
        // same key.
        JSONObject all = new JSONObject(new HashMap<>(defaults));
        all.putAll(config);
        return all.toJSONString();
    }

    public DeviceDo getDevice() {
        // Parsed anew on each call, so callers get a fresh object and changes to it are not saved.
        return sp == null ? null : JSON.parseObject(sp.getString(KEY_DEVICE, null), DeviceDo.class);
    }

    public SchoolInfo getSchoolInfo() {
        return sp == null ? null : JSON.parseObject(sp.getString(KEY_SCHOOL, null), SchoolInfo.class);
    }

    /**
     * 从云端加载本设备的记录、学校与配置（记录中的 config），保存后发出 EventConfigChanged；
     * 学校 id 与设备 id 都有了时发出 EventSchoolIdDeviceIdValid。
     */
    public void loadConfigFromCloud(Context context) {
        HttpWorker http = HttpWorker.getInstance();
        String deviceJson = http.getDevice(DeviceUtils.getMac());
        DeviceDo device = StringUtils.isEmpty(deviceJson) ? null : JSON.parseObject(deviceJson, DeviceDo.class);
        // When the cloud has no device, or its id is 0, nothing is saved and no event is posted.
        if (device == null || device.getId() == 0) {
            Log.w(TAG, "device not registered on the cloud");
            return;
        }
        String schoolJson = http.getDeviceSchool(device.getId());
        SchoolInfo school = StringUtils.isEmpty(schoolJson) ? null : JSON.parseObject(schoolJson, SchoolInfo.class);
        synchronized (this) {
            // Uses sp without a null check, so this relies on init having set it. The init path
            // starts this only after sp is assigned.
            SharedPreferences.Editor editor = sp.edit().putString(KEY_DEVICE, JSON.toJSONString(device));
            if (school != null) {
                editor.putString(KEY_SCHOOL, JSON.toJSONString(school));
            }
            JSONObject cloudConfig = StringUtils.isEmpty(device.getConfig()) ? null : JSON.parseObject(device.getConfig());
            if (cloudConfig != null) {
                // Cloud values overwrite local ones key by key. Keys the cloud omits keep their
                // local values.
                config.putAll(cloudConfig);
                editor.putString(KEY_CONFIG, config.toJSONString());
            }
            editor.apply();
        }
        // Posted even if nothing changed, and without the validConfigs check that apply makes.
        EventBus.getDefault().post(new EventConfigChanged());
        // EventSchoolIdDeviceIdValid goes out only with a saved school whose id is not 0.
        // CacheManager answers it with a refresh.
        if (school != null && school.getId() != 0) {
            EventBus.getDefault().post(new EventSchoolIdDeviceIdValid());
        }
    }
}
