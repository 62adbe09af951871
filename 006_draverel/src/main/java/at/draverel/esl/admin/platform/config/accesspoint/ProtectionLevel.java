/*
 * Protection levels, stored by their exact constant name; NORMAL is the storage default.
 */
package at.draverel.esl.admin.platform.config.accesspoint;

public enum ProtectionLevel {
    NORMAL, HIGH
}
