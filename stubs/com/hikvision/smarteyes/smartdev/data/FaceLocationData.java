/* Stand-in for the Hikvision smart-board SDK (a device): the members the app calls, no device behind them. */
package com.hikvision.smarteyes.smartdev.data;

import android.graphics.RectF;

public class FaceLocationData {
    private final RectF faceRectFS;

    public FaceLocationData(RectF faceRectFS) {
        this.faceRectFS = faceRectFS;
    }

    public RectF getFaceRectFS() {
        return faceRectFS;
    }
}
