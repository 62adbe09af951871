/*
 * Plain mutable holder, not a JPA entity, for what is known about one label: its wakeup report
 * values, its tags, the kind of the last task and an UpdateInfo for the last update. Fields are
 * filled one by one through setters. Every field except tags and updateInfo starts as null. tags
 * starts as the immutable empty set. updateInfo is a single nested object created with the holder
 * and changed in place.
 */
package at.draverel.esl.persistence.record;

import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.core.Status;
import at.draverel.esl.core.SyncQuality;
import at.draverel.esl.tasks.TaskType;
import at.draverel.esl.type.LabelErrors;
import at.draverel.esl.type.UpdateError;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.Version;

import java.util.Collections;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * What the server knows about one label: its last wakeup report, its tags and its last update.
 * Values not known yet are null.
 */
public class LabelInfo {

    private LabelId labelId;
    private Integer accessPointId;
    private ConnectionStatus connectionStatus;
    private DateTime wakeupTime;
    private DateTime lastRefreshTime;
    private Version firmwareVersion;
    private SyncQuality syncQuality;
    private PowerStatus powerStatus;
    private Page currentPage;
    private LabelErrors labelErrors;
    private Integer rssi;
    private Integer lqi;
    /**
     * Starts empty rather than null; setTags replaces it with the set passed in, without copying
     * it.
     */
    private Set<String> tags = Collections.emptySet();
    private TaskType taskType;
    /**
     * Final and created once, so getUpdateInfo always hands out this same object and changes made
     * through it change this LabelInfo.
     */
    private final UpdateInfo updateInfo = new UpdateInfo();

    /**
     * The state of the last update sent to the label.
     */
    public static class UpdateInfo {

        /**
         * All three fields stay null until set, and each is set independently of the others.
         */
        private Status status;
        private UpdateError updateError;
        private DateTime updatedAt;

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public UpdateError getUpdateError() {
            return updateError;
        }

        public void setUpdateError(UpdateError updateError) {
            this.updateError = updateError;
        }

        public DateTime getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(DateTime updatedAt) {
            this.updatedAt = updatedAt;
        }
    }

    public LabelId getLabelId() {
        return labelId;
    }

    /**
     * Returns the same field as getLabelId, with no conversion.
     */
    public LabelId toLabelId() {
        return labelId;
    }

    public Address toAddress() {
        // Needs a label id; with labelId null this throws NullPointerException.
        return labelId.toAddress();
    }

    /**
     * This also decides what toLabelId and toAddress return.
     */
    public void setLabelId(LabelId labelId) {
        this.labelId = labelId;
    }

    public Integer getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(Integer accessPointId) {
        this.accessPointId = accessPointId;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public boolean isOnline() {
        // A null connection status counts as offline, so the result is false until a status is
        // set.
        return connectionStatus != null && connectionStatus.isOnline();
    }

    public DateTime getWakeupTime() {
        return wakeupTime;
    }

    public void setWakeupTime(DateTime wakeupTime) {
        this.wakeupTime = wakeupTime;
    }

    public DateTime getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(DateTime lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(Version firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public SyncQuality getSyncQuality() {
        return syncQuality;
    }

    public void setSyncQuality(SyncQuality syncQuality) {
        this.syncQuality = syncQuality;
    }

    public PowerStatus getPowerStatus() {
        return powerStatus;
    }

    public void setPowerStatus(PowerStatus powerStatus) {
        this.powerStatus = powerStatus;
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Page currentPage) {
        this.currentPage = currentPage;
    }

    public LabelErrors getLabelErrors() {
        return labelErrors;
    }

    public void setLabelErrors(LabelErrors labelErrors) {
        this.labelErrors = labelErrors;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Integer getLqi() {
        return lqi;
    }

    public void setLqi(Integer lqi) {
        this.lqi = lqi;
    }

    /**
     * Returns the held set itself, not a copy.
     */
    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * The kind of the last task sent to the label.
     */
    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * Never null: the same live object on every call.
     */
    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }
}
