/*
 * JPA entity for one past connection status of a label, kept as text alongside the label id and
 * time inherited from LabelDataRecord.
 */
package at.draverel.esl.persistence.record;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An earlier connection state of a label.
 */
@Entity
@Table(name = "LABEL_INFO_HISTORY")
public class LabelInfoHistoryRecord extends LabelDataRecord {

    @Column(name = "CONNECTION_STATUS")
    private String connectionStatus;

    protected LabelInfoHistoryRecord() {
    }
}
