package link.qingzhou.common.cache;

/**
 * 缓存过滤器：返回 true 的条目才保留在缓存中
 */
public interface IFilter {
    boolean filter(Object o);
}
