/*
 * Holds one device's firmware update state: its serial number, a CommandType fixed at
 * construction, major version numbers and a numeric progress value. The constructor is
 * package-private, so only code in this package creates instances.
 */
package eu.alvavan.common.commlink;

public class FirmwareUpdateStatus {
    private int serialNo;
    private CommandType updateProgress;
    private int newMajorVersion;
    private int currentMajorVersion;
    private int currentVersion;
    /**
     * Written by setUpdateProgress; no getter returns it, and toString omits it.
     */
    private int progress;

    FirmwareUpdateStatus(int serialNo, CommandType updateProgress) {
        this.serialNo = serialNo;
        this.updateProgress = updateProgress;
    }

    /**
     * setUpdateProgress writes to progress rather than updateProgress; updateProgress
     * is set only by the constructor.
     */
    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public void setUpdateProgress(int progress) {
        this.progress = progress;
    }

    public void setNewMajorVersion(int majorVersion) {
        this.newMajorVersion = majorVersion;
    }

    public void setCurrentMajorVersion(int majorVersion) {
        this.currentMajorVersion = majorVersion;
    }

    public CommandType getUpdateProgress() {
        return updateProgress;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateStatus{" +
                "serialNo=" + serialNo +
                ", updateProgress=" + updateProgress +
                ", newMajorVersion=" + newMajorVersion +
                ", currentMajorVersion=" + currentMajorVersion +
                '}';
    }
}
