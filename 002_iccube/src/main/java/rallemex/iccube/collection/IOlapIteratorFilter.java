package rallemex.iccube.collection;

/**
 * Tells which items of an iteration are kept.
 */
@FunctionalInterface
public interface IOlapIteratorFilter<T> {

    /**
     * True keeps the item, false drops it.
     */
    boolean accept(T item);
}
