/*
 * Finds faces in a Bitmap or an NV21 frame and fills the caller's list with one wrapper per
 * accepted face, holding the face box and a crop around it, plus liveness for NV21 frames when
 * asked. init must run first, because it builds the engine pool over FaceEngineFactory and the
 * NV21 converter that both paths use. Each call clears the list, borrows an engine, detects,
 * optionally keeps only the biggest face, and returns the same list. The factory reads device
 * config whenever it creates an engine, and it can switch detectMode to image mode, which makes
 * the Bitmap path number faces from the shared faceId counter.
 */
package com.evvavo.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.Face3DAngle;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.LivenessInfo;
import com.arcsoft.face.LivenessParam;
import com.evvavo.detector.FaceImageWrap;
import com.evvavo.util.ErrorInfoHelper;
import com.evvavo.util.TrackUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import link.qingzhou.arclib.FaceEngineUtil;
import link.qingzhou.common.Constant;
import link.qingzhou.common.ContextWraper;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.QLog;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.utils.ImageUtil;
import link.qingzhou.common.utils.NV21ToBitmapUtil;
import link.qingzhou.common.utils.ObjectPool;

/**
 * Runs face detection with FaceEngine instances borrowed from an ObjectPool. Every path that
 * acquires an engine hands it back in finally, except a detection failing with code 5, which
 * uninitialises the engine and takes it out of the pool.
 */
public class FaceEngineServiceImpl {
    private static final String TAG = "FaceEngineServiceImpl";

    //人脸检测引擎 默认视频模式
    long detectMode = FaceFeatureBuilder.ASF_DETECT_MODE_VIDEO;
    /**
     * Stays null until init, so a detect call made before init fails inside acquire.
     */
    private ObjectPool detectFaceObjectPool;
    /**
     * faceScale and maxFaceNum are read once, when this service is constructed, and every engine
     * the pool creates uses them.
     */
    private ObjectPool.Factory mDetectFactory = new FaceEngineFactory(
            DeviceConfigV2.get().getInt("faceScale"), DeviceConfigV2.get().getInt("maxFaceNum")
    );
    NV21ToBitmapUtil nv21ToBitmapUtil;
    /**
     * The Bitmap path treats a null result as no engine being available.
     */
    FaceEngine acquire(ObjectPool pool) {
        return (FaceEngine) pool.acquire(FaceEngine.class);
    }

    /**
     * The engine is released to the pool first; with forceClear it is then uninitialised and
     * removed through clear, so later acquires do not get it back.
     */
    void returnObject(ObjectPool pool, FaceEngine engine, boolean forceClear) {
        pool.release(engine);
        if (forceClear) {
            Log.d(TAG, "face engine  clear engine: " + forceClear);

            engine.unInit();
            pool.clear(engine);
        }
    }

    void returnObject(ObjectPool pool, FaceEngine engine){
        returnObject(pool, engine, false);
    }

    public void init(Context context) {
        detectFaceObjectPool = new ObjectPool(mDetectFactory);
        nv21ToBitmapUtil = new NV21ToBitmapUtil(context);
    }


    /**
     * Shared across calls and incremented only in image detect mode, so faces keep getting
     * increasing ids from one frame to the next.
     */
    int faceId = 0;

    /**
     * Converts the bitmap to BGR24 for detection, then drops any face whose box runs more than 20%
     * of its size past an image edge, and crops each remaining face from the bitmap with a 0.2
     * margin.
     */
    public List<FaceImageWrap> detectFacesImage(Bitmap bm, List<FaceImageWrap> images, boolean onlyBiggest, boolean checkLive) {
        QLog.d("face-detect-fail", "detectFacesAll start");
        // The caller's list is cleared and reused; most return paths hand back this same object.
        images.clear();
        FaceEngine faceEngine = null;
        try {
            faceEngine = acquire(detectFaceObjectPool);
            // Returns a new empty list here, not the caller's cleared list.
            if(faceEngine == null) {
                return new ArrayList<>();
            }
            QLog.i("engine-main", "use engine: " + faceEngine.hashCode()
                  + ", thread: " + Thread.currentThread().getId());
            List<FaceInfo> faceInfos = new ArrayList<>();
            long t = System.currentTimeMillis();
            int code = faceEngine.detectFaces(
                    ImageUtil.bitmapToBgr(bm),
                    bm.getWidth(),
                    bm.getHeight(),
                    FaceEngine.CP_PAF_BGR24, faceInfos);
            if (code != ErrorInfo.MOK) {
                // Code 5 uninitialises this engine through forceClear, and finally must not hand it
                // back. Any other failure code leaves the engine in the pool and returns the empty
                // list.
                if (code == 5) {
                    QLog.e("face-detect-fail", "engine error");
                    returnObject(detectFaceObjectPool, faceEngine, true);
                    faceEngine = null;
                } else {
                    QLog.e("face-detect-fail", "engine error, code: " + code);
                    return images;
                }
            } else {
                if (faceInfos.size() == 0) {
                    QLog.e("face-detect-fail", "detect no face");
                    return images;
                }
                // With onlyBiggest, start is the index of the biggest face, so the loop below runs
                // for that index alone.
                int start = 0;
                if (onlyBiggest) {
                    start = TrackUtil.findMaxFace(faceInfos);
                }
                // For example, with three faces and the biggest at index 2, onlyBiggest runs only
                // i = 2; without it, i goes from 0 to 2.
                for (int i = start; onlyBiggest ? (i == start) : i < faceInfos.size(); i++) {
                    FaceImageWrap item = new FaceImageWrap();
                    FaceInfo faceInfo = faceInfos.get(i);
                    // 校验人脸框是否完整
                    boolean valid = checkBoxValid(faceInfo.getRect(), bm.getWidth(), bm.getHeight(), 0.2f);
                    if (!valid) {
                        QLog.e("face-detect-fail", "detect-face, 人脸框不完整 ");
                        continue;
                    }
                    item.faceImage = ImageUtil.imageCropBigger(bm, faceInfo.getRect(), 0.2f);
                    item.face = faceInfo;
                    images.add(item);
                    // In image mode each kept face gets the next faceId value; in video mode the
                    // id the engine set is logged unchanged.
                    if(detectMode == FaceFeatureBuilder.ASF_DETECT_MODE_IMAGE) {
                        faceInfo.setFaceId(faceId++);
                    }
                    QLog.i("face-detect", t + ", found faceId: " + faceInfo.getFaceId());
                }
                return images;
            }
            // Reached only after code 5, so that case returns null, not the list.
            return null;
        } catch (Exception e) {
            QLog.e("face-detect-fail", "exception: " + e.getMessage());
            e.printStackTrace();
            // An exception during the loop returns whatever faces were added before it.
            return images;
        } finally {
            if (faceEngine != null) {
                returnObject(detectFaceObjectPool, faceEngine);
            }
        }

    }
    
    /**
     * Detects faces in the NV21 frame and, when checkLive is set, runs liveness on each face on
     * its own before cropping it from a bitmap that is converted once per call.
     */
    public List<FaceImageWrap> detectFacesImage(byte[] nv21, int width, int height, List<FaceImageWrap> images, boolean onlyBiggest, boolean checkLive) {
        images.clear();
        FaceEngine faceEngine = null;
            try {
                faceEngine = acquire(detectFaceObjectPool);
                // 检测NV21图像中的人脸
                List<FaceInfo> faceInfos = new ArrayList<>();
                int code = faceEngine.detectFaces(
                        nv21,
                        width,
                        height,
                        FaceEngine.CP_PAF_NV21, faceInfos);
                // Code 5 uninitialises the engine, which finally then skips, and returns early. Any
                // other non-zero code just returns the empty list.
                if(code == 5) {
                    logEngineError("detectFaces", code);
                    returnObject(detectFaceObjectPool, faceEngine, true);
                    faceEngine = null;
                    return images;
                } else if(code != 0) {
                    logEngineError("detectFaces", code);
                    return images;
                }
                // Returning before the conversion means no bitmap is made for a frame with no
                // faces.
                if (faceInfos.size() == 0) {
                    return images;
                }
                int start = 0;
                if(onlyBiggest) {
                    start = TrackUtil.findMaxFace(faceInfos);
                }
                Bitmap bitmap = nv21ToBitmapUtil.nv21ToBitmap(nv21, width, height);
                // Same face selection as the Bitmap path: with onlyBiggest, only the index of the
                // biggest face.
                for(int i = start; onlyBiggest? (i == start): i < faceInfos.size(); i++) {
                    FaceInfo faceInfo = faceInfos.get(i);
                    FaceImageWrap item = new FaceImageWrap();
                    if(checkLive) {
                        // 对当前人脸做活体检测
                        int processCode = faceEngine.process(nv21,
                                width,
                                height,
                                FaceEngine.CP_PAF_NV21,
                                Arrays.asList(faceInfo),
                                FaceEngine.ASF_LIVENESS);
                        // A failed process or getLiveness call skips this face, so it is left out
                        // of the list and not added without liveness.
                        if(processCode != 0) {
                            logEngineError("process", processCode);
                            continue;
                        }

                        // A list of this call's own, so concurrent calls on pooled engines don't
                        // share it.
                        List<LivenessInfo> livenessInfos = new ArrayList<>();
                        int liveCode = faceEngine.getLiveness(livenessInfos);
                        if (liveCode != 0){
                            logEngineError("getLiveness", liveCode);
                            continue;
                        }

                        // process was given only this face, so the first entry is its liveness.
                        if(livenessInfos.size() > 0) {
                            item.liveness = livenessInfos.get(0).getLiveness();
                        }
                        if(face3DAngleList.size() > 0) {
                            item.face3DAngle = face3DAngleList.get(0);
                        }
                    }
                    // Crops around a copy of the face box with a 0.2 margin; unlike the Bitmap
                    // path, boxes are not checked against the image edges here.
                    item.faceImage = ImageUtil.imageCropBigger(bitmap, new Rect(faceInfo.getRect()), 0.2f);
                    item.face = faceInfo;
                    images.add(item);
                }
                    // The converted frame is recycled once every crop is made; only the crops and
                    // face boxes go back to the caller.
                    bitmap.recycle();
                    return images;
            } catch (Exception e) {
                e.printStackTrace();
                return images;
            } finally {
                if(faceEngine != null) {
                    returnObject(detectFaceObjectPool, faceEngine);
                }
            }

    }

    /**
     * Shared by every call on this instance, not created per call; nothing fills it.
     */
    List<Face3DAngle> face3DAngleList = new ArrayList<>();



    /**
     * 人脸框完整检查
     *
     * @param rect 人脸框信息
     * @param maxWidth 宽度
     * @param maxHeight 高度
     * @param radio 人脸框允许超出图片边界的比例
     * @return true/false
     */
    private boolean checkBoxValid(Rect rect, int maxWidth, int maxHeight, float radio) {
        int width = rect.width();
        int height = rect.height();
        // For each edge the box may overshoot by up to radio times its size: with height 100 and
        // radio 0.2, top = -20 passes and top = -21 fails.
        if (rect.top < 0 && Math.abs(rect.top) > (height * radio)) {
            return false;
        }
        if (rect.left < 0 && Math.abs(rect.left) > (width * radio)) {
            return false;
        }
        // For example, maxWidth 640, width 100 and right 660 overshoot by exactly 20, which is not
        // more than 20, so the box is still valid.
        if (rect.right > maxWidth && Math.abs(maxWidth - rect.right) > (width * radio)) {
            return false;
        }
        if (rect.bottom > maxHeight && Math.abs(maxHeight - rect.bottom) > (height * radio)) {
            return false;
        }
        return true;
    }
    
    /**
     * Makes the pooled engines; it returns null, reporting error 3 or 4, when an engine cannot be
     * built.
     */
    class FaceEngineFactory implements ObjectPool.Factory {
        int detectFaceScaleVal, detectFaceMaxNum;
        FaceEngineFactory(int detectFaceScaleVal, int detectFaceMaxFaceNumber) {
            this.detectFaceScaleVal = detectFaceScaleVal;
            this.detectFaceMaxNum = detectFaceMaxFaceNumber;
        }
        @Override
        public Object create(Class<?> clazz) {
            Log.d(TAG, "FaceEngineFactory create Object");
            // A pro build with no activation code reports error 3 and makes no engine.
            if (FaceEngineUtil.isPro() && (Constant.ACTIVE_CODE == null || Constant.ACTIVE_CODE.length() == 0)) {
                GlobalInfo.getInstance().reportErr(3);
                return null;
            }
            //是否支持活体
            boolean isSupportLive = DeviceConfigV2.get().getBoolean("checkLive");
            // Liveness is added to the engine's abilities only when the checkLive setting is on;
            // process with ASF_LIVENESS depends on that ability.
            int combinedMask = isSupportLive
                    ? FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_LIVENESS
                    : FaceEngine.ASF_FACE_DETECT;
            // Writes the outer detectMode field, so once faceDetectMode is 1, this engine and
            // every later one are created in image mode and faceId numbering turns on; nothing
            // here sets it back to video mode.
            if (DeviceConfigV2.get().getInt("faceDetectMode") == 1) {
                detectMode = FaceFeatureBuilder.ASF_DETECT_MODE_IMAGE;
            }
            FaceEngine faceEngine = FaceEngineUtil.createFaceEngine(ContextWraper.getInstance().getAppContext(),
                    detectMode,
                    FaceEngineConfig.detectFaceOrientPriority,
                    detectFaceScaleVal, detectFaceMaxNum, combinedMask);
            if (faceEngine == null) {
                GlobalInfo.getInstance().reportErr(4);
            }

            if(faceEngine != null) {
                // The first threshold comes from the "liveness" setting and the second is fixed at
                // 0.7.
                LivenessParam livenessParam = new LivenessParam(DeviceConfigV2.get().getFloat("liveness"), 0.7f);
                faceEngine.setLivenessParam(livenessParam);
            }
                
            return faceEngine;
        }
    }

    /**
     * Turns the engine code into a readable message through ErrorInfoHelper before logging.
     */
    private void logEngineError(String action, int code) {
        QLog.e("engine-error", action + " fail: " + ErrorInfoHelper.message(code));
    }
}
