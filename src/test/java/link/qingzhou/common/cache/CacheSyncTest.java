/*
 * Loads device config and a user cache from the k12 server and checks the results. The device
 * record carries its own settings as an escaped JSON string, whose faceSimilar value then reads
 * back through getInt. The school record comes from a file named after device id 5. CacheManager
 * then refreshes the user cache, which LocalCacheWorker looks up by school card number, and which
 * is also saved in ACache under the name user.
 */
package link.qingzhou.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.utils.ACache;
import link.qingzhou.testing.K12StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Cache sync against the K12 stand-in server (stubs/k12) on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheSyncTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    @Test
    public void cloudConfigAndUserCacheAreLoadedSavedAndLookedUpByCard() throws Exception {
        // The config field is a JSON string inside JSON, hence the doubled escaping.
        k12.write("device.json", "{\"id\":5,\"locationId\":3,\"config\":\"{\\\"faceSimilar\\\":80}\"}");
        k12.write("device_school_5.json", "{\"id\":1,\"deptName\":\"No.1 School\"}");
        // The file name carries school id 1 from the school record and the cache name user.
        k12.write("cache_1_user.json", "[{\"id\":11,\"name\":\"Ann\",\"schoolCardNum\":\"0012345\"}]");
        Context context = RuntimeEnvironment.getApplication();
        DeviceConfigV2 config = DeviceConfigV2.get();
        // servier is one of the keys passed to init, and is then set to the k12 address.
        config.init(context, new String[]{"servier"}, new HashMap<>());
        config.setConfig("servier", k12.url());

        config.loadConfigFromCloud(context);
        assertEquals(5, config.getDevice().getId());
        assertEquals(1, config.getSchoolInfo().getId());
        assertEquals(80, config.getInt("faceSimilar"));

        CacheManager.get().init(context, new String[]{"user"});
        CacheManager.get().refreshAll();
        // Lookup is by the card number as a string, leading zeros included.
        UserInfoCache user = LocalCacheWorker.get().getUserInfo("0012345");
        assertNotNull(user);
        assertEquals(11, user.getId());
        // An unknown card number gives null rather than an empty user.
        assertNull(LocalCacheWorker.get().getUserInfo("999"));
        assertNotNull(ACache.get(context).getAsString("user"));
    }
}
