/*
 * Robolectric tests of ArcFaceDetector result handling. One test runs a detected face through
 * cloud extraction against the K12StandIn rule and checks that the page gets a checkin. The others
 * feed OneFaceFrame results with chosen scores straight into putFaceResult. They check when a user
 * is recognised, when a lower result is held until the face expires, and when a face ends as an
 * unknown stranger.
 */
package com.evvavo.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.arcsoft.face.FaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import link.qingzhou.common.cache.LocalCacheWorker;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.SimpleFaceInfo;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.pad.FacePreviewView;
import link.qingzhou.pad.PadActivity;
import link.qingzhou.testing.K12StandIn;
import link.qingzhou.testing.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Face check-in behind the licence check: cloud extraction, the result thresholds, expiry. */
@RunWith(RobolectricTestRunner.class)
public class ArcFaceDetectorTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    /**
     * Collects every user passed to onRecognizeUser; JUnit makes a new instance per test, so it
     * starts empty each time.
     */
    private final List<SimpleFaceInfo> recognised = new ArrayList<>();

    /**
     * Thresholds are written to the settings before the detector is built; initThreadHandler is
     * used instead of init, and the listener only records recognitions.
     */
    private ArcFaceDetector detectorWithThresholds(int similar, int maybeSimilar, int showFaceTime) {
        DeviceConfigV2.get().setConfig("faceSimilar", String.valueOf(similar));
        DeviceConfigV2.get().setConfig("faceMaybeSimilar", String.valueOf(maybeSimilar));
        DeviceConfigV2.get().setConfig("showFaceTime", String.valueOf(showFaceTime));
        ArcFaceDetector detector = new ArcFaceDetector(RuntimeEnvironment.getApplication());
        detector.initThreadHandler();
        detector.setOnFaceListChangeListener(new FacePreviewView(RuntimeEnvironment.getApplication()) {
            @Override
            public void onRecognizeUser(SimpleFaceInfo info) {
                recognised.add(info);
            }
        });
        return detector;
    }

    /**
     * Builds one face result holding a tracked face id, a user id and a similarity score.
     */
    private static ArcFaceDetector.OneFaceFrame frame(int faceId, long userId, int similar) {
        ArcFaceDetector.OneFaceFrame frame = new ArcFaceDetector.OneFaceFrame();
        frame.faceId = faceId;
        frame.simpleFaceInfo = new SimpleFaceInfo();
        frame.simpleFaceInfo.setUserId(userId);
        frame.simpleFaceInfo.setSimilarValue(similar);
        return frame;
    }

    @Test
    public void cloudExtractionRecognisesACachedUserAndThePageGetsCheckin() throws Exception {
        // The rule is given an extractFace reply naming user 11 at score 92, and its URL becomes
        // the servier setting.
        k12.write("extractFace.json", "{\"faceUserInfos\":[{\"userId\":11,\"name\":\"Li Lei\",\"similarValue\":92}]}");
        DeviceConfigV2.get().setConfig("servier", k12.url());
        DeviceConfigV2.get().setConfig("faceSimilar", "80");
        UserInfoCache user = new UserInfoCache();
        user.setId(11);
        user.setName("Li Lei");
        // User 11 is also put in the local user cache so that the result matches a cached user.
        LocalCacheWorker.get().setCache("user", Collections.singletonList(user));
        PadActivity activity = Robolectric.buildActivity(PadActivity.class).setup().get();
        FacePreviewView preview = activity.findViewById(link.qingzhou.pad.R.id.camera_preview);
        preview.setFacePreviewCallback(activity);

        ArcFaceDetector detector = new ArcFaceDetector(activity);
        ArcFaceDetector.Config config = new ArcFaceDetector.Config();
        // With this extract mode, the test expects an extractFace post carrying an image.
        config.extractMode = ArcFaceDetector.Config.EXTRACT_MODE_NET_DEVICE;
        detector.init(config);
        detector.setOnFaceListChangeListener(preview);

        FaceImageWrap wrap = new FaceImageWrap();
        // The face is built with 3, the id later checked with isFRDone.
        wrap.face = new FaceInfo(new Rect(10, 10, 50, 50), 3);
        wrap.faceImage = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        List<FaceImageWrap> wraps = new ArrayList<>(Collections.singletonList(wrap));
        List<FaceInfo> faces = new ArrayList<>();
        detector.processDetectData(wraps, faces, System.currentTimeMillis());
        assertEquals(1, faces.size());

        // 92 is above the threshold of 80, so the page gets a checkin call naming Li Lei.
        assertTrue(Page.awaitCall(activity, "checkin").contains("Li Lei"));
        assertTrue(k12.posted("extractFace").contains("\"image\""));
        assertTrue(detector.isFRDone(3));
    }

    @Test
    public void resultsAboveFaceSimilarRecogniseOnceAndMaybeResultsOnlyWhenTheFaceLeaves() throws Exception {
        // Similar 80, maybe-similar 60, and showFaceTime 1, so both faces expire after the sleep
        // below.
        ArcFaceDetector detector = detectorWithThresholds(80, 60, 1);
        detector.putFaceResult(frame(1, 11, 50));
        // 50 is below 60, so no result is kept for face 1.
        assertEquals(null, detector.getFRinfo(1));
        detector.putFaceResult(frame(1, 11, 85));
        detector.putFaceResult(frame(1, 11, 90));
        // 85 recognises user 11; the later 90 does not recognise the same face again.
        assertEquals(1, recognised.size());
        assertTrue(detector.isFRDone(1));

        detector.putFaceResult(frame(2, 12, 65));
        detector.putFaceResult(frame(2, 13, 70));
        // 65 and 70 fall between 60 and 80, so the result for user 13 replaces the one for user 12
        // and nobody is recognised yet.
        assertEquals(13, detector.getFRinfo(2).getUserId());
        assertEquals(1, recognised.size());

        Thread.sleep(1100);
        detector.checkExpireFace();
        // After 1100 ms, expiry removes both faces and reports face 2's held result for user 13 as
        // the second recognition.
        assertEquals(2, recognised.size());
        assertEquals(13, recognised.get(1).getUserId());
        assertTrue(!detector.isExist(1) && !detector.isExist(2));
    }

    @Test
    public void aFaceFirstTakenForAStrangerIsRecognisedLater() {
        ArcFaceDetector detector = detectorWithThresholds(80, 60, 5);
        DeviceConfigV2.get().setConfig("showUnkownPerson", "true");
        // With unknown persons shown, 21 scores of 10 finish face 5 without a user.
        for (int i = 0; i < 21; i++) {
            detector.putFaceResult(frame(5, 11, 10));
        }
        assertTrue(detector.isFRDone(5));
        assertEquals(null, detector.getFRinfo(5));
        // A later score of 90 still recognises user 11 on the same face.
        detector.putFaceResult(frame(5, 11, 90));
        assertEquals(1, recognised.size());
        assertEquals(11, detector.getFRinfo(5).getUserId());
    }

    @Test
    public void aFaceSeenWithinShowFaceTimeIsKept() {
        // With showFaceTime 5, a face checked straight away has not expired.
        ArcFaceDetector detector = detectorWithThresholds(80, 60, 5);
        detector.putFaceResult(frame(4, 11, 90));
        detector.checkExpireFace();
        assertTrue(detector.isExist(4));
    }
}
