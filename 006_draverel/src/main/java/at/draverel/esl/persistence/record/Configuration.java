/*
 * JPA entity for one named setting, keyed by name. It holds the current value as text, a default,
 * and a BasicType that decides how getParsedValue reads the text. A setting built with a default
 * starts with its value equal to that default.
 */
package at.draverel.esl.persistence.record;

import at.draverel.esl.type.BasicType;
import at.draverel.toolkit.xml.SerializeException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A setting of the service: its name (key), value, default value and type.
 */
@Entity
@Table(name = "CONFIGURATION")
public class Configuration {

    @Id
    @Column(name = "NAME", length = 128)
    private String name;

    @Column(name = "CONFIG_VALUE", length = 1024)
    private String value;

    @Column(name = "DEFAULT_VALUE", length = 1024)
    private String defaultValue;

    /**
     * Stored by enum name; a row made with the no-argument constructor counts as STRING until JPA
     * loads another type.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "CONFIG_TYPE", length = 16)
    private BasicType type = BasicType.STRING;

    public Configuration() {
    }

    public Configuration(String name, BasicType type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes the name field, which is the primary key.
     */
    public void setKey(String key) {
        this.name = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public BasicType getType() {
        return type;
    }

    /**
     * The value as its type reads it: Boolean, Integer or String.
     */
    public Object getParsedValue() throws SerializeException {
        // Delegates to the type, so the same text parses differently for each type; parse failures
        // come back as SerializeException.
        return type.parse(value);
    }
}
