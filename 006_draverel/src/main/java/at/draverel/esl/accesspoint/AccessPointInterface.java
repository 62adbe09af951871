/*
 * Exposes only the numeric id of an access point.
 */
package at.draverel.esl.accesspoint;

public interface AccessPointInterface {

    int getAccessPointId();
}
