package link.qingzhou.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.utils.ACache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Cache sync against the K12 stand-in server (stubs/k12) on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process server;
    private int port;

    @Before
    public void startServer() throws Exception {
        File data = folder.getRoot();
        write(data, "device.json", "{\"id\":5,\"locationId\":3,\"config\":\"{\\\"faceSimilar\\\":80}\"}");
        write(data, "device_school_5.json", "{\"id\":1,\"deptName\":\"No.1 School\"}");
        write(data, "cache_1_user.json", "[{\"id\":11,\"name\":\"Ann\",\"schoolCardNum\":\"0012345\"}]");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/k12/K12Server.java", String.valueOf(port), data.getPath())
                .redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "server.log")).start();
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    private static void write(File dir, String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    @Test
    public void cloudConfigAndUserCacheAreLoadedSavedAndLookedUpByCard() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceConfigV2 config = DeviceConfigV2.get();
        config.init(context, new String[]{"servier"}, new HashMap<>());
        config.setConfig("servier", "http://127.0.0.1:" + port + "/");

        config.loadConfigFromCloud(context);
        assertEquals(5, config.getDevice().getId());
        assertEquals(1, config.getSchoolInfo().getId());
        assertEquals(80, config.getInt("faceSimilar"));

        CacheManager.get().init(context, new String[]{"user"});
        CacheManager.get().refreshAll();
        UserInfoCache user = LocalCacheWorker.get().getUserInfo("0012345");
        assertNotNull(user);
        assertEquals(11, user.getId());
        assertNull(LocalCacheWorker.get().getUserInfo("999"));
        assertNotNull(ACache.get(context).getAsString("user"));
    }
}
