/*
 * Stand-in for the ArcSoft face SDK (a native engine, not served by a registry). Online activation
 * is the licence server's answer and always refuses. Behind it the engine is plain, computed from the
 * pixels given: the face is the region that stands out from the frame's border, its feature a 16x16
 * grid of normalised brightness, similarity the cosine of two features, liveness the region's texture.
 */
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.enums.ExtractType;

import java.util.ArrayList;
import java.util.List;

public class FaceEngine {
    public static final int ASF_FACE_DETECT = 0x1;
    public static final int ASF_FACE_RECOGNITION = 0x4;
    public static final int ASF_LIVENESS = 0x80;
    public static final int CP_PAF_BGR24 = 0x201;
    public static final int CP_PAF_NV21 = 0x802;

    /** 与边框亮度相差多少算作人脸像素 */
    private static final int FACE_THRESHOLD = 40;
    private static final int GRID = 16;
    /** 人脸区域亮度的标准差低于它时不算活体（平的画面） */
    private static final double LIVE_TEXTURE = 8;

    private boolean initialized;
    private DetectMode detectMode;
    private Rect lastRect;
    private int trackId;
    private final List<LivenessInfo> lastLiveness = new ArrayList<>();

    public static int activeOnline(Context context, String activeKey, String appId, String appKey) {
        return ErrorInfo.MERR_ASF_ACTIVATION_REFUSED;
    }

    public static int getActiveFileInfo(Context context, ActiveFileInfo info) {
        return ErrorInfo.MERR_ASF_ACTIVATION_REFUSED;
    }

    public static int getVersion(VersionInfo info) {
        info.version = "stand-in 1.0";
        return ErrorInfo.MOK;
    }

    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority priority, int maxFaceNum, int mask) {
        this.detectMode = detectMode;
        initialized = true;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        initialized = false;
        return ErrorInfo.MOK;
    }

    public int setLivenessParam(LivenessParam param) {
        return ErrorInfo.MOK;
    }

    /** 找出与边框亮度不同的区域作为一张人脸；空白画面没有人脸 */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (!initialized) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        int[] luma = luminance(data, width, height, format);
        if (luma == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        long border = 0;
        for (int x = 0; x < width; x++) {
            border += luma[x] + luma[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            border += luma[y * width] + luma[y * width + width - 1];
        }
        int background = (int) (border / (2L * width + 2L * height));
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luma[y * width + x] - background) > FACE_THRESHOLD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right - left < 4 || bottom - top < 4) {
            lastRect = null;
            return ErrorInfo.MOK;
        }
        Rect rect = new Rect(left, top, right + 1, bottom + 1);
        // 视频模式下同一张脸（与上一帧的框相交）保持同一个 id
        if (detectMode != DetectMode.ASF_DETECT_MODE_IMAGE && (lastRect == null || !Rect.intersects(lastRect, rect))) {
            trackId++;
        }
        lastRect = rect;
        faceInfoList.add(new FaceInfo(rect, detectMode == DetectMode.ASF_DETECT_MODE_IMAGE ? 0 : trackId));
        return ErrorInfo.MOK;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo,
                                  ExtractType extractType, int mask, FaceFeature feature) {
        if (!initialized) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        int[] luma = luminance(data, width, height, format);
        Rect rect = faceInfo == null ? null : faceInfo.getRect();
        if (luma == null || rect == null || rect.width() < GRID || rect.height() < GRID) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        double[] grid = new double[GRID * GRID];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int cell = ((y - rect.top) * GRID / rect.height()) * GRID + (x - rect.left) * GRID / rect.width();
                grid[cell] += luma[y * width + x];
            }
        }
        double mean = 0;
        for (double v : grid) {
            mean += v / grid.length;
        }
        double norm = 0;
        for (int i = 0; i < grid.length; i++) {
            grid[i] -= mean;
            norm += grid[i] * grid[i];
        }
        norm = Math.sqrt(norm);
        byte[] bytes = new byte[grid.length];
        for (int i = 0; i < grid.length; i++) {
            bytes[i] = (byte) (norm == 0 ? 0 : Math.round(grid[i] / norm * 127));
        }
        feature.setFeatureData(bytes);
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar similar) {
        byte[] a = feature1.getFeatureData();
        byte[] b = feature2.getFeatureData();
        if (a == null || b == null || a.length != b.length) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        similar.score = na == 0 || nb == 0 ? 0 : (float) Math.max(0, dot / Math.sqrt(na * nb));
        return ErrorInfo.MOK;
    }

    /** 活体：人脸区域有纹理（亮度有起伏）算活体 */
    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int mask) {
        int[] luma = luminance(data, width, height, format);
        if (!initialized || luma == null) {
            return initialized ? ErrorInfo.MERR_INVALID_PARAM : ErrorInfo.MERR_BAD_STATE;
        }
        lastLiveness.clear();
        for (FaceInfo face : faceInfoList) {
            Rect r = face.getRect();
            double sum = 0, sq = 0;
            int n = 0;
            for (int y = Math.max(0, r.top); y < Math.min(height, r.bottom); y++) {
                for (int x = Math.max(0, r.left); x < Math.min(width, r.right); x++) {
                    int v = luma[y * width + x];
                    sum += v;
                    sq += (double) v * v;
                    n++;
                }
            }
            double sd = n == 0 ? 0 : Math.sqrt(Math.max(0, sq / n - (sum / n) * (sum / n)));
            lastLiveness.add(new LivenessInfo(sd > LIVE_TEXTURE ? LivenessInfo.ALIVE : LivenessInfo.NOT_ALIVE));
        }
        return ErrorInfo.MOK;
    }

    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        livenessInfoList.addAll(lastLiveness);
        return ErrorInfo.MOK;
    }

    private static int[] luminance(byte[] data, int width, int height, int format) {
        int size = width * height;
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }
        int[] luma = new int[size];
        if (format == CP_PAF_NV21 && data.length >= size) {
            for (int i = 0; i < size; i++) {
                luma[i] = data[i] & 0xff;
            }
        } else if (format == CP_PAF_BGR24 && data.length >= size * 3) {
            for (int i = 0; i < size; i++) {
                luma[i] = (29 * (data[i * 3] & 0xff) + 150 * (data[i * 3 + 1] & 0xff) + 77 * (data[i * 3 + 2] & 0xff)) >> 8;
            }
        } else {
            return null;
        }
        return luma;
    }
}
