/*
 * Gives access to a collection of named utilization sources and their averages.
 */
package at.draverel.esl.statistic;

import java.util.Collection;

public interface UtilizationSourceProvider {

    Collection<UtilizationSource> getUtilizationSources();
}
