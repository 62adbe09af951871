package at.draverel.toolkit.tcp.scheduling;

import at.draverel.toolkit.tcp.TCPCommunicationChannel;

/**
 * Runs the read or write tasks of the registered channels.
 */
public interface TCPTaskScheduler {

    void addTask(TCPTask task);

    void register(TCPCommunicationChannel channel);

    void deregister(TCPCommunicationChannel channel);

    void shutdown();
}
