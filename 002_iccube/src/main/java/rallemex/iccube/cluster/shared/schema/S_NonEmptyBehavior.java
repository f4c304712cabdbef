package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMeasureMember;

import java.util.List;

/**
 * What makes a tuple non-empty: a fact row where one of the measures (the nodes) holds a value;
 * with no node, any fact row. A zero behavior makes every tuple empty; a transparent one does no
 * non-empty evaluation.
 */
public final class S_NonEmptyBehavior {

    /**
     * TRANSPARENT and ZERO are shared instances. Behaviors built through of() are never zero or
     * transparent, even with no measures.
     */
    private static final S_NonEmptyBehavior TRANSPARENT = new S_NonEmptyBehavior(List.of(), false, true);
    private static final S_NonEmptyBehavior ZERO = new S_NonEmptyBehavior(List.of(), true, false);

    private final List<OlapMeasureMember> nodes;
    private final boolean zero;
    private final boolean transparent;

    private S_NonEmptyBehavior(List<OlapMeasureMember> nodes, boolean zero, boolean transparent) {
        // Copied so that later changes to the caller's list are not seen. A null measure throws.
        this.nodes = List.copyOf(nodes);
        this.zero = zero;
        this.transparent = transparent;
    }

    public static S_NonEmptyBehavior of(List<OlapMeasureMember> measures) {
        return new S_NonEmptyBehavior(measures, false, false);
    }

    public static S_NonEmptyBehavior transparent() {
        return TRANSPARENT;
    }

    public static S_NonEmptyBehavior zero() {
        return ZERO;
    }

    public boolean isZero() {
        return zero;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public List<OlapMeasureMember> getNodes() {
        return nodes;
    }

    @Override
    public String toString() {
        // Transparent is tested before zero, and neither shared instance has both flags set.
        return transparent ? "transparent" : zero ? "zero" : "non-empty on " + nodes;
    }
}
