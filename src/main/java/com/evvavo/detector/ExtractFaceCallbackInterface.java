/*
 * Callback that receives the cached info of a matched face, together with the request's random id.
 */
package com.evvavo.detector;

import link.qingzhou.common.dto.SimpleFaceInfo;

/**
 * 人脸比对的结果回调；randomId 为 "faceId-发送时间"
 */
public interface ExtractFaceCallbackInterface {
    void onUserFound(SimpleFaceInfo simpleFaceInfo, String randomId);
}
