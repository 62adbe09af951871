/*
 * JPA entity storing one licence key with a comment; the key is the primary key, so each key is
 * stored once.
 */
package at.draverel.esl.type;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A licence key with its comment, kept as data.
 */
@Entity
@Table(name = "LICENCE")
public class Licence {

    @Id
    @Column(name = "LICENCE_KEY", length = 512)
    private String key;

    @Column(name = "LICENCE_COMMENT", length = 512)
    private String comment;

    protected Licence() {
    }

    /**
     * The comment comes first, then the key.
     */
    public Licence(String comment, String key) {
        this.comment = comment;
        this.key = key;
    }

    public String getComment() {
        return comment;
    }

    public String getKey() {
        return key;
    }
}
