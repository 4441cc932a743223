/*
 * Rate limiter where checkAllowPass returns true at most once per interval of 1000 /
 * passesPerSecond ms, so 2 passes per second gives 500 ms; the first call always passes.
 */
package link.qingzhou.common.utils;

/**
 * 流量控制：每秒最多放行给定的次数
 */
public class FllowController {
    private final long intervalMs;
    private long lastPass;

    public FllowController(float passesPerSecond) {
        this.intervalMs = (long) (1000 / passesPerSecond);
    }

    public synchronized boolean checkAllowPass() {
        long now = System.currentTimeMillis();
        if (lastPass != 0 && now - lastPass < intervalMs) {
            return false;
        }
        lastPass = now;
        return true;
    }
}
