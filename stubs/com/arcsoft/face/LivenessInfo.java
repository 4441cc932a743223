/* Stand-in for the ArcSoft face SDK (a native engine, not served by a registry): plain code, computed from the pixels given. */
package com.arcsoft.face;

public class LivenessInfo {
    public static final int ALIVE = 1;
    public static final int NOT_ALIVE = 0;

    private final int liveness;

    public LivenessInfo(int liveness) {
        this.liveness = liveness;
    }

    public int getLiveness() {
        return liveness;
    }
}
