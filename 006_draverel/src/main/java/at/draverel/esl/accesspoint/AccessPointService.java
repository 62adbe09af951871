package at.draverel.esl.accesspoint;

/**
 * The web service of one access point as the server side reaches it; the server's processing is
 * told about each one it queries.
 */
public interface AccessPointService {
}
