/*
 * Drives MyApp and PadActivity start-up against data served by the k12 rule. It also covers the
 * power and reboot scheduling in DeviceInfoUtil and the boot receiver. registerOnCloud serves a
 * device, a school, a location department list, three users and three faces, then loads the cloud
 * config. The tests check the loaded page and screen texts, and that the face filter keeps faces
 * of department-5 users and of user 13 with role 2. They also check that autoOnOffTime and
 * rebootTime become broadcasts and an alarm, and that a boot broadcast opens PadActivity.
 */
package link.qingzhou.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import link.qingzhou.common.RebootService;
import link.qingzhou.common.cache.CacheManager;
import link.qingzhou.common.cache.LocalCacheWorker;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.utils.DeviceInfoUtil;
import link.qingzhou.testing.K12StandIn;
import link.qingzhou.testing.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up, the face cache filter, the board chores and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    private void registerOnCloud() throws Exception {
        // The embedded config sets detailServer, the page URL that start-up is expected to load.
        k12.write("device.json", "{\"id\":5,\"locationId\":3,\"config\":\"{\\\"detailServer\\\":\\\"http://127.0.0.1/page\\\"}\"}");
        k12.write("device_school_5.json", "{\"id\":1,\"deptName\":\"No.1 School\"}");
        // Department 5 is the value the face test waits for in MyApp.classDeptId.
        k12.write("locationDept.json", "[5]");
        // User 11 is in department 5 with role 1, user 12 is in department 6 with role 1, and user
        // 13 is in department 6 with role 2. Only user 12's face is expected to be filtered out.
        k12.write("cache_1_user.json", "["
                + "{\"id\":11,\"name\":\"In class\",\"depts\":[{\"id\":5}],\"roles\":[{\"id\":1}]},"
                + "{\"id\":12,\"name\":\"Other class\",\"depts\":[{\"id\":6}],\"roles\":[{\"id\":1}]},"
                + "{\"id\":13,\"name\":\"Teacher\",\"depts\":[{\"id\":6}],\"roles\":[{\"id\":2}]}]");
        // Faces 1, 2 and 3 belong to users 11, 12 and 13.
        k12.write("cache_1_face.json", "[{\"id\":1,\"userId\":11},{\"id\":2,\"userId\":12},{\"id\":3,\"userId\":13}]");
        DeviceConfigV2.get().setConfig("servier", k12.url());
        DeviceConfigV2.get().loadConfigFromCloud(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startUpShowsThePageWatermarkAndCard() throws Exception {
        registerOnCloud();
        CacheManager.get().refreshAll();
        // setup() takes the activity through create, start and resume.
        PadActivity activity = Robolectric.buildActivity(PadActivity.class).setup().get();
        assertEquals("http://127.0.0.1/page", Page.of(activity).getLastLoadedUrl());
        String watermark = ((TextView) activity.findViewById(R.id.work_info)).getText().toString();
        // Besides id 5, the watermark shows user: 3, the same number as locationId in device.json.
        assertTrue(watermark, watermark.contains("id: 5") && watermark.contains("user: 3"));
        // Without verifySrcType set to 3, the title asks for a card only ("please swipe card to
        // check in"). The next test shows the card-or-face title.
        assertEquals("请刷卡考勤", ((TextView) activity.findViewById(R.id.verify_card_title)).getText().toString());
    }

    @Test
    public void faceCacheKeepsTheClassAndNonStudentsAndTheFacePreviewOpens() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Set before registering. With value 3, the activity below is expected to show the camera
        // preview and the card-or-face title.
        DeviceConfigV2.get().setConfig("verifySrcType", "3");
        registerOnCloud();
        // classDeptId is filled in off the test thread, so the test polls for it for up to 10
        // seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (app.classDeptId != 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(5, app.classDeptId);
        // The filter is installed before the caches are initialised and refreshed, so it applies
        // to face entries as they load.
        LocalCacheWorker.get().setCacheFilter("face", app.faceFilter);
        CacheManager.get().init(app, new String[]{"user", "face"});
        CacheManager.get().refreshAll();
        List<FaceFeatureCache> faces = LocalCacheWorker.get().getLocalFaceCache();
        // Of the three faces, the one for user 12 is dropped, and the other two keep their order.
        assertEquals(2, faces.size());
        assertEquals(11, faces.get(0).getUserId());
        assertEquals(13, faces.get(1).getUserId());

        PadActivity activity = Robolectric.buildActivity(PadActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals("请刷卡或刷脸考勤", ((TextView) activity.findViewById(R.id.verify_card_title)).getText().toString());
    }

    @Test
    public void powerScheduleAndDailyRebootFollowTheConfig() {
        Application app = RuntimeEnvironment.getApplication();
        // ON followed by 07:30, which is the boot time checked below.
        DeviceConfigV2.get().setConfig("autoOnOffTime", "ON|07:30|18:00");
        DeviceInfoUtil.setPowerTime();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The boot-date broadcast carries the boot time as epoch milliseconds in its key extra.
        Intent boot = sent.stream().filter(i -> DeviceInfoUtil.ACTION_SET_BOOT_DATE.equals(i.getAction())).findFirst().get();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(boot.getLongExtra("key", 0));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The boot time must lie in the future, so once 07:30 has passed today it falls on the
        // next day.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // The final broadcast carries key = true, which switches the schedule on.
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("key", false));

        // Both an OFF flag and an hour without a leading zero must end with an auto-on-off
        // broadcast whose key is false.
        for (String off : new String[]{"OFF|07:30|18:00", "ON|7:30|18:00"}) {
            DeviceInfoUtil.setPowerTime();
            DeviceConfigV2.get().setConfig("autoOnOffTime", off);
            DeviceInfoUtil.setPowerTime();
            sent = shadowOf(app).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            assertEquals(DeviceInfoUtil.ACTION_SET_AUTO_ON_OFF, last.getAction());
            assertFalse(off, last.getBooleanExtra("key", true));
        }

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No alarm exists before rebootTime is set.
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        DeviceConfigV2.get().setConfig("rebootTime", "03:15");
        // Idling delivers the config change. The poll then allows up to 5 seconds for the alarm to
        // be set off the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(alarms).peekNextScheduledAlarm() == null && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        // The alarm fires at 03:15, taken from rebootTime.
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        // The alarm's PendingIntent wraps an intent with RebootService.ACTION_REBOOT.
        assertEquals(RebootService.ACTION_REBOOT, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation)
                .getSavedIntent().getAction());
    }

    @Test
    public void bootBroadcastStartsTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling the main looper lets the boot receiver run before the started activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PadActivity.class.getName(), started.getComponent().getClassName());
    }
}
