package at.draverel.esl.persistence.record;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The image content sent to one page of a label.
 */
@Entity
@Table(name = "LABEL_PAGE_CONTENT")
public class LabelPageContentRecord extends LabelDataRecord {

    @Column(name = "PAGE_NUMBER")
    private int page;

    @Lob
    @Column(name = "CONTENT")
    private byte[] content;

    protected LabelPageContentRecord() {
    }
}
