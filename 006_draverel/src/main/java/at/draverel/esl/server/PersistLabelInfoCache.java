package at.draverel.esl.server;

/**
 * Label infos waiting to be written to the database; the scheduler hands it on to its jobs as
 * "persistLabelInfoCache". The service keeps its label infos in the database directly and gives none.
 */
public class PersistLabelInfoCache {
}
