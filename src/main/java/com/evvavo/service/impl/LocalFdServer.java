/*
 * Runs face recognition in the background. Callers queue bitmap copies through extractImage, and a
 * worker thread started by init drains the queue and keeps one image per pass. That worker detects
 * exactly one face, extracts its feature and compares it with every locally cached feature to pick
 * the highest score. When a match exists and a callback was given, it saves the image, runs a
 * liveness check on a second engine, looks up the cached user and reports the result through the
 * callback. The deque is the only hand-off between callers and the worker. init must run before
 * queued images are processed.
 */
package com.evvavo.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.LivenessInfo;
import com.arcsoft.face.enums.ExtractType;
import com.evvavo.detector.ArcFaceDetector;
import com.evvavo.detector.ExtractFaceCallbackInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import link.qingzhou.arclib.FaceEngineUtil;
import link.qingzhou.common.ContextWraper;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.cache.LocalCacheWorker;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.dto.SimpleFaceInfo;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.utils.ImageUtil;
import link.qingzhou.common.utils.LogViewer;
import link.qingzhou.common.utils.RecordReporter;

public class LocalFdServer {
    private static final String TAG = "LocalFdServer";
    ArcFaceDetector arcFaceDetector;

    /**
     * Each worker owns two engines: a video-mode engine for detection and recognition, and an
     * image-mode engine for liveness. They are created in the constructor and used only by this
     * worker's thread.
     */
    class ExtractWorker implements Runnable {

        FaceEngine faceEngine;
        FaceEngine flEngine;
        int id;

        ExtractWorker(int id) {
            this.id = id;
            // Only a null detection engine is reported here; a null engine of either kind leads to
            // the retry branch in run.
            faceEngine = FaceEngineUtil.createFaceEngine(ContextWraper.getInstance().getAppContext(), FaceFeatureBuilder.ASF_DETECT_MODE_VIDEO, FaceFeatureBuilder.ASF_OP_0_HIGHER_EXT,
                    4, 1, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION);
            flEngine = FaceEngineUtil.createFaceEngine(ContextWraper.getInstance().getAppContext(), FaceFeatureBuilder.ASF_DETECT_MODE_IMAGE, FaceFeatureBuilder.ASF_OP_0_HIGHER_EXT,
                    4, 1, FaceEngine.ASF_LIVENESS);
            if (faceEngine == null) {
                GlobalInfo.getInstance().reportErr(4);
            }
            Log.d(TAG, "ExtractWorker thread start: " + id);
        }

        @Override
        public void run() {
            // The loop has no exit; an InterruptedException is only printed, and polling resumes.
            while (true) {
                try {
                    Log.i(TAG, "extractQueue size: " + extractQueue.size());
                    Log.i(TAG, "Thread: " + id);
                    Log.i(TAG, "faceEngine: " + (faceEngine == null));
                    // getBestFace blocks in take until something is queued, so null comes back
                    // only when that wait is interrupted.
                    LocalExtractData data = getBestFace();
                    if (data == null) {
                        logViewer.postLog("没有待解析的人脸数据");
                        Thread.sleep(500);
                    } else {

                        // Once the detector reports this faceId as done, every queued entry is
                        // cleared along with this one.
                        if (arcFaceDetector.isFRDone(data.faceId)) {
                            logViewer.postLog("faceId已经识别完成" + data.faceId);
                            extractQueue.clear();
                            data.recycle();
                            continue;
                        }


                        // In justMax mode only entries for the face the detector last tracked as
                        // the largest are processed; entries for any other faceId are recycled
                        // unprocessed.
                        if (arcFaceDetector.getConfig().justMax && data.faceId != arcFaceDetector.getMaxFaceModeLastFaceId()) {
                            logViewer.postLog("人脸已移出，faceId: " + data.faceId);
                            data.recycle();
                            continue;
                        }

                        long start = System.currentTimeMillis();
                        // When either engine is missing, creation is retried instead of
                        // processing, and this frame is recycled below without being searched.
                        if (faceEngine != null && flEngine != null) {
                            extractAndSearch(faceEngine, flEngine, data);
                        } else {
                            // retry creating the engines that failed at startup
                            if (faceEngine == null) {
                                faceEngine = FaceEngineUtil.createFaceEngine(ContextWraper.getInstance().getAppContext(), FaceFeatureBuilder.ASF_DETECT_MODE_VIDEO, FaceFeatureBuilder.ASF_OP_0_HIGHER_EXT,
                                        4, 1, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION);
                            }
                            if (flEngine == null) {
                                flEngine = FaceEngineUtil.createFaceEngine(ContextWraper.getInstance().getAppContext(), FaceFeatureBuilder.ASF_DETECT_MODE_IMAGE, FaceFeatureBuilder.ASF_OP_0_HIGHER_EXT,
                                        4, 1, FaceEngine.ASF_LIVENESS);
                            }
                        }
                        // The recycle here does nothing if extractAndSearch already recycled the
                        // image and set it to null.
                        data.recycle();
                        Log.d(TAG, "fd-search use time: " + (System.currentTimeMillis() - start));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * The deque is created without a capacity bound, so offer in extractImage does not fail for
     * lack of room.
     */
    LinkedBlockingDeque<LocalExtractData> extractQueue = new LinkedBlockingDeque<>();
    LogViewer logViewer;
    FaceEngineServiceImpl faceEngineService;

    /**
     * One worker, so frames are searched one at a time in queue order of selection.
     */
    private static final int extractPoolSize = 1;

    /**
     * The face service, log viewer and detector reference are set before the worker thread starts,
     * because run reads arcFaceDetector and logViewer at once.
     */
    public void init(Context context, ArcFaceDetector arcFaceDetector) {
        Log.d(TAG, "init LocalFdServer");
        faceEngineService = new FaceEngineServiceImpl();
        faceEngineService.init(context);
        logViewer = LogViewer.getInstance();
        this.arcFaceDetector = arcFaceDetector;
        for (int i = 0; i < extractPoolSize; i++) {
            new Thread(new ExtractWorker(i)).start();
        }
    }


    public void extractImage(Bitmap bitmap, final String randomId, final int faceId, ExtractFaceCallbackInterface callback) {
        // The queue works on an immutable copy, so the caller can reuse or recycle its own bitmap.
        // The queued entry owns the copy and releases it through recycle.
        Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
        extractQueue.offer(new LocalExtractData(copy, randomId, faceId, callback));
    }

    // Drains the queue, keeping the widest face image and recycling the others
    private LocalExtractData getBestFace() {
        try {
            // take blocks for the first entry, then the rest are drained. For example, widths 200,
            // 320 and 240 keep the 320-wide entry and recycle the other two. On equal widths the
            // earlier entry stays, because the test is strictly greater.
            LocalExtractData best = extractQueue.take();
            while (extractQueue.size() > 0) {
                LocalExtractData pop = extractQueue.take();
                if (pop.faceImage.getWidth() > best.faceImage.getWidth()) {
                    best.recycle();
                    best = pop;
                } else {
                    pop.recycle();
                }
            }
            return best;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This is reached only when take is interrupted.
        return null;
    }

    /**
     * The steps run in order: convert to BGR, detect, extract the feature, linear search of the
     * cache, then liveness and user lookup. Any failure logs and returns early. In that case the
     * image is left to data.recycle() in run.
     */
    private void extractAndSearch(FaceEngine faceEngine, FaceEngine flEngine, LocalExtractData data) {
        long start = System.currentTimeMillis();
        logViewer.postLog("开始解析人脸数据...");

        if (data == null || data.faceImage == null || data.faceImage.isRecycled()) {
            logViewer.postLog("人脸搜索失败：图片为null");
        } else {

            FaceFeature faceFeature = new FaceFeature();
            List<FaceInfo> faceInfoList = new ArrayList<>();

            //查找人脸
            byte[] bgrBytes = ImageUtil.bitmapToBgr(data.faceImage);
            // The same BGR buffer and dimensions are reused for detection, feature extraction and
            // the liveness process call.
            int detectCode = faceEngine.detectFaces(bgrBytes, data.faceImage.getWidth(), data.faceImage.getHeight(), FaceEngine.CP_PAF_BGR24, faceInfoList);
            if (detectCode != 0) {
                logViewer.postLog("检测人脸失败：" + detectCode);
                Log.e(TAG, "detectFaces: " + detectCode);
                return;
            }

            // Zero or several detected faces abort, so the extracted feature always belongs to the
            // single face.
            if (faceInfoList.size() != 1) {
                logViewer.postLog("检测人脸失败，人脸数：" + faceInfoList.size());
                Log.e(TAG, "detectFaces fail, face size: " + faceInfoList.size());
                return;
            }


            start = System.currentTimeMillis();
            FaceInfo faceInfo = faceInfoList.get(0);
            int errorCode = faceEngine.extractFaceFeature(bgrBytes, data.faceImage.getWidth(), data.faceImage.getHeight(),
                    FaceEngine.CP_PAF_BGR24, faceInfo, ExtractType.RECOGNIZE, 0, faceFeature);
            // 81925: feature extraction result has low confidence
            if (errorCode == 81925) {
                Log.e(TAG, "extractFaceFeature err: 人脸置信度低");
                logViewer.postLog("检测人脸失败，人脸置信度低");
                return;
            }

            // Any other nonzero extraction code is logged with the number and ends the search.
            if (errorCode != 0) {
                logViewer.postLog("提取人脸特征失败： " + errorCode);
                Log.e(TAG, "extractFaceFeature err: " + errorCode);
                return;
            }

            FaceFeature checkFaceFeature = new FaceFeature();
            FaceSimilar faceSimilar = new FaceSimilar();
            // selectIndex stays -1 when nothing scores above 0, because maxSimilar starts at 0. No
            // other threshold is applied here.
            int selectIndex = -1;
            long searchCost = 0;
            float maxSimilar = 0;
            List<FaceFeatureCache> faceFeatureData = LocalCacheWorker.get().getLocalFaceCache();
            if (faceFeatureData == null || faceFeatureData.size() == 0) {
                Log.e(TAG, "no face feature cached");
                return;
            }

            // One FaceFeature is reused, with its data replaced per cached entry. Entries whose
            // comparison fails are skipped. For example, scores 0.3, 0.8 and 0.8 select index 1,
            // because a later equal score does not replace an earlier one.
            for (int i = 0; i < faceFeatureData.size(); i++) {
                checkFaceFeature.setFeatureData(faceFeatureData.get(i).getFaceFeatureByte());
                long start3 = System.currentTimeMillis();
                int compareCode = faceEngine.compareFaceFeature(faceFeature, checkFaceFeature, faceSimilar);
                searchCost += (System.currentTimeMillis() - start3);
                if (compareCode == 0) {
                    if (faceSimilar.getScore() > maxSimilar) {
                        maxSimilar = faceSimilar.getScore();
                        selectIndex = i;
                    }
                } else {
                    continue;
                }
            }
            Log.d(TAG, "fd-search compare use time" + searchCost);
            FaceFeatureCache similarFeature = selectIndex >= 0 ? faceFeatureData.get(selectIndex) : null;

            if (similarFeature != null) {
                // Without a callback, a match yields no liveness check, report or log line; only
                // the image recycle below happens.
                if (data.callback != null) {
                    RecordReporter.get().saveLiveFaceImage(data.faceImage, data.randomId);
                    start = System.currentTimeMillis();
                    // 活体检测
                    int code = flEngine.process(bgrBytes, data.faceImage.getWidth(), data.faceImage.getHeight(),
                            FaceEngine.CP_PAF_BGR24, faceInfoList, FaceEngine.ASF_LIVENESS);
                    Log.d(TAG, "liveness time :" + (System.currentTimeMillis() - start));
                    // Liveness runs on flEngine with the face list from detection. A nonzero
                    // process code stops before any result is read.
                    if (code != 0) {
                        Log.e(TAG, "process code :" + code);
                        return;
                    } else {
                        List<LivenessInfo> livenessInfoList = new ArrayList<>();
                        code = flEngine.getLiveness(livenessInfoList);
                        Log.d(TAG, "liveness:" + JSON.toJSONString(livenessInfoList));
                        if (code != 0) {
                            logViewer.postLog("人脸置信度低：" + code);
                            return;
                        }
                        // The first entry's liveness value must be exactly 1; an empty list or any
                        // other value rejects the match.
                        if (livenessInfoList.isEmpty() || livenessInfoList.get(0).getLiveness() != 1) {
                            Log.e(TAG, "检测人脸非活体");
                            return;
                        }
                    }

                    SimpleFaceInfo info = new SimpleFaceInfo();
                    UserInfoCache userInfo = LocalCacheWorker.get().getUserInfo(similarFeature.getUserId());
                    // A cached feature whose user has no cached info produces no report.
                    if (userInfo == null) {
                        Log.e(TAG, "has faceInfo, but has no user info cached!");
                        return;
                    }
                    info.setUserId(similarFeature.getUserId());
                    info.setName(userInfo.getName());
                    info.setDepartmentName(userInfo.getDeptName());
                    info.setSimilarValue(FaceEngineUtil.plusHundred(maxSimilar));
                    info.setAvatar(userInfo.getAvatar());
                    info.setFaceId(data.faceId);
                    // The callback receives randomId alongside the info so the caller can match
                    // the result to its request.
                    data.callback.onUserFound(info, data.randomId);

                    String msg = String.format("识别结果：%s, 相似度：%d", info.getName(), info.getSimilarValue());
                    logViewer.postLog(msg);
                    Log.i(TAG, msg);
                }
            }
            // The image is released here on paths that reach the end; the recycle() call in run
            // then finds null and does nothing.
            data.faceImage.recycle();
            data.faceImage = null;

            // randomId must be non-null and hold a number after its first '-' (for example
            // "abc-1700"), or this line throws.
            long start3 = Long.valueOf(data.randomId.split("-")[1]);
        }
    }

    /**
     * This holds one queued request. It owns faceImage until recycle releases it.
     */
    class LocalExtractData {
        Bitmap faceImage;
        String randomId;
        ExtractFaceCallbackInterface callback;
        int faceId;

        public LocalExtractData(Bitmap faceImage, String randomId, int faceId, ExtractFaceCallbackInterface callback) {
            this.faceImage = faceImage;
            this.randomId = randomId;
            this.callback = callback;
            this.faceId = faceId;
        }

        /**
         * recycle can be called more than once; after the first call faceImage is null and later
         * calls do nothing.
         */
        public void recycle() {
            if (faceImage != null && !faceImage.isRecycled()) {
                faceImage.recycle();
                faceImage = null;
            }
        }
    }
}
