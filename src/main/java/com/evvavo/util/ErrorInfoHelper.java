/*
 * Maps numeric error codes from the face engine to Chinese descriptions and formats them for
 * display. The static block fills one shared map when the class loads. message and text both read
 * from that map and fall back to an unknown-error text for codes it lacks.
 */
package com.evvavo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Arcsoft 错误信息帮助类
 */
public class ErrorInfoHelper {
    /**
     * The map is public and mutable. It is filled only by the static block below; the two methods
     * only read it.
     */
    public static Map<Integer, String> arcErrorCode = new HashMap<>();

    static {
        arcErrorCode.put(0, "正确");
        arcErrorCode.put(1, "错误原因不明");
        arcErrorCode.put(2, "无效的参数");
        arcErrorCode.put(3, "引擎不支持");
        arcErrorCode.put(4, "内存不足");
        arcErrorCode.put(5, "状态错误");
        arcErrorCode.put(6, "用户取消相关操作");
        arcErrorCode.put(7, "操作时间过期");
        arcErrorCode.put(8, "用户暂停操作");
        arcErrorCode.put(9, "缓冲上溢");
        arcErrorCode.put(10, "缓冲下溢");
        arcErrorCode.put(11, "存贮空间不足");
        arcErrorCode.put(12, "组件不存在");
        arcErrorCode.put(13, "全局数据不存在");
        arcErrorCode.put(28673, "无效的 AppId");
        arcErrorCode.put(28674, "无效的 SDKkey");
        arcErrorCode.put(28675, "AppId 和 SDKKey 不匹配");
        // This text ends with a newline, so message and text output for 28676 ends with a line
        // break.
        arcErrorCode.put(28676, "SDKKey 和使用的 SDK 不匹配（注意：调用初始化引擎接口时，请确认激活接口传入的参数，并重新激活）\n");
        arcErrorCode.put(28677, "系统版本不被当前 SDK 所支持");
        arcErrorCode.put(73729, "无效的输入内存");
        arcErrorCode.put(73730, "无效的输入图像参数");
        arcErrorCode.put(73731, "无效的脸部信息");
        arcErrorCode.put(73733, "待比较的两个人脸特征的版本不一致");
        arcErrorCode.put(81921, "人脸特征检测错误未知");
        arcErrorCode.put(81922, "人脸特征检测内存错误");
        arcErrorCode.put(81923, "人脸特征检测格式错误");
        arcErrorCode.put(81924, "人脸特征检测参数错误");
        // 81925 is the code LocalFdServer checks for before other extraction failures.
        arcErrorCode.put(81925, "人脸特征检测结果置信度低");
        arcErrorCode.put(86017, "不支持的检测属性");
        arcErrorCode.put(86018, "需要检测的属性未初始化");
        arcErrorCode.put(86019, "待获取的属性未在 process 中处理过");
        arcErrorCode.put(86020, "PROCESS 不支持的检测属性，例如FR，有自己独立的处理函数");
        arcErrorCode.put(86021, "无效的输入图像");
        arcErrorCode.put(86022, "无效的脸部信息");
        arcErrorCode.put(90113, "SDK 激活失败，请打开读写权限");
        arcErrorCode.put(90114, "SDK 已激活");
        arcErrorCode.put(90115, "未激活");
        arcErrorCode.put(90116, "detectFaceScaleVal 不支持");
        arcErrorCode.put(90117, "激活文件与 SDK 类型不匹配，请确认使用的 sdk");
        arcErrorCode.put(90118, "设备不匹配");
        arcErrorCode.put(90119, "唯一标识不合法");
        arcErrorCode.put(90120, "参数为空");
        arcErrorCode.put(90122, "版本不支持");
        arcErrorCode.put(90123, "签名错误");
        arcErrorCode.put(90124, "激活信息保存异常");
        arcErrorCode.put(90125, "唯一标识符校验失败");
        arcErrorCode.put(90126, "颜色空间不支持");
        arcErrorCode.put(90127, "图片宽高不支持，宽度需四字节对齐");
        arcErrorCode.put(90128, "android.permission.READ_PHONE_STATE 权限被拒绝");
        arcErrorCode.put(90129, "激活数据被破坏,请删除激活文件，重新进行激活");
        arcErrorCode.put(90130, "服务端未知错误");
        arcErrorCode.put(90131, "android.permission.INTERNET 权限被拒绝");
        arcErrorCode.put(90132, "激活文件与 SDK 版本不匹配,请重新激活");
        arcErrorCode.put(90133, "设备信息太少，不足以生成设备指纹");
        arcErrorCode.put(90135, "数据校验异常");
        arcErrorCode.put(90136, "传入的 AppId 和 AppKey 与使用的SDK 版本不一致");
        arcErrorCode.put(90137, "短时间大量请求会被禁止请求,30分钟之后解封");
        arcErrorCode.put(94209, "无法解析主机地址");
        arcErrorCode.put(94210, "无法连接服务器");
        arcErrorCode.put(94211, "网络连接超时");
        arcErrorCode.put(94212, "网络未知错误");
    }

    /**
     * message prefixes the code to its description. For example, message(4) returns "错误码：4, 内存不足",
     * and message(99) returns "错误码：99, 未知错误".
     */
    public static String message(int errorCode) {
        if (arcErrorCode.containsKey(errorCode)) {
            return "错误码：" + errorCode + ", " + arcErrorCode.get(errorCode);
        }
        return "错误码：" + errorCode + ", 未知错误";
    }

    /**
     * text returns the bare description without the code prefix; text(99) returns "未知错误".
     */
    public static String text(int errorCode) {
        if (arcErrorCode.containsKey(errorCode)) {
            return arcErrorCode.get(errorCode);
        }
        return "未知错误";
    }
}
