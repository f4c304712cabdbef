package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

public interface ICjFastActualIterator {

    void reset();

    boolean isEmpty();

    @Nullable
    OlapTuple next();

    /**
     * Return the first set number of tuple
     */
    int getNumberOfTuplesFirstIterator();

    /**
     * used to limit iterator to only one tuple
     */
    void setIterateOnly(int tupleIdx);

    /**
     * Each copy has its own state, so copies can iterate on other threads.
     */
    ICjFastActualIterator newCopy();
}
