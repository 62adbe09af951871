package at.draverel.esl.persistence.record;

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
}
