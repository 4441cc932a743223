/*
 * Shows a dialog with a camera preview and saves a still photo as a JPEG. When the dialog's
 * TextureView surface is ready, a JPEG ImageReader is created, the first listed camera is opened,
 * and a session over the preview surface and the reader starts a repeating preview. The capture
 * button stops the preview and sends a still request to the reader, whose listener hands the image
 * to an ImageSaver thread. The saver's callbacks tear down the camera, show a toast and, on
 * success, post an EventCaptureResult. init must run before showCaptureDialog; the camera fields
 * are shared by these callbacks and cleared by dismissCaptureDialog.
 */
package link.qingzhou.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import link.qingzhou.common.eventbus.EventCaptureResult;
import link.qingzhou.common.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class CaptureUtils {

    private static final String TAG = CaptureUtils.class.getSimpleName();

    /**
     * Set by init. showCaptureDialog inflates its layout and gets the camera service through this
     * context, so it must be non-null before that call.
     */
    Context mContext;
    CaptureCallback captureCallback;
    /**
     * Kept after creation so that a later showCaptureDialog shows the same dialog again instead of
     * building a new one.
     */
    Dialog captureDialog;

    HandlerThread handlerThread = new HandlerThread("image-capture");
    /**
     * Built without a Looper argument, so it is bound to the looper of the thread that constructs
     * CaptureUtils; creating it on a thread with no Looper throws. Reader images, capture results,
     * the repeating preview and the posted dismissals all run on that looper.
     */
    Handler captureHandler = new Handler();

    public void init(Context context, CaptureCallback callback) {
        this.mContext = context;
        this.captureCallback = callback;
        handlerThread.start();
    }


    /**
     * YUV_420_888 格式转换为byte数组(nv21)
     *
     * @param image
     * @return nv21
     */
    private static byte[] YUV_420_888toNV21_V2(Image image) {
        byte[] nv21;
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;

        // Y takes width*height bytes, and the half-resolution V and U take a quarter of that each.
        // For example, 640x480 gives 307200 + 2*76800 = 460800 bytes.
        nv21 = new byte[ySize / 4 * 2 + ySize];

        int nIndex;
        // Row stride exceeds width when rows are padded. The chroma reads below use V's row and
        // pixel strides for both V and U.
        int yRowStride = image.getPlanes()[0].getRowStride();
        int vRowStride = image.getPlanes()[2].getRowStride();
        int vPixelStride = image.getPlanes()[2].getPixelStride();
        if (yRowStride == width) {
            yBuffer.get(nv21, 0, ySize);
            nIndex = ySize;
        } else {
            // copy the Y plane row by row, skipping the row padding
            int sum = -yRowStride;
            // sum starts one stride below zero, so the first pass reads from 0 and each later row
            // from row*yRowStride. For example, stride 704 with width 640 reads from offsets 0,
            // 704 and 1408.
            for (nIndex = 0; nIndex < ySize; nIndex += width) {
                sum += yRowStride;
                yBuffer.position(sum);
                yBuffer.get(nv21, nIndex, width);
            }
        }

        // the V and U buffers may overlap as one interleaved VU plane; then copy it directly
        if (vPixelStride == 2 && vRowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            // Writes the inverted v[1] and checks whether u[0] changed with it. A byte never
            // equals its own inverse, so the match holds only when both buffers share memory with
            // U starting one byte after V.
            byte save = vBuffer.get(1);
            try {
                vBuffer.put(1, (byte) ~save);
                if (uBuffer.get(0) == (byte) ~save) {
                    vBuffer.put(1, save);
                    vBuffer.position(0);
                    uBuffer.position(0);
                    // Copying v[0] and then the whole U buffer from its start gives the V,U,V,U
                    // order that NV21 expects after the Y plane.
                    vBuffer.get(nv21, ySize, 1);
                    uBuffer.get(nv21, ySize + 1, uBuffer.remaining());
                    return nv21;
                }
                // Restores v[1] when the buffers turned out to be separate; the per-pixel loop
                // below then runs.
                vBuffer.put(1, save);
            } catch (ReadOnlyBufferException ex) {
                // a read-only buffer was not changed, so nothing to put back; the per-pixel loop
                // below runs
            }
        }

        //fill interleaved VU bytes to nv21
        for (int row = 0; row < height / 2; row++) {
            // nIndex equals ySize here on both Y paths, because the row loop advances by width
            // exactly height times.
            for (int col = 0; col < width / 2; col++) {
                // Chroma sample (row, col) sits at col*pixelStride + row*rowStride in both planes.
                // For example, pixel stride 2, row stride 640, row 1 and col 3 give 646. V is
                // written before U, as NV21 requires.
                int vuPos = col * vPixelStride + row * vRowStride;
                nv21[nIndex++] = vBuffer.get(vuPos);
                nv21[nIndex++] = uBuffer.get(vuPos);
            }
        }

        return nv21;
    }

    ImageReader imageReader;

    /**
     * The reader is sized to the preview TextureView's width and height, and maxImages 2 caps how
     * many acquired images can be held at once; the listener runs on captureHandler.
     */
    private void initImageReader(int width, int height) {
        imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.d(TAG, "onImageAvailable");
                Image mImage = reader.acquireNextImage();
                // Each image is written on a new thread of its own, so the file I/O does not block
                // captureHandler's looper.
                new Thread(new ImageSaver(mImage, new ImageSaverCallback() {
                    @Override
                    public void onSuccess(File file) {
                        // The saver callbacks run on the saver thread, so tearing down the camera
                        // and the dialog is posted back to captureHandler.
                        captureHandler.post(CaptureUtils.this::dismissCaptureDialog);
                        Log.d(TAG, "onSuccess: 保存成功");
                        ToastUtils.show("保存成功");
                        // This is the fixed path that ImageSaver writes to; the file argument is
                        // not used for the event.
                        String imageUrl = Environment.getExternalStorageDirectory() + "/DCIM/myPicture.jpg";
                        EventBus.getDefault().post(new EventCaptureResult(imageUrl));
                    }

                    @Override
                    public void onFail(String msg) {
                        captureHandler.post(CaptureUtils.this::dismissCaptureDialog);
                        ToastUtils.show("照片保存失败");
                    }
                })).start();
                // The saver still reads the image, so the reader is closed only once it is done.
            }
        }, captureHandler);
    }

    /**
     * Closes the session first, then the device, then the reader the device writes into, and
     * clears each field. A repeated call, such as the one made by the dialog's dismiss listener,
     * then finds nothing left to close.
     */
    public void dismissCaptureDialog() {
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
        if (captureDialog != null && captureDialog.isShowing()) {
            captureDialog.dismiss();
            // Cleared only when the dialog was showing; a dialog closed some other way is kept and
            // later re-shown, its camera reopened when its preview is available again.
            captureDialog = null;
        }
    }

    public boolean isDialogShowing() {
        if (captureDialog != null && captureDialog.isShowing()) {
            return true;
        }
        return false;
    }


    /**
     * Set asynchronously by the camera callbacks in showCaptureDialog and cleared by
     * dismissCaptureDialog, onDisconnected and onError; the capture button checks the device and
     * session before using them.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession mCameraCaptureSession;
    private CameraDevice mCameraDevice;
    private Surface mPreviewSurface;

    /**
     * Shows an existing dialog again without rebuilding it. Otherwise it inflates the layout,
     * wires the capture button, creates the dialog, applies the CameraConfig rotation to the
     * preview and installs the surface listener that opens the camera, then shows the dialog.
     */
    public void showCaptureDialog() {
        Log.d(TAG, "showCaptureDialog");
        if (captureDialog != null) {
            captureDialog.show();
            return;
        }
        final View view = LayoutInflater.from(mContext).inflate(R.layout.capture_dialog, null, false);

        view.findViewById(R.id.capture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not ready yet (camera or session still opening), or already captured and closed.
                if (mCameraDevice == null || mCameraCaptureSession == null || imageReader == null) {
                    return;
                }
                CaptureRequest.Builder captureBuilder;
                try {
                    //先创建一个拍照的request
                    captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    //将我们新拍到的图片信息放入imageReader,由于这个imageReader是专门用来接收jpeg格式的原始数据的，所以通过imageReader.getSurface()  Surface
                    //就能讲我们拍到的图片信息放入这个imageReader
                    captureBuilder.addTarget(imageReader.getSurface());
                    // Stopping the repeating preview leaves the still request alone in the
                    // session. Nothing in this class restarts the preview afterwards, so it stays
                    // frozen until dismissal closes the session.
                    mCameraCaptureSession.stopRepeating();
                    Log.d(TAG, "onClick: 开始拍照");
                    //发送捕获照片的指令
                    mCameraCaptureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                        // The captured frame arrives through the reader's onImageAvailable, since
                        // the reader surface is the only target; this callback only logs
                        // completion.
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            Log.i(TAG, "onCaptureCompleted");
                        }
                    }, captureHandler);
                    ToastUtils.show("cap");
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        });

        captureDialog = new AlertDialog.Builder(mContext)
                .setView(view).create();
        // Back or an outside tap closes the dialog too: the camera is released then as well.
        captureDialog.setOnDismissListener(dialog -> dismissCaptureDialog());

        TextureView textureView = view.findViewById(R.id.cap_preview_view);//预览窗口
        CameraConfig cameraConfig = CameraConfig.getInstance();

        // Only a positive rotation from CameraConfig is applied, so zero or a negative value
        // leaves the view unrotated. For example, 90 turns the preview a quarter turn clockwise.
        if (cameraConfig.getRotation() > 0) {
            textureView.setRotation(cameraConfig.getRotation());
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The reader must exist before the session below is created, because the session
                // lists the reader's surface.
                mPreviewSurface = new Surface(surface);
                initImageReader(width, height);
                // 获取相机摄像头管理者
                CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                // Falls back to id "0" when listing the cameras throws CameraAccessException;
                // otherwise the first listed camera is used.
                String cameraId = "0";
                try {
                    // 获取可用相机设备列表
                    String[] cameraIds = manager.getCameraIdList();
                    cameraId = cameraIds[0];
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[0]);
                    // The sensor orientation is only logged; the preview's rotation comes from
                    // CameraConfig instead.
                    int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    Log.d(TAG, "SENSOR_ORIENTATION : " + sensorOrientation);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                // A null handler delivers these state callbacks on the current thread's looper.
                try {
                    // 打开相机
                    manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            mCameraDevice = camera;
                            try {
                                // Both surfaces must be configured in the session, because a
                                // capture request can only target surfaces the session was created
                                // with; the preview request and the still request each use one of
                                // them.
                                mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession session) {
                                        mCameraCaptureSession = session;
                                        try {
                                            // The repeating request targets only the preview
                                            // surface, so the reader receives a frame only from
                                            // the still request.
                                            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                            mPreviewRequestBuilder.addTarget(mPreviewSurface);
                                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                            mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, captureHandler);
                                        } catch (CameraAccessException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession session) {
                                        // No session is stored on failure, so the capture button
                                        // keeps returning early.
                                        Log.e(TAG, "onConfigureFailed");
                                    }
                                }, null);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            Log.e(TAG, "onDisconnected");
                            // Clearing the device field makes the capture button return early
                            // until the camera is opened again.
                            camera.close();
                            mCameraDevice = null;
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            Log.e(TAG, "onError: " + error);
                            camera.close();
                            mCameraDevice = null;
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
                // Returning false tells TextureView not to release the SurfaceTexture itself when
                // the surface is destroyed.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        captureDialog.show();
    }


    /**
     * Copies the JPEG bytes of an Image to a fixed file and reports the outcome through
     * ImageSaverCallback, on the thread that runs it.
     */
    public static class ImageSaver implements Runnable {
        /**
         * The JPEG image
         */
        private Image mImage;
        /**
         * The file we save the image into.
         */
        private File mImageFile;

        ImageSaverCallback callback;

        public ImageSaver(Image image, ImageSaverCallback callback) {
            mImage = image;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A JPEG Image has a single plane holding the compressed bytes, so buffer.remaining()
            // is the size of the file.
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();

            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // The path is fixed, so each capture overwrites the previous photo.
            mImageFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/myPicture.jpg");// 外部存储公共目录存储图片
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(mImageFile);
                output.write(data, 0, data.length);
                callback.onSuccess(mImageFile);
            } catch (IOException e) {
                e.printStackTrace();
                // Only an IOException reaches onFail, carrying its message; any other exception
                // ends the thread without calling either callback.
                callback.onFail(e.getMessage());
            } finally {
                mImageFile = null;
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * onSuccess follows a completed write and onFail follows an IOException. Both run on the
     * saver's thread, which is why the implementation in initImageReader posts its dismissal to
     * captureHandler.
     */
    public interface ImageSaverCallback {
        void onSuccess(File file);

        void onFail(String msg);
    }


    /**
     * 配置变换
     *
     * @param viewWidth  viewWidth
     * @param viewHeight viewHeight
     */
    public static void configureTransform(TextureView textureView, int viewWidth, int viewHeight, int sensorOrientation) {

        Matrix matrix = new Matrix();
        // rotation is compared with the Surface.ROTATION_* constants (0 to 3), not with degrees. A
        // value of 1 gives 90*(1-2) = -90, 3 gives 90 and 2 gives 180, while 0 or any other value,
        // such as 90, leaves the identity matrix.
        int rotation = sensorOrientation;
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // 坐标系变换
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // 顺时针旋转 90 度和 270 度
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            // 顺时针旋转 180 度
            matrix.postRotate(180, centerX, centerY);
        }
        // 对 TextureView 进行变换
        textureView.setTransform(matrix);
    }

    interface CaptureCallback {
        void onCapture();

        void onError();
    }
}
