/*
 * Plain bean holding one device's cloud record, with no logic beyond getters and setters.
 * HttpWorker.updateDeviceInfo serializes a whole instance with fastjson into its POST body, so
 * each getter becomes a JSON property there. HttpWorker also reads getId() of the configured
 * device as the deviceId query value.
 */
package link.qingzhou.common.dto;

import java.util.Date;

/**
 * 云端的设备记录
 */
public class DeviceDo {
    /**
     * Stays 0 until set, and HttpWorker also sends 0 when no device is configured, so a deviceId
     * of 0 on the wire can mean either case.
     */
    private int id;
    private int locationId;
    private String basePackageName;
    private String basePackageVersion;
    /**
     * Kept as an opaque string; nothing in this class parses it.
     */
    private String config;
    /**
     * The getter and setter pass the mutable Date by reference, so changing the returned object
     * changes this record.
     */
    private Date installTime;
    private String ip;
    private String mac;
    private String sn;
    private String manufacture;
    private String model;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getBasePackageName() {
        return basePackageName;
    }

    public void setBasePackageName(String basePackageName) {
        this.basePackageName = basePackageName;
    }

    public String getBasePackageVersion() {
        return basePackageVersion;
    }

    public void setBasePackageVersion(String basePackageVersion) {
        this.basePackageVersion = basePackageVersion;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Date getInstallTime() {
        return installTime;
    }

    public void setInstallTime(Date installTime) {
        this.installTime = installTime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getManufacture() {
        return manufacture;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
