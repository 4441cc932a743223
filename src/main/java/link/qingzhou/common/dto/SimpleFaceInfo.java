/*
 * Bean for one recognition result: the matched person with name, department and avatar, a
 * similarity score, an optional face id, a random id and two timestamps. It has no logic; every
 * field defaults to 0, false or null until set, except faceId, which can also be set back to null.
 */
package link.qingzhou.common.dto;

/**
 * 一次识别的结果：识别到的人员与相似度
 */
public class SimpleFaceInfo {
    private long userId;
    private String name;
    /**
     * An int score; its scale is not fixed by this class.
     */
    private int similarValue;
    /**
     * Boxed so it can be null, unlike the primitive numeric fields, which read 0 when unset.
     */
    private Integer faceId;
    private String randomId;
    /**
     * Both timestamps are plain longs; their unit is not fixed by this class.
     */
    private long tsDetect;
    private long tsExtract;
    /**
     * Accessors are spelled isUnkown and setUnkown, so bean-based mappers see a property named
     * unkown; changing the spelling renames that property.
     */
    private boolean unkown;
    private String departmentName;
    private String avatar;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSimilarValue() {
        return similarValue;
    }

    public void setSimilarValue(int similarValue) {
        this.similarValue = similarValue;
    }

    public Integer getFaceId() {
        return faceId;
    }

    public void setFaceId(Integer faceId) {
        this.faceId = faceId;
    }

    public String getRandomId() {
        return randomId;
    }

    public void setRandomId(String randomId) {
        this.randomId = randomId;
    }

    public long getTsDetect() {
        return tsDetect;
    }

    public void setTsDetect(long tsDetect) {
        this.tsDetect = tsDetect;
    }

    public long getTsExtract() {
        return tsExtract;
    }

    public void setTsExtract(long tsExtract) {
        this.tsExtract = tsExtract;
    }

    public boolean isUnkown() {
        return unkown;
    }

    public void setUnkown(boolean unkown) {
        this.unkown = unkown;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
