/*
 * Requests a ping from a label for the server. The ping that arrives is stored through setPing,
 * and getResults turns it into firmware, sync quality, power status and label errors.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.Ping;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Asks a label for a ping on behalf of the server.
 */
public class PingUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private volatile Ping ping;

    public PingUpdateTask(UUID taskId, Address address, TaskPriority priority) {
        super(taskId, address, priority);
    }

    public void setPing(Ping ping) {
        this.ping = ping;
    }

    @Override
    public Map<String, String> getResults() {
        // LinkedHashMap keeps the four keys in the order they are inserted.
        Map<String, String> results = new LinkedHashMap<>();
        // The map is empty until setPing has stored a ping.
        if (ping != null) {
            results.put("firmware", ping.getFirmwareVersion().toString());
            results.put("sync-quality", ping.getSyncQuality().name());
            results.put("power-status", ping.getPowerStatus().name());
            results.put("label-errors", ping.getLabelErrors().toString());
        }
        return results;
    }
}
