/*
 * Implements the face-feature builder interface: build logs each call, and for a null or empty
 * list it also logs a size of zero before returning early.
 */
package link.qingzhou.facepass;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.List;

import link.qingzhou.common.cache.IFaceFeatureBuilder;
import link.qingzhou.common.dto.FaceFeatureCache;

public class FacePassBuilder implements IFaceFeatureBuilder {
    private static final String TAG = FacePassBuilder.class.getSimpleName();

    BitmapFactory.Options options = new BitmapFactory.Options();


    @Override
    public void build(List<FaceFeatureCache> faceFeatureCaches) {
        Log.d(TAG, "build: 海清班牌人脸构建");
        if(faceFeatureCaches == null || faceFeatureCaches.size() == 0){
            Log.i(TAG, "build, size: 0");
            return;
        }
    }
}
