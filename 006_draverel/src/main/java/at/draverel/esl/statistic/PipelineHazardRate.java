package at.draverel.esl.statistic;

/**
 * Share of data transmissions that were dropped as pipeline hazards instead of finishing.
 */
public class PipelineHazardRate extends SlidingUtilization {

    public PipelineHazardRate() {
        super("pipeline-hazard-rate");
    }

    /**
     * Counts one sample per hazard or finished transmission; slots with neither are not counted.
     */
    public void countPipelineHazard(boolean pipelineHazard, boolean transmissionFinished) {
        if (pipelineHazard) {
            count(1);
        }
        if (transmissionFinished) {
            count(0);
        }
    }
}
