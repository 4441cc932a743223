/*
 * Extends the cached user record with a department name, a face image path and a ver string.
 */
package link.qingzhou.pad.model;

import link.qingzhou.common.dto.UserInfoCache;

public class UserInfoFaceVO extends UserInfoCache {
    private String deptName;
    private String userFaceImg;
    private String ver;

    /**
     * Returns this class's own deptName field, so the value comes from setDeptName here and not
     * from whatever the parent class holds.
     */
    @Override
    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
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
}
