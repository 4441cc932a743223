/*
 * Serves the /device endpoints of the pad's embedded HTTP server. The two USB endpoints find the
 * first mounted flash drive through reflection on StorageManager. getDeviceInfo writes the device
 * MAC and school name there as JSON, and checkDeviceInfo reads a key.cer licence from it and
 * checks its type, MAC and deadline. getFaceList pages the cached users, filtered by keyword, and
 * attaches each user's cached face image and version. The other methods send a quit broadcast and
 * end the process, start frpc, post a face-capture event, clear expired face data, or return a
 * file as Base64.
 */
package link.qingzhou.pad.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import link.qingzhou.andserver.error.BusinessException;
import link.qingzhou.andserver.error.EmBussinessError;
import link.qingzhou.andserver.model.ListFormUtils;
import link.qingzhou.andserver.model.PageRequest;
import link.qingzhou.andserver.response.CommonReturnType;
import link.qingzhou.common.cache.CacheManager;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.dto.SchoolInfo;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.eventbus.EventCaptureResult;
import link.qingzhou.common.utils.DeviceUtils;
import link.qingzhou.common.utils.FrpcUtil;
import link.qingzhou.common.utils.ImageUtil;
import link.qingzhou.facepass.FacePassSDK;
import link.qingzhou.pad.MyApp;
import link.qingzhou.pad.model.UserFaceVO;
import link.qingzhou.pad.model.UserInfoFaceVO;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备接口
 */
public class DeviceController {
    /**
     * Log tag used by the entry logs below.
     */
    public static String TAG = "DeviceController";

    /**
     * <b>URI：</b> /device/getDeviceInfo<br/>
     * <b>描述：</b> 获取设备（pad）信息<br/>
     */
    public CommonReturnType getDeviceInfo() {
        Log.d(TAG, "进入接口调用====>getDeviceInfo");
        // Resolved before the try block, so a missing drive escapes as a BusinessException rather
        // than becoming the FAIL result below.
        String usbPath=getUsbPath();

        // The name is the current epoch milliseconds plus .json, so repeated calls normally write
        // new files instead of overwriting an earlier one.
        String fileName = System.currentTimeMillis() + ".json";

        //创建文件
        Map<String, String> map=new HashMap<>();
        try {
            SchoolInfo schoolInfo= DeviceConfigV2.get().getSchoolInfo();
            map.put("mac", DeviceUtils.getMac());
            map.put("schoolName", schoolInfo.getDeptName());
            // Any failure here, including a null school info or a write error, returns FAIL with
            // the exception message appended.
            FileUtil.writeString(JSON.toJSONString(map),usbPath+"/"+fileName,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return CommonReturnType.failWith(CommonReturnType.FAIL, "写入设备信息失败: " + e.getMessage());
        }
        return CommonReturnType.success();

    }

    /**
     * <b>URI：</b> /device/checkDeviceInfo<br/>
     * <b>描述：</b> 检验设备（pad）信息<br/>
     */
    public CommonReturnType checkDeviceInfo() {
        Log.d(TAG, "进入接口调用====>checkDeviceInfo");
        String usbPath=getUsbPath();
        //读取文件
        File file=new File(usbPath+"/"+"key.cer");
        if(!file.exists()){
            return CommonReturnType.failWith( EmBussinessError.DEVICE_5_ERROR);
        }
        DeviceUtils.DeviceAccreditBody body = DeviceUtils.analysis(FileUtil.readUtf8String(file));
        // The licence passes only if it parses, has type 2, and its first listed MAC equals this
        // device's MAC; any further MACs in the list are not checked.
        if(body==null||!body.getType().equals(2)||CollUtil.isEmpty(body.getMac())
                ||!body.getMac().get(0).equals( DeviceUtils.getMac())){
            return CommonReturnType.failWith( EmBussinessError.DEVICE_3_ERROR);
        }
        String deadline = body.getDeadline();

        DateTime parse;
        try {
            // The deadline must match yyyyMMdd; anything that fails to parse gives DEVICE_2_ERROR.
            parse = DateUtil.parse(deadline, "yyyyMMdd");
        } catch (Exception e) {
           return CommonReturnType.failWith( EmBussinessError.DEVICE_2_ERROR);
        }

        // The deadline parses to midnight at the start of its day, so the licence counts as
        // expired (DEVICE_4_ERROR) from that midnight on, not after the day ends.
        if (DateUtil.compare(parse, new Date()) < 0) {
            return CommonReturnType.failWith( EmBussinessError.DEVICE_4_ERROR);
        }
        return CommonReturnType.success();

    }

    /**
     * Takes the first flash drive found; with none mounted it throws BusinessException
     * DEVICE_6_ERROR instead of returning null.
     */
    private String getUsbPath() {
        List usbStorageMounted = isUsbStorageMounted(MyApp.getAppContext());
        if(usbStorageMounted==null||usbStorageMounted.size()==0){
            throw new BusinessException(EmBussinessError.DEVICE_6_ERROR);
        }
        return (String) usbStorageMounted.get(0);
    }

    /**
     * 获取已挂载U盘的路径
     *
     * @param context
     * @return 已挂载U盘的路径列表
     */

    public List isUsbStorageMounted(Context context) {
        // Never returns null: a reflection failure is printed and the paths gathered so far are
        // returned, possibly none.
        List<String> usbPathList = new ArrayList<>();
        try {
            StorageManager mStorageManager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            Class storageManagerClazz = StorageManager.class;
            Method getVolumeList = storageManagerClazz.getMethod("getVolumeList");
            // The volume array is fetched twice. Labels are read from this first copy and paths
            // and states from the second, matched by the same index i.
            Object storageVolumeElement = getVolumeList.invoke(mStorageManager);// 得到数组对象

            getVolumeList.setAccessible(true);


            Object[] storeageVolumes = (Object[]) getVolumeList.invoke(mStorageManager);// 得到数组对象

            /*得到StorageVolume类的 getUserLabel方法*/
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method method_getUserLabel = volumeClass.getMethod("getUserLabel");


            if (storeageVolumes != null) {
                for (int i = 0; i < storeageVolumes.length; i++) {
                    String storeagePath = null;// 存储卡的路径
                    String state = null;// 存储卡挂载状态
                    String lable = null;

                    // A failure on one volume, such as a null label, is printed and skips only
                    // that volume.
                    try {
                        /*获取StorageVolume实例的类*/
                        Class<?> storageVolumeClass = storeageVolumes[i].getClass();

                        /*通过上面对象得到具体方法*/
                        Method getPath = storageVolumeClass.getMethod("getPath");
                        Method isRemovable = storageVolumeClass.getMethod("isRemovable");

                        Method getVolumeState = storageVolumeClass.getMethod("getState");

                        storeagePath = (String) getPath.invoke(storeageVolumes[i]);// 得到存储卡的路径
                        boolean isRemove = (boolean) isRemovable.invoke(storeageVolumes[i]);// 判断是否是可移动存储
                        state = (String) getVolumeState.invoke(storeageVolumes[i]);// 得到挂载状态

                        lable = (String) method_getUserLabel.invoke(Array.get(storageVolumeElement, i));// 得到存储卷的标签

                        /*可移动、已挂载且标签含flash的视为U盘*/
                        if (isRemove && "mounted".equalsIgnoreCase(state)&&lable.toLowerCase().contains("flash")) {
                            // The label is lowercased before the test, so "FLASH" and "Flash" both
                            // qualify. The state must equal "mounted" ignoring case, so a state
                            // such as "mounted_ro" is left out.
                            usbPathList.add(getCorrectPath(storeagePath));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return usbPathList;
    }

    /**
     * 路径名含 USB_DISK 且其下只有一个子目录时，返回该子目录的路径
     *
     * @param path
     * @return path
     */
    private String getCorrectPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Takes the last path segment after File.separator; for a path ending in a separator
            // it is empty, and the path is returned unchanged.
            String name = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
            // Only these two exact casings match; a segment like Usb_Disk is left as it is.
            if (!TextUtils.isEmpty(name) && (name.contains("USB_DISK") || name.contains("usb_disk"))) {
                File file = new File(path);

                // Example: a folder USB_DISK2 whose only entry is folder part1 yields part1's
                // absolute path. Two or more entries, or a single file, keep the original path.
                if (file.exists() && file.listFiles().length == 1) {
                    File[] files = file.listFiles();
                    if (files[0].isDirectory()) {
                        return files[0].getAbsolutePath();
                    }
                }
            }
        }
        return path;
    }

    /**
     * <b>URI：</b> /device/getFaceList<br/>
     * <b>描述：</b> 获取校验人员列表<br/>
     */
    public CommonReturnType getFaceList(PageRequest pageRequest) {
        int pageNum = pageRequest.getPageNum();
        int pageSize = pageRequest.getPageSize();
        String userName = pageRequest.getKeyword();
        UserFaceVO userFaceVO = new UserFaceVO();
        // Both caches are read as raw lists and cast. A missing cache becomes an empty list, so
        // the endpoint still answers, with zero counts.
        List<UserInfoCache> userInfoCacheList = (List<UserInfoCache>) CacheManager.get().getCache("user");
        if (userInfoCacheList == null) {
            userInfoCacheList = new ArrayList<>();
        }
        if(!TextUtils.isEmpty(userName)){
            // The keyword match is a case-sensitive substring test on each user's getUserInfo
            // text.
            userInfoCacheList = userInfoCacheList.stream().filter((e) -> {
                return e.getUserInfo().contains(userName);
            }).collect(Collectors.toList());
        }
        List<FaceFeatureCache> faceFeatureCaches = (List<FaceFeatureCache>) CacheManager.get().getCache("face");
        if(faceFeatureCaches==null){
            faceFeatureCaches = new ArrayList<>();
        }
        if(faceFeatureCaches!=null){
            List<UserInfoCache> finalUserInfoCacheList = userInfoCacheList;
            // Keeps only face entries whose userId equals the id of a user left after keyword
            // filtering, so the face count follows the search.
            faceFeatureCaches = faceFeatureCaches.stream().filter((u)->{
                for(UserInfoCache userInfoCache:finalUserInfoCacheList){
                    if(userInfoCache.getId()==u.getUserId()){
                        return true;
                    }
                }
                return false;
            }).collect(Collectors.toList());
        }

        // Paging runs on the filtered list, and pageNum and pageSize go to ListFormUtils
        // unchanged.
        List<UserInfoCache> pageList = ListFormUtils.getPageList(userInfoCacheList, pageNum, pageSize, userInfoCacheList.size());
        List<UserInfoFaceVO> list = pageList.stream().map((item) -> {
            UserInfoFaceVO userInfoFaceVO = new UserInfoFaceVO();
            userInfoFaceVO.setId(item.getId());
            userInfoFaceVO.setName(item.getName());

            userInfoFaceVO.setDeptName(item.getDeptName());
            userInfoFaceVO.setSchoolCardNum(item.getSchoolCardNum());
            return userInfoFaceVO;
        }).collect(Collectors.toList());

        for(UserInfoFaceVO userInfoFaceVO:list){
            // Each user on the page gets the image and version of the first matching face entry;
            // users without one keep those fields unset.
            Optional<FaceFeatureCache> findFirst = faceFeatureCaches.stream().filter((u) -> {
                return userInfoFaceVO.getId() == u.getUserId();
            }).findFirst();
            if(findFirst.isPresent()){
                FaceFeatureCache faceFeatureCache = findFirst.get();
                userInfoFaceVO.setUserFaceImg(faceFeatureCache.getUserFaceImg());
                userInfoFaceVO.setVer(faceFeatureCache.getVer());
            }


        }


        userFaceVO.setPageNum(pageRequest.getPageNum());
        userFaceVO.setPageSize(pageRequest.getPageSize());
        userFaceVO.setTotalSize(userInfoCacheList.size());
        // Ceiling division: 23 users with pageSize 10 give (23 + 9) / 10 = 3 pages. A pageSize of
        // zero throws ArithmeticException.
        userFaceVO.setTotalPages((userInfoCacheList.size() + pageSize - 1) / pageSize);
        userFaceVO.setContent(list);

        userFaceVO.setUserCount(userInfoCacheList.size());
        // Counts face entries rather than distinct users, so a user with two entries counts twice.
        userFaceVO.setUserFaceCount(faceFeatureCaches.size());
        return CommonReturnType.create(userFaceVO);
    }

    /**
     * <b>URI：</b> /device/exit<br/>
     * <b>描述：</b> 关闭程序<br/>
     */
    public void exit() {
        Intent exit_intent = new Intent("link.qingzhou.action.QUIT");
        exit_intent.addFlags(16777216);
        // The broadcast is sent before System.exit(0), which ends the process right after.
        MyApp.getAppContext().sendBroadcast(exit_intent);
        Log.d(TAG, "responseData: link.qingzhou.action.QUIT");
        System.exit(0);
    }

    /**
     * <b>URI：</b> /device/frp<br/>
     * <b>描述：</b> 开启frp<br/>
     */
    public void frp() {
        // Delegates to FrpcUtil with the application context and returns nothing to the caller.
        FrpcUtil.startShell(MyApp.getAppContext());
    }

    /**
     * <b>URI：</b> /device/showFaceDialog<br/>
     * <b>描述：</b> 通过eventbus通知显示采集人脸窗口<br/>
     */
    public void showFaceDialog() {
        // The event carries the path DCIM/myPicture.jpg under external storage, and subscribers to
        // EventCaptureResult on the default bus act on it.
        EventBus.getDefault().post(new EventCaptureResult(Environment.
                getExternalStorageDirectory() + "/DCIM/myPicture.jpg"));
    }

    public void cleanExpireData() {
        FacePassSDK.get().cleanExpireData();
    }

    public CommonReturnType getBase64(String filePath) {
        // The path is used as given, and the response echoes its absolute form next to the Base64
        // text from ImageUtil.
        File imgFile= new File(filePath);
        JSONObject data = new JSONObject();
        data.put("filePath",imgFile.getAbsolutePath());
        data.put("base64",ImageUtil.getFileBase64(imgFile));
        return CommonReturnType.create(data);

    }
}
