/*
 * Holds the settings for the face pipeline: model handles, feature flags, quality and matching
 * thresholds, a retry count and a working directory. The no-argument constructor fills defaults
 * that pass the threshold checks, while the other sets only quality thresholds. isInvalidParams is
 * the full check: it needs a non-empty path, then runs the threshold and model checks, and rejects
 * an unusable directory only after both pass. Each check throws FacePassException at the first
 * failing rule, and the message carries the numeric error code.
 */
package mcv.facepass.types;

import android.text.TextUtils;

import java.io.File;

import mcv.facepass.FacePassException;

public class FacePassConfig {
    /**
     * Required by the model check whatever the flags, along with searchModel, detectModel and
     * postFilterModel; rgbIrLivenessModel and rcAttributeModel are needed only when their flags
     * are on.
     */
    public FacePassModel poseBlurModel;
    public FacePassModel rgbIrLivenessModel;
    public FacePassModel detectModel;
    public FacePassModel rcAttributeModel;
    public FacePassModel postFilterModel;
    public FacePassModel searchModel;

    public int detectMode;
    public boolean rgbIrLivenessEnabled = false;
    public boolean maxFaceEnabled = false;
    private boolean occlusionFilterEnabled = false; // not support
    public boolean rcAttributeEnabled = false;
    public boolean dynamicLocalGroupEnabled = false;

    /**
     * Always validated to 0..100, while livenessThreshold is range-checked only when
     * rgbIrLivenessEnabled is true.
     */
    public float searchThreshold; //[0.0~100.0]
    public float livenessThreshold; //[0.0~100.0]

    public int faceMinThreshold; //[0,512]
    public FacePassPose poseThreshold;
    public FacePassLmkOcc lmkoccThreshold;
    public float blurThreshold; //[0.0~1.0]
    public float landmarkThreshold;// [0,1]
    public float facerectThreshold;//注册时检测人脸的边界参数 [0.0~1.0]
    public float lowBrightnessThreshold;
    public float highBrightnessThreshold;
    public float brightnessSTDThreshold;
    public float brightnessSTDThresholdLow;
    public float edgefacecompThreshold;//[0,1]

    /**
     * Must be zero or more, else the model check throws code 57.
     */
    public int retryCount;
    /**
     * Must name an existing directory the process can read and write, else validation ends with
     * code 58.
     */
    public String fileRootPath;

    /**
     * Every default lies inside its checked range, e.g. pose 35 is within 0..90 and low brightness
     * 70 is below high 210, but validation still fails until fileRootPath and the required models
     * are set.
     */
    public FacePassConfig(){
        poseBlurModel = null;
        rgbIrLivenessModel = null;
        detectModel = null;
        rcAttributeModel = null;
        postFilterModel = null;
        searchModel = null;
        rgbIrLivenessEnabled = false;
        maxFaceEnabled = false;
        searchThreshold = 76f;
        livenessThreshold = 85f;
        faceMinThreshold = 100;
        poseThreshold = new FacePassPose(35, 35, 35);
        // Each value sits just above the lower bounds of 0.25, 0.3 and 0.25 that the threshold
        // check enforces.
        lmkoccThreshold = new FacePassLmkOcc(0.250001f, 0.300001f, 0.250001f);
        blurThreshold = 0.8f;
        landmarkThreshold = 0.5f;
        facerectThreshold = 0.3f;
        lowBrightnessThreshold = 70;
        highBrightnessThreshold = 210;
        brightnessSTDThreshold = 80;
        brightnessSTDThresholdLow = 10;
        edgefacecompThreshold = 0.75f;
        retryCount = 2;
        fileRootPath = null;
        detectMode = 0;
    }
    /**
     * Sets only the quality thresholds: searchThreshold, livenessThreshold, facerectThreshold,
     * retryCount and detectMode stay 0, the models and fileRootPath stay null, and the flags stay
     * false from their initializers, so callers must fill in the rest before validating.
     */
    public FacePassConfig(int faceMinThreshold,
                          float poseYawThreshold,
                          float posePitchThreshold,
                          float poseRollThreshold,
                          float lmkoccEyeThreshold,
                          float lmkoccNoseThreshold,
                          float lmkoccMouthThreshold,
                          float blurThreshold,
                          float landmarkThreshold,
                          float lowBrightnessThreshold,
                          float highBrightnessThreshold,
                          float brightnessSTDThreshold,
                          float brightnessSTDThresholdLow,
                          float edgefacecompThreshold) {
        this.faceMinThreshold = faceMinThreshold;  //[0,512]
        this.poseThreshold = new FacePassPose(poseYawThreshold, posePitchThreshold, poseRollThreshold);//[0,90]
        this.lmkoccThreshold = new FacePassLmkOcc(lmkoccEyeThreshold, lmkoccNoseThreshold, lmkoccMouthThreshold);
        this.blurThreshold = blurThreshold; //[0.0~1.0]
        this.landmarkThreshold = landmarkThreshold;// [0,1]
        this.edgefacecompThreshold = edgefacecompThreshold;//[0,1]

        this.lowBrightnessThreshold = lowBrightnessThreshold;
        this.highBrightnessThreshold = highBrightnessThreshold;
        this.brightnessSTDThreshold = brightnessSTDThreshold;
        this.brightnessSTDThresholdLow =brightnessSTDThresholdLow;
    }

    //判断参数是否有效
    public void isInvalidThresholdParams() throws FacePassException
    {
        // Rules run in a fixed order and the first failure throws, so a config with several bad
        // values reports only the earliest code; bounds are inclusive, e.g. faceMinThreshold 512
        // passes and 513 gives code 1.
        if((faceMinThreshold < 0) || (faceMinThreshold > 512) ) {
            throw new FacePassException("error code :1");
        }
        if((blurThreshold > 1.0) || (blurThreshold < 0.0)) {
            throw new FacePassException("error code :2");
        }
        if((searchThreshold > 100) || (searchThreshold < 0 )) {
            throw new FacePassException("error code :3");
        }
        if(rgbIrLivenessEnabled){
            if((livenessThreshold > 100.0f) || (livenessThreshold < 0))
            {
                throw new FacePassException("error code : 4");
            }
        }
        if(poseThreshold == null)
            throw new FacePassException("error code : 5");
        if(poseThreshold.yaw < 0.0 || poseThreshold.yaw > 90.0f)
            throw new FacePassException("error code : 6");
        if(poseThreshold.pitch < 0.0 || poseThreshold.pitch > 90.0f)
            throw new FacePassException("error code : 7");
        if(poseThreshold.roll < 0.0 || poseThreshold.roll > 90.0f)
            throw new FacePassException("error code : 8");

        if(lmkoccThreshold == null)
            throw new FacePassException("error code : 9");
        // Lower bounds here are 0.25, 0.3 and 0.25 rather than 0, so an occlusion threshold of 0.2
        // fails with code 10, 11 or 12.
        if(lmkoccThreshold.eye < 0.25f || lmkoccThreshold.eye > 1.0f)
            throw new FacePassException("error code : 10");
        if(lmkoccThreshold.nose < 0.3f || lmkoccThreshold.nose > 1.0f)
            throw new FacePassException("error code : 11");
        if(lmkoccThreshold.mouth < 0.25f || lmkoccThreshold.mouth > 1.0f)
            throw new FacePassException("error code : 12");
        if(edgefacecompThreshold < 0.0 || edgefacecompThreshold >1.0f)
            throw new FacePassException("error code : 13");
        if(facerectThreshold < 0.0 || facerectThreshold > 1.0f)
            throw new FacePassException("error code : 14");
        // Ordering is tested before each range, so low 300 with high 200 reports 15, not 16.
        if(highBrightnessThreshold < lowBrightnessThreshold)
            throw new FacePassException("error code : 15");
        if(lowBrightnessThreshold > 255.0f || lowBrightnessThreshold < 0)
            throw new FacePassException("error code : 16");
        if(highBrightnessThreshold > 255.0f || highBrightnessThreshold < 0)
            throw new FacePassException("error code : 17");
        if(brightnessSTDThreshold > 255.0f || brightnessSTDThreshold < 0)
            throw new FacePassException("error code : 18");
        if(brightnessSTDThresholdLow > brightnessSTDThreshold || brightnessSTDThresholdLow < 0)
            throw new FacePassException("error code : 19");
        if(landmarkThreshold < 0.0f || landmarkThreshold > 1.0f)
            throw new FacePassException("error code : 20");
    }
    private void isInvalidModelParams() throws FacePassException
    {
        // searchModel is tested before poseBlurModel, so when both are missing the code is 51, not
        // 50.
        if(searchModel == null)
            throw  new FacePassException("error code :51");
        if(poseBlurModel == null)
            throw  new FacePassException("error code : 50");
        if(detectModel == null)
            throw new FacePassException("error code : 52");
        if(rgbIrLivenessEnabled && rgbIrLivenessModel == null)
        {
            throw  new FacePassException("error code : 54");
        }
        if(rcAttributeEnabled && rcAttributeModel == null)
        {
            throw  new FacePassException("error code : 55");
        }
        if(postFilterModel == null)
        {
            throw new FacePassException("error code : 53");
        }
        if(retryCount < 0) {
            throw new FacePassException("error code : 57");
        }
    }
    public void isInvalidParams() throws FacePassException
    {

        if(TextUtils.isEmpty(fileRootPath))
        {
            throw new FacePassException("error code : 59");
        }
        else {
            // The directory result is held back until the threshold and model checks pass, so a
            // bad directory combined with a bad threshold reports the threshold code, and 58
            // appears only when everything else is valid.
            File imageRootDir = new File(fileRootPath);
            boolean isPass = false;
            if (imageRootDir.isDirectory() && imageRootDir.canRead() && imageRootDir.canWrite())
                isPass = true;
            isInvalidThresholdParams();
            isInvalidModelParams();
            if(!isPass)
                throw new FacePassException("error code : 58");
        }
    }
}
