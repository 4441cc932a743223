/* Stand-in for the ArcSoft face SDK (a native engine, not served by a registry): plain code, computed from the pixels given. */
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_VIDEO(0x00000000L),
    ASF_DETECT_MODE_IMAGE(0xFFFFFFFFL);

    private final long mode;

    DetectMode(long mode) {
        this.mode = mode;
    }

    public long getMode() {
        return mode;
    }
}
