/*
 * Picks the largest detected face by box area, for example the person nearest the camera.
 */
package com.evvavo.util;

import com.arcsoft.face.FaceInfo;

import java.util.List;

public class TrackUtil {

    /** 人脸框面积最大的人脸的下标，列表为空时为 -1 */
    public static int findMaxFace(List<FaceInfo> faceInfos) {
        int index = -1;
        int maxArea = -1;
        for (int i = 0; i < faceInfos.size(); i++) {
            int area = faceInfos.get(i).getRect().width() * faceInfos.get(i).getRect().height();
            // The strict > keeps the first face when areas tie. For areas [100, 400, 400] the
            // result is 1. Starting maxArea at -1 lets a zero-area box still be chosen.
            if (area > maxArea) {
                maxArea = area;
                index = i;
            }
        }
        return index;
    }
}
