/*
 * Interface giving a connection's integer identifier through getId.
 */
package at.draverel.toolkit.tcp.scheduling;

public interface ConnectionId {

    int getId();
}
