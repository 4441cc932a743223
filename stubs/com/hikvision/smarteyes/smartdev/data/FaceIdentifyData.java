/* Stand-in for the Hikvision smart-board SDK (a device): the members the app calls, no device behind them. */
package com.hikvision.smarteyes.smartdev.data;

public class FaceIdentifyData {
    private final String faceId;

    public FaceIdentifyData(String faceId) {
        this.faceId = faceId;
    }

    public String getFaceId() {
        return faceId;
    }
}
