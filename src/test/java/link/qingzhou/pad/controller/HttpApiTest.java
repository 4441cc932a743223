package link.qingzhou.pad.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import link.qingzhou.andserver.error.EmBussinessError;
import link.qingzhou.andserver.response.CommonReturnType;
import link.qingzhou.common.cache.LocalCacheWorker;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.utils.DeviceUtils;
import link.qingzhou.testing.K12StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every route of the HTTP API, over loopback, with MyApp started as the manifest names it. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8088" + path).openConnection();
        conn.setRequestMethod(method);
        conn.setReadTimeout(70000);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A browser's request from a page of the given origin: the preflight, or the POST itself. */
    private static HttpResponse<String> fromOrigin(String origin, boolean preflight, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8088/school/updateSystemConfig?schoolName=No1"))
                .header("Origin", origin);
        if (preflight) {
            request.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Access-Control-Request-Method", "POST");
        } else {
            request.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "text/plain");
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertFail(JSONObject answer, int code) {
        assertEquals(answer.toJSONString(), code, answer.getIntValue("code"));
        assertNotNull(answer.getString("msg"));
    }

    private static UserInfoCache user(long id, String name, String card) {
        UserInfoCache user = new UserInfoCache();
        user.setId(id);
        user.setName(name);
        user.setSchoolCardNum(card);
        return user;
    }

    private File mountUsbDrive() throws Exception {
        File drive = k12.folder.newFolder("usb");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolume("usb", drive, drive, "USB Flash Disk", false, true, false, false, false, 0,
                        UserHandle.CURRENT, null, null, "mounted"));
        return drive;
    }

    @Test
    public void deviceRoutes() throws Exception {
        // no USB drive: the error envelope
        assertFail(call("GET", "/device/getDeviceInfo", null), EmBussinessError.DEVICE_6_ERROR.getErrorCode());
        File drive = mountUsbDrive();
        // a drive but no school saved yet: nothing written, so no success
        assertFail(call("GET", "/device/getDeviceInfo", null), CommonReturnType.FAIL);
        k12.write("device.json", "{\"id\":5,\"locationId\":3}");
        k12.write("device_school_5.json", "{\"id\":1,\"deptName\":\"No.1 School\"}");
        DeviceConfigV2.get().setConfig("servier", k12.url());
        DeviceConfigV2.get().loadConfigFromCloud(RuntimeEnvironment.getApplication());
        assertEquals(200, call("GET", "/device/getDeviceInfo", null).getIntValue("code"));
        File[] written = drive.listFiles((d, n) -> n.endsWith(".json"));
        assertEquals(1, written.length);
        JSONObject deviceInfo = JSON.parseObject(Files.readString(written[0].toPath()));
        assertEquals(DeviceUtils.getMac(), deviceInfo.getString("mac"));
        assertEquals("No.1 School", deviceInfo.getString("schoolName"));

        // the expiry check refuses: no key, a text that is no key, a key for another MAC
        assertFail(call("GET", "/device/checkDeviceInfo", null), EmBussinessError.DEVICE_5_ERROR.getErrorCode());
        Files.writeString(new File(drive, "key.cer").toPath(), "not a key");
        assertFail(call("GET", "/device/checkDeviceInfo", null), EmBussinessError.DEVICE_3_ERROR.getErrorCode());
        Files.writeString(new File(drive, "key.cer").toPath(), "{\"type\":2,\"mac\":[\"00:00:00:00:00:01\"],\"deadline\":\"20991231\"}");
        assertFail(call("GET", "/device/checkDeviceInfo", null), EmBussinessError.DEVICE_3_ERROR.getErrorCode());

        File image = k12.folder.newFile("face.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        assertFail(call("GET", "/device/getBase64", null), CommonReturnType.FAIL);
        JSONObject base64 = call("GET", "/device/getBase64?path=" + image.getPath(), null).getJSONObject("data");
        assertEquals("AQID", base64.getString("base64"));

        LocalCacheWorker.get().setCache("user", Arrays.asList(user(1, "Ann", "01"), user(2, "Bob", "02"), user(3, "Annie", "03")));
        assertFail(call("POST", "/device/getFaceList", null), CommonReturnType.FAIL);
        JSONObject page = call("POST", "/device/getFaceList", "{\"pageNum\":2,\"pageSize\":2,\"keyword\":\"\"}").getJSONObject("data");
        assertEquals(3, page.getIntValue("totalSize"));
        assertEquals(2, page.getIntValue("totalPages"));
        assertEquals("Annie", page.getJSONArray("content").getJSONObject(0).getString("name"));
        page = call("POST", "/device/getFaceList", "{\"pageNum\":1,\"pageSize\":10,\"keyword\":\"Ann\"}").getJSONObject("data");
        assertEquals(2, page.getIntValue("userCount"));

        assertEquals(200, call("GET", "/device/showFaceDialog", null).getIntValue("code"));
        assertEquals(200, call("GET", "/device/cleanExpireData", null).getIntValue("code"));
        assertFail(call("POST", "/device/cleanExpireData", null), CommonReturnType.FAIL);

        assertEquals(200, call("GET", "/device/frp", null).getIntValue("code"));
        String frpc = Files.readString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "frpc.ini").toPath());
        assertTrue(frpc, frpc.contains("server_addr = 127.0.0.1") && frpc.contains("local_port = 8088"));

        // a wrong method reaches the route's mapping without quitting the process
        assertFail(call("POST", "/device/exit", null), CommonReturnType.FAIL);
    }

    @Test
    public void schoolRoutesRegisterTheDevice() throws Exception {
        k12.write("device_school_1.json", "{\"id\":1,\"deptName\":\"No.1 School\"}");
        k12.write("location.json", "[{\"id\":3,\"code\":\"A-101\"}]");
        k12.write("school.json", "[{\"id\":1,\"deptName\":\"No.1 School\"}]");

        assertEquals("", call("GET", "/school/getK12Api", null).getString("data"));
        assertFail(call("POST", "/school/updateSystemConfig?schoolName=No1", null), CommonReturnType.FAIL);
        assertFail(call("POST", "/school/updateSystemConfig?schoolName=No1", "{\"baseApi\":\"" + k12.url() + "\",\"schoolId\":1}"),
                CommonReturnType.FAIL);
        // a server that can't be reached: the registration fails, and so does the answer
        assertFail(call("POST", "/school/updateSystemConfig?schoolName=No1",
                "{\"baseApi\":\"http://127.0.0.1:1/\",\"schoolId\":1,\"locationId\":3}"), CommonReturnType.FAIL);
        // only the configured page may change the config from a browser
        String body = "{\"baseApi\":\"" + k12.url() + "\",\"schoolId\":1,\"locationId\":3,\"location\":[{\"id\":3,\"code\":\"A-101\"}]}";
        DeviceConfigV2.get().setConfig("detailServer", "http://127.0.0.1:18099/pad/index.html");
        assertEquals(403, fromOrigin("http://other.example", true, body).statusCode());
        assertEquals(200, fromOrigin("http://127.0.0.1:18099", true, body).statusCode());
        assertFail(JSON.parseObject(fromOrigin("http://other.example", false, body).body()), CommonReturnType.FAIL);
        assertTrue(k12.posted("device").isEmpty());
        JSONObject answer = call("POST", "/school/updateSystemConfig?schoolName=No1", body);
        assertEquals(200, answer.getIntValue("code"));
        JSONObject registered = JSON.parseObject(k12.posted("device"));
        assertEquals(3, registered.getIntValue("locationId"));
        assertEquals(DeviceUtils.getMac(), registered.getString("mac"));

        assertEquals(k12.url(), call("GET", "/school/getK12Api", null).getString("data"));
        JSONObject info = call("GET", "/school/info", null).getJSONObject("data");
        assertEquals("No.1 School", info.getString("schoolName"));
        assertEquals(3, info.getIntValue("location"));

        assertFail(call("GET", "/school/getLocation", null), CommonReturnType.FAIL);
        assertEquals(3, call("GET", "/school/getLocation?schoolId=A-101", null).getJSONArray("data").getJSONObject(0).getIntValue("id"));
        assertFail(call("GET", "/school/getK12School?baseApi=x", null), CommonReturnType.FAIL);
        assertEquals("No.1 School", call("GET", "/school/getK12School?schoolId=3&baseApi=x", null)
                .getJSONArray("data").getJSONObject(0).getString("deptName"));
    }

    @Test
    public void userRoutesCheckThePassword() throws Exception {
        assertFail(call("POST", "/user/login?password=a", null), EmBussinessError.LOGIN_1_ERROR.getErrorCode());
        assertFail(call("POST", "/user/register", null), CommonReturnType.FAIL);
        assertEquals("success", call("POST", "/user/register?password=secret", null).getString("data"));
        assertFail(call("POST", "/user/login", null), CommonReturnType.FAIL);
        assertFail(call("POST", "/user/login?password=wrong", null), EmBussinessError.LOGIN_2_ERROR.getErrorCode());
        assertEquals("ok", call("POST", "/user/login?password=secret", null).getString("data"));
        // a set password changes only with the current one
        assertFail(call("POST", "/user/register?password=other", null), EmBussinessError.LOGIN_2_ERROR.getErrorCode());
        assertFail(call("POST", "/user/register?password=other&oldPassword=wrong", null), EmBussinessError.LOGIN_2_ERROR.getErrorCode());
        assertEquals("ok", call("POST", "/user/login?password=secret", null).getString("data"));
        assertEquals("success", call("POST", "/user/register?password=other&oldPassword=secret", null).getString("data"));
        assertEquals("ok", call("POST", "/user/login?password=other", null).getString("data"));
    }
}
