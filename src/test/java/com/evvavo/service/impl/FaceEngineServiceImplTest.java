/*
 * Checks that FaceEngineServiceImpl drops a pooled FaceEngine once detection on it returns 5, for
 * both the Bitmap and the raw byte-array forms of detectFacesImage. The test replaces the
 * service's private pool with one whose factory builds engines that always return 5. It then puts
 * a known engine into the pool, runs a detection, and checks that the next acquire yields a
 * different object.
 */
package com.evvavo.service.impl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import link.qingzhou.common.utils.ObjectPool;
import link.qingzhou.testing.K12StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Detection with pooled engines: an engine that fails with code 5 leaves the pool. */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineServiceImplTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    @Test
    public void anEngineInBadStateIsNotHandedOutAgain() throws Exception {
        FaceEngineServiceImpl service = new FaceEngineServiceImpl();
        service.init(RuntimeEnvironment.getApplication());
        // engines whose detection fails with code 5
        ObjectPool pool = new ObjectPool(clazz -> new FaceEngine() {
            @Override
            public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
                return 5;
            }
        });
        // The pool field is private, so it is replaced through reflection, after init has run.
        Field field = FaceEngineServiceImpl.class.getDeclaredField("detectFaceObjectPool");
        field.setAccessible(true);
        field.set(service, pool);

        // Acquiring and then releasing puts this known instance back in the pool, so the next
        // acquire could return it if detection had released it rather than dropped it.
        FaceEngine dead = (FaceEngine) pool.acquire(FaceEngine.class);
        pool.release(dead);
        // The Bitmap form returns null when detection fails.
        assertNull(service.detectFacesImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new ArrayList<>(), true, false));
        assertNotSame(dead, pool.acquire(FaceEngine.class));

        dead = (FaceEngine) pool.acquire(FaceEngine.class);
        pool.release(dead);
        // 8 * 8 * 3 / 2 = 96 bytes: 64 for a full 8x8 luma plane plus 32 for the quarter-size
        // chroma of a 4:2:0 frame. Only the pool is checked afterward, not the result.
        service.detectFacesImage(new byte[8 * 8 * 3 / 2], 8, 8, new ArrayList<>(), true, false);
        assertNotSame(dead, pool.acquire(FaceEngine.class));
    }
}
