/*
 * Holds two nullable values in public final fields, which the getters also return. Equality and
 * hash use both values together, so two pairs built from equal values match.
 */
package rallemex.common.collection;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable pair of two (possibly null) values.
 */
public class CdPair<F, S> {

    @Nullable
    public final F fst;

    @Nullable
    public final S snd;

    public CdPair(@Nullable F fst, @Nullable S snd) {
        this.fst = fst;
        this.snd = snd;
    }

    @Nullable
    public F getFst() {
        return fst;
    }

    @Nullable
    public S getSnd() {
        return snd;
    }

    /**
     * Matches any CdPair, whatever its type arguments, whose two values are equal by
     * Objects.equals, which also treats two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof CdPair<?, ?> pair && Objects.equals(fst, pair.fst) && Objects.equals(snd, pair.snd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fst, snd);
    }

    @Override
    public String toString() {
        return "(" + fst + ", " + snd + ")";
    }
}
