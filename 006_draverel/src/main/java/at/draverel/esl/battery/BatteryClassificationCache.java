package at.draverel.esl.battery;

import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.LabelDetailDataset;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.record.LabelDetail;
import at.draverel.esl.persistence.record.LabelInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The battery class of each label, worked out from the power status it reported and stored with its
 * label details; the classes last stored are kept here so that unchanged ones are not written again.
 */
public class BatteryClassificationCache {

    public enum BatteryClass {
        OK, REPLACE_SOON, REPLACE_NOW, UNKNOWN
    }

    private final Map<String, BatteryClass> classes = new ConcurrentHashMap<String, BatteryClass>();

    public static BatteryClass classify(PowerStatus powerStatus) {
        if (powerStatus == null) {
            return BatteryClass.UNKNOWN;
        }
        switch (powerStatus) {
            case GOOD:
                return BatteryClass.OK;
            case LOW:
                return BatteryClass.REPLACE_SOON;
            case CRITICAL:
                return BatteryClass.REPLACE_NOW;
            default:
                return BatteryClass.UNKNOWN;
        }
    }

    /**
     * Stores the label's battery class with its details when it differs from the one last seen.
     */
    public void updateCalculation(LabelInfo labelInfo, LabelDetailDataset labelDetailDataset, Transaction<?> transaction) throws DatasetException {
        String labelId = labelInfo.toLabelId().toString();
        BatteryClass batteryClass = classify(labelInfo.getPowerStatus());
        if (batteryClass != classes.get(labelId)) {
            LabelDetail detail = labelDetailDataset.get(labelId, transaction);
            if (detail != null && !batteryClass.name().equals(detail.getBatteryClass())) {
                detail.setBatteryClass(batteryClass.name());
                labelDetailDataset.save(detail, transaction);
            }
            classes.put(labelId, batteryClass);
        }
    }
}
