/*
 * Defines numbered face-orientation priority codes and a process-wide priority setting that starts
 * at the zero-only code.
 */
package com.evvavo.service.impl;

public class FaceEngineConfig {

    public static final int ASF_OP_0_ONLY = 1;
    public static final int ASF_OP_90_ONLY = 2;
    public static final int ASF_OP_270_ONLY = 3;
    public static final int ASF_OP_180_ONLY = 4;
    public static final int ASF_OP_0_HIGHER_EXT = 5;

    /**
     * Public and non-final, so any caller can reassign it for all readers.
     */
    public static int detectFaceOrientPriority = ASF_OP_0_ONLY;
}
