/*
 * Paged result that adds two counts on top of PageResult's fields; both read 0 until set.
 */
package link.qingzhou.pad.model;

import link.qingzhou.andserver.model.PageResult;

public class UserFaceVO extends PageResult {
    private int userCount;
    private int userFaceCount;

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getUserFaceCount() {
        return userFaceCount;
    }

    public void setUserFaceCount(int userFaceCount) {
        this.userFaceCount = userFaceCount;
    }
}
