/*
 * Gives one shared face-recognition entry point, created on the first get() call. init only logs,
 * the query methods return an empty version string, false or zero, and the camera and data methods
 * have empty bodies.
 */
package link.qingzhou.facepass;

import android.content.Context;
import android.util.Log;

/**
 * 海清班牌 人脸识别
 */
public class FacePassSDK {
    private static final String TAG = "FacePassSDK";

    private static FacePassSDK instance;

    public static FacePassSDK get() {
        // The null check and the creation both run under the class lock, so concurrent first calls
        // still create a single instance.
        synchronized (FacePassSDK.class){
            if (instance == null) {
                instance = new FacePassSDK();
            }
        }
        return instance;
    }

    public void init(Context context){
        Log.d(TAG, "initFacePassSDK:");
    }

    public String getVersion() {
        return "";
    }

    public boolean isAvailable() {
        return false;
    }

    public void cleanExpireData(){

    }

    public boolean bindGroup(byte[] groupId){
        return false;
    }

    public int groupFaceNum(){
        return 0;
    }

    public void startPreview(Object ... params){

    }

    public void closeCamera(){

    }
}
