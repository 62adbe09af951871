package at.draverel.esl.accesspoint;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Webservice requests (add, remove, abort update tasks, set or clear the roaming table) waiting
 * for the access point, which takes one per slot.
 */
public class RequestQueue {

    private final Queue<Object> requests = new ConcurrentLinkedQueue<>();

    private final List<UpdateTaskQueueListener> listeners = new CopyOnWriteArrayList<>();

    public void addRequest(Object request) {
        requests.add(request);
        notifyListeners();
    }

    /**
     * The oldest waiting request, null when there is none.
     */
    public Object getRequest() {
        Object request = requests.poll();
        if (request != null) {
            notifyListeners();
        }
        return request;
    }

    public int size() {
        return requests.size();
    }

    public void registerUpdateTaskQueueListener(UpdateTaskQueueListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        int size = requests.size();
        for (UpdateTaskQueueListener listener : listeners) {
            listener.updateTaskQueueChanged(size);
        }
    }
}
