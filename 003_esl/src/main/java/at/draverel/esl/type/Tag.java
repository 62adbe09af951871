/*
 * JPA entity whose only column, the name, is the primary key, so each tag name exists once.
 */
package at.draverel.esl.type;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A tag that labels can carry.
 */
@Entity
@Table(name = "TAG")
public class Tag {

    @Id
    @Column(name = "NAME", length = 128)
    private String name;

    protected Tag() {
    }

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
