/*
 * Evaluates CrossJoin by turning both arguments into sets and pairing their tuples. A neutral set
 * returns the other argument unchanged, and an ordinary empty set makes the result empty.
 * Otherwise crossjoin builds one dimensionality from the hierarchies of both sides and one
 * concatenated tuple per pair.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapNeutralTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * CrossJoin(set1, set2): each tuple of set1 with each tuple of set2, set1 varying slowest.
 */
public class OlapCrossJoinFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "CrossJoin";

    public OlapCrossJoinFunction() {
        super(NAME, new OlapFunctionArgs(2));
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Both arguments are evaluated before any check, so an error in the second is raised even
        // when the first is empty.
        OlapTupleSet<?> set1 = args.toSet(context, 0);
        OlapTupleSet<?> set2 = args.toSet(context, 1);
        // Checked before emptiness: ∅ is empty too, yet crossing with it keeps the other set, so
        // CrossJoin(∅, {a, b}) returns {a, b} itself.
        if (set1 instanceof OlapNeutralTupleSet) {
            return set2;
        }
        if (set2 instanceof OlapNeutralTupleSet) {
            return set1;
        }
        // Reached only when neither set is ∅. For example, CrossJoin({}, {a, b}) yields an empty
        // set with a null dimensionality.
        if (set1.isEmpty() || set2.isEmpty()) {
            return OlapSetFactory.empty();
        }
        return crossjoin(set1.getTuples(), set2.getTuples());
    }

    public static OlapTupleSet<OlapTuple> crossjoin(List<? extends OlapTuple> tuples1, List<? extends OlapTuple> tuples2) {
        // The shape comes from each list's first tuple, so all tuples of a list are taken to share
        // it. getFirst needs non-empty lists, which evalForCluster ensures.
        List<OlapHierarchy> hierarchies = new ArrayList<>(tuples1.getFirst().getTupleDimensionality().getHierarchies());
        hierarchies.addAll(tuples2.getFirst().getTupleDimensionality().getHierarchies());
        OlapTupleDimensionality dimensionality = new OlapTupleDimensionality(hierarchies);
        List<OlapTuple> tuples = new ArrayList<>();
        for (OlapTuple tuple1 : tuples1) {
            for (OlapTuple tuple2 : tuples2) {
                // With 2 tuples on the left and 3 on the right, 6 tuples are built: (a1,b1),
                // (a1,b2), (a1,b3), (a2,b1) and so on, the left side varying slowest.
                OlapMember[] members = new OlapMember[hierarchies.size()];
                for (int pos = 0; pos < members.length; pos++) {
                    // If tuple1 has 2 members and tuple2 has 1, positions 0 and 1 take tuple1's
                    // members, and position 2 takes tuple2's member 0.
                    members[pos] = pos < tuple1.getMemberCount() ? tuple1.getMember(pos) : tuple2.getMember(pos - tuple1.getMemberCount());
                }
                // All tuples share one dimensionality object. The factory checks each count
                // against it and copies the array.
                tuples.add(OlapTupleFactory.instance(dimensionality, members));
            }
        }
        return OlapSetFactory.create(dimensionality, tuples);
    }
}
