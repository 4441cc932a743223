/*
 * Bean for a cached person: id, name, avatar, card number, a single department name, and lists of
 * departments and roles. getUserInfo joins name, card number and department name into one search
 * string. The nested Dept and Role beans only hold ids and names.
 */
package link.qingzhou.common.dto;

import java.util.List;

/**
 * 人员缓存
 */
public class UserInfoCache {
    private long id;
    private String name;
    private String avatar;
    private String deptName;
    private String schoolCardNum;
    /**
     * Null until set; getUserInfo reads deptName, not this list.
     */
    private List<Dept> depts;
    private List<Role> roles;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getSchoolCardNum() {
        return schoolCardNum;
    }

    public void setSchoolCardNum(String schoolCardNum) {
        this.schoolCardNum = schoolCardNum;
    }

    public List<Dept> getDepts() {
        return depts;
    }

    public void setDepts(List<Dept> depts) {
        this.depts = depts;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public static class Dept {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Role {
        /**
         * The only role id this class gives a name to.
         */
        public static final int ROLE_STUDENT = 1;

        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    /**
     * 用于检索的文本：姓名、卡号与部门名
     */
    public String getUserInfo() {
        // String + turns a null field into the text null: for name Tom, card 1001 and no
        // department name the result is Tom 1001 null.
        return name + " " + schoolCardNum + " " + getDeptName();
    }
}
