/*
 * Holds one tracked face's liveness outcome: a score, the threshold it was judged against, a raw
 * state value and optional attribute data. Both constructors translate the recognition return code
 * into a compact retCode, 0 for success and 80 to 87 for specific detection, filtering and
 * liveness failures. They differ in whether attribute data is stored and in the code used for
 * unlisted inputs.
 */
package mcv.facepass.types;

public class FacePassLivenessResult {
    public long trackId;
    public float livenessScore;
    public float livenessThreshold;
    public int livenessState;
    public FacePassRCAttribute rcAttr;
    public int retCode;

    /**
     * The else-if chain takes the first matching recognition code, e.g. FP_RET_DET_NO_FACE becomes
     * 82; rcAttr is left null here.
     */
    public FacePassLivenessResult(long trackId, float livenessScore, float livenessThreshold, int netLivenessState, int faceRetCode) {
        this.trackId = trackId;
        this.livenessScore = livenessScore;
        this.livenessThreshold = livenessThreshold;
        // Stored as passed in, with no mapping, unlike the return code.
        this.livenessState = netLivenessState;
        this.rcAttr = null;
        //这个看是 识别错误码  FacePassRecognizeRetCode.FP_RET_OK
        if (faceRetCode == FacePassRecognizeRetCode.FP_RET_RGBIR_LIVENESS_IR_MISS.getValue()) {
            this.retCode = 80;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_DET_RUNTIME_ERROR.getValue()) {
            this.retCode = 81;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_DET_NO_FACE.getValue()) {
            this.retCode = 82;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_PF_RUNTIME_ERROR.getValue()) {
            this.retCode = 83;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_PF_NO_FACE.getValue()) {
            this.retCode = 84;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_RGBIR_LIVENESS_IR_NO_FACE.getValue()) {
            this.retCode = 85;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_RGBIR_LIVENESS_MATCHING_FAIL.getValue()) {
            this.retCode = 86;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_LIVENESS_RUNTIME_ERROR.getValue()) {
            this.retCode = 87;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_OK.getValue()) {
            this.retCode = 0;
        } else {
            // Any code outside the nine listed becomes 100 here.
            this.retCode = 100;
        }
    }

    /**
     * Same translation as the five-argument form, but it also keeps rcAttr and maps unlisted codes
     * to -1, so the same input code can yield 100 or -1 depending on which constructor built the
     * result.
     */
    public FacePassLivenessResult(long trackId, float livenessScore, float livenessThreshold, int netLivenessState, int faceRetCode, FacePassRCAttribute rcAttr) {
        this.trackId = trackId;
        this.livenessScore = livenessScore;
        this.livenessThreshold = livenessThreshold;
        this.livenessState = netLivenessState;
        this.rcAttr = rcAttr;
        if (faceRetCode == FacePassRecognizeRetCode.FP_RET_RGBIR_LIVENESS_IR_MISS.getValue()) {
            this.retCode = 80;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_DET_RUNTIME_ERROR.getValue()) {
            this.retCode = 81;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_DET_NO_FACE.getValue()) {
            this.retCode = 82;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_PF_RUNTIME_ERROR.getValue()) {
            this.retCode = 83;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_PF_NO_FACE.getValue()) {
            this.retCode = 84;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_RGBIR_LIVENESS_IR_NO_FACE.getValue()) {
            this.retCode = 85;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_RGBIR_LIVENESS_MATCHING_FAIL.getValue()) {
            this.retCode = 86;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_LIVENESS_RUNTIME_ERROR.getValue()) {
            this.retCode = 87;
        } else if (faceRetCode == FacePassRecognizeRetCode.FP_RET_OK.getValue()) {
            this.retCode = 0;
        } else {
            this.retCode = -1;
        }
    }

}
