/*
 * Process-wide status holder. Other code writes counters, queue sizes and error codes into its
 * public fields, its ReqCounter instances and the static currentErr set, and toString condenses
 * them into one status line. Errors are added with reportErr and removed with clearErr. The line
 * lists the message for each current code, the CPU rate, and the capture, detect and preview
 * rates. It ends with either the face cache size and time or the extraction rate, depending on the
 * extractMode setting.
 */
package link.qingzhou.common;

import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.utils.CpuReader;
import link.qingzhou.common.utils.DateUtil;

public class GlobalInfo {
    private static GlobalInfo mInstance;
    public boolean extractNotWork;
    public float cpuRate;
    public long dtime;
    public long etime;
    public int sdkCode;
    public int cacheSize;
    public long faceCacheTime;
    public int extractQSize;
    public int detectQSize;
    public int currentFaceCount;
    public long faceDetect;


    private GlobalInfo() { }

    /**
     * Used as a set of active error codes: each key maps to itself.
     */
    static ConcurrentHashMap<Integer, Integer> currentErr = new ConcurrentHashMap<>();

    public static GlobalInfo getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalInfo();
        }
        return mInstance;
    }

    ScheduledExecutorService service;
    public void startMonitor() {
        service = Executors.newSingleThreadScheduledExecutor();
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public ReqCounter detectReqCounter = new ReqCounter();
    public ReqCounter captureReqCounter = new ReqCounter();
    public ReqCounter extracReqCounter = new ReqCounter();


    /**
     * Stores the cache size together with the time of the update; toString shows both when
     * extractMode is 0.
     */
    public void updateFaceCount(int cacheSize) {
        this.cacheSize = cacheSize;
        this.faceCacheTime = System.currentTimeMillis();
    }

    public void reportErr(int errcode) {
        // ConcurrentHashMap.contains tests values, not keys; since each code is stored as its own
        // value, this works as a key check.
        if (!currentErr.contains(errcode)) {
            currentErr.put(errcode, errcode);
        }
    }

    public void clearErr(int errcode) {
        currentErr.remove(errcode);
    }

    private boolean hasErr() {
        return currentErr.size() > 0;
    }

    /**
     * Range 1000, so the preview rate is recomputed once every 1000 reports instead of every 10.
     */
    public ReqCounter previewReqCounter = new ReqCounter(1000);

    public static class ReqCounter {
        public ReqCounter() {
        }

        public ReqCounter(int range) {
            this.range = range;
        }

        long lastTs = 0;
        float req = 0;
        int range = 10;
        public float getReq() {
            return req;
        }

        private int index = 0;
        // Recomputes the rate (per second) once every `range` reports
        public void reportCount() {
            // Fires on the 1st, (range+1)th and so on call. With range 10 and 2000 ms between
            // firings, req = 10*1000/2000 = 5 per second. The first firing measures from lastTs 0,
            // so it yields a value near zero.
            if (index++ % range == 0) {
                long currts = System.currentTimeMillis();
                req = range*1000f/(currts-lastTs);
                lastTs = currts;
            }
        }
    }

    @Override
    public String toString() {
        // Side effect: refreshes cpuRate each time the status line is built.
        cpuRate = CpuReader.getCpuRate();
        Set<Integer> errKeys = currentErr.keySet();
        StringBuilder errs = new StringBuilder();
        for (Integer integer : errKeys) {
            errs.append(QzErrorCode.getErrMsg(integer)).append(", ");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(extractNotWork ? "解析服务器异常," :"").append(errKeys.size() > 0 ? errs.toString() : "")
        .append(String.format("cpu: %d", (int)cpuRate))
        .append(String.format(", cap: %d", (int)captureReqCounter.getReq()))
        .append(String.format(", req: %d", (int)detectReqCounter.getReq()))
        .append(String.format(", prev: %d", (int)previewReqCounter.getReq()));
        if (DeviceConfigV2.get().getInt("extractMode") == 0) {
            // A ParseException drops only the cache part, and the rest of the line is still built.
            try {
                sb.append(String.format(", ac: %d(%s)", cacheSize, DateUtil.longToString(faceCacheTime, "HH:mm")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            sb.append(String.format(", frR: %.1f", extracReqCounter.getReq()));
        }
        sb.append(", fc: " + currentFaceCount);
        sb.append(", te: " + etime);
        return sb.toString();
    }
}
