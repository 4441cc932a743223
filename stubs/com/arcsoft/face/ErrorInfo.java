/* Stand-in for the ArcSoft face SDK (a native engine, not served by a registry): plain code, computed from the pixels given. */
package com.arcsoft.face;

public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 2;
    public static final int MERR_BAD_STATE = 3;
    /** 激活服务器的回答：这个替身永远拒绝激活 */
    public static final int MERR_ASF_ACTIVATION_REFUSED = 90118;
}
