/* Stand-in for the ArcSoft face SDK (a native engine, not served by a registry): plain code, computed from the pixels given. */
package com.arcsoft.face;

public class FaceFeature {
    private byte[] featureData;

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
