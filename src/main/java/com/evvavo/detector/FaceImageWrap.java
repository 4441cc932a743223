/*
 * Plain holder for one detected face, filled in by the detection code, with its crop, angle and
 * liveness result.
 */
package com.evvavo.detector;

import android.graphics.Bitmap;

import com.arcsoft.face.Face3DAngle;
import com.arcsoft.face.FaceInfo;

/**
 * 一张检测到的人脸：人脸信息、裁出的人脸图、检测时间，以及活体结果
 */
public class FaceImageWrap {
    public FaceInfo face;
    public Bitmap faceImage;
    /**
     * Set once, when the object is built, in epoch milliseconds.
     */
    public long ts = System.currentTimeMillis();
    public int liveness;
    public Face3DAngle face3DAngle;
}
