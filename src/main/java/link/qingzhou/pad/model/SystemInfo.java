/*
 * Plain bean with one getter and setter per field for version text and the face engine's active
 * flag.
 */
package link.qingzhou.pad.model;

/**
 * Holds app and face engine version details. Every field stays null or false until its setter
 * runs.
 */
public class SystemInfo {
    private String version;
    private String webVersion;
    /**
     * Kept as text exactly as set; nothing here parses it.
     */
    private String buildTime;
    private String faceVersion;

    /**
     * Only the boolean has a non-null default.
     */
    private boolean faceActive;

    public String getWebVersion() {
        return webVersion;
    }

    public void setWebVersion(String webVersion) {
        this.webVersion = webVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public String getFaceVersion() {
        return faceVersion;
    }

    public void setFaceVersion(String faceVersion) {
        this.faceVersion = faceVersion;
    }

    public boolean isFaceActive() {
        return faceActive;
    }

    public void setFaceActive(boolean faceActive) {
        this.faceActive = faceActive;
    }
}
