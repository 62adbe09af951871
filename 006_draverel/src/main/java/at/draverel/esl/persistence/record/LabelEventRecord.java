/*
 * JPA entity for one event a label reported, stored as text in EVENT_TEXT alongside the label id
 * and time from LabelDataRecord.
 */
package at.draverel.esl.persistence.record;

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
}
