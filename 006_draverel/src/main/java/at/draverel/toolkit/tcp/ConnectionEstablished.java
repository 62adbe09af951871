/*
 * Three constants, YES, NO and ERROR, for connection outcomes.
 */
package at.draverel.toolkit.tcp;

public enum ConnectionEstablished {
    YES, NO, ERROR
}
