/*
 * Bean for a cloud face-extraction reply: id echoes the id that extractFace or extractFaceInSchool
 * put in the query, so a reply can be matched to its request.
 */
package link.qingzhou.common.dto;

import java.util.List;

/**
 * 云端人脸提取的结果；id 为请求带去的随机 id
 */
public class ExtractFaceRespone {
    private String id;
    private List<SimpleFaceInfo> faceUserInfos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SimpleFaceInfo> getFaceUserInfos() {
        return faceUserInfos;
    }

    public void setFaceUserInfos(List<SimpleFaceInfo> faceUserInfos) {
        this.faceUserInfos = faceUserInfos;
    }
}
