/*
 * Interface with one method, createNew, returning a TCPEventStrategy.
 */
package at.draverel.toolkit.tcp;

public interface ProtocolStrategyFactory {

    TCPEventStrategy createNew();
}
