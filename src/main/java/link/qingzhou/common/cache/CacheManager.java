/*
 * Keeps the lists named in types synchronized among disk, memory and the cloud. init loads each
 * saved list from ACache into LocalCacheWorker, announces it with EventFaceChange, and starts a
 * single worker thread that refreshes every 30 minutes. A valid school and device event triggers
 * an extra refresh on the same worker. For the face list, once a feature builder is set, entries
 * are passed through it before being saved, so stored faces carry their extracted features. Every
 * list replaced in memory is followed by an EventFaceChange.
 */
package link.qingzhou.common.cache;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.dto.SchoolInfo;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.eventbus.EventFaceChange;
import link.qingzhou.common.eventbus.EventSchoolIdDeviceIdValid;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.ACache;
import link.qingzhou.common.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 缓存管理：启动时载入保存的缓存（ACache，键为类型名），设备有效时及每隔一段时间从云端刷新；
 * 人脸缓存载入后由 IFaceFeatureBuilder 在工作线程中提取特征再保存。每次缓存变化发出 EventFaceChange。
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final long REFRESH_MINUTES = 30;

    private static CacheManager instance;

    private Context context;
    /**
     * Empty until init, so an earlier refreshAll fetches nothing.
     */
    private String[] types = new String[0];
    private IFaceFeatureBuilder faceFeatureBuilder;
    private ScheduledExecutorService worker;

    public static synchronized CacheManager get() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public synchronized void init(Context context, String[] types) {
        this.context = context.getApplicationContext();
        this.types = types;
        ACache aCache = ACache.get(this.context);
        for (String type : types) {
            String saved = aCache.getAsString(type);
            // Types with nothing saved stay unset in memory, and getCache returns null for them.
            if (!StringUtils.isEmpty(saved)) {
                LocalCacheWorker.get().setCache(type, parse(type, saved));
            }
        }
        // Posted even when nothing was loaded, so listeners read the cache at least once.
        EventBus.getDefault().post(new EventFaceChange());
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The worker is created only once, so calling init again does not add a second schedule.
        // The first scheduled refresh runs 30 minutes after init.
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
            worker.scheduleWithFixedDelay(this::refreshAll, REFRESH_MINUTES, REFRESH_MINUTES, TimeUnit.MINUTES);
        }
    }

    public void setFaceFeatureBuilder(IFaceFeatureBuilder builder) {
        this.faceFeatureBuilder = builder;
        List<?> faces = LocalCacheWorker.get().getCache("face");
        // Building is skipped if init has not run or no face list is loaded. Faces then get
        // features on the next refresh. The build works on a copy, off the caller's thread.
        if (faces != null && worker != null) {
            worker.execute(() -> buildAndSave(LocalCacheWorker.get().getLocalFaceCache()));
        }
    }

    public List<?> getCache(String type) {
        return LocalCacheWorker.get().getCache(type);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventSchoolIdDeviceIdValid event) {
        // Moves the network refresh off the event thread onto the single worker, so refreshes
        // never overlap.
        worker.execute(this::refreshAll);
    }

    /** 从云端刷新全部类型的缓存 */
    public void refreshAll() {
        SchoolInfo school = DeviceConfigV2.get().getSchoolInfo();
        // Without a saved school there is nothing to request.
        if (school == null) {
            return;
        }
        for (String type : types) {
            String body = HttpWorker.getInstance().getCache(type, school.getId());
            if (body == null) {
                Log.e(TAG, "load cache failed: " + type);
                continue;
            }
            List<?> list = parse(type, body);
            // A body that does not parse skips that type and keeps the previous list.
            if (list == null) {
                continue;
            }
            // With a builder, faces are saved only after features are built. Without one, the raw
            // list is saved like any other type.
            if ("face".equals(type) && faceFeatureBuilder != null) {
                buildAndSave((List<FaceFeatureCache>) list);
            } else {
                ACache.get(context).put(type, body);
                LocalCacheWorker.get().setCache(type, list);
                EventBus.getDefault().post(new EventFaceChange());
            }
            Log.i(TAG, "cache " + type + ": " + list.size());
        }
    }

    /**
     * build returns nothing, so whatever it filled into the entries is what gets serialized and
     * cached.
     */
    private void buildAndSave(List<FaceFeatureCache> faces) {
        faceFeatureBuilder.build(faces);
        ACache.get(context).put("face", JSON.toJSONString(faces));
        LocalCacheWorker.get().setCache("face", faces);
        EventBus.getDefault().post(new EventFaceChange());
    }

    /**
     * "user" and "face" become typed lists. Any other type stays a list of generic JSON values.
     */
    private static List<?> parse(String type, String json) {
        switch (type) {
            case "user":
                return JSON.parseArray(json, UserInfoCache.class);
            case "face":
                return JSON.parseArray(json, FaceFeatureCache.class);
            default:
                return JSON.parseArray(json);
        }
    }
}
