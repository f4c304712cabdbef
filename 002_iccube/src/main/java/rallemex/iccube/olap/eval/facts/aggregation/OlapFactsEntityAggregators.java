/*
 * Reduces the fact values that a helper streams into scalars using SUM, COUNT, MIN or MAX. Regular
 * measures aggregate column 0 with one given type. Measure vectors aggregate every column with
 * that column's own type and return the list of results. Values arrive through a DoubleConsumer,
 * so the running result and count live in one-element arrays that the lambda can update.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.cluster.node.facts.N_AggregatorHelper;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * Aggregates the fact values of a tuple; with no value the result is empty.
 */
public final class OlapFactsEntityAggregators {

    private OlapFactsEntityAggregators() {
    }

    @FunctionalInterface
    public interface OlapFactsEntityAggregator {
        OlapScalarEntity aggregate(N_AggregatorHelper helper);
    }

    public static OlapFactsEntityAggregator regularEntityAggregator(OlapAggregationType aggregationType) {
        // Only column 0 is read. Other columns are ignored.
        return helper -> aggregate(helper, 0, aggregationType);
    }

    /**
     * The list of the aggregates of the components.
     */
    public static OlapFactsEntityAggregator measureVectorEntityAggregator() {
        return helper -> {
            List<Object> values = new ArrayList<>();
            for (int column = 0; column < helper.getColumnCount(); column++) {
                // Each column is a separate pass over its values. An empty column adds the value
                // of OlapScalarEntity.EMPTY to the list.
                values.add(aggregate(helper, column, helper.getAggregationType(column)).getValue());
            }
            return OlapScalarEntity.ofList(values);
        };
    }

    private static OlapScalarEntity aggregate(N_AggregatorHelper helper, int column, OlapAggregationType aggregationType) {
        return aggregate(aggregationType, consumer -> helper.forEachValue(column, consumer));
    }

    /**
     * @param values gives each value to the consumer it is handed
     */
    public static OlapScalarEntity aggregate(OlapAggregationType aggregationType, Consumer<DoubleConsumer> values) {
        // The NaN seed is never read. SUM, MIN and MAX take the first value as it is, and COUNT
        // ignores the result.
        double[] result = {Double.NaN};
        long[] count = {0};
        values.accept(value -> {
            count[0]++;
            result[0] = switch (aggregationType) {
                // For the values 2, 5 and 1: SUM goes 2, 7, 8; MIN goes 2, 2, 1; MAX goes 2, 5, 5.
                case SUM -> count[0] == 1 ? value : result[0] + value;
                // COUNT stores the running count as a double, so three values end as 3.0.
                case COUNT -> count[0];
                case MIN -> count[0] == 1 ? value : Math.min(result[0], value);
                case MAX -> count[0] == 1 ? value : Math.max(result[0], value);
            };
        });
        // With no value at all, the result is EMPTY rather than 0, and this holds for COUNT too.
        return count[0] == 0 ? OlapScalarEntity.EMPTY : OlapScalarEntity.of(result[0]);
    }
}
