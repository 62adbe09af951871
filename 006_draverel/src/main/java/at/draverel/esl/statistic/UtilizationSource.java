package at.draverel.esl.statistic;

/**
 * A resource of the communication pipeline whose use is counted per slot.
 */
public interface UtilizationSource {

    String getName();

    /**
     * Average use per counted slot over the recent slots.
     */
    double getUtilization();
}
