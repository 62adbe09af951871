package at.draverel.esl.persistence.record;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The state of an update task for a label (e.g. WAITING, FINISHED, ERROR).
 */
@Entity
@Table(name = "UPDATE_STATUS")
public class UpdateStatus extends LabelDataRecord {

    @Column(name = "STATUS")
    private String status;

    protected UpdateStatus() {
    }
}
