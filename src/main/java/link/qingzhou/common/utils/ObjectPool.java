/*
 * Reuses objects across threads. acquire pops the most recently released idle object, or else asks
 * the factory for a new one outside the lock, so a slow factory does not block other callers.
 */
package link.qingzhou.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 对象池：acquire 取一个空闲对象，没有时由 Factory 新建（Factory 可返回 null）；release 放回；clear 把对象移出池
 */
public class ObjectPool {

    public interface Factory {
        Object create(Class<?> clazz);
    }

    private final Factory factory;
    private final List<Object> idle = new ArrayList<>();

    public ObjectPool(Factory factory) {
        this.factory = factory;
    }

    public Object acquire(Class<?> clazz) {
        synchronized (idle) {
            if (!idle.isEmpty()) {
                return idle.remove(idle.size() - 1);
            }
        }
        return factory.create(clazz);
    }

    public void release(Object object) {
        synchronized (idle) {
            // Null and objects already idle (by equals) are ignored, so releasing an object twice
            // cannot hand it out twice.
            if (object != null && !idle.contains(object)) {
                idle.add(object);
            }
        }
    }

    public void clear(Object object) {
        synchronized (idle) {
            idle.remove(object);
        }
    }
}
