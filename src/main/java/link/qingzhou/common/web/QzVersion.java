/*
 * Plain bean with a getter and setter for each field, which fastjson uses to turn it into JSON.
 * This happens both when PackageUtil stores it in preferences and when WebActivity sends it to the
 * page as the "version" call. Every field is a String and stays null until set, and fastjson
 * leaves null fields out of that JSON.
 */
package link.qingzhou.common.web;

/**
 * 应用（或 Web 应用 package.json）的版本信息
 */
public class QzVersion {
    private String branch;
    private String buildTime;
    private String commitId;
    private String version;
    private String packageName;
    private String webVersion;

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getWebVersion() {
        return webVersion;
    }

    public void setWebVersion(String webVersion) {
        this.webVersion = webVersion;
    }
}
