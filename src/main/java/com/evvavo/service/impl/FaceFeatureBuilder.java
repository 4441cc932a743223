/*
 * Builds face feature bytes for FaceFeatureCache entries from their face images, using one
 * image-mode engine with detection and recognition that init creates. build goes through the list,
 * and for each entry whose feature is empty or whose version is not "3.1" it downloads the image
 * with Glide, decodes it as ARGB_8888 and passes it to extract. extract accepts only an image with
 * exactly one detected face and returns that face's feature. A successful entry is changed in
 * place, getting the feature and version "3.1". After every 100 entries that needed building, the
 * whole list is saved to ACache as JSON under "face".
 */
package com.evvavo.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.ExtractType;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import link.qingzhou.arclib.FaceEngineUtil;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.cache.IFaceFeatureBuilder;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.utils.ACache;
import link.qingzhou.common.utils.ImageUtil;
import link.qingzhou.common.utils.LogViewer;

public class FaceFeatureBuilder implements IFaceFeatureBuilder {
    /**
     * Detect-mode and orientation values passed to FaceEngineUtil.createFaceEngine;
     * FaceEngineServiceImpl compares its detectMode against the two mode values.
     */
    public static final long ASF_DETECT_MODE_IMAGE = 4294967295L;
    public static final long ASF_DETECT_MODE_VIDEO = 0L;
    public static final int ASF_OP_0_HIGHER_EXT = 5;
    public static final int ASF_OP_0_ONLY = 1;
    public static final int ASF_OP_180_ONLY = 4;
    public static final int ASF_OP_270_ONLY = 3;
    public static final int ASF_OP_90_ONLY = 2;
    private static final String TAG = FaceFeatureBuilder.class.getSimpleName();
    Context context;
    FaceEngine faceEngine;
    BitmapFactory.Options options;
    LogViewer logViewer;
    HandlerThread workerThread;
    Handler handler;

    public FaceFeatureBuilder() {
        options = new BitmapFactory.Options();
    }

    public void init(Context context) {
        Log.i(TAG, "init");
        this.context = context;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int scaleVal = 4;
        // An image-mode engine with a fixed 0-degree orientation, scale 4 and at most 1 face, with
        // detection and recognition for extract.
        faceEngine = FaceEngineUtil.createFaceEngine(context, ASF_DETECT_MODE_IMAGE, ASF_OP_0_ONLY,
                scaleVal, 1, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION);

        if (faceEngine == null) {
            GlobalInfo.getInstance().reportErr(4);
        }
        logViewer = LogViewer.getInstance();

        workerThread = new HandlerThread("face-builder-worker");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    @Override
    public void build(List<FaceFeatureCache> caches) {
        if (caches == null || caches.size() == 0) {
            Log.i(TAG, "build, size: 0");
            return;
        }
        Log.i(TAG, "build, size: " + caches.size());
        int count = 0;
        int total = caches.size();
        ACache aCache = ACache.get(context);
        int fragmentSized = 0;
        for(FaceFeatureCache cache: caches) {
            count++;
            // An entry is rebuilt when it has no feature bytes or its version is anything but
            // "3.1", so entries built here are skipped on a later run.
            if(cache.getFaceFeatureByte() == null || cache.getFaceFeatureByte().length == 0 || !"3.1".equals(cache.getVer())) {
                // Counts only entries that need rebuilding, so with 250 such entries the list is
                // saved after the 100th and the 200th.
                fragmentSized++;
                try {
                    // get() blocks this thread until Glide finishes the download, so build must
                    // not run on the main thread.
                    Future<File> downFile = Glide.with(context)
                            .load(Uri.parse(cache.getUserFaceImg()))
                            .downloadOnly(1000, 1000);
                    File file = downFile.get();
                    if(file != null) {
                        Log.i(TAG, "build face: " + cache.getId() + ", download success: " + file.getAbsolutePath());
                        Bitmap image;
                        // try-with-resources closes the file stream once decoding ends, even if it
                        // throws.
                        try (FileInputStream in = new FileInputStream(file)) {
                            image = BitmapFactory.decodeStream(in, null, options);
                        }
                        byte[] feature = extract(faceEngine, image);
                        if(feature != null && feature.length > 0) {
                            Log.i(TAG, "build face: " + cache.getId() + ", extract success");
                            cache.setVer("3.1");
                            cache.setFaceFeatureByte(feature);
                        } else {
                            Log.i(TAG, "build face: " + cache.getId() + ", extract fail");
                        }
                    } else {
                        Log.i(TAG, "build face: " + cache.getId() + ", download fail");
                    }
                    // The check runs after failed downloads and extractions too, but an exception
                    // earlier in the try skips it for that entry.
                    if(fragmentSized >= 100) {
                        Log.i(TAG, "build: 进行分片存储");
                        // The whole list is saved, including entries not processed yet, so a saved
                        // copy can mix built and unbuilt entries.
                        aCache.put("face", JSON.toJSONString(caches));
                        fragmentSized = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "build face: " + cache.getId() + " exception, msg: " + e.getMessage());
                }
            }
            Log.i(TAG, "build: 人脸进度：" + count + "/" + total);
        }
        Log.i(TAG, "build face success");
    }

    /**
     * Returns null when the bitmap is null, when detection fails, when the image does not hold
     * exactly one face, or when extraction fails, and posts a message to the log viewer in each
     * case.
     */
    private byte[] extract(FaceEngine faceEngine, Bitmap bm) {
        logViewer.postLog("开始解析人脸数据...");
        if (bm == null) {
            logViewer.postLog("人脸搜索失败：图片为null");
            Log.e(TAG, "bitmap is null");
            return null;
        }

        FaceFeature faceFeature = new FaceFeature();
        List<FaceInfo> faceInfos = new ArrayList<>();
        Point point = new Point();
        // point receives the width and height that go with the BGR buffer, and those values, not
        // the bitmap's own, are passed to the engine.
        byte[] bytes = ImageUtil.bitmapToBgr(bm, point);
        int ret = faceEngine.detectFaces(bytes, point.x, point.y, FaceEngine.CP_PAF_BGR24, faceInfos);
        if (ret != ErrorInfo.MOK) {
            logViewer.postLog("检测人脸失败：" + ret);
            Log.e(TAG, "detectFaces: " + ret);
            return null;
        }
        // An image with no face or with more than one face is rejected, so a stored feature always
        // belongs to the image's only detected face.
        if (faceInfos.size() != 1) {
            logViewer.postLog("检测人脸失败，人脸数：" + faceInfos.size());
            Log.e(TAG, "detectFaces fail, face size: " + faceInfos.size());
            return null;
        }
        FaceInfo faceInfo = faceInfos.get(0);
        //抽取人脸特征，注意要使用同一个引擎
        ret = faceEngine.extractFaceFeature(bytes,
                point.x,
                point.y,
                FaceEngine.CP_PAF_BGR24,
                faceInfo, ExtractType.RECOGNIZE,
                0,
                faceFeature);
        if (ret == 0) {
            return faceFeature.getFeatureData();
        } else if (ret == 81925) {
            Log.e(TAG, "extractFaceFeature err: 人脸置信度低");
            logViewer.postLog("检测人脸失败，人脸置信度低");
        }
        return null;

    }
}
