package at.draverel.esl.persistence.record;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A battery change of a label (seen through the access point given).
 */
@Entity
@Table(name = "BATTERY_REPLACEMENT")
public class BatteryReplacementRecord extends LabelDataRecord {

    @Column(name = "ACCESS_POINT_ID")
    private Integer accessPointId;

    protected BatteryReplacementRecord() {
    }
}
