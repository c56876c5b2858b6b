package br.com.ralnolor.util;

import org.apache.commons.math.stat.descriptive.StatisticalSummary;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

import java.util.Iterator;
import java.util.List;

/**
 * Statistics over lists of values: outlier removal and summaries.
 */
public class StatisticsUtil {

    /**
     * How many standard deviations from the mean a value may lie and still be kept.
     */
    private static final double CONFIDENCE_DEVIATIONS = 2.0;

    /**
     * Gives the value of a list element that statistics are computed on.
     */
    public interface IValueSelector<T> {
        double selectValue(T container);
    }

    /**
     * Removes, in place, the values further than two standard deviations from the mean. Lists
     * of fewer than three values, or with no spread, stay as they are; a non-empty list never
     * becomes empty.
     */
    public static void confidencializeValues(List<Double> values) {
        confidencializeValues(values, new IValueSelector<Double>() {
            @Override
            public double selectValue(Double container) {
                return container;
            }
        });
    }

    /**
     * Same as confidencializeValues(List), on the values the selector gives for each element.
     */
    public static <T> void confidencializeValues(List<T> list, IValueSelector<T> selector) {
        if (list.size() < 3) {
            return;
        }

        SummaryStatistics stats = new SummaryStatistics();
        for (T item : list) {
            stats.addValue(selector.selectValue(item));
        }

        double limit = CONFIDENCE_DEVIATIONS * stats.getStandardDeviation();
        if (limit == 0) {
            return;
        }

        for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
            if (Math.abs(selector.selectValue(it.next()) - stats.getMean()) > limit) {
                it.remove();
            }
        }
    }

    public static StatisticalSummary getStatisticalSummary(List<Double> values) {
        SummaryStatistics stats = new SummaryStatistics();
        for (Double value : values) {
            stats.addValue(value);
        }
        return stats;
    }
}
