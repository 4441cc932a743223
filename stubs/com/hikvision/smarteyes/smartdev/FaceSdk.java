/* Stand-in for the Hikvision smart-board SDK (a device): the members the app calls, no device behind them. */
package com.hikvision.smarteyes.smartdev;

import android.content.Context;
import android.view.SurfaceView;

import com.hikvision.smarteyes.smartdev.data.FaceIdentifyData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily made singleton; every device call just returns 0, and callers fill the returned result
 * list directly.
 */
public class FaceSdk {
    private static FaceSdk instance;

    /** 设备的识别结果；试用或测试先放入结果，再发出 SmartDataEvent */
    private final List<FaceIdentifyData> identifyResults = new ArrayList<>();

    public static synchronized FaceSdk get() {
        if (instance == null) {
            instance = new FaceSdk();
        }
        return instance;
    }

    public int init(Context context) {
        return 0;
    }

    public int startPreview(SurfaceView surfaceView) {
        return 0;
    }

    public int startFaceDetect() {
        return 0;
    }

    public int startFaceRecog() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public List<FaceIdentifyData> getIdentifyResultDatas() {
        return identifyResults;
    }
}
