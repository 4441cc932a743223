/*
 * Lists three liveness modes, each tied to the fixed integer code, 2 through 4, that getValue
 * returns.
 */
package mcv.facepass.types;

public enum FacePassLivenessMode {
    FP_REG_MODE_LIVENESS(2),
    FP_REG_MODE_LIVENESSTRACK(3),
    FP_REG_MODE_MAXIMUM(4);
    private int value;

    FacePassLivenessMode(int i) {
        this.value = i;
    }

    public int getValue() {
        return this.value;
    }
}
