/*
 * LabelInfoDataset builds LabelInfo views on demand from each stored LabelDetail. It keeps no
 * table of its own and leaves data access and transaction handling to the LabelDetailDataset it is
 * given.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.record.LabelDetail;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The labels known to the service as {@link LabelInfo}, read from their label details.
 */
public class LabelInfoDataset {

    private final LabelDetailDataset labelDetailDataset;

    public LabelInfoDataset(LabelDetailDataset labelDetailDataset) {
        this.labelDetailDataset = labelDetailDataset;
    }

    public List<LabelInfo> queryAll(Transaction<?> transaction) throws DatasetException {
        List<LabelInfo> labelInfos = new ArrayList<LabelInfo>();
        // Reads all details in the caller's transaction. The result has one LabelInfo per detail,
        // in the order the query returns them, and is empty when there are none.
        for (LabelDetail detail : labelDetailDataset.queryAll(transaction)) {
            LabelInfo labelInfo = new LabelInfo();
            try {
                labelInfo.setLabelId(LabelId.fromString(detail.getLabelId()));
            } catch (SerializeException exc) {
                // A label id that LabelId cannot parse aborts the whole query, so no partial list
                // is returned.
                throw new DatasetException(exc);
            }
            labelInfo.setAccessPointId(detail.getAccessPointId());
            labelInfo.setConnectionStatus(detail.isOnline() ? ConnectionStatus.ONLINE : ConnectionStatus.OFFLINE);
            // A stored power status must be the exact name of a PowerStatus constant; a missing
            // one becomes UNKNOWN.
            labelInfo.setPowerStatus(detail.getPowerStatus() != null ? PowerStatus.valueOf(detail.getPowerStatus()) : PowerStatus.UNKNOWN);
            // The last-seen time serves as the wakeup time and stays null when it was never
            // recorded.
            labelInfo.setWakeupTime(detail.getLastSeen() != null ? new DateTime(detail.getLastSeen()) : null);
            labelInfos.add(labelInfo);
        }
        return labelInfos;
    }
}
