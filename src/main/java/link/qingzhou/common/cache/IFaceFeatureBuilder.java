/*
 * Fills in features for face cache entries before CacheManager saves them.
 */
package link.qingzhou.common.cache;

import java.util.List;

import link.qingzhou.common.dto.FaceFeatureCache;

/**
 * 人脸特征构建：为人脸缓存中的条目提取特征
 */
public interface IFaceFeatureBuilder {
    void build(List<FaceFeatureCache> faceFeatureCaches);
}
