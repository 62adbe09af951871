/*
 * Holds the parts of a running access point and stops them on shutdown in this order: periodic
 * tasks first, then the web service, then the access point when there is one. The slot pipeline
 * can be replaced through setSlotPipeline. It is volatile, so other threads see a replacement.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.http.AccessPointHttpServer;
import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.core.DefaultPeriodicTasksExecutor;
import at.draverel.toolkit.Shutdownable;

/**
 * A running access point: its label protocol engine (null in thin mode), slot pipeline, periodic
 * tasks and web service. shutdown() stops all of them.
 */
public class AccessPointModule implements Shutdownable {

    private volatile SlotPipeline slotPipeline;
    private final AccessPoint accessPoint;
    private final DefaultPeriodicTasksExecutor taskExecutor;
    private final AccessPointHttpServer httpServer;

    public AccessPointModule(SlotPipeline slotPipeline, AccessPoint accessPoint, DefaultPeriodicTasksExecutor taskExecutor, AccessPointHttpServer httpServer) {
        this.slotPipeline = slotPipeline;
        this.accessPoint = accessPoint;
        this.taskExecutor = taskExecutor;
        this.httpServer = httpServer;
    }

    public AccessPoint getAccessPoint() {
        return accessPoint;
    }

    public void setSlotPipeline(SlotPipeline slotPipeline) {
        this.slotPipeline = slotPipeline;
    }

    @Override
    public void shutdown() {
        taskExecutor.shutdown();
        httpServer.shutdown();
        // A null accessPoint is skipped rather than shut down.
        if (accessPoint != null) {
            accessPoint.shutdown();
        }
    }
}
