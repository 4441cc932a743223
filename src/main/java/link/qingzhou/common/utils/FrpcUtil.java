/*
 * Writes an frpc client config to the app's files directory, then launches the frpc program with
 * it. The config defines a TCP proxy named after the device id and MAC, pointing at local port
 * AndServerManager.PORT. It goes through the frp server on port 7000 of the host taken from the
 * "servier" setting, and is rewritten on every call.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

import link.qingzhou.andserver.config.AndServerManager;
import link.qingzhou.common.config.ConfigUtil;
import link.qingzhou.common.config.DeviceConfigV2;

/**
 * frp 内网穿透：写出以本设备命名的 frpc 配置（服务端为 K12 服务器的主机），再启动 frpc 程序
 */
public class FrpcUtil {
    private static final String TAG = "FrpcUtil";
    public static final int FRP_SERVER_PORT = 7000;

    public static void startShell(Context context) {
        File config = new File(context.getFilesDir(), "frpc.ini");
        // A setting with no host yields null here, which is written as an empty server_addr.
        String host = Uri.parse(DeviceConfigV2.get().getString("servier")).getHost();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("[common]\n"
                    + "server_addr = " + (host == null ? "" : host) + "\n"
                    + "server_port = " + FRP_SERVER_PORT + "\n\n"
                    + "[pad-" + ConfigUtil.getDeviceId() + "-" + DeviceUtils.getMac().replace(":", "") + "]\n"
                    + "type = tcp\n"
                    + "local_ip = 127.0.0.1\n"
                    + "local_port = " + AndServerManager.PORT + "\n");
        } catch (Exception e) {
            Log.e(TAG, "write frpc config: " + e.getMessage());
            return;
        }
        try {
            // Returns right after starting and does not wait for the process; if the write above
            // failed, frpc is never started.
            new ProcessBuilder("frpc", "-c", config.getAbsolutePath()).redirectErrorStream(true).start();
            Log.i(TAG, "frpc started: " + config);
        } catch (Exception e) {
            Log.e(TAG, "start frpc: " + e.getMessage());
        }
    }
}
