package at.draverel.esl.persistence.record;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An event a label reported.
 */
@Entity
@Table(name = "LABEL_EVENT")
public class LabelEventRecord extends LabelDataRecord {

    @Column(name = "EVENT_TEXT")
    private String event;

    protected LabelEventRecord() {
    }

    public LabelEventRecord(String labelId, Date time, String event) {
        super(labelId, time);
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
