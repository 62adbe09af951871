package at.draverel.esl.core;

import at.draverel.esl.core.security.Pin;
import at.draverel.esl.core.security.RegistrationCode;
import at.draverel.toolkit.xml.SerializeException;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

/**
 * A label known to the service: its id, its PIN when it came with a registration code, and its tags.
 */
@Entity
@Table(name = "LABEL_REGISTRATION")
public class LabelRegistration {

    @Id
    @Column(name = "LABEL_ID", length = 8)
    private String labelId;

    @Column(name = "PIN", length = 3)
    private byte[] pin;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "LABEL_REGISTRATION_TAG", joinColumns = @JoinColumn(name = "LABEL_ID"))
    @Column(name = "TAG", length = 128)
    private Set<String> tags = new TreeSet<String>();

    protected LabelRegistration() {
    }

    public LabelRegistration(LabelId labelId, Pin pin, Set<String> tags) {
        this.labelId = labelId.toString();
        this.pin = pin != null ? pin.toBytes() : null;
        this.tags.addAll(tags);
    }

    /**
     * Reads an 8-character label id or an 11-character Base58 registration code.
     */
    public static LabelRegistration fromRegistrationCodeOrLabelId(String code, Set<String> tags) throws SerializeException {
        if (code.length() == RegistrationCode.LENGTH) {
            RegistrationCode registrationCode = RegistrationCode.fromBase58(code);
            return new LabelRegistration(registrationCode.getLabelId(), registrationCode.getPin(), tags);
        }
        LabelId labelId = LabelId.fromString(code);
        labelId.validate();
        return new LabelRegistration(labelId, null, tags);
    }

    /**
     * The label id; a stored id was valid when it was stored.
     */
    public LabelId getLabelId() {
        try {
            return LabelId.fromString(labelId);
        } catch (SerializeException exc) {
            throw new IllegalStateException(exc);
        }
    }

    public Set<String> getTags() {
        return new TreeSet<String>(tags);
    }

    /**
     * The registration code (Base58) when a PIN is known, else the label id.
     */
    public String getCode() {
        return pin != null ? new RegistrationCode(getLabelId(), Pin.fromBytes(pin)).toBase58() : labelId;
    }
}
