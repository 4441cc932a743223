/*
 * Runs one AndServer web server bound to loopback on port 8088, so only code on the device itself
 * can reach it. A single shared instance holds the server. startServer builds it on the first call
 * and starts it whenever it is not already running, so repeated calls are harmless.
 */
package link.qingzhou.andserver.config;

import android.content.Context;
import android.util.Log;

import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * 本机 HTTP 接口：AndServer 监听 127.0.0.1:PORT，供页面调用
 */
public class AndServerManager {
    private static final String TAG = "AndServerManager";
    public static final int PORT = 8088;

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static AndServerManager instance;

    private final Context context;
    private Server server;

    private AndServerManager(Context context) {
        // Holds the application context rather than the caller's, so an Activity passed in is not
        // retained.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used. Later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized AndServerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AndServerManager(context);
        }
        return instance;
    }

    /**
     * Synchronized so two callers cannot build or start the server twice at once.
     */
    public synchronized void startServer() {
        try {
            if (server == null) {
                server = AndServer.webServer(context)
                        .inetAddress(InetAddress.getByName("127.0.0.1"))
                        .port(PORT)
                        .timeout(10, TimeUnit.SECONDS)
                        .listener(new Server.ServerListener() {
                            @Override
                            public void onStarted() {
                                Log.i(TAG, "server started on 127.0.0.1:" + PORT);
                            }

                            @Override
                            public void onStopped() {
                                Log.i(TAG, "server stopped");
                            }

                            @Override
                            public void onException(Exception e) {
                                Log.e(TAG, "server error: " + e.getMessage());
                            }
                        })
                        .build();
            }
            // A built but stopped server is started again, so calling this after a stop restarts
            // it.
            if (!server.isRunning()) {
                server.startup();
            }
        } catch (Exception e) {
            Log.e(TAG, "start server failed: " + e.getMessage());
        }
    }
}
