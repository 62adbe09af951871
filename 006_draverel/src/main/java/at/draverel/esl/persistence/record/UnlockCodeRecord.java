/*
 * JPA entity for one label's unlock code: the label id as text is the key and the PUK is kept as
 * raw bytes. It converts to and from UnlockCode.
 */
package at.draverel.esl.persistence.record;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.security.Puk;
import at.draverel.esl.core.security.UnlockCode;
import at.draverel.toolkit.xml.SerializeException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The unlock code (PUK) of a label.
 */
@Entity
@Table(name = "UNLOCK_CODE")
public class UnlockCodeRecord {

    @Id
    @Column(name = "LABEL_ID", length = 8)
    private String labelId;

    @Column(name = "PUK", length = 16)
    private byte[] puk;

    protected UnlockCodeRecord() {
    }

    public UnlockCodeRecord(UnlockCode unlockCode) {
        this.labelId = unlockCode.getLabelId().toString();
        // Stores the PUK's byte form, which toUnlockCode reads back with Puk.fromBytes.
        this.puk = unlockCode.getPuk().toBytes();
    }

    public UnlockCode toUnlockCode() throws SerializeException {
        // Parsing the stored id and bytes may fail with SerializeException.
        return new UnlockCode(LabelId.fromString(labelId), Puk.fromBytes(puk));
    }
}
