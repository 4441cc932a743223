/*
 * Holds a school's location and website settings read from JSON by Jackson, ignoring unknown
 * properties.
 */
package link.qingzhou.pad.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import link.qingzhou.common.config.DeviceConfigV2;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SchoolConfig {
    private String locationName;
    /**
     * schoolId and deptId stay 0 when the JSON omits them.
     */
    private long schoolId;
    private long deptId;
    private String websiteUrl;
    /**
     * Read from the device config each time an instance is created. If the JSON also has baseApi,
     * Jackson's call to setBaseApi replaces it.
     */
    private String baseApi = DeviceConfigV2.get().getString("servier");


    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public long getSchoolId() {
        return schoolId;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public void setSchoolId(long schoolId) {
        this.schoolId = schoolId;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getBaseApi() {
        return baseApi;
    }

    public void setBaseApi(String baseApi) {
        this.baseApi = baseApi;
    }

    private int locationId;

    /**
     * Each location entry stays a raw map of the parsed JSON object rather than a typed model.
     */
    private List<Map<String, Object>> location;

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public List<Map<String, Object>> getLocation() {
        return location;
    }

    public void setLocation(List<Map<String, Object>> location) {
        this.location = location;
    }
}
