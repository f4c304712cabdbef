/*
 * Holds an ordered, unmodifiable list of tuples together with the dimensionality they are declared
 * to share. The dimensionality is null for sets built with OlapSetFactory.empty. The constructor
 * copies the caller's list, so later changes to that list do not reach the set. size, isEmpty and
 * toString all read that copy.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An ordered list of tuples of the same dimensionality (unknown for the empty set).
 */
public class OlapTupleSet<T extends OlapTuple> extends OlapNonScalarEntity {

    /**
     * The constructor takes this as given. It is not compared with the dimensionality of the
     * tuples.
     */
    @Nullable
    private final OlapTupleDimensionality dimensionality;
    private final List<T> tuples;

    public OlapTupleSet(@Nullable OlapTupleDimensionality dimensionality, List<T> tuples) {
        this.dimensionality = dimensionality;
        // List.copyOf throws NullPointerException on a null list or a null tuple, so a set never
        // holds null elements.
        this.tuples = List.copyOf(tuples);
    }

    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return dimensionality;
    }

    public List<T> getTuples() {
        return Collections.unmodifiableList(tuples);
    }

    public int size() {
        return tuples.size();
    }

    public boolean isEmpty() {
        return tuples.isEmpty();
    }

    @Override
    public String getFriendlyTypeName() {
        return "set";
    }

    @Override
    public String toString() {
        return tuples.toString();
    }
}
