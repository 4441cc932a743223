/*
 * Builds cloud API calls as a path plus query string on top of one request method. Synchronous
 * getters go through get, which turns any failure into null and a log line. The other calls go
 * through async, which runs request on a shared pool of four threads and calls back on that pool
 * thread, never the caller's. request reads the base address from config on every call, so a new
 * server address takes effect on the next request.
 */
package link.qingzhou.common.net;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import link.qingzhou.common.Constant;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.DeviceDo;
import link.qingzhou.common.dto.SchoolInfo;
import link.qingzhou.common.utils.DeviceUtils;

/**
 * K12 云端接口。地址取自配置 servier；同步调用返回响应体（失败为 null），其余在工作线程中回调。
 */
public class HttpWorker {
    private static final String TAG = "HttpWorker";
    /**
     * Applied to both connect and read, so one call can block for about 20 s before failing.
     */
    private static final int TIMEOUT_MS = 10000;

    private static HttpWorker instance;

    /**
     * Four threads shared by every async call; further calls wait in the pool's queue until a
     * thread is free.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Synchronized so concurrent first calls create a single instance and pool.
     */
    public static synchronized HttpWorker getInstance() {
        if (instance == null) {
            instance = new HttpWorker();
        }
        return instance;
    }

    /**
     * The default callback only logs; override it to act. Both methods run on a pool thread.
     */
    public static class HttpCallback {
        public void onSuccess(String data) {
            Log.d(TAG, "onSuccess: " + data);
        }

        public void onFailure(int code, String msg) {
            Log.e(TAG, "onFailure: " + code + " " + msg);
        }
    }

    /** 按位置编码查询位置 */
    public String getLocation(String locationCode) {
        // encode copes with null and special characters: a code of a&b is sent as a%26b.
        return get("/location?code=" + encode(locationCode));
    }

    /** 位置所在的学校列表 */
    public String getSchoolInfo(int locationCode) {
        // The int goes into the query as locationId without encoding, since digits need none.
        return get("/school?locationId=" + locationCode);
    }

    /** 注册（无 id）或更新本设备的云端记录 */
    public void updateDeviceInfo(int schoolId, DeviceDo deviceDo, HttpCallback callback) {
        // The body is the whole DeviceDo as fastjson JSON, with schoolId in the query; the outcome
        // only reaches the callback.
        async("POST", "/device?schoolId=" + schoolId, JSON.toJSONString(deviceDo), callback);
    }

    /** 按 mac 查询本设备的云端记录 */
    public String getDevice(String mac) {
        return get("/device?mac=" + encode(mac));
    }

    /** 设备所属的学校 */
    public String getDeviceSchool(int deviceId) {
        return get("/device/school?deviceId=" + deviceId);
    }

    /** 本设备的人脸引擎激活信息（activationCode、appId、appKey） */
    public String getOnLineFaceCode() {
        // The MAC is read at call time; with no usable interface getMac gives an empty string and
        // mac= goes out empty.
        return get("/faceCode?mac=" + encode(DeviceUtils.getMac()));
    }

    /** 激活成功后把所用的激活信息报给云端 */
    public void updateFaceActivationCode() {
        JSONObject body = new JSONObject();
        // Sends the values held in Constant; the reply of getOnLineFaceCode is not read here.
        body.put("activationCode", Constant.ACTIVE_CODE);
        body.put("appId", Constant.APP_ID);
        body.put("appKey", Constant.APP_KEY);
        // Uses the default callback, so the outcome of this report is only logged.
        async("POST", "/faceCode?mac=" + encode(DeviceUtils.getMac()), body.toJSONString(), new HttpCallback());
    }

    /** 位置所属的部门 id 列表 */
    public void getLocationDept(int locationId, HttpCallback callback) {
        async("GET", "/locationDept?locationId=" + locationId, null, callback);
    }

    /** 学校的某类缓存（user、leave、face） */
    public String getCache(String type, int schoolId) {
        return get("/cache?type=" + encode(type) + "&schoolId=" + schoolId);
    }

    /** 上报记录（打卡、入校等） */
    public void postRecord(String type, String json, HttpCallback callback) {
        // deviceId is read from config at call time, so a record posted before a device is
        // configured carries deviceId=0.
        async("POST", "/record?type=" + encode(type) + "&deviceId=" + deviceId(), json, callback);
    }

    /** 云端提取人脸并在本设备的人员中比对；id 随结果带回 */
    public void extractFace(Bitmap faceImage, String id, HttpCallback callback) {
        // imageBody runs as an argument on the calling thread, so JPEG and Base64 encoding happen
        // before queuing; only the network call runs on the pool.
        async("POST", "/extractFace?id=" + encode(id) + "&deviceId=" + deviceId(), imageBody(faceImage), callback);
    }

    /** 云端提取人脸并在全校人员中比对 */
    public void extractFaceInSchool(Bitmap faceImage, String id, HttpCallback callback) {
        SchoolInfo school = DeviceConfigV2.get().getSchoolInfo();
        // With no configured school, schoolId=0 is sent instead of failing.
        int schoolId = school == null ? 0 : school.getId();
        async("POST", "/extractFaceInSchool?id=" + encode(id) + "&schoolId=" + schoolId, imageBody(faceImage), callback);
    }

    private static int deviceId() {
        DeviceDo device = DeviceConfigV2.get().getDevice();
        return device == null ? 0 : device.getId();
    }

    private static String imageBody(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90; the image is held in memory first as JPEG bytes and then as a Base64 string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // JSON is built by hand without escaping; NO_WRAP Base64 holds only letters, digits, +, /
        // and =, with no line breaks.
        return "{\"image\":\"" + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "\"}";
    }

    private static String encode(String s) {
        try {
            // null becomes an empty value; UTF-8 form encoding turns a space into + and non-ASCII
            // characters into %XX bytes.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private String get(String path) {
        try {
            // Any failure, including a status of 400 or more, gives null, so callers cannot tell a
            // server error from a network error.
            return request("GET", path, null);
        } catch (Exception e) {
            Log.e(TAG, "GET " + path + " failed: " + e.getMessage());
            return null;
        }
    }

    private void async(String method, String path, String body, HttpCallback callback) {
        executor.execute(() -> {
            String data;
            try {
                data = request(method, path, body);
            } catch (HttpException e) {
                callback.onFailure(e.code, e.getMessage());
                return;
            } catch (Exception e) {
                // String.valueOf turns a null message into the text null, so onFailure never gets
                // a null msg.
                callback.onFailure(-1, String.valueOf(e.getMessage()));
                return;
            }
            // Outside the try, so an exception thrown by onSuccess is not turned into onFailure.
            callback.onSuccess(data);
        });
    }

    private String request(String method, String path, String body) throws Exception {
        // Base address from config key servier, looked up on every request; an empty value fails
        // with code -1 before any connection.
        String base = DeviceConfigV2.get().getString("servier");
        if (base.isEmpty()) {
            throw new HttpException(-1, "servier not set");
        }
        // One trailing slash is removed because every path starts with /: a base ending in api/
        // plus /device gives api/device.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method);
        // Only calls with a body switch to output and set a JSON content type; GET calls pass
        // null.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the status. Bodies for 400 and above
        // come from the error stream, since getInputStream throws for those codes.
        int code = conn.getResponseCode();
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            // getErrorStream can return null, which is read as an empty body.
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new HttpException(code, text);
            }
            return text;
        } finally {
            // Runs in finally, so the connection is released after success and after an error.
            conn.disconnect();
        }
    }

    /**
     * Carries the HTTP status, or -1 when no server address is set, through to onFailure in async.
     */
    private static class HttpException extends Exception {
        final int code;

        HttpException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
