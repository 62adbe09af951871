/*
 * Resolves operation-mode (thin and outbound) changes for one access point on top of an
 * AccessPointConfigSituation, whose modules, target and current configuration it reads.
 * operationModeUpdate is the entry point and is meant to be called repeatedly. It loads the AP's
 * info record and, if the decision logic supports mode changes, takes one of two branches. With a
 * MANUAL_BASIC target and no current configuration, it compares the AP's reported service status
 * with the wanted thin settings and resends change requests under a growing back-off. With a
 * current configuration present, it lets the decision logic decide and merges the result into that
 * configuration. Timing fields persist between calls, so one instance belongs to one AP over its
 * lifetime.
 */
package at.draverel.esl.server.provisioning.situation;

import at.draverel.esl.accesspoint.AccessPointServiceStatus;
import at.draverel.esl.persistence.dataset.AccessPointInfoDataset;
import at.draverel.esl.persistence.dataset.NoTransaction;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.record.AccessPointInfo;
import at.draverel.esl.server.provisioning.configuration.OperationResult;
import at.draverel.esl.server.provisioning.configuration.SuccessState;
import at.draverel.esl.server.provisioning.decisionlogic.TargetConfigValidity;
import at.draverel.esl.server.provisioning.decisionlogic.ThinSettings;
import at.draverel.toolkit.log.ESLLogger;

// specialized situation resolver to handle the special operation mode update logic

public class OperationModeSituation {

    /**
     * Compares the AP's reported service status with the wanted settings. thinModeMatching looks
     * only at the thin flag. matching also requires the outbound flag and, when outbound mode is
     * supported, the same APC address and port.
     */
    class MatchResult {
        private boolean matching;
        private boolean thinModeMatching;

        MatchResult(AccessPointInfo info, boolean outboundModeSupported, ThinSettings newSettings) {
            AccessPointServiceStatus ss = info.getServiceStatus();
            this.thinModeMatching = ss.isThinAPModeEnabled() == newSettings.isThinModeEnabled();

            this.matching = this.thinModeMatching && ss.isOutboundModeEnabled() == newSettings.isOutboundModeEnabled();
            if (outboundModeSupported) {
                // further checks
                this.matching = this.matching &&
                        ss.getApcAddress().equals(newSettings.getApcAddress())
                        && ss.getApcPort() == newSettings.getApcPort();
            }

        }

        boolean isMatching() {
            return matching;
        }

        boolean isThinModeMatching() {
            return thinModeMatching;
        }
    }

    private static final ESLLogger logger = ESLLogger.getLogger(OperationModeSituation.class);

    /**
     * Back-off bounds: 60000 ms initial interval, 1200000 ms cap, and 120000 ms of online time
     * before the back-off is reset.
     */
    private static final long CHANGE_REQUEST_MIN_TIME_DIFF_IN_MS = 1 * 60 * 1000;
    private static final long CHANGE_REQUEST_MAX_TIME_DIFF_IN_MS = 20 * 60 * 1000;
    private static final long MIN_ONLINE_TIME_BEFORE_RESET_IN_MS = 2 * 60 * 1000;

    private final AccessPointConfigSituation situation;
    private final AccessPointInfoDataset infoDataset;
    /**
     * Zero means no request has been sent yet, so the first request passes the interval check at
     * once.
     */
    private long lastChangeRequestTime;
    /**
     * Starts at one minute, grows by one minute after every third request, and is capped at twenty
     * minutes.
     */
    private long currentChangeRequestTimeDiffInMs;
    private short changeRequestExecutionCounter;
    /**
     * -1 means the AP has not been seen online since the last request or reset.
     */
    private long onlineSinceTime;
    /**
     * True arms a one-time reset on entering the special handling. It is cleared on entry and set
     * again whenever a current configuration is present.
     */
    private boolean firstTimeWithoutCurrentConfiguration;
    /**
     * Set once the back-off was reset after stable online time. It stops further online timing
     * until the next change request clears it.
     */
    private boolean timesReset;

    public OperationModeSituation(AccessPointConfigSituation configSituation, AccessPointInfoDataset infoDataset) {
        this.situation = configSituation;
        this.infoDataset = infoDataset;
        this.firstTimeWithoutCurrentConfiguration = true;

        resetForSpecialSituationHandling();
    }

    private void resetForSpecialSituationHandling() {
        this.onlineSinceTime = -1;
        this.changeRequestExecutionCounter = 0;
        this.currentChangeRequestTimeDiffInMs = CHANGE_REQUEST_MIN_TIME_DIFF_IN_MS;
        this.lastChangeRequestTime = 0;
        this.timesReset = false;
    }

    private boolean isOnline(AccessPointInfo info) {
        return info.isOnline();
    }

    /**
     * A request is sent only if more than the current interval has passed since the last one.
     * newSettings is used only in the log, because the request itself is built from the latest
     * settings and the target config. Failed requests count toward the back-off just like
     * successful ones. Trace: at 60000 ms, the third request sets the interval to 120000 ms and
     * the counter back to 0. At 1140000 ms, the next step reaches 1200000 ms and it stays there
     * from then on.
     */
    private void executeOperationModeUpdate(ThinSettings newSettings) {
        // wait up until current interval
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastChangeRequestTime) > currentChangeRequestTimeDiffInMs) {
            OperationResult result = situation.modules.getConfig().changeOperationMode(situation.modules.getLatestSettings(), situation.getTargetConfig());
            if (result.getState() == SuccessState.SUCCESSFUL) {
                logger.info("Situation update successful - new mode = %b", newSettings.isThinModeEnabled());
            }
            else {
                logger.info("Situatiom update failed - current mode = %b", newSettings.isThinModeEnabled());
            }
            lastChangeRequestTime = currentTime;

            // increase the time diff every third try
            changeRequestExecutionCounter++;
            if (changeRequestExecutionCounter % 3 == 0) {
                // add additional CHANGE_REQUEST_MIN_TIME_DIFF_IN_MS
                if (currentChangeRequestTimeDiffInMs < CHANGE_REQUEST_MAX_TIME_DIFF_IN_MS) {
                    currentChangeRequestTimeDiffInMs += CHANGE_REQUEST_MIN_TIME_DIFF_IN_MS;
                }
                else {
                    currentChangeRequestTimeDiffInMs = CHANGE_REQUEST_MAX_TIME_DIFF_IN_MS;
                }
                logger.info("Current change request time diff in ms: %d", currentChangeRequestTimeDiffInMs);
                changeRequestExecutionCounter = 0;
            }
            // Each sent request restarts the measurement of stable online time from scratch.
            timesReset = false;
            onlineSinceTime = -1;
        }
        else {
            logger.info("Not executing operation mode update for = %d, due to time constraints.", situation.getApId());
        }
    }


    /**
     * Does nothing unless a target configuration exists, and stops early when the dataset returns
     * no record for the AP.
     */
    public void operationModeUpdate() {

        if (situation.isTargetConfigurationPresent()) {

            AccessPointInfo apInfo = null;
            try {
                apInfo = infoDataset.queryById(situation.getApId(), (Transaction) NoTransaction.get());
                if (apInfo == null) return;
            } catch (Exception e) {
                logger.logException(e);
            }

            if (situation.modules.getDecisionLogic().isOperationModeChangeSupported(situation.modules.getLatestSettings(),
                    apInfo)) {
                if (situation.getTargetConfigurationValidity() == TargetConfigValidity.MANUAL_BASIC && !situation.isCurrentConfigurationPresent()) {
                    // special situation handling - we need to take action in order to INFLUENCE the current situation

                    // reset the special situation handling once when entering it
                    if (firstTimeWithoutCurrentConfiguration) {
                        firstTimeWithoutCurrentConfiguration = false;
                        // Entering the special handling starts the back-off from its initial
                        // state, no matter what an earlier episode left behind.
                        resetForSpecialSituationHandling();
                        if (logger.isInfoEnabled()) {
                            logger.info("Init. special situation for = %d.", situation.getApId());
                        }
                    }

                    ThinSettings thinConfig = situation.modules.getDecisionLogic().getThinConfig();
                    boolean isOutboundModeSupported = situation.modules.getDecisionLogic().isOutboundModeSupported(
                            apInfo);

                    MatchResult matchResult = new MatchResult(apInfo, isOutboundModeSupported, thinConfig);
                    // Status matches: an AP that is still offline gets the request resent as the
                    // back-off allows, while an online AP only has its online time tracked.
                    if (matchResult.isMatching()) {
                        // service status seems ok - if not online force mode change once in a while
                        if (!isOnline(apInfo)) {
                            // update the mode
                            executeOperationModeUpdate(thinConfig);
                        }
                        else if (!timesReset) {
                            long currentTime = System.currentTimeMillis();
                            // The first online call stamps the time. A later call after more than
                            // two minutes online resets the back-off, so a future outage starts
                            // again at the one-minute interval.
                            if (onlineSinceTime == -1) {
                                // came online - set the time
                                onlineSinceTime = currentTime;
                                logger.info("Detected AP %d as online, set onlineSinceTime.", situation.getApId());
                            }
                            else if ((currentTime - onlineSinceTime) > MIN_ONLINE_TIME_BEFORE_RESET_IN_MS) {
                                // mark as reset
                                onlineSinceTime = -1;
                                changeRequestExecutionCounter = 0;
                                currentChangeRequestTimeDiffInMs = CHANGE_REQUEST_MIN_TIME_DIFF_IN_MS;
                                lastChangeRequestTime = 0;
                                timesReset = true;
                                logger.info("AP %d online for long enough reseting logic!", situation.getApId());
                            }
                        }

                    }
                    else if (isOutboundModeSupported) {
                        // With outbound support, any mismatch, including APC address or port,
                        // triggers a request.
                        executeOperationModeUpdate(thinConfig);
                    }
                    else if (!matchResult.isThinModeMatching()) {
                        // Without outbound support, only a thin-flag mismatch triggers a request;
                        // an outbound-flag mismatch alone is ignored.
                        executeOperationModeUpdate(thinConfig);
                    }

                }
                else if (situation.isCurrentConfigurationPresent()) {

                    // re-arm the special situation init for the next time the current configuration is missing
                    firstTimeWithoutCurrentConfiguration = true;
                    // Here the decision logic alone decides, using the current configuration
                    // rather than the target, and no back-off applies.
                    if (situation.modules.getDecisionLogic().isOperationModeChangeRequired(situation.modules.getLatestSettings(),
                            situation.currentConfiguration)) {
                        OperationResult result = situation.modules.getConfig().changeOperationMode(situation.modules.getLatestSettings(),
                                situation.currentConfiguration);
                        // change operation mode can influence fields reported in the config response,
                        // so the resulting extension fields are applied to the current configuration

                        if (result.getState() == SuccessState.SUCCESSFUL) {
                            // The mode change can alter fields reported by the AP, so the returned
                            // extension fields are merged into the current configuration, and only
                            // on success.
                            situation.currentConfiguration.customOvertake(result.getExtHolder());
                        }

                        logger.info("Opration mode change was: %s.", result.getState().name());
                    }

                    else {
                        logger.debug("OperationMode change was not required for: %d.", situation.getApId());
                    }
                }
            }

        }
    }
}
