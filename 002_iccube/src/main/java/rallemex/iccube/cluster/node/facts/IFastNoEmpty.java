package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.jetbrains.annotations.Nullable;

/**
 * Tells whether a member, or a bitmap of rows, has facts once the global filter applies.
 */
public interface IFastNoEmpty extends IBaseFastNoEmpty {

    /**
     * hierIndex is the schema hierarchy index, memberIndex the member's index within that
     * hierarchy.
     */
    boolean isNoEmpty(int hierIndex, int memberIndex);

    boolean isNoEmpty(@Nullable OlapFactsBitmap bitmap);
}
