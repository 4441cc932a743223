/*
 * Bean for a school; HttpWorker.extractFaceInSchool sends its id, or 0 when no school is
 * configured.
 */
package link.qingzhou.common.dto;

/**
 * 学校信息（学校是顶级部门）
 */
public class SchoolInfo {
    private int id;
    private String deptName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }
}
