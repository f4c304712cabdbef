package rallemex.iccube.cluster.shared.schema;

/**
 * A list of tuples as the fact storage sees them.
 */
public interface S_FactTuplesDef {

    /**
     * Valid indexes run from 0 to size() - 1.
     */
    S_FactTupleDef get(int index);

    int size();

    /**
     * True for a list of measures (one measure per tuple): such a list has no facts to reduce on.
     */
    boolean isMemberMeasureList();
}
