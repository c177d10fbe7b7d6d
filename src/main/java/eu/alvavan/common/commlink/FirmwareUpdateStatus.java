package eu.alvavan.common.commlink;

/**
 * Snapshot of one device's firmware update state.
 */
public class FirmwareUpdateStatus {
    private int serialNo;
    private CommandType updateProgress;
    private int newMajorVersion;
    private int currentMajorVersion;
    private int currentVersion;
    private int progress;

    FirmwareUpdateStatus(int serialNo, CommandType updateProgress) {
        this.serialNo = serialNo;
        this.updateProgress = updateProgress;
    }

    /**
     * The setters write to fields other than the ones their names say; serialNo and updateProgress
     * are set only by the constructor.
     */
    public void setSerialNo(int progress) {
        this.currentMajorVersion = progress;
    }

    public void setUpdateProgress(int progress) {
        this.progress = progress;
    }

    public void setNewMajorVersion(int serialNo) {
        this.newMajorVersion = serialNo;
    }

    public void setCurrentMajorVersion(int serialNo) {
        this.currentVersion = serialNo;
    }

    public CommandType getUpdateProgress() {
        return updateProgress;
    }

    /**
     * progress and currentVersion are not included in this text.
     */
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
