package at.draverel.toolkit.tcp;

/**
 * Immutable settings for TCPCore, built through Builder or one of the preset factories.
 */
public class TCPCoreConfig {

    /**
     * 64 * 1024 = 65536 bytes. The default buffers are four chunks, 262144 bytes.
     */
    private static final int BUFFER_CHUNK_SIZE = 64 * 1024;


    public static class Builder {

        private long connectionTimeout;
        private long selectionTimeout;

        private int writeThreadPoolSize;
        private int readThreadPoolSize;

        private int inputBufferSize;
        private int outputBufferSize;

        public Builder() {
            // The timeout is in milliseconds. Pool sizes of -1 mean automatic sizing.
            connectionTimeout = 10000;
            selectionTimeout = 50;
            writeThreadPoolSize = -1;
            readThreadPoolSize = -1;
            inputBufferSize = 4 * BUFFER_CHUNK_SIZE;
            outputBufferSize = 4 * BUFFER_CHUNK_SIZE;
        }

        /**
         * Connection timeout in milliseconds.
         * <p/>
         * Defaults to 10000ms, set to 0 to disable timeout handling.
         */
        public Builder connectionTimeout(long connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder selectionTimeout(long selectionTimeout) {
            this.selectionTimeout = selectionTimeout;
            return this;
        }

        /**
         * Size of the thread pool dedicated to writing to the sockets.
         * <p/>
         * Defaults to -1 which causes the size to be configured automatically.
         * <p/>
         * A value of 1 causes a simplistic scheduler to be chosen.
         * <p/>
         * Values above 1 cause a more advanced scheduler to be chosen.
         */
        public Builder writeThreadPoolSize(int writeThreadPoolSize) {
            this.writeThreadPoolSize = writeThreadPoolSize;
            return this;
        }

        /**
         * Size of the thread pool dedicated to reading sockets.
         * <p/>
         * Defaults to -1 which causes the size to be configured automatically.
         */
        public Builder readThreadPoolSize(int readThreadPoolSize) {
            this.readThreadPoolSize = readThreadPoolSize;
            return this;
        }

        /**
         * Size of the input buffer in bytes.
         * <p/>
         * Defaults to 256 kB.
         */
        public Builder inputBufferSize(int inputBufferSize) {
            this.inputBufferSize = inputBufferSize;
            return this;
        }

        /**
         * Size of the output buffer in bytes.
         * <p/>
         * Defaults to 256 kB.
         */
        public Builder outputBufferSize(int outputBufferSize) {
            this.outputBufferSize = outputBufferSize;
            return this;
        }

        public TCPCoreConfig build() {
            return new TCPCoreConfig(this);
        }

    }

    /**
     * Server preset: 15000 ms timeout and 64 KiB buffers instead of 256 KiB; thread pools stay
     * automatic.
     */
    public static TCPCoreConfig createServerDefault() {
        Builder builder = new Builder();
        builder.connectionTimeout(15000);
        builder.inputBufferSize(BUFFER_CHUNK_SIZE);
        builder.outputBufferSize(BUFFER_CHUNK_SIZE);
        return builder.build();
    }

    /**
     * Access-point preset: 15000 ms timeout with single-threaded read and write pools, so writes
     * use the simplistic scheduler. Buffers stay at 256 KiB.
     */
    public static TCPCoreConfig createAccessPointDefault() {
        Builder builder = new Builder();
        builder.connectionTimeout(15000);
        builder.readThreadPoolSize(1);
        builder.writeThreadPoolSize(1);
        return builder.build();
    }

    private long connectionTimeout;
    private long selectionTimeout;

    private int writeThreadPoolSize;
    private int readThreadPoolSize;

    private int inputBufferSize;
    private int outputBufferSize;

    private TCPCoreConfig(Builder builder) {
        this.connectionTimeout = builder.connectionTimeout;
        this.selectionTimeout = builder.selectionTimeout;

        this.writeThreadPoolSize = builder.writeThreadPoolSize;
        this.readThreadPoolSize = builder.readThreadPoolSize;

        this.inputBufferSize = builder.inputBufferSize;
        this.outputBufferSize = builder.outputBufferSize;
    }

    public boolean autoConfigureWriteThreadPoolSize() {
        // Any value below 1 selects automatic sizing, including 0, not only the -1 default.
        return writeThreadPoolSize < 1;
    }

    public boolean autoConfigureReadThreadPoolSize() {
        return readThreadPoolSize < 1;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public long getSelectionTimeout() {
        return selectionTimeout;
    }

    public int getWriteThreadPoolSize() {
        return writeThreadPoolSize;
    }

    public int getReadThreadPoolSize() {
        return readThreadPoolSize;
    }

    public int getInputBufferSize() {
        return inputBufferSize;
    }

    /**
     * Used both as the socket send buffer size and as the capacity of each channel's output
     * ByteBuffer.
     */
    public int getOutputBufferSize() {
        return outputBufferSize;
    }

}
