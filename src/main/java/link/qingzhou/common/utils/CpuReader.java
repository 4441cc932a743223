/*
 * Keeps the previous idle and total tick counts in static fields, so each call measures the
 * interval since the last call from any caller.
 */
package link.qingzhou.common.utils;

import java.io.RandomAccessFile;

/**
 * 从 /proc/stat 读 CPU 使用率：与上次读取之间的忙碌时间占比（百分数）
 */
public class CpuReader {
    private static long lastIdle = -1;
    private static long lastTotal = -1;

    public static synchronized float getCpuRate() {
        try (RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r")) {
            String[] parts = reader.readLine().trim().split("\\s+");
            // Fields after the cpu label are user, nice, system, idle, iowait and so on; idle plus
            // iowait count as not busy.
            long idle = Long.parseLong(parts[4]) + Long.parseLong(parts[5]);
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            float rate = 0;
            // The first call only records a baseline and returns 0, as does a call in which total
            // has not grown.
            if (lastTotal >= 0 && total > lastTotal) {
                // If total grew by 200 ticks and idle by 150 since the last call, the rate is 100
                // × (1 − 150/200) = 25.
                rate = 100f * (1 - (float) (idle - lastIdle) / (total - lastTotal));
            }
            lastIdle = idle;
            lastTotal = total;
            return rate;
        } catch (Exception e) {
            return 0;
        }
    }
}
