package at.draverel.esl.persistence.record;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The page a label showed from the given time on.
 */
@Entity
@Table(name = "LABEL_ACTIVE_PAGE")
public class LabelActivePageRecord extends LabelDataRecord {

    @Column(name = "PAGE_NUMBER")
    private Integer page;

    protected LabelActivePageRecord() {
    }

    public LabelActivePageRecord(String labelId, Date time, Integer page) {
        super(labelId, time);
        this.page = page;
    }

    public Integer getPage() {
        return page;
    }
}
