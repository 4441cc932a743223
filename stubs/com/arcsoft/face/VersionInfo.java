/* Stand-in for the ArcSoft face SDK (a native engine, not served by a registry): plain code, computed from the pixels given. */
package com.arcsoft.face;

public class VersionInfo {
    String version;

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
