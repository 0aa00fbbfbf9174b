/*
 * Stand-in for JStarBurn's com.rocketdivision.jstarburn.DeviceInfo: what a scan tells of an
 * optical drive. The stand-in's one drive writes CD, DVD-R/RW and DVD+R/RW; its name is "DIR:"
 * followed by the path of its disc (callers show the name without its first four characters).
 */
package com.rocketdivision.jstarburn;

public class DeviceInfo {

    private final String deviceName;

    DeviceInfo(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getProductId() {
        return "Disc folder writer";
    }

    public String getProductRevisionLevel() {
        return "1.0";
    }

    public int getPortId() {
        return 0;
    }

    public int getBusId() {
        return 0;
    }

    public int getTargetId() {
        return 0;
    }

    public int getLUN() {
        return 0;
    }

    public boolean isCDRWrite() {
        return true;
    }

    public boolean isDVDRWrite() {
        return true;
    }

    public boolean isDVDPLUSRWrite() {
        return true;
    }

    public boolean isBDRWrite() {
        return false;
    }
}
