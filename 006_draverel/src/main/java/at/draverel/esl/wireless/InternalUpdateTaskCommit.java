package at.draverel.esl.wireless;

import org.joda.time.DateTime;

/**
 * Where internal update tasks report that they were committed by the label or failed.
 */
public interface InternalUpdateTaskCommit {

    void joinCommitted(Address labelAddress, DateTime now, boolean accept);

    void joinFailed(Address labelAddress, DateTime now);

    void eventCommitted(Address labelAddress, DateTime now);

    void eventFailed(Address labelAddress, DateTime now);

    void setKeyCommitted(Address labelAddress, DateTime now);

    void setKeyFailed(Address labelAddress, DateTime now);

    void pingFailed(Address labelAddress, DateTime now);
}
