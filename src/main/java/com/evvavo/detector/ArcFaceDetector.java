/*
 * Runs face detection on incoming frames, queues the face crops for feature extraction, and keeps
 * a pool of per-face recognition results that a listener can watch. detect, nvDetect and
 * onMessageEvent feed processDetectData, which, when the rate gate allows, pushes crops onto
 * extractQueue. Thirty ExtractWorker threads take the crops and send them to a local server or
 * over HTTP, according to config.extractMode. Each reply reaches putFaceResult through
 * ExtractFaceCallback. putFaceResult updates oneFaceIdMap and notifies the listener, and a handler
 * thread runs checkExpireFace to drop faces that are no longer seen. init must run before any
 * detection call, because it creates the engine service, the handler and the workers.
 */
package com.evvavo.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.arcsoft.face.FaceInfo;
import com.evvavo.service.impl.FaceEngineServiceImpl;
import com.evvavo.service.impl.LocalFdServer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import link.qingzhou.common.ContextWraper;
import link.qingzhou.common.GlobalInfo;
import link.qingzhou.common.QLog;
import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.ExtractFaceRespone;
import link.qingzhou.common.dto.SimpleFaceInfo;
import link.qingzhou.common.eventbus.EventTestDetectImage;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.FllowController;
import link.qingzhou.common.utils.LogViewer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArcFaceDetector {

    /**
     * Used by the extraction callback's log to print a crop's detection timestamp as a time of day
     * with milliseconds.
     */
    SimpleDateFormat simpleDateFormat ;

    /**
     * Milliseconds between expiry sweeps; putFaceResult also uses it as the delay before the next
     * sweep after each result.
     */
    private final int FACE_POOL_FRESH_DURATION = 1000;

    /**
     * Holds the face id of the first wrap in the latest batch, updated only when config.justMax is
     * set and read through getMaxFaceModeLastFaceId; volatile so other threads see the latest
     * write.
     */
    volatile int maxFaceModeLastFaceId = 0 ;

    // 最近一个检测的FaceId ，需要同一张脸的每次检测ID都一样
    volatile int currentFaceId  = 0;

    GlobalInfo globalInfo = GlobalInfo.getInstance();

    // 人脸引擎服务实现类
    private FaceEngineServiceImpl mFaceEngineService;

    LogViewer logViewer ;

    /**
     * processDetectData inserts crops at the head and workers take from the head, so the newest
     * crops are extracted first: if batch A and then batch B are queued while every worker is
     * busy, B's crops go out before A's.
     */
    LinkedBlockingDeque<FaceImageWrap> extractQueue = new LinkedBlockingDeque<>();

    LinkedBlockingDeque<DetectFaceImageTask> detectFaceImageTasks = new LinkedBlockingDeque<>() ;

    /**
     * Per-face state keyed by the engine's face id. It is written by extraction callbacks, pruned
     * by the sweep thread and read by the query methods, which is why it is a concurrent map.
     */
    ConcurrentHashMap<Integer,OneFaceId> oneFaceIdMap = new ConcurrentHashMap<Integer,OneFaceId>() ;

    ConcurrentHashMap<Integer,Bitmap> liveFaceImageCache = new ConcurrentHashMap<Integer,Bitmap>() ;

    OnFaceListChangeListener mOnFaceListChangeListener ;

    private LocalFdServer localFdServer ;

    Config config = new Config() ;

    /**
     * Built from config.detectFreq in init; processDetectData asks it whether a batch may be
     * queued, and batches it rejects are not extracted.
     */
    FllowController detectFllowController;

    private static final String TAG = "ArcFaceDetector" ;

    /**
     * 提取线程池大小
     */
    private static final int extractPoolSize = 30;

    Context context;

    /**
     * Only stores the context and registers it as the application context; no thread starts until
     * init is called.
     */
    public ArcFaceDetector(Context context) {
        this.context = context ;
        logViewer = LogViewer.getInstance();
        ContextWraper.getInstance().setAppContext(context);
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    }

    private static final int MSG_FRESHPOOL  = 0 ;

    Handler facePoolFreshHandler ;
    /**
     * Starts a looper thread for expiry sweeps. Nothing here posts the first message: the sweep
     * loop begins with the first putFaceResult.
     */
    public void initThreadHandler(){

        HandlerThread facePoolFreshThread = new HandlerThread("fresh-face-pool");
        facePoolFreshThread.start();
        facePoolFreshHandler = new Handler(facePoolFreshThread.getLooper()){

            @Override
            public void handleMessage(Message msg) {
                if( msg.what == MSG_FRESHPOOL){
                    checkExpireFace();
                    // Re-posting after each sweep keeps the sweep running every
                    // FACE_POOL_FRESH_DURATION ms from then on.
                    sendEmptyMessageDelayed(MSG_FRESHPOOL , FACE_POOL_FRESH_DURATION );
                }
            }
        };

    }
    /**
     * This class invokes these callbacks directly on the thread that triggers them (detection,
     * extraction callback or sweep thread), so implementations must handle their own threading.
     * onFaceIn and onBackStateChange are not invoked by this class.
     */
    public interface OnFaceListChangeListener{
        void onFaceListChanged();
        void onFaceDetect(int faceCount);
        void onFaceChanged(int faceId);
        void onUnknownFaceDetect(int faceId);
        void onDetectUser(SimpleFaceInfo simpleFaceInfo);
        void onRecognizeUser(SimpleFaceInfo simpleFaceInfo);
        void onFaceIn(String string);
        void onBackStateChange(String state );
    }


    /**
     * A null config keeps the defaults. Each call starts another handler thread and 30 more
     * workers and registers with EventBus again, so it should run once. In local mode the local
     * server is initialised on its own thread, in parallel with the rest of this method.
     */
    public void init(Config config){
        Log.d(TAG, "init ArcFaceDetector");
        if( config != null ){
            this.config = config ;
        }

        detectFllowController = new FllowController( this.config.detectFreq );

        if( this.config.extractMode == Config.EXTRACT_MODE_LOCAL ){
            localFdServer = new LocalFdServer() ;
            // Captured so the anonymous Runnable can pass the detector itself, since this inside
            // run() would mean the Runnable.
            ArcFaceDetector arcFaceDetector = this ;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    localFdServer.init(context ,arcFaceDetector );
                }
            }).start();
        }

        // 创建实现类对象
        mFaceEngineService = new FaceEngineServiceImpl();


        initThreadHandler();

        // 引擎相关
        mFaceEngineService.init(context);


        for (int i = 0; i < extractPoolSize; i++) {
            Thread thread = new Thread(new ExtractWorker(i));
            thread.start();
        }

        // Registration is what lets onMessageEvent receive EventTestDetectImage posts.
        EventBus.getDefault().register( this );
    }

    /**
     * Requires a non-empty list because it reads element 0, and both callers check that. It
     * appends the faces to the caller's faceInfos, updates global counters, may fire onFaceDetect,
     * and then either queues every crop or drops the batch, depending on the rate gate. The input
     * list is cleared at the end.
     */
    public void processDetectData( List<FaceImageWrap> faceImageWraps,List<FaceInfo> faceInfos , long timeStamp ){
        Log.i(TAG, "processDetectData, faceCount: " + faceImageWraps.size() );

        if( config.justMax ){
            if( faceImageWraps.size() > 0 ){
                maxFaceModeLastFaceId = faceImageWraps.get(0).face.getFaceId() ;
            }
        }
        // Uses the first wrap even when justMax is off; with justMax on, the engine is asked for
        // only the largest face, so element 0 is that face.
        currentFaceId = faceImageWraps.get(0).face.getFaceId();
        globalInfo.faceDetect+= faceImageWraps.size();
        // Detection latency in ms, measured from the frame timestamp; for example, a frame stamped
        // 1000 and processed at 1040 gives 40.
        globalInfo.dtime = System.currentTimeMillis() - timeStamp;
        globalInfo.currentFaceCount = faceImageWraps.size() ;

        Log.d(TAG, "currentFaceId: " + currentFaceId + ", isDone " + isFRDone(currentFaceId) );

        // Once the current face is recognised or declared unknown, onFaceDetect stops firing for
        // it.
        if( mOnFaceListChangeListener != null && faceImageWraps.size() > 0 && !isFRDone( currentFaceId ) ){
            mOnFaceListChangeListener.onFaceDetect( faceImageWraps.size());
        }

        for (FaceImageWrap element : faceImageWraps) {
            faceInfos.add( element.face);
            Log.d(TAG, "1-faceId: " + element.face.getFaceId() + ", " + element.face.toString() );
        }

        boolean allowNext = detectFllowController.checkAllowPass();

        if( allowNext){
            for (FaceImageWrap element : faceImageWraps) {
                boolean success = extractQueue.offerFirst( element );
                if( success == false ){
                    Log.d(TAG, "detect-worker: " + "extractQueue full!!!" );
                }
            }

            globalInfo.extractQSize = extractQueue.size();

            boolean printlog = true ;
            if( faceImageWraps.size() == 0 ){
                printlog = false ;
            }

            if( printlog ){
                Log.d(TAG, "detect-worker delay: " + ( System.currentTimeMillis() - timeStamp) + ", face-count: " + faceImageWraps.size() + ", extractQueue-count: " + extractQueue.size()  + ", use time: " + (System.currentTimeMillis() -  timeStamp ));
            }
        }else{
            Log.i(TAG, "processDetectData depart, because of checkAllowPass" );
        }



        // Empties the caller's list; the wraps stay reachable through extractQueue when they were
        // queued.
        faceImageWraps.clear();

    }


    /**
     * The engine fills faceImageWraps with crops, honouring justMax and checkLive. ts serves only
     * for latency figures here, since each wrap carries its own timestamp into extraction.
     * faceInfos is an output list that gets appended to.
     */
    public void detect ( Bitmap bitmap , long ts , List<FaceInfo> faceInfos ){
        Log.i(TAG, "processDetectData, faceCount ------------- >" );

        globalInfo.detectReqCounter.reportCount();

        List<FaceImageWrap> faceImageWraps = new ArrayList<>();
        mFaceEngineService.detectFacesImage( bitmap ,faceImageWraps, config.justMax,config.checkLive  );

        // The size check protects processDetectData's read of element 0; with no faces, only the
        // face count is reset.
        if( faceImageWraps.size() > 0 ){
            globalInfo.currentFaceCount = faceImageWraps.size();
            processDetectData(faceImageWraps,faceInfos, ts );
        }else{
            globalInfo.currentFaceCount = 0;
        }


        QLog.i(TAG, "detect, result: " + faceInfos.size());
    }


    /**
     * Same flow as detect, but the engine receives raw frame bytes with their width and height
     * instead of a Bitmap.
     */
    public void nvDetect ( byte[] data, int width, int height , long ts , List<FaceInfo> faceInfos ){
        globalInfo.detectReqCounter.reportCount();

        List<FaceImageWrap> faceImageWraps = new ArrayList<>();
        mFaceEngineService.detectFacesImage( data, width,height,faceImageWraps, config.justMax,config.checkLive  );

        if( faceImageWraps.size() > 0 ){
            globalInfo.currentFaceCount = faceImageWraps.size();
            processDetectData(faceImageWraps,faceInfos, ts );
        }else{
            globalInfo.currentFaceCount = 0;
        }

        QLog.i(TAG, "nvDetect, result: " + faceInfos.size());
    }


    private class DetectFaceImageTask {
        public DetectFaceImageTask(Bitmap bufferedImage, long ts) {
            this.bufferedImage = bufferedImage;
            this.ts = ts;
        }

        public Bitmap bufferedImage ;
        public long ts ;
    }

    /**
     * Loops for the life of the process. An interrupt is printed and the loop continues, so
     * interrupting cannot stop a worker.
     */
    class ExtractWorker implements Runnable {

        ExtractWorker(int id ){
            workerId = id ;
            Log.d(TAG, "ExtractWorker thread start: " + id );
        }

        int workerId ;

        @Override
        public void run() {
            while( true ) {
                try {
                    // Blocks while the queue is empty.
                    FaceImageWrap faceImageWrap = extractQueue.take();

                    Log.d(TAG, "ExtractWorker start extract: " + workerId  );
                    globalInfo.extractQSize = extractQueue.size() ;

                    if( faceImageWrap.faceImage == null ){
                        logViewer.postLog( "faceImage为空");
                        continue;
                    }

                    int faceId = faceImageWrap.face.getFaceId() ;
                    // The request id has the form faceId-millis, for example "7-5000"; onUserFound
                    // splits it back into the face id and the request time.
                    String md5 = faceId + "-" + System.currentTimeMillis();

                    switch (config.extractMode){
                        case Config.EXTRACT_MODE_LOCAL:
                            localFdServer.extractImage( faceImageWrap.faceImage, md5,faceId ,new ExtractFaceCallback(faceImageWrap.ts, faceImageWrap.face.getRect() ) );
                            break;

                        case Config.EXTRACT_MODE_NET_DEVICE:
                            HttpWorker.getInstance().extractFace(faceImageWrap.faceImage, md5 ,new ExtractFaceCallback(faceImageWrap.ts, faceImageWrap.face.getRect() ) );
                            break;
                        case Config.EXTRACT_MODE_NET_ALL:
                            HttpWorker.getInstance().extractFaceInSchool(faceImageWrap.faceImage, md5 ,new ExtractFaceCallback(faceImageWrap.ts, faceImageWrap.face.getRect() ) );
                            break;
                        default:
                            // Only InterruptedException is caught, so an unknown mode ends this
                            // worker thread.
                            throw new RuntimeException("extract mode not set") ;
                    }

                    // Runs right after dispatch; it decides whether the crop becomes the face's
                    // live image or is recycled.
                    updateLiveFaceIfNeed( faceId ,faceImageWrap.faceImage);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Carries the crop's detection timestamp and face rectangle. Failures set the global
     * extractNotWork flag and successes clear it, so the flag reflects the most recent reply.
     */
    class ExtractFaceCallback extends HttpWorker.HttpCallback implements ExtractFaceCallbackInterface  {
        long ts ;
        Rect rect ;

        @Override
        public void onFailure(int response_code, String message) {
            super.onFailure(response_code,message);
            Log.e(TAG, "extract face err: " + message  );

            GlobalInfo.getInstance().extractNotWork = true;
        }

        @Override
        public void onSuccess( String body) {
            GlobalInfo.getInstance().extractNotWork = false;

            try {
                if( body != null){
                    if( body.length() > 0 ){
                        // Any parse or processing exception is caught below and only printed, so a
                        // malformed body records no result and triggers no callbacks.
                        ExtractFaceRespone data = JSON.parseObject( body ,ExtractFaceRespone.class );

                       QLog.e("face-detect", "extract face done: " + JSON.toJSONString(data));


                        if( data != null){

                            // An empty match list records nothing, so such replies do not count
                            // toward the unknown-person threshold in putFaceResult.
                            if( data.getFaceUserInfos() == null || data.getFaceUserInfos().size() == 0  ) {
                                return ;
                            }

                            // Only the first match is used; the response id is treated as the
                            // faceId-millis request id.
                            String randomId = data.getId();
                            onUserFound( data.getFaceUserInfos().get(0)  , randomId );

                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();

            }


        }

        public ExtractFaceCallback(long ts, Rect rect) {
            this.ts = ts;
            this.rect = rect;
        }

        @Override
        public void onUserFound(SimpleFaceInfo simpleFaceInfo , String randomId ){

            if( randomId != null && randomId.length() <= 0 ){
                return ;
            }

            int faceId = -1 ;
            long randomIdTs = 0 ;

            // randomId 格式: faceId-时间戳
            if( randomId != null ){
                String pair[] = randomId.split("-");

                randomIdTs = Long.valueOf( pair[1] );

                faceId = Integer.valueOf( pair[0] );
                globalInfo.etime = ( System.currentTimeMillis() - randomIdTs) ;

            }

            if( faceId < 0 ) {

                return;
            }

            // Stamps the info with the request id, the crop's detection time and the time
            // extraction finished.
            simpleFaceInfo.setRandomId( randomId );
            simpleFaceInfo.setTsDetect( this.ts );
            simpleFaceInfo.setTsExtract( System.currentTimeMillis());

            StringBuilder stringBuilder = new StringBuilder() ;

            if( simpleFaceInfo != null ){
                Log.d(TAG, "extract-worker compare , faceId: " + faceId + ", delay: " + ( System.currentTimeMillis() - ts)
                        + ", found: " + simpleFaceInfo.getName() +  "(" + simpleFaceInfo.getUserId() + ")"
                        + ", similar: " + simpleFaceInfo.getSimilarValue()
                        + ", dt: " + simpleDateFormat.format( ts)
                );

                OneFaceFrame oneFaceFrame = new OneFaceFrame() ;
                oneFaceFrame.faceId = faceId ;
                // The frame keeps the request time, not the detection time.
                oneFaceFrame.ts = randomIdTs;
                oneFaceFrame.simpleFaceInfo = simpleFaceInfo ;

                putFaceResult( oneFaceFrame );

            }else{

                Log.d(TAG, "extract-worker compare, , delay: " + ( System.currentTimeMillis() - ts) + ", found: null" + ", use time: " + stringBuilder.toString() );

                OneFaceFrame oneFaceFrame = new OneFaceFrame() ;
                oneFaceFrame.faceId = faceId ;
                oneFaceFrame.ts = randomIdTs;
                oneFaceFrame.simpleFaceInfo = null ;

                putFaceResult( oneFaceFrame );
            }
        }
    }

    /**
     * Takes ownership of bitmap: it either becomes the entry's live image, later recycled by
     * release() at expiry, or is recycled here. It only replaces a missing or recycled image, so
     * the first crop kept stays the live image. Callers must not use bitmap afterwards.
     */
    private void updateLiveFaceIfNeed( int faceId, Bitmap bitmap ){
        OneFaceId oneFaceId = oneFaceIdMap.get( faceId ) ;
        if( oneFaceId != null ){
            if( oneFaceId.liveFaceImage == null ||  oneFaceId.liveFaceImage.isRecycled() ){
                oneFaceId.liveFaceImage = bitmap ;
            }else{
                bitmap.recycle();
            }
        }else{
            bitmap.recycle();
        }
    }

    /**
     * Returns the stored Bitmap itself, which checkExpireFace may recycle later; null when the
     * face is absent or its image is gone.
     */
    public Bitmap getLiveFace( int faceId ){

        OneFaceId oneFaceId = oneFaceIdMap.get( faceId ) ;
        Bitmap ret = null ;
        if( oneFaceId != null && oneFaceId.liveFaceImage != null && !oneFaceId.liveFaceImage.isRecycled() ){
            ret = oneFaceId.liveFaceImage ;
            Log.d(TAG, "live-face, getLiveFace, faceId:  " + faceId + ", " + oneFaceId.liveFaceImage);
        }else{
            Log.d(TAG, "live-face, getLiveFace, faceId:  " + faceId + ", null" );
        }

        return ret ;
    }

    public OneFaceId getOnFaceId(int faceId ){
        return oneFaceIdMap.get( faceId );
    }

    public boolean isExist(int faceId ){
        return oneFaceIdMap.containsKey( faceId );
    }

    /**
     * One extraction reply for a face: its id, the request time and the match, if any.
     */
    public static class OneFaceFrame{
        int faceId;

        long ts ;

        SimpleFaceInfo simpleFaceInfo;
    }

    /**
     * Aggregate state for one face id. firstDetectTs is set when its first result arrives.
     * lastDetectTs drives expiry. isFRDone marks recognition as finished, either matched or
     * declared unknown. simpleFaceInfo holds the confirmed match or the best candidate so far.
     */
    public static class OneFaceId{
        int faceId;
        long lastFrTs ;
        long firstDetectTs;

        public long getFirstDetectTs() {
            return firstDetectTs;
        }

        public void setFirstDetectTs(long firstDetectTs) {
            this.firstDetectTs = firstDetectTs;
        }

        volatile boolean isFRDone = false ;

        // 最新的检测时间
        long lastDetectTs ;

        /**
         * Grows by one per result; only its size is read, by the unknown-person rule.
         */
        List<OneFaceFrame> oneFaceFrameList = new ArrayList<>();

        SimpleFaceInfo simpleFaceInfo ;

        Bitmap liveFaceImage ;

        /**
         * Called when the entry expires; after this the live image is no longer available.
         */
        public void release(){
            if( liveFaceImage != null ){
                liveFaceImage.recycle();
                liveFaceImage = null ;
            }
        }
    }

    /**
     * Restarts the sweep timer, creates the face entry on its first result, and then classifies
     * the frame using the configured thresholds. Comparisons are strict: with faceSimilar 80 and
     * faceMaybeSimilar 60, a value of 85 confirms, 70 becomes a candidate if it beats the stored
     * one, and 60 only counts as a frame.
     */
    public void putFaceResult( OneFaceFrame oneFaceFrame ){

        long ts = System.currentTimeMillis() ;
        // Removing before posting pushes any pending sweep back, so the next one runs 1000 ms
        // after this result.
        facePoolFreshHandler.removeMessages(MSG_FRESHPOOL);
        facePoolFreshHandler.sendEmptyMessageDelayed( MSG_FRESHPOOL , FACE_POOL_FRESH_DURATION );

        int faceId = oneFaceFrame.faceId ;

        boolean listChanged = false  ;
        boolean faceChanged = false  ;

        if( !this.isExist( faceId )){
            OneFaceId oneFaceId = new OneFaceId() ;
            oneFaceId.faceId = faceId ;
            // firstDetectTs is the arrival time of the first result, not the first detection.
            oneFaceId.setFirstDetectTs(ts);
            oneFaceIdMap.put( faceId , oneFaceId ) ;
        }


        OneFaceId oneFaceId = oneFaceIdMap.get( faceId );

        if( oneFaceId == null ){
            Log.e(TAG, "state err, currentFace: " + oneFaceId );
            return ;
        }


        oneFaceId.oneFaceFrameList.add( oneFaceFrame ) ;
        // Any result, matched or not, counts as a sighting and delays expiry.
        oneFaceId.lastDetectTs = ts ;

        if( oneFaceFrame.simpleFaceInfo.getSimilarValue() > DeviceConfigV2.get().getInt("faceSimilar")) {

            // 老到新
            if( oneFaceId.simpleFaceInfo == null ){
                listChanged = true  ;
            }else{
                faceChanged = true ;
            }

            // 一旦拿到人，直接FR_DONE；先被判为陌生人（FR_DONE 但没有人）的也照样记下
            if( !oneFaceId.isFRDone || oneFaceId.simpleFaceInfo == null ){
                oneFaceId.simpleFaceInfo = oneFaceFrame.simpleFaceInfo;
                oneFaceId.isFRDone = true;
                notifyRecognizeUser(oneFaceId.simpleFaceInfo) ;
            }

            // Fires on every confirmed frame, but passes the stored info, which after the first
            // confirmation is not replaced by later matches.
            notifyonDetectUser( oneFaceId.simpleFaceInfo );

        }else if( oneFaceFrame.simpleFaceInfo.getSimilarValue() > DeviceConfigV2.get().getInt("faceMaybeSimilar")) {
            // A candidate is replaced only by a higher similarity, and isFRDone is left as it is,
            // so the face keeps being extracted.
            if( oneFaceId.simpleFaceInfo == null || oneFaceFrame.simpleFaceInfo.getSimilarValue() > oneFaceId.simpleFaceInfo.getSimilarValue() ){
                if( oneFaceId.simpleFaceInfo == null ){
                    listChanged = true  ;
                }else{
                    faceChanged = true ;
                }
                oneFaceId.simpleFaceInfo = oneFaceFrame.simpleFaceInfo;
            }
        }

        if( DeviceConfigV2.get().getBoolean("showUnkownPerson") ){
            // The first unknown declaration happens on the 21st result; because the rule is
            // checked again each time, every later result without a candidate or match fires
            // onUnknownFaceDetect and a list change again.
            if( oneFaceId.simpleFaceInfo == null && oneFaceId.oneFaceFrameList.size() > 20  ){
                listChanged = true  ;
                oneFaceId.isFRDone = true ;
                notifyUnknownFaceDetect( oneFaceId.faceId );
            }
        }


        // Only one callback fires per result, and a list change takes priority over a face change.
        if( listChanged ){
            if( mOnFaceListChangeListener != null ){
                mOnFaceListChangeListener.onFaceListChanged();
            }
        }else if( faceChanged ){
            if( mOnFaceListChangeListener != null ){
                mOnFaceListChangeListener.onFaceChanged( oneFaceFrame.faceId ) ;
            }
        }


    }

    private void delImg() {
        File file = new File("/sdcard/img/face.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Overwrites a fixed file with bmp as a JPEG at full quality; failures are only printed.
     */
    private void saveImage(Bitmap bmp) {
        if (bmp == null) {
            return ;
        }

        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream("/sdcard/img/face.jpg"));
            // 按退出质量方式进行压缩，quality值越大表示图片质量越好
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        }catch ( Exception e ){
            e.printStackTrace();
        }

    }

    /**
     * 将过期的数据去掉
     */
    public void checkExpireFace(){

        // Runs on the sweep thread. With showFaceTime 3, a face with no result or updateLastTs for
        // more than 3000 ms is removed.
        long ts = System.currentTimeMillis() ;

        boolean faceChanged = false ;
        for (Integer key : oneFaceIdMap.keySet() ){


            OneFaceId oneFaceId = oneFaceIdMap.get(key);
            if( ts - oneFaceId.lastDetectTs > DeviceConfigV2.get().getInt("showFaceTime") * 1000 ) {


                // A face that only ever reached candidate level is reported through
                // onRecognizeUser once, as it leaves.
                if (oneFaceId.simpleFaceInfo != null) {
                    if( !oneFaceId.isFRDone ){
                        notifyRecognizeUser(oneFaceId.simpleFaceInfo);
                    }
                }

                liveFaceImageCache.remove(key);
                // Removing the entry also recycles its live image, so any Bitmap earlier returned
                // by getLiveFace becomes unusable.
                oneFaceIdMap.remove(key).release();


                Log.d(TAG, "live-face, recycle, faceId:  " + key);

                faceChanged = true  ;

                Log.d(TAG, "face-changed, out: " + oneFaceId.simpleFaceInfo + ", time: " + ( ts - oneFaceId.lastDetectTs ) );
            }


        }

        // A sweep fires a single onFaceListChanged, however many faces it removed.
        if( faceChanged ){
            if( mOnFaceListChangeListener != null ){
                mOnFaceListChangeListener.onFaceListChanged();
            }
        }
    }

    /**
     * Lets a caller keep a face in the pool without a new extraction result; unknown ids are
     * ignored.
     */
    public void updateLastTs( int faceId ) {
        OneFaceId oneFaceId = oneFaceIdMap.get(faceId);
        if (oneFaceId != null) {
            oneFaceId.lastDetectTs = System.currentTimeMillis();
        }
    }


    /**
     * True both for a recognised face and for one declared unknown.
     */
    public boolean isFRDone( int faceId ){
        OneFaceId oneFaceId = oneFaceIdMap.get( faceId ) ;
        return oneFaceId != null && oneFaceId.isFRDone ;
    }

    /**
     * Only the unknown-person rule sets isFRDone without info; a later candidate fills the info
     * and makes this false again.
     */
    public boolean isUnkownPerson( int faceId ){
        OneFaceId oneFaceId = oneFaceIdMap.get( faceId ) ;

        return oneFaceId != null && oneFaceId.isFRDone && oneFaceId.simpleFaceInfo == null;
    }

    /**
     * Holds exactly when isUnkownPerson does.
     */
    public boolean unkownPersonNeedRetry( int faceId ){
        OneFaceId oneFaceId = oneFaceIdMap.get( faceId ) ;
        return oneFaceId!= null && oneFaceId.isFRDone && oneFaceId.simpleFaceInfo == null ;
    }

    /**
     * May return a candidate that is below faceSimilar; use isFRDone to tell whether it is
     * confirmed.
     */
    public SimpleFaceInfo getFRinfo( int faceId ){
        OneFaceId oneFaceId = oneFaceIdMap.get( faceId ) ;
        if( oneFaceId != null ){
            return oneFaceId.simpleFaceInfo ;
        }else{
            return null;
        }
    }


    public int getMaxFaceModeLastFaceId(){
        return maxFaceModeLastFaceId ;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Defaults to device-level network extraction, the largest face only and a liveness check.
     * maxYaw and maxPitch are not read in this class.
     */
    public static class Config{
        public int extractMode= 1;
        public static final int EXTRACT_MODE_LOCAL = 0 ;
        public static final int EXTRACT_MODE_NET_DEVICE = 1 ;
        public static final int EXTRACT_MODE_NET_ALL = 2 ;

        public boolean justMax = true ;
        public boolean checkLive = true ;
        public int maxYaw = 25 ;
        public int maxPitch = 25 ;
        public int detectFreq = 10;
    }

    /**
     * Rebuilds the caller's list, after clearing it, with one entry per user id, sorted newest
     * first. It edits the stored SimpleFaceInfo objects in place, so their faceId, tsDetect and
     * unknown flag change for every holder. For example, faces 3 and 5 matched to the same user
     * and first detected at 1000 and 900 yield one entry with tsDetect 900.
     */
    public void getFaceDump( List<SimpleFaceInfo> simpleFaceInfos ){

        Set<Integer> keys =  oneFaceIdMap.keySet() ;

        if( simpleFaceInfos == null ) {
            return ;
        }

        simpleFaceInfos.clear();

        for (Integer key : keys ){
            OneFaceId oneFaceId = oneFaceIdMap.get(key);


            // Faces without a match or candidate are left out.
            if( oneFaceId.simpleFaceInfo != null ){

                boolean exist = false ;
                for( SimpleFaceInfo simpleFaceInfo: simpleFaceInfos ){
                    if( simpleFaceInfo.getUserId() == oneFaceId.simpleFaceInfo.getUserId() ){

                        if( oneFaceId.getFirstDetectTs() < simpleFaceInfo.getTsDetect() ){
                            simpleFaceInfo.setTsDetect( oneFaceId.getFirstDetectTs());
                        }

                        exist = true  ;
                    }
                }
                if( !exist ){
                    oneFaceId.simpleFaceInfo.setFaceId( key );
                    oneFaceId.simpleFaceInfo.setTsDetect( oneFaceId.firstDetectTs );
                    oneFaceId.simpleFaceInfo.setUnkown(false);
                    simpleFaceInfos.add(oneFaceId.simpleFaceInfo);
                }
            }

        }

        Collections.sort( simpleFaceInfos, comparator );

    }

    private void notifyUnknownFaceDetect( int faceId ){
        if( mOnFaceListChangeListener != null ){
            mOnFaceListChangeListener.onUnknownFaceDetect(faceId);
        }
    }
    private void notifyonDetectUser( SimpleFaceInfo simpleFaceInfo ){
        if( mOnFaceListChangeListener != null ){
            mOnFaceListChangeListener.onDetectUser( simpleFaceInfo );
        }
    }
    private void notifyRecognizeUser( SimpleFaceInfo simpleFaceInfo ){
        if( mOnFaceListChangeListener != null ){
            mOnFaceListChangeListener.onRecognizeUser( simpleFaceInfo );
        }
    }

    /**
     * Sorts by tsDetect, newest first; for example, 1000 comes before 900.
     */
    Comparator comparator = new Comparator<SimpleFaceInfo>() {
        @Override
        public int compare(SimpleFaceInfo o1, SimpleFaceInfo o2) {
            return (int) ( o2.getTsDetect() - o1.getTsDetect() );
        }
    } ;

    /**
     * The listener is read without synchronisation by several threads, so set it before frames
     * arrive.
     */
    public void setOnFaceListChangeListener(OnFaceListChangeListener onFaceListChangeListener) {
        this.mOnFaceListChangeListener = onFaceListChangeListener;
    }



    /**
     * Runs on an EventBus background thread. It decodes the image file named in the event and runs
     * it through detect, which can queue crops for extraction like any frame. An unreadable file
     * decodes to null and is skipped. The elapsed time is logged in both outcomes.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventTestDetectImage event){

        Bitmap bitmap = BitmapFactory.decodeFile( event.getPath() );
        if( bitmap != null ) {
            List<FaceInfo> faceInfos = new ArrayList<>();
            long startTime = System.currentTimeMillis() ;
            detect( bitmap , System.currentTimeMillis(), faceInfos );
            if( faceInfos.size() == 0 ){
                long tt = System.currentTimeMillis() - startTime ;

                QLog.e("face-detect-fail", "detect fail, use: " + tt );
            }else{
                long tt = System.currentTimeMillis() - startTime ;

                QLog.e("face-detect-fail", "detect success, use: " + tt );
            }
        }

    }

}
