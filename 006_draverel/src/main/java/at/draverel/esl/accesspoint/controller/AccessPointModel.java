/*
 * Keys each access point by the id in its configuration in a concurrent sorted map. Lookups,
 * removal and listing can therefore run from several threads, and ids come out in ascending order.
 * The running check and the list of running configurations ask each access point itself.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.accesspoint.AccessPointIF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The access points a controller has started, by access point id.
 */
public class AccessPointModel<T extends AccessPointIF> {

    private final Map<Integer, T> accessPoints = new ConcurrentSkipListMap<>();

    public void addAccessPoint(T accessPoint) {
        // An access point whose id is already present replaces the earlier one.
        accessPoints.put(accessPoint.getConfiguration().getAccessPointId(), accessPoint);
    }

    public T removeAccessPoint(int accessPointId) {
        return accessPoints.remove(accessPointId);
    }

    public T getAccessPoint(ThinAccessPointConfiguration configuration) {
        return getAccessPoint(configuration.getAccessPointId());
    }

    public T getAccessPoint(int accessPointId) {
        return accessPoints.get(accessPointId);
    }

    public List<Integer> getAccessPointIds() {
        return new ArrayList<>(accessPoints.keySet());
    }

    public boolean isRunning(int accessPointId) {
        T accessPoint = accessPoints.get(accessPointId);
        return accessPoint != null && accessPoint.isRunning();
    }

    /**
     * Builds a fresh list on each call. The map's iteration is weakly consistent, so access points
     * added or removed in the meantime may or may not appear.
     */
    public Collection<ThinAccessPointConfiguration> getRunningConfigurations() {
        List<ThinAccessPointConfiguration> configurations = new ArrayList<>();
        for (T accessPoint : accessPoints.values()) {
            if (accessPoint.isRunning()) {
                configurations.add(accessPoint.getConfiguration());
            }
        }
        return configurations;
    }
}
