/*
 * Runnable channel work carrying a task time that ChannelTaskInfo reports.
 */
package at.draverel.toolkit.tcp.scheduling;

import at.draverel.toolkit.tcp.TCPCommunicationChannel;

public interface TCPTask extends Runnable {

    long getTaskTime();

    TCPCommunicationChannel getChannel();
}
