/*
 * Turns a serial byte stream into card-code events with a small state machine. The inFrame flag
 * says whether bytes are being collected, and the buffer keeps its contents between calls, so a
 * frame split across reads still completes. process is synchronized, keeping buffer and flag
 * consistent if several threads share one instance.
 */
package link.qingzhou.common.hardware;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import link.qingzhou.common.eventbus.EventRfidCodeReaded;

import org.greenrobot.eventbus.EventBus;

/**
 * 读卡器数据帧：STX(0x02) + 卡号（ASCII）+ ETX(0x03)。收齐一帧就发出 EventRfidCodeReaded(卡号)；
 * 帧外的字节丢弃，一帧可以分几次到达。
 */
public class HRARfidReaderProcessor {
    private static final String TAG = "HRARfidReaderProcessor";
    private static final int STX = 0x02;
    private static final int ETX = 0x03;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;

    public synchronized void process(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xff;
            // A new STX drops any half-collected frame, so a lost ETX costs only that frame.
            if (b == STX) {
                frame.reset();
                inFrame = true;
            } else if (b == ETX && inFrame) {
                inFrame = false;
                String code = new String(frame.toByteArray(), StandardCharsets.US_ASCII).trim();
                // A frame that is empty or only whitespace posts nothing.
                if (!code.isEmpty()) {
                    Log.i(TAG, "card: " + code);
                    EventBus.getDefault().post(new EventRfidCodeReaded(code));
                }
            } else if (inFrame) {
                frame.write(b);
            }
        }
    }
}
