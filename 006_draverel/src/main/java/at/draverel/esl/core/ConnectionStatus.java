/*
 * Three-state link status; UNKNOWN is neither online nor offline.
 */
package at.draverel.esl.core;

public enum ConnectionStatus {

    ONLINE, OFFLINE, UNKNOWN;

    public boolean isOnline() {
        return this == ONLINE;
    }

    public boolean isOffline() {
        return this == OFFLINE;
    }
}
