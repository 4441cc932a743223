/*
 * Bean pairing a person's face image location and version with a face token and feature bytes,
 * read and written only through accessors.
 */
package link.qingzhou.common.dto;

/**
 * 人脸缓存：人脸图片地址与版本，以及本机提取的特征
 */
public class FaceFeatureCache {
    private int id;
    /**
     * A long, unlike the int record id, so the two ids are not interchangeable.
     */
    private long userId;
    private String userFaceImg;
    private String ver;
    private String faceToken;
    /**
     * The getter returns the stored array itself, so a caller that writes into it changes the
     * cached feature.
     */
    private byte[] faceFeatureByte;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserFaceImg() {
        return userFaceImg;
    }

    public void setUserFaceImg(String userFaceImg) {
        this.userFaceImg = userFaceImg;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getFaceToken() {
        return faceToken;
    }

    public void setFaceToken(String faceToken) {
        this.faceToken = faceToken;
    }

    public byte[] getFaceFeatureByte() {
        return faceFeatureByte;
    }

    public void setFaceFeatureByte(byte[] faceFeatureByte) {
        this.faceFeatureByte = faceFeatureByte;
    }
}
