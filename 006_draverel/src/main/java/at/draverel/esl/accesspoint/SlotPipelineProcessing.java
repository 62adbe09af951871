package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.accesspoint.tcp.TCPSlotPipelineProcessing;

/**
 * The slot pipeline processing of a UDP access point, paced by its own soft synchronizer, which
 * the transmitter gets from it.
 */
public class SlotPipelineProcessing extends TCPSlotPipelineProcessing {

    private final SoftSynchronizer softSynchronizer;

    public SlotPipelineProcessing(AccessPoint accessPoint, SlotPipeline slotPipeline) {
        this(accessPoint, slotPipeline, new SoftSynchronizer(accessPoint.getAccessPointId()));
    }

    private SlotPipelineProcessing(AccessPoint accessPoint, SlotPipeline slotPipeline, SoftSynchronizer softSynchronizer) {
        super(accessPoint, slotPipeline, softSynchronizer);
        this.softSynchronizer = softSynchronizer;
    }

    SoftSynchronizer getSoftSynchronizer() {
        return softSynchronizer;
    }
}
