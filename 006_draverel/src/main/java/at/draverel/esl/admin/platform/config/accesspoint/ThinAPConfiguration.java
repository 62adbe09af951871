/*
 * Immutable value describing a thin-AP setup: whether thin mode is on, its port, whether outbound
 * mode is on, and a controller (apc) address and port. Both mode flags are Boolean objects so they
 * can be null, which only the port-only constructor produces; equals, hashCode and getDifferenceTo
 * all treat null as its own distinct value. Changes are made by building a new instance, either
 * through the copy constructor, which swaps in new apc settings, or through the static helpers.
 * getDifferenceTo splits a comparison into thin mode, connection mode and everything else, so
 * callers can tell which part changed.
 */
package at.draverel.esl.admin.platform.config.accesspoint;

public class ThinAPConfiguration {

    /**
     * Both default ports share the same number. The first two constructors set apcPort from
     * APC_DEFAULT_PORT.
     */
    public static final int THINAP_DEFAULT_PORT = 7353;
    public static final int APC_DEFAULT_PORT = 7353;

    /**
     * Null means the mode was not specified. Only the port-only constructor leaves it null.
     */
    private final Boolean modeEnabled;

    /**
     * Port for Thin-AP protocol
     */
    private final int port;

    private final Boolean outboundModeEnabled;

    private final String apcAddress;

    private final int apcPort;

    /**
     * Non-static inner class filled in by getDifferenceTo through package-private setters. Every
     * flag starts false.
     */
    public class Difference {
        private boolean thinModeDifferent;
        private boolean connectionModeDifferent;
        private boolean remainderDifferent;

        void setConnectionModeDifferent(final boolean different) {
            this.connectionModeDifferent = different;
        }

        void setThinModeDifferent(final boolean different) {
            this.thinModeDifferent = different;
        }

        void setRemainderDifferent(final boolean different) {
            this.remainderDifferent = different;
        }

        /**
         * True when any of the three groups differs, including the remainder flag, which has no
         * getter of its own.
         */
        public boolean isDifferent() {
            return this.thinModeDifferent || this.connectionModeDifferent || this.remainderDifferent;
        }

        public boolean isThinModeDifferent() {
            return this.thinModeDifferent;
        }

        public boolean isConnectionModeDifferent() {
            return this.connectionModeDifferent;
        }
    }

    /**
     * Both mode flags stay null and the apc address is empty. Such an instance equals another only
     * if that one also has null flags.
     */
    public ThinAPConfiguration(final int port) {
        this.modeEnabled = null;
        this.port = port;
        this.outboundModeEnabled = null;
        this.apcAddress = "";
        this.apcPort = APC_DEFAULT_PORT;
    }

    /**
     * Outbound mode is set explicitly to FALSE rather than left null, and the apc address is an
     * empty string, not null.
     */
    public ThinAPConfiguration(final boolean enabled,
                               final int port) {
        this.modeEnabled = enabled;
        this.port = port;
        this.outboundModeEnabled = Boolean.FALSE;
        this.apcAddress = "";
        this.apcPort = APC_DEFAULT_PORT;
    }

    public ThinAPConfiguration(final boolean thinApModeEnabled,
                               final int thinApPort,
                               final boolean outboundModeEnabled,
                               final String apcAddress,
                               final int apcPort) {
        this.modeEnabled = thinApModeEnabled;
        this.port = thinApPort;
        this.outboundModeEnabled = outboundModeEnabled;
        this.apcAddress = apcAddress;
        this.apcPort = apcPort;
    }

    /**
     * Copies both mode flags and the thin-AP port from oldConfig and replaces only the controller
     * address and port. oldConfig must not be null.
     */
    public ThinAPConfiguration(final ThinAPConfiguration oldConfig,
                               final String newApcAddress,
                               final int newApcPort) {
        this.modeEnabled = oldConfig.modeEnabled;
        this.port = oldConfig.port;
        this.outboundModeEnabled = oldConfig.outboundModeEnabled;
        this.apcAddress = newApcAddress;
        this.apcPort = newApcPort;
    }

    public Boolean isModeEnabled() {
        return this.modeEnabled;
    }

    public int getPort() {
        return this.port;
    }

    public Boolean isOutboundModeEnabled() {
        return this.outboundModeEnabled;
    }

    public String getApcAddress() {
        return this.apcAddress;
    }

    public int getApcPort() {
        return this.apcPort;
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances always get equal
        // hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.apcAddress == null) ? 0 : this.apcAddress.hashCode());
        result = prime * result + this.apcPort;
        result = prime * result + ((this.modeEnabled == null) ? 0 : this.modeEnabled.hashCode());
        result = prime * result + ((this.outboundModeEnabled == null) ? 0 : this.outboundModeEnabled.hashCode());
        result = prime * result + this.port;
        return result;
    }

    /**
     * Compares everything except the two mode flags: the apc address (null-safe), the apc port and
     * the thin-AP port. Both equals and getDifferenceTo use it as the remainder check.
     */
    private boolean isRestEqual(final ThinAPConfiguration other) {
        if (this.apcAddress == null) {
            if (other.apcAddress != null) {
                return false;
            }
        } else if (!this.apcAddress.equals(other.apcAddress)) {
            return false;
        }
        if (this.apcPort != other.apcPort) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ThinAPConfiguration other = (ThinAPConfiguration) obj;
        // Null and Boolean.FALSE count as different here, so an unspecified mode never equals an
        // explicit false.
        if (this.modeEnabled == null) {
            if (other.modeEnabled != null) {
                return false;
            }
        } else if (!this.modeEnabled.equals(other.modeEnabled)) {
            return false;
        }
        if (this.outboundModeEnabled == null) {
            if (other.outboundModeEnabled != null) {
                return false;
            }
        } else if (!this.outboundModeEnabled.equals(other.outboundModeEnabled)) {
            return false;
        }

        return isRestEqual(other);
    }

    public Difference getDifferenceTo(final ThinAPConfiguration other) {
        final Difference diff = new Difference();
        // Uses the same null handling as equals. For example, null against FALSE marks the
        // connection mode as different. other must not be null.
        diff.setConnectionModeDifferent(
                this.outboundModeEnabled == null ? other.outboundModeEnabled != null : (!this.outboundModeEnabled
                        .equals(other.outboundModeEnabled)));
        diff.setThinModeDifferent(
                this.modeEnabled == null ? other.modeEnabled != null : (!this.modeEnabled.equals(other.modeEnabled)));
        // A change to either port or to the apc address sets only this flag, which isDifferent
        // still reports.
        diff.setRemainderDifferent(!isRestEqual(other));
        return diff;
    }

    public static ThinAPConfiguration fromOldChangeOutboundMode(final ThinAPConfiguration oldConfig,
                                                                final boolean outboundModeEnabled) {
        // Enabling outbound mode forces thin mode on as well, whatever oldConfig had.
        if (outboundModeEnabled) {
            return new ThinAPConfiguration(true,
                    oldConfig.port,
                    outboundModeEnabled,
                    oldConfig.apcAddress,
                    oldConfig.apcPort);
        } else {
            // Disabling outbound mode keeps the old thin mode but turns null into false, so both
            // branches return non-null flags.
            return new ThinAPConfiguration(Boolean.TRUE.equals(oldConfig.modeEnabled),
                    oldConfig.port,
                    outboundModeEnabled,
                    oldConfig.apcAddress,
                    oldConfig.apcPort);
        }
    }

    public static ThinAPConfiguration updateApcSettings(final ThinAPConfiguration thinAPConfiguration,
                                                        final String apcAddress,
                                                        final int apcPort) {
        return new ThinAPConfiguration(thinAPConfiguration, apcAddress, apcPort);
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Null mode flags are printed as the text "null".
        final StringBuilder builder = new StringBuilder();
        builder.append("ThinAPConfiguration [modeEnabled=");
        builder.append(this.modeEnabled);
        builder.append(", port=");
        builder.append(this.port);
        builder.append(", outboundModeEnabled=");
        builder.append(this.outboundModeEnabled);
        builder.append(", apcAddress=");
        builder.append(this.apcAddress);
        builder.append(", apcPort=");
        builder.append(this.apcPort);
        builder.append("]");
        return builder.toString();
    }

}
