/* Stand-in for the ArcSoft face SDK (a native engine, not served by a registry): plain code, computed from the pixels given. */
package com.arcsoft.face;

public class LivenessParam {
    final float rgbThreshold;
    final float irThreshold;

    public LivenessParam(float rgbThreshold, float irThreshold) {
        this.rgbThreshold = rgbThreshold;
        this.irThreshold = irThreshold;
    }
}
