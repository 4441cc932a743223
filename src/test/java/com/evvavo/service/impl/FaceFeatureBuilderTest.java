/*
 * Exercises FaceFeatureBuilder and FaceEngineUtil.createFaceEngine under a refused licence
 * activation. The first test draws three synthetic faces to PNG files and gives the builder an
 * engine it creates itself. It runs build on a worker thread while draining the main looper, then
 * checks that each cache gets version 3.1 and a feature, and that the two wide-eyed faces score
 * closer to each other than to the narrow-eyed one. The second test serves two activation codes in
 * turn from faceCode.json. For each, it checks that creation returns null, the served code is
 * stored and the engine stays inactive.
 */
package com.evvavo.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import link.qingzhou.arclib.FaceEngineUtil;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.testing.K12StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Face features are built behind the licence check, whose refusal the engine factory reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceFeatureBuilderTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    /** A light frame with a dark face-like block; the pattern inside tells one face from another. */
    private FaceFeatureCache face(int id, boolean eyesWide) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(90, 60, 40));
        // The dark block spans x 30 to 90 and y 20 to 100 in the 120x120 frame.
        canvas.drawRect(30, 20, 90, 100, paint);
        paint.setColor(Color.rgb(230, 200, 180));
        // With eyesWide the light patches sit at x 34–50 and 70–86. Otherwise they are at 50–58
        // and 62–70, nearer the centre, which is all that separates face 3 from faces 1 and 2.
        canvas.drawRect(eyesWide ? 34 : 50, 40, eyesWide ? 50 : 58, 50, paint);
        canvas.drawRect(eyesWide ? 70 : 62, 40, eyesWide ? 86 : 70, 50, paint);
        File file = k12.folder.newFile("face" + id + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FaceFeatureCache cache = new FaceFeatureCache();
        cache.setId(id);
        cache.setUserFaceImg("file://" + file.getAbsolutePath());
        return cache;
    }

    /**
     * Wraps the two raw byte arrays in FaceFeature objects and returns the score that
     * compareFaceFeature writes into the FaceSimilar holder.
     */
    private static float similarity(FaceEngine engine, byte[] a, byte[] b) {
        FaceFeature fa = new FaceFeature();
        fa.setFeatureData(a);
        FaceFeature fb = new FaceFeature();
        fb.setFeatureData(b);
        FaceSimilar similar = new FaceSimilar();
        engine.compareFaceFeature(fa, fb, similar);
        return similar.getScore();
    }

    @Test
    public void buildExtractsAFeatureForEachFaceImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FaceFeatureBuilder builder = new FaceFeatureBuilder();
        builder.init(context);
        // Under a refused activation, init leaves faceEngine null, so the test creates its own
        // engine and assigns it to that field.
        assertNull("activation is refused, so init gets no engine", builder.faceEngine);
        FaceEngine engine = new FaceEngine();
        // Image mode, 0-degree orientation only, at most one face, with detection and recognition
        // enabled.
        engine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY, 1,
                FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION);
        builder.faceEngine = engine;

        List<FaceFeatureCache> caches = Arrays.asList(face(1, true), face(2, true), face(3, false));
        // build runs off the main thread while the loop idles the main looper, waiting up to 50 ms
        // per pass. This lets any main-thread work that build depends on run instead of stalling
        // the worker.
        Thread worker = new Thread(() -> builder.build(caches));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(50);
        }
        for (FaceFeatureCache cache : caches) {
            assertEquals("3.1", cache.getVer());
            assertNotNull(cache.getFaceFeatureByte());
        }
        float same = similarity(engine, caches.get(0).getFaceFeatureByte(), caches.get(1).getFaceFeatureByte());
        float other = similarity(engine, caches.get(0).getFaceFeatureByte(), caches.get(2).getFaceFeatureByte());
        // The failure message shows both scores.
        assertTrue(same + " > " + other, same > other);
    }

    @Test
    public void refusedActivationIsReportedAndTheCodeFetchedAgain() throws Exception {
        k12.write("faceCode.json", "{\"activationCode\":\"CODE-1\",\"appId\":\"app\",\"appKey\":\"key\"}");
        // The config key servier is pointed at the k12 server, where faceCode.json is read.
        DeviceConfigV2.get().setConfig("servier", k12.url());
        assertNull(FaceEngineUtil.createFaceEngine(RuntimeEnvironment.getApplication(), FaceEngineUtil.ASF_DETECT_MODE_VIDEO,
                FaceEngineUtil.ASF_OP_0_ONLY, 16, 1, FaceEngine.ASF_FACE_DETECT));
        // The served code is stored under faceActivationCode even though activation was refused.
        assertEquals("CODE-1", DeviceConfigV2.get().getString("faceActivationCode"));
        // GlobalInfo's text carries the "face engine activation failed" message.
        assertTrue(GlobalInfo.getInstance().toString().contains("人脸引擎激活失败"));

        // A different code on the server is picked up on the next attempt, rather than CODE-1
        // being reused.
        k12.write("faceCode.json", "{\"activationCode\":\"CODE-2\",\"appId\":\"app\",\"appKey\":\"key\"}");
        assertNull(FaceEngineUtil.createFaceEngine(RuntimeEnvironment.getApplication(), FaceEngineUtil.ASF_DETECT_MODE_VIDEO,
                FaceEngineUtil.ASF_OP_0_ONLY, 16, 1, FaceEngine.ASF_FACE_DETECT));
        assertEquals("CODE-2", DeviceConfigV2.get().getString("faceActivationCode"));
        assertTrue(!FaceEngineUtil.isActive());
    }
}
