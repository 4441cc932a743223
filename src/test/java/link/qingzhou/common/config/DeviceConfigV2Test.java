/*
 * Tests DeviceConfigV2 defaults, reads of unset keys, and change events. setUp initialises the
 * config with the keys verifySrcType and servier, and with defaults for verifySrcType and
 * checkLive. It also registers the test on the default EventBus, so posted EventConfigChanged
 * events land in events. The tests show that an unset key reads as an empty string or 0 and that a
 * saved value overrides the default. They also show that a listed key posts an event only when its
 * value actually changes.
 */
package link.qingzhou.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import link.qingzhou.common.eventbus.EventConfigChanged;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceConfigV2Test {

    /**
     * Filled by onEvent, and only while the test is registered.
     */
    private final List<EventConfigChanged> events = new ArrayList<>();

    @Subscribe
    public void onEvent(EventConfigChanged e) {
        events.add(e);
    }

    @Before
    public void setUp() {
        Map<String, ValueWrapper> defaults = new HashMap<>();
        defaults.put("verifySrcType", new ValueWrapper<>(1));
        defaults.put("checkLive", new ValueWrapper<>(false));
        DeviceConfigV2.get().init(RuntimeEnvironment.getApplication(),
                new String[]{"verifySrcType", "servier"}, defaults);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default EventBus is shared, so a registration left behind would keep delivering
        // events to an old test instance.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void defaultsFillWhatIsUnsetAndSavedValuesWin() {
        DeviceConfigV2 config = DeviceConfigV2.get();
        assertEquals(1, config.getInt("verifySrcType"));
        assertFalse(config.getBoolean("checkLive"));
        // A key with neither a saved value nor a default reads as "" as a string and 0 as an int.
        assertEquals("", config.getString("nothing"));
        assertEquals(0, config.getInt("nothing"));

        // The value is saved as the string "3" and read back as the int 3.
        config.setConfig("verifySrcType", "3");
        assertEquals(3, config.getInt("verifySrcType"));
        assertEquals(0, config.getInt("faceSimilar"));
    }

    @Test
    public void onlyAChangedValidKeyPostsConfigChanged() {
        DeviceConfigV2 config = DeviceConfigV2.get();
        // faceSimilar was not passed to init, so setting it posts nothing.
        config.setConfig("faceSimilar", "80");
        assertEquals(0, events.size());
        // 1 equals the current default, so nothing changes and no event is posted.
        config.setConfig("verifySrcType", "1");
        assertEquals(0, events.size());
        // Going from 1 to 2 on a listed key posts exactly one event.
        config.setConfig("verifySrcType", "2");
        assertEquals(1, events.size());
    }
}
