package at.draverel.esl.accesspoint;

import org.joda.time.DateTime;

/**
 * Work done by the access point on every slot tick.
 */
public interface AccessPointProcessingTask {

    void run(SlotId slotId, DateTime now) throws Exception;
}
