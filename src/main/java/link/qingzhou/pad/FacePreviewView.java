/*
 * Shows a live camera preview on a surface, runs face detection on a background thread and draws a
 * box over a linked overlay view when exactly one face is found. The camera is (re)opened whenever
 * the surface is created or changed or the camera reports an error; each open configures an NV21
 * preview, starts it, builds a DrawHelper sized to this view and starts engine setup on a new
 * thread. Preview frames are rate-limited and copied under a shared lock into nvCopy. The
 * detection thread copies nvCopy into its own buffer and feeds it to the detector. Detector events
 * are forwarded to an optional FacePreviewCallback.
 */
package link.qingzhou.pad;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.arcsoft.face.FaceInfo;
import com.evvavo.detector.ArcFaceDetector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import link.qingzhou.common.Constant;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.SimpleFaceInfo;
import link.qingzhou.common.utils.DeviceUtils;
import link.qingzhou.common.utils.FllowController;
import link.qingzhou.common.utils.NV21ToBitmapUtil;

// 继承自SurfaceView 实现SurfaceHolder的callback，用于获取Camera处理的各帧信息
public class FacePreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.ErrorCallback,
        ArcFaceDetector.OnFaceListChangeListener {
    private static final String TAG = FacePreviewView.class.getSimpleName();
    private Camera mCamera;
    private SurfaceHolder mHolder;
    // 可设置预览的尺寸
    private Camera.Size previewSize;
    /**
     * Only gates frame handling in onPreviewFrame; the camera and preview keep running while
     * paused.
     */
    boolean mPause = false;

    DrawHelper drawHelper;
    FaceRectView faceRectView;


    public FacePreviewView(Context context) {
        super(context);
        Log.i(TAG, "FacePreviewView create");
    }

    public FacePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(TAG, "FacePreviewView create");
    }

    public FacePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i(TAG, "FacePreviewView create");
    }

    public FacePreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.i(TAG, "FacePreviewView create");
    }

    /**
     * Must be called before the surface is created so the holder callback is registered; the
     * camera passed here is released and replaced by a fresh Camera.open(0) in surfaceCreated.
     */
    public void init(Context context, Camera camera, FaceRectView faceRectView) {
        Log.i(TAG, "FacePreviewView init");
        nv21ToBitmapUtil = new NV21ToBitmapUtil(context);
        mCamera = camera;
        this.faceRectView = faceRectView;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Each mirror flag is overridden only when its system property is set; an unset property
     * leaves the singleton's current value untouched.
     */
    private void initCameraConfig() {
        CameraConfig cfg = CameraConfig.getInstance();
        String v = DeviceUtils.getProp("persist.qz.mirrorH");
        if (v != null) {
            cfg.setMirrorH(Boolean.parseBoolean(v));
        }

        v = DeviceUtils.getProp("persist.qz.mirrorV");
        if (v != null) {
            cfg.setMirrorV(Boolean.parseBoolean(v));
        }

        v = DeviceUtils.getProp("persist.qz.isMirror");
        if (v != null) {
            cfg.setMirror(Boolean.parseBoolean(v));
        }

        Log.i(TAG, "initCameraConfig: " + cfg);
    }

    public void resume() {
        mPause = false;
        Log.i(TAG, "face preview view resume");
    }

    public void pause() {
        mPause = true;
        Log.i(TAG, "face preview view release");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where to draw.
        releaseCamera();
        openCamera();
        Log.i(TAG, "surfaceCreated");
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(TAG, "surfaceChanged");

        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // Reopening reruns initCameraInternal, so the DrawHelper is rebuilt with the new view
        // width and height.
        releaseCamera();
        openCamera();
    }

    private void initCameraInternal() {
        try {
            initCameraConfig();
            // 设置相机预览各种参数
            // set preview size and make any resize, rotate or
            // reformatting changes here

            // start preview with new settings
            Camera.Parameters parameters = mCamera.getParameters();
            // The detector and flip helpers read frames as NV21, so the format is fixed before
            // sizing.
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            if (previewSizes != null && !previewSizes.isEmpty()) {
                previewSize = getBestSupportedSize(previewSizes, null);
            }
            // Parameters are applied before setPreviewDisplay and startPreview so the preview
            // starts with the chosen size.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);

            mCamera.setPreviewDisplay(mHolder);
            // 每次回调数据进行回调
            mCamera.setPreviewCallback(this);
            mCamera.setErrorCallback(this);

            // Any exception from here up, including a failed parameter set, is caught below and
            // only logged; the camera stays open and no retry is scheduled.
            mCamera.startPreview();

            // 设定一个DrawHelper 进行人脸相关信息绘制
            drawHelper = new DrawHelper(previewSize.width, previewSize.height, getWidth(), getHeight(), 0, 0, true);

            // 新开线程进行引擎初始化
            new Thread(this::initEngine).start();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * The first size whose height equals Constant.cameraH wins at once; otherwise the tallest size
     * is kept, and on equal heights the earlier one. Example with heights 480, 720, 1080 and
     * cameraH 720: 480 is kept, then 720 matches and the loop stops, so 720 is returned even
     * though 1080 follows.
     */
    private Camera.Size getBestSupportedSize(List<Camera.Size> sizes, Point maxDisplaySize) {
        for (Camera.Size size : sizes) {
            Log.i(TAG, "SupportedSize: " + size.width + ", " + size.height);
        }

        Camera.Size bestSize = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.height == Constant.cameraH) {
                bestSize = size;
                break;
            }
            if (size.height > bestSize.height) {
                bestSize = size;
            }
        }

        Log.i(TAG, "bestSize: " + bestSize.width + ", " + bestSize.height);
        return bestSize;
    }

    public static Camera cameraInstance = null;

    /**
     * Lazily opens camera 0 once and caches it; if opening throws, the field stays null, null is
     * returned, and the next call tries again.
     */
    public static Camera getCameraInstance() {
        if (cameraInstance == null) {
            try {
                cameraInstance = Camera.open(0);
            } catch (Exception e) {
                Log.e(TAG, "getCameraInstance fail");
                e.printStackTrace();
            }
        }

        return cameraInstance;
    }

    /*------------------------------------SDK engine------------------------------------*/
    ArcFaceDetector arcFaceDetector;

    // 初始化引擎；两个初始化线程同时到来时只建一次
    private synchronized void initEngine() {
        if (arcFaceDetector == null) {
            arcFaceDetector = new ArcFaceDetector(getContext());

            ArcFaceDetector.Config config = new ArcFaceDetector.Config();
            config.extractMode = DeviceConfigV2.get().getInt("extractMode");
            config.checkLive = DeviceConfigV2.get().getBoolean("checkLive");
            config.justMax = false;
            config.detectFreq = 30;
            arcFaceDetector.init(config);
            arcFaceDetector.setOnFaceListChangeListener(this);

            //启动人脸检测线程
            thread.start();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (faceRectView != null) {
            faceRectView.setVisibility(visibility);
        }
    }

    byte[] nvCopy;
    /**
     * Guards nvCopy so the preview callback never writes a frame while the detection thread is
     * copying it.
     */
    Object lock = new Object();

    Thread thread = new Thread() {
        // Private copy of the latest frame, so detection runs outside the lock and later preview
        // frames can keep arriving.
        byte[] workNvCopy;
        int counter = 1;

        @Override
        public void run() {
            FllowController flController = new FllowController(16.0F);
            // Runs for the life of the process; every failure in one pass is caught and logged so
            // the loop keeps going.
            while (true) {
                try {
                    List<FaceInfo> faceInfoList = new ArrayList<>();
                    if (nvCopy == null) {
                        continue;
                    }
                    if (workNvCopy == null) {
                        workNvCopy = new byte[nvCopy.length];
                    }

                    // When the controller refuses a pass, the thread sleeps 50 ms instead of
                    // spinning.
                    if (flController.checkAllowPass()) {
                        synchronized (lock) {
                            System.arraycopy(nvCopy, 0, workNvCopy, 0, nvCopy.length);
                        }
                        //执行检测
                        arcFaceDetector.nvDetect(workNvCopy, previewSize.width, previewSize.height, System.currentTimeMillis(), faceInfoList);

                    } else {
                        Thread.sleep(50);
                        continue;
                    }

                    // Any result other than exactly one face draws an empty list, which clears
                    // boxes left from earlier frames.
                    if ((faceInfoList.size() != 1) || (faceRectView == null) || (drawHelper == null) || !showFaceBox()) {
                        // 清空人脸框
                        List<DrawInfo> drawInfoList = new ArrayList<>();
                        drawHelper.draw(faceRectView, drawInfoList);
                    } else {
                        List<DrawInfo> drawInfoList = new ArrayList<>();
                        FaceInfo faceInfo = faceInfoList.get(0);

                        if (faceInfo != null) {
                            // The face id is passed as the label drawn with the box.
                            drawInfoList.add(new DrawInfo(faceInfo.getRect(), 0, 0, 1, String.valueOf(faceInfo.getFaceId())));
                            drawHelper.draw(faceRectView, drawInfoList);
                        }
                    }
                } catch (Throwable t) {
                    Log.d(TAG, "video cap err: " + t.getMessage());
                }
            }
        }
    };

    Handler handler = new Handler();

    /**
     * Gates how many preview frames are copied for detection; frames it rejects are dropped before
     * any copying.
     */
    FllowController captureFlowController = new FllowController(12.0F);

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (mPause) {
            // 暂停状态下，不进行对数据的处理
            return;
        }

        // Counted before the gate, so this counter sees every unpaused frame while
        // captureReqCounter sees only the ones let through.
        GlobalInfo.getInstance().previewReqCounter.reportCount();

        if (!captureFlowController.checkAllowPass()) {
            return;
        }

        GlobalInfo.getInstance().captureReqCounter.reportCount();

        if (bytes == null || bytes.length == 0) {
            return;
        }

        // The buffer is sized from the first accepted frame and reused for every later frame.
        if (nvCopy == null || nvCopy.length == 0) {
            nvCopy = new byte[bytes.length];
        }

        synchronized (lock) {
            // 备份当前帧，供人脸检测线程使用
            System.arraycopy(bytes, 0, nvCopy, 0, bytes.length);
        }
    }

    // 上下翻转NV21图像
    private byte[] flipNV21(byte[] src, int width, int height) {
        // Reverses row order. The Y plane is height rows of width bytes; after it come height/2
        // rows of interleaved chroma byte pairs. Example with height 4: for i 0 the source chroma
        // row is (4-1-1)/2 = 1, the last one, and for i 2 it is (4-1-3)/2 = 0, so chroma rows are
        // written in reverse too.
        byte[] dst = new byte[src.length];
        //翻转Y
        int k = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                dst[k++] = src[width * (height - 1 - i) + j];
            }
        }

        //翻转U V
        for (int i = 0; i < height; i += 2) {
            for (int j = 0; j < width; j += 2) {
                int uIndex = ((height - 1 - (i + 1)) / 2 + height) * width + j;
                int vIndex = uIndex + 1;
                dst[k++] = src[uIndex];
                dst[k++] = src[vIndex];
            }
        }
        return dst;
    }

    // 水平翻转NV21图像
    private byte[] flipNV21_H(byte[] src, int width, int height) {
        // Mirrors each row left to right. Chroma is moved in two-byte pairs so each pair stays in
        // order: with width 4, j 0 reads columns 2 and 3 and j 2 reads columns 0 and 1.
        byte[] dst = new byte[src.length];
        //翻转Y
        int k = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                dst[k++] = src[i * width + (width - 1 - j)];
            }
        }
        //翻转U V
        for (int i = 0; i < height; i += 2) {
            for (int j = 0; j < width; j += 2) {
                int uIndex = (i / 2 + height) * width + (width - 1 - (j + 1));
                int vIndex = uIndex + 1;
                dst[k++] = src[uIndex];
                dst[k++] = src[vIndex];
            }
        }
        return dst;
    }

    // NV21格式的byte[] 直接转换为图片
    private void byteToImg(byte[] nv21Byte) {
        System.out.println("byteToImg");
        YuvImage image = new YuvImage(nv21Byte, ImageFormat.NV21, previewSize.width, previewSize.height, null);
        // The file is named by the current time in milliseconds; if the folder does not exist,
        // opening the stream throws and the error is only printed.
        String path = "/sdcard/img/" + System.currentTimeMillis() + ".jpg";
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(path);

            image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100 /* 100%的质量 */, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean showFaceBox() {
        return true;
    }

    @Override
    public void onFaceDetect(int detectCount) {
        // Forwards detector events to the registered callback; nothing happens when none is set.
        if (facePreviewCallback != null) {
            facePreviewCallback.onFaceDetect(detectCount);
        }
    }

    @Override
    public void onUnknownFaceDetect(int faceId) {
    }

    @Override
    public void onFaceIn(String s) {
    }

    @Override
    public void onDetectUser(SimpleFaceInfo simpleFaceInfo) {
    }

    @Override
    public void onRecognizeUser(SimpleFaceInfo simpleFaceInfo) {
        Log.i(TAG, "onRecognizeUser: " + simpleFaceInfo.toString());
        if (facePreviewCallback != null) {
            facePreviewCallback.onRecognizeUser(simpleFaceInfo);
        }
    }

    @Override
    public void onFaceChanged(int faceId) {
    }

    @Override
    public void onFaceListChanged() {
    }

    public void setFacePreviewCallback(FacePreviewCallback facePreviewCallback) {
        this.facePreviewCallback = facePreviewCallback;
    }

    @Override
    public void onBackStateChange(String state) {
    }

    FacePreviewCallback facePreviewCallback;

    interface FacePreviewCallback {
        void onFaceDetect(int detectCount);

        void onRecognizeUser(SimpleFaceInfo user);
    }

    NV21ToBitmapUtil nv21ToBitmapUtil;

    // 相机错误回调
    @Override
    public void onError(int error, Camera camera) {
        // On any camera error the camera is released and reopened; if reopening fails, openCamera
        // schedules its own retry.
        Log.e(TAG, "camera error callBack: " + error);
        try {
            releaseCamera();
            openCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            // Stop camera preview before releasing camera
            mCamera.stopPreview();
            // Clearing the preview callback before release stops frames from reaching
            // onPreviewFrame for a released camera.
            mCamera.setPreviewCallback(null);
            // Release the camera object for other apps to use
            mCamera.release();
            // Reset to null so openCamera will open a new camera.
            mCamera = null;
        }
    }

    private void openCamera() {
        if (mCamera == null) {
            try {
                // On failure a retry is posted after 2 s and repeats until opening succeeds; the
                // mCamera null check keeps a retry from opening a second camera.
                mCamera = Camera.open(0);
                initCameraInternal();
            } catch (Exception e) {
                Log.e(TAG, "open Camera error:" + e.getMessage() + " retry");
                openRetry();
            }
        }
    }


    private void openRetry() {
        handler.postDelayed(this::openCamera, 2000);
    }
}
