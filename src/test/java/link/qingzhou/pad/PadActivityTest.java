/*
 * Exercises PadActivity through its WebView JS bridge, the serial card reader, face SDK events,
 * the idle timer and the Settings screen. startApp caches one teacher, Li Lei, with card 0012345
 * and role 2, then starts the activity. fromPage calls the bridge's callJava the way the page
 * would and then idles the main looper. awaitPageCall waits for the activity to call the page with
 * a given type. The verify card counts as shown while its y position is zero or more.
 */
package link.qingzhou.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hikvision.smarteyes.smartdev.FaceSdk;
import com.hikvision.smarteyes.smartdev.data.FaceIdentifyData;
import com.hikvision.smarteyes.smartdev.data.SmartDataEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import link.qingzhou.common.cache.LocalCacheWorker;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.dto.SimpleFaceInfo;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.hardware.HRARfidReaderProcessor;
import link.qingzhou.common.hardware.ZC328ComReader;
import link.qingzhou.common.utils.SharedPreferencesUtils;
import link.qingzhou.testing.K12StandIn;
import link.qingzhou.testing.Page;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** The main screen: the page's JS bridge, card and Hikvision check-in, idle reset, settings. */
@RunWith(RobolectricTestRunner.class)
public class PadActivityTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    private PadActivity activity;

    @Before
    public void startApp() {
        UserInfoCache teacher = new UserInfoCache();
        teacher.setId(11);
        teacher.setName("Li Lei");
        teacher.setSchoolCardNum("0012345");
        UserInfoCache.Role role = new UserInfoCache.Role();
        role.setId(2);
        teacher.setRoles(Collections.singletonList(role));
        teacher.setDepts(Collections.emptyList());
        // The user cache is filled before the activity is built, so lookups by card number or user
        // id find this teacher.
        LocalCacheWorker.get().setCache("user", Collections.singletonList(teacher));
        activity = Robolectric.buildActivity(PadActivity.class).setup().get();
    }

    private ShadowWebView page() {
        return Page.of(activity);
    }

    private void fromPage(String type, String json) throws Exception {
        // The page's bridge object is registered under jsBridge, and its callJava is found and
        // called through reflection.
        Object bridge = page().getJavascriptInterface("jsBridge");
        Method callJava = bridge.getClass().getMethod("callJava", String.class, String.class);
        callJava.setAccessible(true);
        callJava.invoke(bridge, type, json);
        // Idling runs whatever the bridge posted to the main thread before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String awaitPageCall(String type) throws InterruptedException {
        return Page.awaitCall(activity, type);
    }

    private boolean cardShown() {
        // A negative y counts as hidden.
        return activity.findViewById(R.id.verify_card).getY() >= 0;
    }

    @Test
    public void cardReaderChecksInAndAnswersVerifyRequests() throws Exception {
        // A plain file named ttyS1 is given to the reader as its port path. It holds one frame:
        // 0x02, the ASCII card number 0012345, then 0x03.
        File serial = k12.folder.newFile("ttyS1");
        Files.write(serial.toPath(), new byte[]{0x02, '0', '0', '1', '2', '3', '4', '5', 0x03});
        ZC328ComReader.create().init(serial.getPath(), 9600, new HRARfidReaderProcessor());
        // With no verify request pending, a card read checks its user in.
        assertTrue(awaitPageCall("checkin").contains("Li Lei"));

        // After the page asks for verification, the card panel is shown. The next card read
        // answers that request with an rfid verifyResult instead of a check-in, and the panel
        // hides again.
        fromPage("verifyUser", "");
        assertTrue(cardShown());
        // 9 is the length of the frame passed in.
        new HRARfidReaderProcessor().process(new byte[]{0x02, '0', '0', '1', '2', '3', '4', '5', 0x03}, 9);
        assertTrue(awaitPageCall("verifyResult").contains("rfid"));
        assertFalse(cardShown());
    }

    @Test
    public void pageCallsAreHandled() throws Exception {
        // jsInitDone makes the activity run JavaScript on the page that mentions configStr.
        fromPage("jsInitDone", "");
        assertTrue(page().getLastEvaluatedJavascript().contains("configStr"));

        fromPage("openSettings", "");
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // jumpApp starts the activity named by clzName.
        fromPage("jumpApp", "{\"pkgName\":\"com.example.other\",\"clzName\":\"com.example.other.Main\"}");
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.other.Main", jump.getComponent().getClassName());

        // The tts text is spoken exactly as given ("please swipe card").
        fromPage("tts", "请刷卡");
        assertEquals("请刷卡", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        fromPage("capture", "");
        // tapped before the camera has opened: nothing happens yet
        ShadowDialog.getLatestDialog().findViewById(R.id.capture_button).performClick();
        // showCheckin opens a dialog holding the face_dete_txt view.
        fromPage("showCheckin", "");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.face_dete_txt));

        // servier must point at the k12 server before entryReport, so the record is posted there.
        DeviceConfigV2.get().setConfig("servier", k12.url());
        fromPage("entryReport", "{\"userId\":11,\"stateDictId\":1,\"comment\":\"in\"}");
        // The post happens off the main thread, so the test polls k12.posted("record") for up to
        // 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (k12.posted("record").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(k12.posted("record").contains("\"userId\":11"));

        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8088/device/showFaceDialog").openConnection();
        assertEquals(200, conn.getResponseCode());
        assertTrue(awaitPageCall("captureResult").contains("myPicture.jpg"));
    }

    @Test
    public void idleResetCollapsesTheCardUnlessThePageIsInUse() throws Exception {
        fromPage("verifyUser", "");
        // notifyNoOperation starts the idle countdown and notifyOperation cancels it, so after 61
        // seconds the card is still shown.
        fromPage("notifyNoOperation", "");
        fromPage("notifyOperation", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(cardShown());

        // Started on its own, the countdown collapses the card after 60 seconds: it is still shown
        // at 59 seconds and hidden by 61.
        fromPage("notifyNoOperation", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(cardShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(cardShown());
    }

    @Test
    public void hikvisionIdentificationChecksTheUserIn() throws Exception {
        FaceFeatureCache face = new FaceFeatureCache();
        face.setId(7);
        face.setUserId(11);
        // Face id 7 maps to user 11, the teacher cached in startApp.
        LocalCacheWorker.get().setCache("face", Collections.singletonList(face));
        // The identify result carries the face id as the string "7". Posting SmartDataEvent on the
        // default EventBus makes the activity act on the SDK's results.
        FaceSdk.get().getIdentifyResultDatas().add(new FaceIdentifyData("7"));
        EventBus.getDefault().post(new SmartDataEvent(0));
        String checkin = awaitPageCall("checkin");
        assertTrue(checkin, checkin.contains("face") && checkin.contains("Li Lei"));
        // Clears the SDK's shared result list so later tests do not see this entry.
        FaceSdk.get().getIdentifyResultDatas().clear();
    }

    @Test
    public void aFaceRecognisedOnTheUiThreadAnswersTheVerifyRequest() throws Exception {
        fromPage("verifyUser", "");
        SimpleFaceInfo info = new SimpleFaceInfo();
        info.setUserId(11);
        // Called directly on the test thread, which Robolectric runs as the main thread.
        activity.onRecognizeUser(info);
        String answer = awaitPageCall("verifyResult");
        assertTrue(answer, answer.contains("face") && answer.contains("Li Lei"));
        // The pending verify request is answered with the face result, and the card hides.
        assertFalse(cardShown());
    }

    @Test
    public void settingsShowAndSaveTheLocation() {
        // A locationName saved before Settings opens appears in its edit field.
        SharedPreferencesUtils.get(activity).edit().putString("locationName", "Class 3").apply();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The rows are the first child of the content view: a status text, the name field and a
        // save row, three in all.
        ViewGroup rows = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, rows.getChildCount());
        // The status text reads 未注册 ("not registered").
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().contains("未注册"));
        EditText name = (EditText) rows.getChildAt(1);
        assertEquals("Class 3", name.getText().toString());
        name.setText("Class 4");
        // Clicking the third row saves the edited name under locationName.
        rows.getChildAt(2).performClick();
        assertEquals("Class 4", SharedPreferencesUtils.get(activity).getString("locationName", ""));
    }
}
