/*
 * Mutable data holder with a getter and setter per field. The ids and location are ints that stay
 * 0 until set, while the name and the nested SchoolConfig stay null.
 */
package link.qingzhou.pad.model;

/**
 * /school/info 的返回：学校与本设备的位置
 */
public class SchoolVO {
    private int id;
    private int schoolId;
    private String schoolName;
    /**
     * Kept as the raw number given, with no mapping applied here.
     */
    private int location;
    private SchoolConfig schoolConfig;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public SchoolConfig getSchoolConfig() {
        return schoolConfig;
    }

    public void setSchoolConfig(SchoolConfig schoolConfig) {
        this.schoolConfig = schoolConfig;
    }
}
