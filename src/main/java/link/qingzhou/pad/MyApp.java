/*
 * Starts the embedded web server and saves build and version info in every process of the app.
 * Then, only in the main process, it loads device configuration, picks which local caches to build
 * from the verifySrcType setting, and starts the face engine, IoT, logging, TTS, device hardware
 * and serial card readers, and registers a boot broadcast receiver. A face-cache filter keeps only
 * users in this class's department or with a non-student role. The department id it compares
 * against is fetched over HTTP when an EventSchoolIdDeviceIdValid event is delivered, and holds 0
 * until that reply arrives.
 */
package link.qingzhou.pad;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;
import com.evvavo.service.impl.FaceFeatureBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import link.qingzhou.andserver.config.AndServerManager;
import link.qingzhou.common.AppData;
import link.qingzhou.common.Constant;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.LogRecordServer;
import link.qingzhou.common.RebootService;
import link.qingzhou.common.cache.CacheManager;
import link.qingzhou.common.cache.IFilter;
import link.qingzhou.common.cache.LocalCacheWorker;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.eventbus.EventSchoolIdDeviceIdValid;
import link.qingzhou.common.hardware.HRARfidReaderProcessor;
import link.qingzhou.common.hardware.ZC328ComReader;
import link.qingzhou.common.iot.AliIotUtils;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.DeviceInfoUtil;
import link.qingzhou.common.utils.InstallUtils;
import link.qingzhou.common.utils.PackageUtil;
import link.qingzhou.common.utils.RecordReporter;
import link.qingzhou.common.utils.SoundUtils;
import link.qingzhou.common.utils.StringUtils;
import link.qingzhou.common.utils.TtsUtils;
import link.qingzhou.common.web.QzVersion;
import link.qingzhou.common.web.UpgradeUtil;
import link.qingzhou.pad.hardware.PowerTimerNew;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyApp extends AppData {

    /**
     * Set at the start of onCreate, so getAppContext returns null before the application is
     * created.
     */
    private static Context sContext;

    private static final String TAG = "PadMyApp";

    public static Context getAppContext() {
        return sContext;
    }

    private static String[] validConfigs = new String[]{"servier", "detailServer", "rebootTime", "autoOnOffTime", "verifySrcType"};

    /**
     * Written by GetLocationDeptCallback on a background thread and read by faceFilter; it keeps
     * the int default of 0 until a successful reply.
     */
    int classDeptId;

    /**
     * Defaults handed to DeviceConfigV2.init. verifySrcType defaults to 1, whose 0x2 bit is clear,
     * so out of the box no face cache or face engine is set up.
     */
    public static Map<String, ValueWrapper> defaultConfig = new HashMap<>();

    static {

        defaultConfig.put("autoOnOffTime", new ValueWrapper<String>("OFF"));
        defaultConfig.put("maxFaceNum", new ValueWrapper<Integer>(4));
        defaultConfig.put("faceScale", new ValueWrapper<Integer>(8));
        defaultConfig.put("checkLive", new ValueWrapper<Boolean>(false));
        defaultConfig.put("extractMode", new ValueWrapper<Integer>(0));
        defaultConfig.put("faceSearchMode", new ValueWrapper<String>("dpet"));
        defaultConfig.put("showWorkInfo", new ValueWrapper<Boolean>(false));
        defaultConfig.put("saveLiveFace", new ValueWrapper<Boolean>(false));
        defaultConfig.put("verifySrcType", new ValueWrapper<Integer>(1));
        defaultConfig.put("masterSlave", new ValueWrapper<String>("master"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sContext = getApplicationContext();

        QzVersion qzVersion = new QzVersion();
        qzVersion.setBranch(BuildConfig.branch);
        qzVersion.setBuildTime(BuildConfig.buildTime);
        qzVersion.setCommitId(BuildConfig.commitId);
        qzVersion.setVersion(PackageUtil.getVersionName(this));
        qzVersion.setPackageName(getPackageName());
        if (BuildConfig.hasWeb) {
            qzVersion.setWebVersion(JSON.toJSONString(UpgradeUtil.getWebVersion(this)));
        }
        // Called before the process check below, so the server starts in secondary processes as
        // well as the main one.
        initAndServer();

        PackageUtil.saveVersionSp(this, qzVersion);

        String pid = getProcessName(this);
        Log.d(TAG, "pid: " + pid);
        // Secondary process names carry a ":suffix", so everything after this point runs only in
        // the main process.
        if (pid != null && pid.contains(":")) {
            // 以下初始化只在主进程中执行
            return;
        }

        SoundUtils.get().init(this, new int[]{R.raw.didi2});
        DeviceConfigV2.get().init(this, validConfigs, defaultConfig);

        // verifySrcType is read as bit flags with 0x2 meaning face, and the value 4 also enables
        // face. For example, 3 gives user, leave and face; 1 gives only user and leave; 4 gives
        // face without the class filter.
        int verifySrcType = DeviceConfigV2.get().getInt("verifySrcType");
        List<String> cacheTypeList = new ArrayList<>();
        cacheTypeList.add("user");
        cacheTypeList.add("leave");
        if ((verifySrcType & 0x2 /*face*/) != 0 || verifySrcType == 4) {
            cacheTypeList.add("face");
        }

        // 人脸缓存只保留本班人员及非学生人员
        if (verifySrcType != 4) {
            // Installed before CacheManager.init is called; with verifySrcType 4 no filter is set,
            // so every face is kept.
            LocalCacheWorker.get().setCacheFilter("face", faceFilter);
        }

        String[] arr = new String[cacheTypeList.size()];
        CacheManager.get().init(this, cacheTypeList.toArray(arr));

        if ((verifySrcType & 0x2 /*face*/) != 0 || verifySrcType == 4) {
            // Runs on its own thread so onCreate is not blocked; the builder is handed to
            // CacheManager only once its init returns, after CacheManager.init above.
            new Thread(() -> initEngine()).start();
        }

        AliIotUtils.getInstance().qzInit(this);
        RecordReporter.get().init(this);

        new LogRecordServer().startRecord(this, 50000, 5);
        TtsUtils.get().init(this);

        setupGlobal();
        DeviceInfoUtil.init(this, BuildConfig.FLAVOR_hardware);
        DeviceInfoUtil.forceTop(true);
        DeviceInfoUtil.showNavBar(false);
        DeviceInfoUtil.openComReader();
        PowerTimerNew.get().init(this);
        RebootService.getInstance().init(this);
        RebootService.getInstance().setFLAVOR(BuildConfig.FLAVOR_hardware);
        InstallUtils.setFLAVOR(BuildConfig.FLAVOR_hardware, this);
        GlobalInfo.getInstance().startMonitor();

        // 读卡器初始化
        String cardReaders = Constant.SERIAL_PORT_READER;
        Log.i(TAG, "cardReaders: " + cardReaders);
        // The setting is a comma-separated list of serial port indexes, e.g. "1,3" opens
        // /dev/ttyS1 and /dev/ttyS3 at 9600 baud.
        if (!StringUtils.isEmpty(cardReaders)) {
            List<Integer> parts = new ArrayList<>();
            try {
                for (String part : cardReaders.split(",")) {
                    int index = Integer.valueOf(part);
                    parts.add(index);
                    Log.i(TAG, "fond card: " + index);
                }
            } catch (Exception ex) {
                Log.e(TAG, "配置错误");
            }

            for (int p : parts) {
                // Each port gets its own reader from create() and its own processor instance.
                ZC328ComReader.create().init("/dev/ttyS" + p, 9600, new HRARfidReaderProcessor());
            }
        }

        // 启动广播接收端
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BOOT_P0");
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addAction("android.intent.action.LOCKED_BOOT_COMPLETED");

        BootCompleteReceiver mBootCompleteReceiver = new BootCompleteReceiver();

        // 动态注册broadcast
        sContext.registerReceiver(mBootCompleteReceiver, intentFilter);
    }

    /**
     * Returns true to keep a face entry. A user missing from the local user cache is dropped; a
     * user is kept if any department matches classDeptId or if any role is not the student role.
     */
    IFilter faceFilter = new IFilter() {
        @Override
        public boolean filter(Object o) {
            long userId = ((FaceFeatureCache) o).getUserId();
            UserInfoCache userInfoCache = LocalCacheWorker.get().getUserInfo(userId);

            if (userInfoCache != null) {

                List<UserInfoCache.Dept> depts = userInfoCache.getDepts();
                for (UserInfoCache.Dept dept : depts) {
                    if (dept.getId() == classDeptId) {
                        return true;
                    }
                }

                // 当前人员不属于本班时，非学生人员也保留
                List<UserInfoCache.Role> roles = userInfoCache.getRoles();
                for (UserInfoCache.Role role : roles) {
                    if (role.getId() != UserInfoCache.Role.ROLE_STUDENT) {
                        return true;
                    }
                }
            }

            return false;
        }
    };

    private void initAndServer() {
        AndServerManager.getInstance(this).startServer();
    }

    private void initEngine() {
        FaceFeatureBuilder faceFeatureBuilder = new FaceFeatureBuilder();
        faceFeatureBuilder.init(this);
        CacheManager.get().setFaceFeatureBuilder(faceFeatureBuilder);
    }

    @Override
    public void exit() {
        // Sent before super.exit so the system UI broadcast goes out while the app is still
        // running.
        Intent broadcast = new Intent("show.systemui");
        sendBroadcast(broadcast);

        super.exit();
    }

    private final class GetLocationDeptCallback extends HttpWorker.HttpCallback {
        @Override
        public void onFailure(int code, String msg) {
            super.onFailure(code, msg);
            Log.e(TAG, "获取部门id失败： " + msg);
        }

        @Override
        public void onSuccess(String data) {
            super.onSuccess(data);
            if (!StringUtils.isEmpty(data)) {
                // The reply is a JSON array of integers and only the first element is used:
                // "[12,15]" sets classDeptId to 12. Blank data or an empty array leaves the field
                // unchanged and logs an error.
                List<Integer> deptId = JSON.parseArray(data, Integer.class);
                if (deptId != null && deptId.size() > 0) {
                    MyApp.this.classDeptId = deptId.get(0);

                    Log.i(TAG, "部门id：" + classDeptId);

                    return;
                }
            }

            Log.e(TAG, "获取部门id失败: 数据为空");
        }
    }

    /**
     * BACKGROUND mode delivers this event off the main thread, and the HTTP reply later updates
     * classDeptId for faceFilter.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventSchoolIdDeviceIdValid msg) {
        // 获取本班的部门id，用于人脸缓存的过滤
        HttpWorker.getInstance().getLocationDept(DeviceConfigV2.get().getDevice().getLocationId(), new GetLocationDeptCallback());
    }
}
