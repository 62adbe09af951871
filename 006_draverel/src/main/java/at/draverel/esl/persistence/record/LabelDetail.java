/*
 * JPA entity with one row per label, keyed by label id. It holds the access point id, an online
 * flag, power status and battery class as text, and a last-seen time. Only the battery class has a
 * setter; the other fields are read through getters only.
 */
package at.draverel.esl.persistence.record;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The current state of a label as the service knows it: the access point it is on, whether it is
 * online, its power status and battery class.
 */
@Entity
@Table(name = "LABEL_DETAIL")
public class LabelDetail {

    @Id
    @Column(name = "LABEL_ID", length = 8)
    private String labelId;

    @Column(name = "ACCESS_POINT_ID")
    private Integer accessPointId;

    @Column(name = "ONLINE")
    private boolean online;

    @Column(name = "POWER_STATUS", length = 32)
    private String powerStatus;

    @Column(name = "BATTERY_CLASS", length = 32)
    private String batteryClass;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_SEEN")
    private Date lastSeen;

    /**
     * Protected no-argument constructor needed by JPA.
     */
    protected LabelDetail() {
    }

    /**
     * A detail made here has a null access point, power status, battery class and last-seen time,
     * and online is false.
     */
    public LabelDetail(String labelId) {
        this.labelId = labelId;
    }

    public String getLabelId() {
        return labelId;
    }

    public Integer getAccessPointId() {
        return accessPointId;
    }


    public boolean isOnline() {
        return online;
    }


    public String getPowerStatus() {
        return powerStatus;
    }


    public String getBatteryClass() {
        return batteryClass;
    }

    public void setBatteryClass(String batteryClass) {
        this.batteryClass = batteryClass;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

}
