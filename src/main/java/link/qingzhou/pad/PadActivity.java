/*
 * Hosts the device's main web page and passes it identities from card reads and face recognition.
 * Face detections slide a verify card into view and re-arm a ten-second hide message. Each
 * recognition or card code is looked up in the local user cache and sent to the page through
 * callJs. It goes as a verify result when the page has asked for verification and the card is
 * shown, and as a check-in otherwise. The fields verifyMode and notShowVerifyCardMan tie these
 * paths together: showVerifyCard sets the mode, and a manual collapse or a finished verify stops
 * automatic expansion until noOperationClear resets it.
 */
package link.qingzhou.pad;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arcsoft.face.VersionInfo;
import com.hikvision.smarteyes.smartdev.FaceSdk;
import com.hikvision.smarteyes.smartdev.data.FaceIdentifyData;
import com.hikvision.smarteyes.smartdev.data.FaceLocationData;
import com.hikvision.smarteyes.smartdev.data.SmartDataEvent;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import link.qingzhou.arclib.FaceEngineUtil;
import link.qingzhou.common.cache.LocalCacheWorker;
import link.qingzhou.common.config.ConfigUtil;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.FaceFeatureCache;
import link.qingzhou.common.dto.SimpleFaceInfo;
import link.qingzhou.common.dto.UserInfoCache;
import link.qingzhou.common.eventbus.EventCaptureResult;
import link.qingzhou.common.eventbus.EventFaceChange;
import link.qingzhou.common.eventbus.EventRfidCodeReaded;
import link.qingzhou.common.eventbus.EventVerifyUser;
import link.qingzhou.common.utils.DeviceUtils;
import link.qingzhou.common.utils.PackageUtil;
import link.qingzhou.common.web.JJProtocol;
import link.qingzhou.common.web.QzVersion;
import link.qingzhou.common.web.WebActivity;
import link.qingzhou.facepass.CameraPreview;
import link.qingzhou.facepass.FacePassSDK;
import link.qingzhou.facepass.FaceView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the preview callback interfaces so face events from several preview components arrive
 * here, along with event-bus handlers for card reads, cache changes, capture results and detector
 * data.
 */
public class PadActivity extends WebActivity implements FacePreviewView.FacePreviewCallback, VerifyUserUtils.FacePreviewCallback, CameraPreview.FacePreviewCallback {

    private static final String TAG = "PadActivity";
    private static final String TAG_WEB = "web-main";
    View verifyCard;
    TextView verifyCardTitle;
    FacePreviewView floatPreview;

    ImageButton verifyCardHandle;

    TextView workInfo;

    Button test_button;

    /**
     * Set on a manual collapse or a completed verify; while true, onFaceDetect leaves the card
     * collapsed. Only noOperationClear clears it.
     */
    boolean notShowVerifyCardMan = false;

    /**
     * The default 1 is replaced in initView by the configured value; with 3, supportVerifyMode(2)
     * is true because 3 & 2 = 2.
     */
    int verifySrcType = 1;//bit flags, (2) FACE
    /**
     * Mode passed to the last showVerifyCard call; decides whether a face or card result is sent
     * as a check-in or as a verify result.
     */
    int verifyMode = VERIFY_MODE_CHECK_IN;


    private static final int VERIFY_MODE_CHECK_IN = 0;

    private static final int VERIFY_MODE_VERIFY = 1;
    /**
     * Built without a looper argument, so it binds to the thread creating the activity, the main
     * thread, and the delayed hide runs there even when detection is reported from a background
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VERIFY: //超时无人脸识别结果， 认为人已走开
                    showVerifyCard(false, VERIFY_MODE_CHECK_IN);
                    break;

            }
        }
    };

    private static final int MSG_HIDE_VERIFY = 0;


    CaptureUtils cameraUtils = new CaptureUtils();
    VerifyUserUtils verifyUserUtils = new VerifyUserUtils();

    /**
     * Opening from the handle always uses check-in mode, even if a verify was pending.
     */
    View.OnClickListener handleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean show = !isVerifyCardShown();
            showVerifyCard(show, VERIFY_MODE_CHECK_IN);
            if (!show) {
                //手动收起后不再自动展开
                notShowVerifyCardMan = true;
            }
        }
    };

    /**
     * Refreshes the watermark each time the activity becomes visible so its counts match the
     * caches at that moment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refreshWorkInfo();
    }


    @Override
    protected void initView() {

        // Must be read before the visibility choice below and before any showVerifyCard call,
        // since both test these bits.
        verifySrcType = DeviceConfigV2.get().getInt("verifySrcType");
        setContentView(R.layout.activity_fullscreen);
        verifyCardHandle = findViewById(R.id.opt_handle);
        verifyCardHandle.setOnClickListener(handleListener);
        verifyCard = findViewById(R.id.verify_card);

        if (supportVerifyMode(2)) {
            findViewById(R.id.verify_card).setVisibility(View.GONE);
            findViewById(R.id.camera_preview).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.verify_card).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_preview).setVisibility(View.GONE);
        }
        // Overrides the GONE set above, so the card takes part in layout and getHeight in
        // showVerifyCard reflects its size.
        verifyCard.setVisibility(View.INVISIBLE);//invisible is different from gone


        verifyCardTitle = findViewById(R.id.verify_card_title);


        webView = findViewById(R.id.webview);

        workInfo = findViewById(R.id.work_info);

        test_button = findViewById(R.id.test_button);
        test_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraUtils.showCaptureDialog();
            }
        });
        // verifyUserUtils gets this activity as its callback.
        cameraUtils.init(this, null);
        verifyUserUtils.init(this, this);
    }

    /**
     * True when any bit of device is set, e.g. 3 & 2 = 2 gives true, 1 & 2 = 0 gives false.
     */
    private boolean supportVerifyMode(int device) {
        return (verifySrcType & device) != 0;
    }


    /**
     * SDK init happens here. Preview, detection and recognition start only once the surface
     * exists, in that order, and each later step is skipped if the one before returns non-zero.
     */
    private void initCameraHik() {
        int result = FaceSdk.get().init(this);
        if (result != 0) {
            Log.e(TAG, "hik sdk init fail: " + result);
            return;
        }
        FaceRectView faceRectView = findViewById(R.id.face_rect);
        faceRectView.setVisibility(View.GONE);
        SurfaceView surfaceView = findViewById(R.id.hik_camera_preview);
        surfaceView.setVisibility(View.VISIBLE);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Preview needs a created surface, so it starts in this callback rather than in
                // initCameraHik.
                int previewResult = FaceSdk.get().startPreview(surfaceView);
                if (previewResult != 0) {
                    Log.e(TAG, "startPreview fail: " + previewResult);
                    return;
                }
                int detectResult = FaceSdk.get().startFaceDetect();
                if (detectResult != 0) {
                    Log.e(TAG, "startFaceDetect fail: " + detectResult);
                    return;
                }
                int recogResult = FaceSdk.get().startFaceRecog();
                if (recogResult != 0) {
                    Log.e(TAG, "startFaceRecog fail: " + recogResult);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                int stopResult = FaceSdk.get().stopPreview();
                if (stopResult != 0) {
                    Log.e(TAG, "startPreview fail: " + stopResult);
                }
            }
        });
    }


    /**
     * Runs on every resume while face support is on, so each resume binds the preview to the
     * instance FloatPreview.getCameraInstance returns; onPause pauses it.
     */
    private void initCamera() {
        //初始化预览界面
        floatPreview = findViewById(R.id.camera_preview);
        FaceRectView faceRectView = findViewById(R.id.face_rect);
        floatPreview.setVisibility(View.VISIBLE);

        Camera camera = FloatPreview.getCameraInstance();
        floatPreview.init(this, camera, faceRectView);
        floatPreview.setFacePreviewCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // floatPreview stays null unless initCamera has run, hence the check.
        if (floatPreview != null) {
            floatPreview.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (supportVerifyMode(2)) {
            initCamera();
        }
        // Every resume starts with the card collapsed in check-in mode, dropping any verify mode
        // left from before.
        showVerifyCard(false, VERIFY_MODE_CHECK_IN);

        if (floatPreview != null) {
            floatPreview.resume();
        }
    }

    /**
     * Reached from onRequestPermissionsResult once every requested permission is granted. The IR
     * layout is made visible but placed at y = -2000, above the visible area, and both previews
     * plus the face view are handed to FacePassSDK with this activity as callback.
     */
    private void initCameraHQ() {

        Log.d(TAG, "initCameraHQ: ");

        View view = findViewById(R.id.hq_camera_ir_layout);
        view.setVisibility(View.VISIBLE);
        view.setY(-2000);

        CameraPreview cameraPreview = findViewById(R.id.hq_camera_preview);

        CameraPreview cameraAniPreview = findViewById(R.id.hq_camera_ir);
        cameraAniPreview.setVisibility(View.VISIBLE);

        FaceView faceView = findViewById(R.id.faceview);

        Log.d(TAG, "opwn camera");
        FacePassSDK.get().startPreview(cameraPreview, cameraAniPreview, getWindowManager(), getApplicationContext(), faceView, this);

    }


    @Override
    public void onMessage(String msg) {

    }


    /**
     * Build metadata from BuildConfig plus the installed version name and package name, returned
     * through the WebActivity override.
     */
    @Override
    protected QzVersion getVersion() {
        QzVersion version = new QzVersion();

        version.setBranch(BuildConfig.branch);
        version.setBuildTime(BuildConfig.buildTime);
        version.setCommitId(BuildConfig.commitId);
        version.setVersion(PackageUtil.getVersionName(getBaseContext()));
        version.setPackageName(getPackageName());
        return version;
    }

    @Override
    protected void noOperationClear() {
        if (isVerifyCardShown()) {
            showVerifyCard(false, VERIFY_MODE_CHECK_IN);
        }
        notShowVerifyCardMan = false;
    }

    private boolean isVerifyCardShown() {

        // Shown means the top edge is at or below 0; every collapsed position is negative, so y
        // alone marks the state whatever the visibility.
        if (verifyCard != null && verifyCard.getY() >= 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 是否显示打卡和验证
     *
     * @param show
     * @param type 0 打卡 1 验证
     */
    private void showVerifyCard(boolean show, int type) {
        Log.i(TAG, "showVerifyCard: " + show + ", type：" + type);

        // Stored at once on the caller's thread, before the UI work runs, so code reading
        // verifyMode right after sees the new mode even when the Runnable is queued.
        verifyMode = type;

        // runOnUiThread runs the Runnable immediately on the UI thread and posts it otherwise;
        // background event handlers also reach this method.
        runOnUiThread(new Runnable() {
            public void run() {

                if (type == VERIFY_MODE_CHECK_IN) {
                    if (supportVerifyMode(2)) {
                        verifyCardTitle.setText("请刷卡或刷脸考勤");
                    } else {
                        verifyCardTitle.setText("请刷卡考勤");
                    }
                } else {
                    if (supportVerifyMode(2)) {
                        verifyCardTitle.setText("请刷卡或刷脸核验");
                    } else {
                        verifyCardTitle.setText("请刷卡核验");
                    }
                }

                // The card slides only when face support is on or the mode is verify; a check-in
                // card without face support is pushed up by its full height, leaving no handle
                // strip on screen.
                if (supportVerifyMode(2) || type != VERIFY_MODE_CHECK_IN) {
                    if (show) {
                        verifyCard.setY(0);
                        verifyCard.setVisibility(View.VISIBLE);
                        verifyCardHandle.setImageResource(R.drawable.array_up);
                    } else {

                        verifyCard.setVisibility(View.VISIBLE);
                        // Collapsed, the card moves up by its height minus the handle padding, so
                        // that strip with the handle stays visible; e.g. height 200 px and padding
                        // 40 px give y = -160.
                        verifyCard.setY(-(getResources().getDimension(R.dimen.verify_card_height) - getResources().getDimension(R.dimen.verify_card_handle_padding)));
                        Log.i(TAG, "setY: " + verifyCard.getY());
                        verifyCardHandle.setImageResource(R.drawable.array_down);
                    }
                } else {
                    verifyCard.setY(-verifyCard.getHeight());
                }
            }

            private void closeCamera() {

                FacePassSDK.get().closeCamera();
            }
        });

    }

    @Override
    public boolean onCallJava(String type, String json) {
        if (JJProtocol.JAVACALL_VERIFY_USER.equals(type)) {
            showVerifyCard(true, VERIFY_MODE_VERIFY);
            return true;
        } else if (JJProtocol.JAVACALL_CAPTURE.equals(type)) {
            cameraUtils.showCaptureDialog();
            return true;
        } else if (JJProtocol.JAVACALL_SHOW_CHECKIN.equals(type)) {
            verifyUserUtils.showVerifyUserDialog();
            return true;
        } else {

            return false;
        }
    }

    @Override
    public void openSettings(View view) {
        Log.d(TAG, "openSettings");
        startActivity(new Intent(this, Settings.class));
    }

    private void refreshWorkInfo() {
        // Watermark line: ip, device id, app version, face engine version (empty when null), then
        // counts of users, cached faces and faces whose ver is set; e.g. 10 faces with 7 versioned
        // show "face: 10 cache: 7".
        StringBuilder sb = new StringBuilder();
        sb.append("ip: ").append(DeviceUtils.getActiveIpAddress(this)).
                append(" id: ").append(ConfigUtil.getDeviceId()).
                append(" ver: ").append(PackageUtil.getVersionName(this));
        Log.d(TAG, "刷新水印信息");


        List<FaceFeatureCache> cacheList = LocalCacheWorker.get().getLocalFaceCache();
        List<UserInfoCache> userList = LocalCacheWorker.get().getLocalUserInfo();
        List<FaceFeatureCache> verCacheList = cacheList
                .stream()
                .filter(c -> c.getVer() != null)
                .collect(Collectors.toList());
        VersionInfo ver = FaceEngineUtil.getVersion();
        sb.append(" faceVer: ").append(ver != null ? ver.getVersion() : "")
                .append(" user: ").append(userList.size())
                .append(" face: ").append(cacheList.size())
                .append(" cache: ").append(verCacheList.size());
        workInfo.setText(sb.toString());
    }


    private static boolean hasFaceToken(FaceFeatureCache c) {
        return c.getFaceToken() != null;
    }

    @Override
    public void onRecognizeUser(SimpleFaceInfo userFaceVerifyVO) {

        //调用前端展示

        // Read before the card collapses, which on the UI thread happens at once.
        boolean verifying = isVerifyCardShown() && verifyMode == VERIFY_MODE_VERIFY;
        // Passing verifyMode keeps the current mode instead of resetting it to check-in.
        showVerifyCard(false, verifyMode);


        // Setting notShowVerifyCardMan means the next detection does not reopen the card after a
        // verify has completed.
        if (verifying) {
            notShowVerifyCardMan = true;

            UserInfoCache user = LocalCacheWorker.get().getUserInfo(userFaceVerifyVO.getUserId());
            callJs(JJProtocol.JSCALL_VERIFY_RESULT, JSON.toJSONString(new JJProtocol.OnUserReq(JJProtocol.OnUserReq.TYPE_FACE, user)));
        } else {

            // Every other state, the card collapsed or shown in check-in mode, is reported as a
            // check-in.
            UserInfoCache user = LocalCacheWorker.get().getUserInfo(userFaceVerifyVO.getUserId());
            callJs(JJProtocol.JSCALL_CHECKIN, JSON.toJSONString(new JJProtocol.OnUserReq(JJProtocol.OnUserReq.TYPE_FACE, user)));
        }
    }

    @Override
    public void onFaceDetect(int num) {
        //检测到人脸
        if (!isVerifyCardShown()) {
            if (!notShowVerifyCardMan) {
                showVerifyCard(true, VERIFY_MODE_CHECK_IN);
            }
        }

        // Removing the pending message first keeps at most one queued, so the card collapses 10 s
        // after the last detection; faces at 0 s and 6 s hide it at 16 s.
        handler.removeMessages(MSG_HIDE_VERIFY);
        handler.sendEmptyMessageDelayed(MSG_HIDE_VERIFY, 10000);
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventRfidCodeReaded event) {
        Log.i(TAG, "EventRfidCodeReaded");
        if (isVerifyCardShown() && verifyMode == VERIFY_MODE_VERIFY) {
            notShowVerifyCardMan = true;
            showVerifyCard(false, VERIFY_MODE_CHECK_IN);
            UserInfoCache user = LocalCacheWorker.get().getUserInfo(event.getCode());
            callJs(JJProtocol.JSCALL_VERIFY_RESULT, JSON.toJSONString(new JJProtocol.OnUserReq(JJProtocol.OnUserReq.TYPE_RFID, user)));
        } else {

            UserInfoCache user = LocalCacheWorker.get().getUserInfo(event.getCode());
            callJs(JJProtocol.JSCALL_CHECKIN, JSON.toJSONString(new JJProtocol.OnUserReq(JJProtocol.OnUserReq.TYPE_RFID, user)));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventFaceChange event) {
        refreshWorkInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventVerifyUser event) {
        Log.i(TAG, "EventVerifyUser");
        verifyUserUtils.showVerifyUserDialog();
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventCaptureResult event) {
        Log.i(TAG, "EventCaptureResult");
        Log.i(TAG, event.getFilePath());
        File imgFile = new File(event.getFilePath());

        JSONObject object = new JSONObject();

        object.put("filePath", imgFile.getAbsolutePath());
        callJs(JJProtocol.JSCALL_CAPTURE_RESULT, JSON.toJSONString(object));
    }

    //////////////////////////海康事件/////////////////////////////
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(SmartDataEvent event) {
        Log.i(TAG, "SmartDataEvent: " + event.getDataType());
        // Data type 1 is handled as a detection and 0 as an identification; other types are only
        // logged.
        if (event.getDataType() == 1) {
            //人脸检测结果
            onFaceDetect(1);
        } else if (event.getDataType() == 0) {
            List<FaceIdentifyData> datas = FaceSdk.get().getIdentifyResultDatas();
            for (FaceIdentifyData d : datas) {
                Log.d(TAG, "FaceIdentifyData: " + d.getFaceId());
                // Null or empty face ids are skipped. Others are parsed as int, which throws
                // NumberFormatException for non-numeric text, and mapped through the face cache to
                // a user id. Each matching result produces its own onRecognizeUser call.
                if (d.getFaceId() != null && d.getFaceId().length() > 0) {
                    int faceId = Integer.valueOf(d.getFaceId());
                    FaceFeatureCache cache = LocalCacheWorker.get().getUserFaceById(faceId);
                    SimpleFaceInfo info = new SimpleFaceInfo();
                    info.setUserId(cache.getUserId());
                    onRecognizeUser(info);
                }
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(FaceLocationData event) {
        Log.i(TAG, "FaceLocationData: " + event.getFaceRectFS());

    }

    @Override
    public void onRecognizeUser(long userId) {
        Log.i(TAG, "onRecognizeUser: " + userId);
        verifyUserUtils.dismissVerifyUserDialog();

        UserInfoCache user = LocalCacheWorker.get().getUserInfo(userId);
        callJs(JJProtocol.JSCALL_CHECKIN, JSON.toJSONString(new JJProtocol.OnUserReq(JJProtocol.OnUserReq.TYPE_FACE, user)));

    }

    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    private static final String PERMISSION_WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PERMISSION_READ_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String PERMISSION_INTERNET = Manifest.permission.INTERNET;
    private static final String PERMISSION_ACCESS_NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;

    /**
     * The same five permissions that hasPermission checks and that the rationale test in
     * onRequestPermissionsResult covers.
     */
    private String[] Permission = {PERMISSION_CAMERA, PERMISSION_WRITE_STORAGE, PERMISSION_READ_STORAGE, PERMISSION_INTERNET, PERMISSION_ACCESS_NETWORK_STATE};
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 0x0001;

    private void requestPermission() {
        // Runtime requests exist from API 23 (M); below that no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(Permission, PERMISSIONS_REQUEST);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denied entry marks the whole request as failed; only a full grant starts the camera
        // through initCameraHQ.
        boolean hasPermission = true;
        if (requestCode == PERMISSIONS_REQUEST) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }

            if (!hasPermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The toast appears when any one of the five reports no rationale.
                    if (!shouldShowRequestPermissionRationale(PERMISSION_CAMERA) || !shouldShowRequestPermissionRationale(PERMISSION_READ_STORAGE) || !shouldShowRequestPermissionRationale(PERMISSION_WRITE_STORAGE) || !shouldShowRequestPermissionRationale(PERMISSION_INTERNET) || !shouldShowRequestPermissionRationale(PERMISSION_ACCESS_NETWORK_STATE)) {
                        Toast.makeText(getApplicationContext(), "需要开启摄像头网络文件存储权限", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                initCameraHQ();
            }
        }
    }

    private boolean hasPermission() {
        // Below API 23 permissions are granted at install time, so the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(PERMISSION_CAMERA) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(PERMISSION_READ_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(PERMISSION_WRITE_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(PERMISSION_INTERNET) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(PERMISSION_ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private void initHqCameraDialog() {

    }
}
