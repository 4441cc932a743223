/*
 * Runs a face-verification dialog in one of two modes and passes recognition results to the
 * caller's callback. In the camera mode, init and then showVerifyUserDialog open the first Camera2
 * device. It streams into both a TextureView and an ImageReader. Each frame is converted from
 * YUV_420_888 to NV21 on a background handler thread and given to an ArcFace detector, which init
 * builds on a separate thread. In the HQ mode, hqInit and then showHqVerifyUserDialog hand preview
 * and recognition to FacePassSDK with this object as the callback, so onRecognizeUser closes the
 * dialog and relays the result while onMessage shows status text. Both modes share captureDialog,
 * and dismissVerifyUserDialog releases whatever camera objects exist and clears it.
 */
package link.qingzhou.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.arcsoft.face.FaceInfo;
import com.evvavo.detector.ArcFaceDetector;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.Arrays;

import link.qingzhou.common.Constant;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.SimpleFaceInfo;
import link.qingzhou.facepass.CameraPreview;
import link.qingzhou.facepass.FacePassSDK;
import link.qingzhou.facepass.FaceView;

/**
 * Acts both as the ArcFace detector's list listener and as the FacePassSDK preview callback. Of
 * the callbacks, only onFaceDetect, onRecognizeUser and onMessage do any work.
 */
public class VerifyUserUtils implements ArcFaceDetector.OnFaceListChangeListener, CameraPreview.FacePreviewCallback {

    private static final String TAG = "VerifyUserUtils";

    ArcFaceDetector arcFaceDetector;
    ImageReader imageReader;
    Dialog captureDialog;
    Context mContext;
    /**
     * Receiver passed to init. It gets the recognized user's id and face counts, and stays null if
     * only hqInit was called.
     */
    FacePreviewCallback facePreviewCallback;
    Handler captureHandler;
    /**
     * Started only by init. A thread can be started once, so calling init twice on one instance
     * throws IllegalThreadStateException.
     */
    HandlerThread handlerThread = new HandlerThread("image-capture");
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSession;
    private Surface mPreviewSurface;
    /**
     * Set to this by hqInit and handed to FacePassSDK.startPreview, so SDK events come back
     * through this class.
     */
    CameraPreview.FacePreviewCallback faceCallback;
    /**
     * Receiver passed to hqInit. Unlike facePreviewCallback, it gets the whole SimpleFaceInfo.
     */
    CameraPreview.FacePreviewCallback previewCallback;
    /**
     * Status label of the HQ dialog, assigned when that dialog is built and written by onMessage.
     */
    TextView faceDetectText;

    public void init(Context context, FacePreviewCallback callback) {
        this.mContext = context;
        this.facePreviewCallback = callback;
        // The engine is built on its own thread, so init returns before arcFaceDetector exists and
        // early frames can arrive while it is still null.
        new Thread(this::initEngine).start();
        handlerThread.start();
        // Frames are converted and detected on this thread, off the UI thread.
        captureHandler = new Handler(handlerThread.getLooper());
        CameraConfig.initCameraConfig();
    }

    public void hqInit(Context context, CameraPreview.FacePreviewCallback callback) {
        this.mContext = context;
        this.previewCallback = callback;
        // Routing SDK events through this object lets onRecognizeUser close the dialog before the
        // caller's previewCallback runs.
        this.faceCallback = this;
        CameraConfig.initCameraConfig();
    }

    private void initEngine() {
        Log.d(TAG, "initEngine");
        // The null check keeps the first detector for the life of this instance. All settings are
        // fixed except extractMode, which is read from the device config.
        if (arcFaceDetector == null) {
            arcFaceDetector = new ArcFaceDetector(mContext);
            ArcFaceDetector.Config config = new ArcFaceDetector.Config();
            config.extractMode = DeviceConfigV2.get().getInt("extractMode");
            config.checkLive = false;
            config.justMax = false;
            config.detectFreq = 30;
            arcFaceDetector.init(config);
            arcFaceDetector.setOnFaceListChangeListener(this);
        }
    }

    private static byte[] YUV_420_888toNV21_V2(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        final int ySize = width * height;
        // NV21 is the full Y plane followed by interleaved V,U bytes at quarter resolution. For
        // example, 640x480 gives 307200 luma bytes plus 2*76800 chroma bytes, 460800 in all.
        final int size = ySize + (ySize / 4) * 2;
        byte[] nv21 = new byte[size];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int channelOffset;
        int yRowStride = image.getPlanes()[0].getRowStride();
        // When rows carry no padding, the whole luma plane is copied in one bulk get.
        if (yRowStride == width) {
            yBuffer.get(nv21, 0, ySize);
            channelOffset = ySize;
        } else {
            // Starting one stride before 0 puts the first row at 0. Each row then copies only
            // width bytes and skips the padding; with width 640 and stride 704, rows are read at
            // 0, 704, 1408 and so on.
            int srcOffset = -yRowStride;
            for (channelOffset = 0; channelOffset < ySize; channelOffset += width) {
                srcOffset += yRowStride;
                yBuffer.position(srcOffset);
                yBuffer.get(nv21, channelOffset, width);
            }
        }

        // The V plane's strides are used to index both chroma buffers in the slow path below.
        int vuPixelStride = image.getPlanes()[2].getPixelStride();
        int vuRowStride = image.getPlanes()[2].getRowStride();

        // If the V and U planes share one interleaved buffer, copy it in one go.
        if (vuPixelStride == 2 && vuRowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            // Equal bytes could be chance, so the code writes the inverted byte at V[1] and checks
            // whether U[0] changes with it. If it does, both buffers view one V,U,V,U block with U
            // starting one byte after V.
            byte savePixel = vBuffer.get(1);
            byte testPixel = (byte) ~savePixel;
            try {
                vBuffer.put(1, testPixel);
                if (uBuffer.get(0) == testPixel) {
                    // The original byte is restored before copying so the frame data stays
                    // unchanged.
                    vBuffer.put(1, savePixel);
                    vBuffer.position(0);
                    uBuffer.position(0);
                    // One V byte from the shared block, then everything from U's start onward,
                    // fills the chroma area in NV21 order.
                    vBuffer.get(nv21, ySize, 1);
                    uBuffer.get(nv21, ySize + 1, uBuffer.remaining());
                    return nv21;
                }
                vBuffer.put(1, savePixel);
            } catch (ReadOnlyBufferException ex) {
                // buffer not writable (and so unchanged), fall back to copying pixel by pixel
            }
        }

        // Each chroma sample sits at j*pixelStride + i*rowStride. With pixel stride 2 and row
        // stride 640, i=1, j=3 reads index 646, and the V byte is written before the U byte.
        for (int i = 0; i < height / 2; i++) {
            for (int j = 0; j < width / 2; j++) {
                int vuPos = j * vuPixelStride + i * vuRowStride;
                nv21[channelOffset++] = vBuffer.get(vuPos);
                nv21[channelOffset++] = uBuffer.get(vuPos);
            }
        }
        return nv21;
    }


    private void initImageReader(int width, int height) {
        // The reader is sized to the TextureView's width and height and holds at most 2 images.
        // acquireLatestImage discards older queued frames, so a slow detector skips frames instead
        // of falling behind.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    byte[] ir = YUV_420_888toNV21_V2(image);
                    ArrayList<FaceInfo> faceInfoList = new ArrayList<>();
                    // The timestamp is the wall-clock time of processing, not the camera's capture
                    // time.
                    arcFaceDetector.nvDetect(ir, image.getWidth(), image.getHeight(), System.currentTimeMillis(), faceInfoList);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed on every path, also when the detector isn't built yet or detection
                    // throws, so the reader never runs out of images.
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }, captureHandler);
    }

    /**
     * Closes the standard dialog's camera session, device and reader, and clears the reference so
     * the next show builds a fresh dialog and camera setup.
     */
    public void dismissVerifyUserDialog() {
        // The session targets the reader's surface, so it is closed before the device and the
        // reader.
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // Dismissing fires the dismiss listener, which calls this method again. Since the camera
        // fields and captureDialog are already null by then, that second pass releases nothing.
        if (captureDialog != null) {
            if (captureDialog.isShowing()) {
                captureDialog.dismiss();
            }
            captureDialog = null;
        }
    }

    public boolean isDialogShowing() {
        return captureDialog != null && captureDialog.isShowing();
    }

    public void showVerifyUserDialog() {
        Log.d(TAG, "showVerifyUserDialog");
        // A dialog still referenced here is shown again as is, without reopening the camera. After
        // dismissVerifyUserDialog the reference is null, and the dialog and camera are built
        // again.
        if (captureDialog != null) {
            captureDialog.show();
            return;
        }
        View verifyUserDialogLand = LayoutInflater.from(mContext).inflate(R.layout.verify_user_dialog_land, null, false);
        verifyUserDialogLand.findViewById(R.id.opt_handle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyUserUtils.this.dismissVerifyUserDialog();
            }
        });
        captureDialog = new AlertDialog.Builder(mContext).setView(verifyUserDialogLand).create();
        // Back or an outside tap closes the dialog too: the camera is released then as well.
        captureDialog.setOnDismissListener(dialog -> dismissVerifyUserDialog());
        TextureView cameraPreview = verifyUserDialogLand.findViewById(R.id.camera_preview);
        CameraConfig cameraConfig = CameraConfig.getInstance();
        // The configured rotation is applied to the preview view only when it is positive.
        if (cameraConfig.getRotation() > 0) {
            cameraPreview.setRotation(cameraConfig.getRotation());
        }

        cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "onSurfaceTextureAvailable: " + width + " , " + height);
                // The camera is opened only once the texture exists, because the session needs
                // this surface and the reader's surface as its outputs.
                mPreviewSurface = new Surface(surface);
                initImageReader(width, height);
                CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                // This default id is used only if listing the cameras throws
                // CameraAccessException. An empty list makes cameraList[0] throw
                // ArrayIndexOutOfBoundsException instead, which this handler does not catch.
                String cameraId = "0";
                try {
                    String[] cameraList = manager.getCameraIdList();
                    cameraId = cameraList[0];
                    Log.d(TAG, "CAMERA LIST" + cameraList.length + " " + cameraId);
                    int sensorOrientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
                    Log.d(TAG, "SENSOR_ORIENTATION : " + sensorOrientation);

                    Size[] results = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(MediaRecorder.class);
                    // Logs the supported recorder sizes and the chosen one. The reader and preview
                    // keep the view's own width and height.
                    getBestSupportedSize(results);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

                try {
                    // With a null handler, the device and session callbacks run on the looper of
                    // the thread calling openCamera.
                    manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            mCameraDevice = camera;
                            try {
                                // A session must declare all its outputs up front, and both
                                // surfaces added to the request below are among them.
                                mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession session) {
                                        mCameraCaptureSession = session;
                                        try {
                                            CaptureRequest.Builder previewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                            previewRequestBuilder.addTarget(mPreviewSurface);
                                            previewRequestBuilder.addTarget(imageReader.getSurface());
                                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                            // The repeating request sends every frame to both the
                                            // preview and the reader until the session is closed.
                                            // Frame callbacks then run on captureHandler.
                                            mCameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, captureHandler);
                                        } catch (CameraAccessException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession session) {

                                    }

                                }, null);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {

                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {

                        }
                    }, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        captureDialog.show();
    }

    public void showHqVerifyUserDialog(WindowManager windowManager) {
        Log.d(TAG, "showHqVerifyUserDialog");
        // If a dialog already exists, this call only tears it down and shows nothing, so repeated
        // calls alternate between opening and closing.
        if (captureDialog != null) {
            Log.d(TAG, "before dismissVerifyUserDialog");
            dismissVerifyUserDialog();
            Log.d(TAG, "complete dismissVerifyUserDialog");
            return;
        }

        Log.d(TAG, "initCameraHQ: ");
        View verifyUserDialogLand = LayoutInflater.from(mContext).inflate(R.layout.hq_verify_user_dialog_land, null, false);
        captureDialog = new AlertDialog.Builder(mContext).setView(verifyUserDialogLand).create();
        // Outside taps can't close this dialog; the close button or a recognized face does.
        captureDialog.setCanceledOnTouchOutside(false);
        verifyUserDialogLand.findViewById(R.id.opt_handle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissVerifyUserDialog();
            }


        });
        faceDetectText = verifyUserDialogLand.findViewById(R.id.face_dete_txt);
        // The preview starts only after the dialog is shown, using the views inflated from its
        // layout.
        captureDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Log.d(TAG, "open camera");
                CameraPreview irPreview = verifyUserDialogLand.findViewById(R.id.hq_ir_camera_preview);
                CameraPreview cameraPreview = verifyUserDialogLand.findViewById(R.id.hq_camera_preview);
                FaceView faceView = verifyUserDialogLand.findViewById(R.id.faceview);
                FacePassSDK.get().startPreview(cameraPreview, irPreview, windowManager, mContext, faceView, faceCallback);
                Log.d(TAG, "open camera success!");
            }
        });
        // In this mode dismissVerifyUserDialog finds no Camera2 objects, so the SDK camera is
        // released only through this listener.
        captureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FacePassSDK.get().closeCamera();
            }
        });
        captureDialog.show();
        Log.d(TAG, "show dialog");
    }

    interface FacePreviewCallback {
        /**
         * Carries only the recognized user's id, taken from SimpleFaceInfo.getUserId.
         */
        void onRecognizeUser(long userId);

        void onFaceDetect(int count);
    }

    /**
     * 遍历所有摄像头尺寸：优先选高度等于 Constant.cameraH 的尺寸，否则选高度最大的尺寸。
     *
     * @param sizes
     * @return
     */
    private Size getBestSupportedSize(Size[] sizes) {
        // Sizes are logged first. An exact height match stops the scan even if taller sizes
        // follow: with heights 480, 1080, 720 and cameraH 720, the pick goes 480, then 1080, then
        // 720. An empty array throws at sizes[0].
        for (Size size : sizes) {
            Log.i(TAG, "SupportedSize: " + size.getWidth() + ", " + size.getHeight());
        }
        Size bestSize = sizes[0];
        for (Size currentSize : sizes) {
            if (currentSize.getHeight() == Constant.cameraH) {
                bestSize = currentSize;
                break;
            }
            if (currentSize.getHeight() > bestSize.getHeight()) {
                bestSize = currentSize;
            }
        }
        Log.i(TAG, "bestSize: " + bestSize.getWidth() + ", " + bestSize.getHeight());
        return bestSize;
    }

    public static void configureTransform(TextureView mTextureView, int viewWidth, int viewHeight, int rotation) {
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // ROTATION_90 is 1 and ROTATION_270 is 3, so 90*(rotation-2) rotates by -90 and +90
        // degrees about the view centre. ROTATION_0 leaves the identity matrix.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    @Override
    public void onFaceDetect(int faceCount) {
        // Counts are forwarded only to the receiver from init; hqInit's receiver does not get
        // them.
        if (facePreviewCallback != null) {
            facePreviewCallback.onFaceDetect(faceCount);
        }
    }

    @Override
    public void onRecognizeUser(SimpleFaceInfo faceInfo) {
        Log.i(TAG, "onRecognizeUser: " + faceInfo);
        // The dialog and camera are released before either receiver runs. Both receivers are
        // notified if both were registered.
        dismissVerifyUserDialog();
        if (facePreviewCallback != null) {
            facePreviewCallback.onRecognizeUser(faceInfo.getUserId());
        }
        if (previewCallback != null) {
            previewCallback.onRecognizeUser(faceInfo);
        }
    }

    /**
     * These SDK events are ignored in this class.
     */
    @Override
    public void onBackStateChange(String state) {
    }

    @Override
    public void onDetectUser(SimpleFaceInfo simpleFaceInfo) {
    }

    @Override
    public void onFaceChanged(int faceId) {
    }

    @Override
    public void onFaceIn(String s) {
    }

    @Override
    public void onUnknownFaceDetect(int faceId) {
    }

    @Override
    public void onMessage(String info) {
        Log.d(TAG, "onmessage:" + info);
        // Text is shown only while a dialog is up. post moves setText onto the label's UI thread,
        // since the SDK may call from another thread.
        if (isDialogShowing()) {
            faceDetectText.post(() -> {
                faceDetectText.setText(info);
            });
        }
    }

    /**
     * Required by the ArcFace detector listener, but it does nothing with the change.
     */
    @Override
    public void onFaceListChanged() {
    }
}
