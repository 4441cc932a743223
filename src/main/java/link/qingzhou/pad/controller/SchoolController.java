/*
 * Backs the school and device-registration HTTP routes. It reads school, device and location data
 * from DeviceConfigV2 and shared preferences, queries the remote service through HttpWorker, and
 * registers or updates this device in the cloud. updateSystemConfig blocks the calling thread
 * until the asynchronous update callback signals a result or 60 seconds pass, and turns a
 * rejection or timeout into a BusinessException for the caller.
 */
package link.qingzhou.pad.controller;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import link.qingzhou.andserver.error.BusinessException;
import link.qingzhou.andserver.response.CommonReturnType;
import link.qingzhou.common.config.ConfigUtil;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.DeviceDo;
import link.qingzhou.common.dto.SchoolInfo;
import link.qingzhou.common.eventbus.EventRegisteDeviceSuccess;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.DeviceUtils;
import link.qingzhou.common.utils.PackageUtil;
import link.qingzhou.common.utils.SharedPreferencesUtils;
import link.qingzhou.common.utils.ToastUtils;
import link.qingzhou.pad.MyApp;
import link.qingzhou.pad.model.SchoolConfig;
import link.qingzhou.pad.model.SchoolVO;

import org.greenrobot.eventbus.EventBus;

public class SchoolController {

    private static String TAG = "SchoolController";

    /*获取学校信息*/
    public CommonReturnType info() {
        SchoolInfo schoolInfo = DeviceConfigV2.get().getSchoolInfo();
        DeviceDo device = DeviceConfigV2.get().getDevice();
        SchoolVO schoolVO = new SchoolVO();
        // With no stored school info, an empty SchoolVO is returned, and no device or preference
        // data is read.
        if (schoolInfo != null) {
            schoolVO.setSchoolId(schoolInfo.getId());
            schoolVO.setId(schoolInfo.getId());
            schoolVO.setSchoolName(schoolInfo.getDeptName());
            schoolVO.setLocation(device.getLocationId());

            SchoolConfig schoolConfig = new SchoolConfig();
            schoolConfig.setLocationId(device.getLocationId());

            SharedPreferences sharedPreferences = SharedPreferencesUtils.get(MyApp.getAppContext());
            // An empty string is used when no location name has been saved.
            String locationName = sharedPreferences.getString("locationName", "");
            schoolConfig.setLocationName(locationName);

            schoolVO.setSchoolConfig(schoolConfig);
        }
        return CommonReturnType.create(schoolVO);
    }

    /*获取k12接口地址*/
    public CommonReturnType getK12Api() {
        // The value is stored under the key "servier", the same key updateDeviceCloud writes.
        String k12Api = DeviceConfigV2.get().getString("servier");
        return CommonReturnType.create(k12Api);
    }

    /*获取位置信息*/
    public CommonReturnType getLocation(String locationCode) {
        String location = HttpWorker.getInstance().getLocation(locationCode);
        // fastjson parses the raw response into whatever JSON structure it holds, and that
        // structure goes into the result.
        Object entry = JSON.parse(location);
        return CommonReturnType.create(entry);
    }

    /*获取学校列表*/
    public CommonReturnType getK12School(String locationCode, String pageInfo) {
        // locationCode must be a decimal integer; other text makes Integer.valueOf throw
        // NumberFormatException before any request is made.
        String schoolInfo = HttpWorker.getInstance().getSchoolInfo(Integer.valueOf(locationCode));
        Object entry = JSON.parse(schoolInfo);
        return CommonReturnType.create(entry);
    }

    /*更新配置注册设备*/
    public CommonReturnType updateSystemConfig(String api, SchoolConfig config) {
        // success is returned only if updateDeviceCloud finishes without throwing; its
        // BusinessExceptions reach the caller unchanged.
        updateDeviceCloud(config);
        return CommonReturnType.success();
    }


    private void updateDeviceCloud(final SchoolConfig config) {
        Log.d(TAG, "start saveConfig");
        final Map<String, ValueWrapper> values = new HashMap<>();
        ValueWrapper<String> valueWrapper = new ValueWrapper<>(config.getBaseApi());
        values.put("servier", valueWrapper);
        final int deviceId = ConfigUtil.getDeviceId();
        final DeviceDo deviceDo = new DeviceDo();
        // A device id of 0 means no id is known, so the DTO is sent without one and the callback
        // treats the call as a new registration instead of an update.
        if (deviceId != 0) {
            deviceDo.setId(deviceId);
        }

        final DeviceConfigV2 deviceConfig = DeviceConfigV2.get();

        // This check runs before setConfig, so a missing location leaves the stored config
        // untouched.
        if (config.getLocationId() == 0) {
            ToastUtils.show("没有配置位置信息");
            throw new BusinessException("没有配置位置信息");
        }
        // The new "servier" value must be in the config before jsonString() is taken below, so the
        // uploaded config includes it.
        deviceConfig.setConfig(values);

        deviceDo.setBasePackageVersion(PackageUtil.getVersionName(MyApp.getAppContext()));
        deviceDo.setBasePackageName(MyApp.getAppContext().getPackageName());
        deviceDo.setConfig(deviceConfig.jsonString());
        deviceDo.setInstallTime(new Date());
        deviceDo.setIp(DeviceUtils.getActiveIpAddress(MyApp.getAppContext()));
        deviceDo.setMac(DeviceUtils.getMac());
        deviceDo.setSn(DeviceUtils.getSn());
        deviceDo.setManufacture(Build.MANUFACTURER);
        deviceDo.setModel(Build.MODEL);
        deviceDo.setLocationId(config.getLocationId());

        // 云端拒绝时的提示，返回给调用方
        final String[] failure = new String[1];
        // One count is enough because each callback path counts down exactly once.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        HttpWorker.getInstance().updateDeviceInfo((int)config.getSchoolId(), deviceDo, new HttpWorker.HttpCallback() {

            @Override
            public void onSuccess(String responseData) {

                Log.d(TAG, "responseData: " + responseData);

                if (deviceId != 0) {
                    ToastUtils.show("设备更新配置成功, 重启后生效。");
                    //从云端加载配置
                    DeviceConfigV2.get().loadConfigFromCloud(MyApp.getAppContext());
                } else {
                    ToastUtils.show("设备注册成功，重启后生效。");
                    //从云端加载配置
                    DeviceConfigV2.get().loadConfigFromCloud(MyApp.getAppContext());
                    EventBus.getDefault().post(new EventRegisteDeviceSuccess());
                }
                countDownLatch.countDown();
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                failure[0] = (deviceId != 0 ? "设备更新配置失败:" : "设备注册失败: ") + msg;
                ToastUtils.show(failure[0]);
                countDownLatch.countDown();
            }
        });
        //等待回调结果，最多60秒
        try {
            // On a 60-second timeout, BusinessException is thrown even if a callback arrives
            // later.
            if (!countDownLatch.await(60, TimeUnit.SECONDS)) {
                Log.e(TAG, "request time out");
                throw new BusinessException("请求超时,请重试");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and execution falls through to the failure check, so
            // if no failure was recorded the method returns normally.
            Thread.currentThread().interrupt();
        }
        // A rejection from onFailure becomes the exception thrown to the HTTP caller, carrying the
        // same text shown in the toast.
        if (failure[0] != null) {
            throw new BusinessException(failure[0]);
        }
    }
}
