package link.qingzhou.testing;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test rule: the K12 stand-in server (stubs/k12) on loopback answering from a temporary data folder;
 * afterwards a fresh EventBus for the next test's application (the app's singletons register on it
 * once per process, and Robolectric builds a new application for every test).
 */
public class K12StandIn extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    private Process server;
    private int port;

    @Override
    protected void before() throws Throwable {
        folder.create();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/k12/K12Server.java", String.valueOf(port), data().getPath())
                .redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "server.log")).start();
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @Override
    protected void after() {
        server.destroy();
        folder.delete();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public File data() {
        return new File(folder.getRoot(), "k12");
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void write(String name, String json) throws Exception {
        data().mkdirs();
        Files.writeString(new File(data(), name).toPath(), json);
    }

    /** The bodies POSTed to the given path ("device" for /device), joined. */
    public String posted(String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = new File(data(), "posted").listFiles((d, n) -> n.startsWith(name + "-"));
        if (files != null) {
            for (File f : files) {
                sb.append(Files.readString(f.toPath()));
            }
        }
        return sb.toString();
    }
}
