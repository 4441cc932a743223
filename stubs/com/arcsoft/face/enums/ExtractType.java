/* Stand-in for the ArcSoft face SDK (a native engine, not served by a registry): plain code, computed from the pixels given. */
package com.arcsoft.face.enums;

public enum ExtractType {
    REGISTER,
    RECOGNIZE
}
