package at.draverel.esl.persistence.record;

import java.util.Date;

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

    public LabelPageContentRecord(String labelId, Date time, int page, byte[] content) {
        super(labelId, time);
        this.page = page;
        this.content = content;
    }

    public int getPage() {
        return page;
    }

    public byte[] getContent() {
        return content;
    }
}
