/*
 * Names the string commands passed between the embedded page's JavaScript and the Java host, in
 * one group for page-to-Java messages and one for Java-to-page messages. Small nested holder
 * classes carry the arguments for several of these commands. The class sends nothing itself: it
 * only defines the names and the value holders, which are plain beans with getters and setters and
 * no other logic.
 */
package link.qingzhou.common.web;

import link.qingzhou.common.dto.DeviceDo;
import link.qingzhou.common.dto.SchoolInfo;
import link.qingzhou.common.dto.UserInfoCache;

/**
 * JS-JAVA的通信协议
 * JavacallJsCmd 接口上下(Java)层协议
 * 用于JAVA通知JS的命令消息与参数
 */
public class JJProtocol {
    /**
     * JsCallJava 接口通信协议 - JS通知JAVA的命令消息与参数
     * 人脸头像抓图结果返回
     */
    public static final String JSCALL_CAPTURE_RESULT = "captureResult";
    /**
     * 人脸认证结果返回
     */
    public static final String JSCALL_VERIFY_RESULT = "verifyResult";
    /**
     * 识别验证打卡
     */
    public static final String JSCALL_CHECKIN = "checkin";
    /**
     * PC配置属性
     */
    public static final String JSCALL_CONFIG = "config";
    /**
     * Sits among the page-to-Java commands; IotPackage, with its cmd and data strings, is the
     * holder whose header names the IoT exchange.
     */
    public static final String JSCALL_IOT = "iot";
    /**
     * 前端通知后台有操作，停止后台倒计时
     */
    public static final String JSCALL_OPERATION = "notifyOperation";
    /**
     * 前端通知后台无操作，启动后台倒计时
     */
    public static final String JSCALL_NO_OPERATION = "notifyNoOperation";

    /**
     * JavaCallJs 接口通信协议
     *
     * JAVA通知JS的命令消息与参数
     */

    /**
     * TTS语音
     */
    public static final String JAVACALL_TTS = "tts";
    /**
     * 临时相机预览图片
     */
    public static final String JAVACALL_CAMERA_PRE = "cameraPreviewTemp";
    /**
     * 相机预览图片
     */
    public static final String JAVACALL_CAMERA_SRC = "cameraPreviewSrc";
   /**
     * 临时视频帧图片（根据帧率不定时更新）
     */
    public static final String JAVACALL_VIDEO_PRE = "videoTemp";
    /**
     * 视频帧图片（在识别验证过程中每隔xx秒更新一次）
     */
    public static final String JAVACALL_VIDEO_SRC = "videoSrc";
    /**
     * 人脸抓图（人脸1V1验证中使用）
     */
    public static final String JAVACALL_CAPTURE = "capture";
    /**
     * 识别验证打卡
     */
    public static final String JAVACALL_VERIFY_USER = "verifyUser";
    /**
     * 进门打开广播
     */
    public static final String JAVACALL_SHOW_CHECKIN = "showCheckin";
    /**
     * 进出状态上报
     */
    public static final String JAVACALL_ENTRY_REPORT = "entryReport";
    /**
     * javascript初始化完成
     */
    public static final String JAVACALL_JS_INIT_DONE = "jsInitDone";
    /**
     * 调转应用
     */
    public static final String JAVACALL_JUMP_APP = "jumpApp";
    /**
     * 打开系统设置
     */
    public static final String JAVACALL_OPEN_SETTINGS = "openSettings";


    /**
     * O:jsCallJava - verifyResult
     */
    public static class OnUserReq{

        /**
         * The two named values for type: face for a face-recognition request and rfid for a card
         * read. The constructor and setType still accept any string.
         */
        public final static String TYPE_FACE = "face";
        public final static String TYPE_RFID = "rfid";


        /**
         * Fields are package-private, so code in this package can read them directly without the
         * getters.
         */
        String type;
        UserInfoCache userInfo;

        /**
         * Stores both arguments as given, with no check for null.
         */
        public OnUserReq(String type, UserInfoCache userInfo) {
            this.type = type;
            this.userInfo = userInfo;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public UserInfoCache getUserInfo() {
            return userInfo;
        }

        public void setUserInfo(UserInfoCache userInfo) {
            this.userInfo = userInfo;
        }
    }


    /**
     * O:jsCallJava - entryReport
     */
    public static class OnEntryReport{

        /**
         * There is no explicit constructor, so a report made with the default one starts with
         * comment null and stateDictId, deviceId and userId all 0 until the setters run.
         */
        String comment;
        int stateDictId;
        int deviceId;
        int userId;

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public int getStateDictId() {
            return stateDictId;
        }

        public void setStateDictId(int stateDictId) {
            this.stateDictId = stateDictId;
        }

        public int getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(int deviceId) {
            this.deviceId = deviceId;
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }
    }

    /**
     * O:jsCallJava - config
     */
    public static class ConfigPackage{

        /**
         * Bundles the device record, the school information and a raw configuration string into
         * one argument for the config command.
         */
        DeviceDo deviceDo;
        SchoolInfo schoolInfo;
        String configStr;

        /**
         * Keeps the given references as they are, so a later change to the passed DeviceDo or
         * SchoolInfo is seen through this package.
         */
        public ConfigPackage(DeviceDo deviceDo, SchoolInfo schoolInfo, String configStr) {
            this.deviceDo = deviceDo;
            this.schoolInfo = schoolInfo;
            this.configStr = configStr;
        }

        public String getConfigStr() {
            return configStr;
        }

        public void setConfigStr(String configStr) {
            this.configStr = configStr;
        }

        public DeviceDo getDeviceDo() {
            return deviceDo;
        }

        public void setDeviceDo(DeviceDo deviceDo) {
            this.deviceDo = deviceDo;
        }

        public SchoolInfo getSchoolInfo() {
            return schoolInfo;
        }

        public void setSchoolInfo(SchoolInfo schoolInfo) {
            this.schoolInfo = schoolInfo;
        }
    }

    /**
     * O:javaCallJs - JumpApp
     */
    public static class JumpAppPar{

        /**
         * Only the default constructor exists, so both names stay null until setClzName and
         * setPkgName are called.
         */
        String clzName;
        String pkgName;

        public void setClzName(String clzName) {
            this.clzName = clzName;
        }

        public String getClzName() {
            return clzName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getPkgName() {
            return pkgName;
        }
    }

    /**
     * O:javaCallJs - Iot
     */
    public static class IotPackage{

        /**
         * Pairs a command string with its data string; the constructor sets both, and the setters
         * can replace either one later.
         */
        String cmd;
        String data;

        public IotPackage(String cmd, String data) {
            this.cmd = cmd;
            this.data = data;
        }

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }


}
