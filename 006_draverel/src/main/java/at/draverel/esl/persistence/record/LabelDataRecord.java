/*
 * Mapped superclass for per-label rows: each row gets a database-generated id, a label id of at
 * most 8 characters and a required timestamp.
 */
package at.draverel.esl.persistence.record;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A dated row about one label; the cleanup deletes such rows by their age.
 */
@MappedSuperclass
public abstract class LabelDataRecord {

    /**
     * Names the Java field time, not the RECORD_TIME column, so queries by property can use it.
     */
    public static final String TIME_PROPERTY = "time";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "LABEL_ID", length = 8, nullable = false)
    private String labelId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "RECORD_TIME", nullable = false)
    private Date time;

    protected LabelDataRecord() {
    }
}
