/*
 * Owns the selector and the read and write task schedulers and ties channels to them. The
 * constructor builds all three, and start then runs the selector on its own thread. Registering a
 * communication channel gives it a source, an id from the IdManager and a place in both
 * schedulers; deregister, reached through a channel's disconnect event, returns the id and removes
 * the channel from the schedulers.
 */
package at.draverel.toolkit.tcp;

import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.scheduling.DefaultTCPTaskScheduler;
import at.draverel.toolkit.tcp.scheduling.SimplisticTCPTaskScheduler;
import at.draverel.toolkit.tcp.scheduling.TCPTaskScheduler;

import java.io.IOException;

public class TCPCore implements Shutdownable {

    private static ESLLogger logger = ESLLogger.getLogger(TCPCore.class);

    private TCPSelector selector;

    private final IdManager idManager;

    private TCPTaskScheduler readScheduler;
    private TCPTaskScheduler writeScheduler;

    private TCPCoreConfig config;

    public TCPCore(TCPCoreConfig config) throws IOException {
        this.config = config;
        idManager = new IdManager();
        initialize();
    }

    public void addConnectionToEstablish(TCPCommunicationChannel channel) {
        selector.addConnectionToEstablish(channel);
    }

    /**
     * A write pool size below 1 means one thread per available processor with the default
     * scheduler; exactly 1 picks the simplistic scheduler and larger values the default one.
     * Example: 8 processors and size -1 give a DefaultTCPTaskScheduler with 8 threads. Reads
     * always use the simplistic scheduler.
     */
    private void initialize() throws IOException {
        selector = new TCPSelector(this);

        if (config.autoConfigureWriteThreadPoolSize()) {
            int writeThreadPoolSize = Runtime.getRuntime().availableProcessors();
            writeScheduler = new DefaultTCPTaskScheduler(writeThreadPoolSize, "WriteTasksDefaultScheduler");
        } else {
            int writeThreadPoolSize = config.getWriteThreadPoolSize();
            if (writeThreadPoolSize == 1) {
                writeScheduler = new SimplisticTCPTaskScheduler(writeThreadPoolSize, "WriteTasksSimplisticScheduler");
            } else {
                writeScheduler = new DefaultTCPTaskScheduler(writeThreadPoolSize, "WriteTasksDefaultScheduler");
            }
        }

        int readThreadPoolSize;
        if (this.config.autoConfigureReadThreadPoolSize()) {
            readThreadPoolSize = Runtime.getRuntime().availableProcessors();
        } else {
            readThreadPoolSize = config.getReadThreadPoolSize();
        }
        readScheduler = new SimplisticTCPTaskScheduler(readThreadPoolSize, "ReadTasksSimplisticScheduler");
    }

    TCPCoreConfig getConfig() {
        return config;
    }

    public void submit(WriteTask task) {
        writeScheduler.addTask(task);
    }

    public void submit(ReadTask task) {
        readScheduler.addTask(task);
    }

    public void register(TCPChannel channel) {
        selector.register(channel);
        if (channel instanceof TCPCommunicationChannel) {
            TCPCommunicationChannel tempChannel = (TCPCommunicationChannel) channel;
            // The source is set before the schedulers see the channel, so tasks and the disconnect
            // path can reach this core through it.
            tempChannel.setSource(this);
            tempChannel.setIdentifier(idManager.getId(tempChannel));

            readScheduler.register(tempChannel);
            writeScheduler.register(tempChannel);
        }
    }

    public TCPCommunicationChannel getChannelBy(Integer connId) {
        return idManager.getChannelBy(connId);
    }

    void deregister(TCPCommunicationChannel channel) {
        // Reached from the channel's one-shot disconnect event, so each channel's id is put back
        // once.
        this.idManager.putBack(channel.getIdentifier());

        this.readScheduler.deregister(channel);
        this.writeScheduler.deregister(channel);
    }

    public void start() {
        Thread selectorThread = new Thread(selector);
        selectorThread.setName("TCPCoreSelector");
        selectorThread.start();
    }

    @Override
    public void shutdown() {
        logger.info("Stoping TCPCore.");

        //Stop processing of read/write tasks
        readScheduler.shutdown();
        writeScheduler.shutdown();

        selector.stopExecution();
    }

}
