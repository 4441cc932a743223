/*
 * In-memory store of cached lists, one per type name, shared by the whole process. Every method
 * that touches the maps is synchronized. setCache filters and copies the incoming list. The typed
 * getters return copies, so callers can scan them without holding the lock. The lookups scan those
 * copies in order.
 */
package link.qingzhou.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.dto.UserInfoCache;

/**
 * 内存中的缓存：按类型（user、leave、face）保存列表；设置了过滤器的类型只保留过滤器接受的条目
 */
public class LocalCacheWorker {
    private static LocalCacheWorker instance;

    /**
     * Type name mapped to its current list. A type is absent until setCache is called for it.
     */
    private final Map<String, List<?>> caches = new HashMap<>();
    private final Map<String, IFilter> filters = new HashMap<>();

    public static synchronized LocalCacheWorker get() {
        if (instance == null) {
            instance = new LocalCacheWorker();
        }
        return instance;
    }

    /**
     * A filter affects only later setCache calls. Lists already stored are not filtered again.
     */
    public synchronized void setCacheFilter(String type, IFilter filter) {
        filters.put(type, filter);
    }

    /**
     * Example: with a filter that accepts 2 of 3 items, a list of 3 is stored as 2. A null list is
     * stored as an empty list, so getCache then returns empty, not null.
     */
    public synchronized void setCache(String type, List<?> list) {
        IFilter filter = filters.get(type);
        List<Object> kept = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (filter == null || filter.filter(o)) {
                    kept.add(o);
                }
            }
        }
        caches.put(type, kept);
    }

    public synchronized List<?> getCache(String type) {
        // Returns the stored list itself, or null for a type never set.
        return caches.get(type);
    }

    @SuppressWarnings("unchecked")
    public synchronized List<UserInfoCache> getLocalUserInfo() {
        List<?> list = caches.get("user");
        // The unchecked cast relies on "user" having been set with UserInfoCache items, as
        // CacheManager.parse produces.
        return list == null ? new ArrayList<>() : new ArrayList<>((List<UserInfoCache>) list);
    }

    @SuppressWarnings("unchecked")
    public synchronized List<FaceFeatureCache> getLocalFaceCache() {
        List<?> list = caches.get("face");
        return list == null ? new ArrayList<>() : new ArrayList<>((List<FaceFeatureCache>) list);
    }

    /**
     * Linear scan that returns the first match, or null.
     */
    public UserInfoCache getUserInfo(long userId) {
        for (UserInfoCache user : getLocalUserInfo()) {
            if (user.getId() == userId) {
                return user;
            }
        }
        return null;
    }

    /**
     * 按学校卡号查找人员（读卡器刷卡）
     */
    public UserInfoCache getUserInfo(String cardCode) {
        if (cardCode == null) {
            return null;
        }
        for (UserInfoCache user : getLocalUserInfo()) {
            if (cardCode.equals(user.getSchoolCardNum())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Compared with ==, so the id type of FaceFeatureCache decides how the match works.
     */
    public FaceFeatureCache getUserFaceById(int id) {
        for (FaceFeatureCache face : getLocalFaceCache()) {
            if (face.getId() == id) {
                return face;
            }
        }
        return null;
    }
}
