/*
 * Builds an MDX set from the items listed in braces. Each item is turned into a tuple set, and
 * their tuples are joined in item order. The result takes the dimensionality of the first
 * non-empty item. Any later non-empty item with a different dimensionality is reported as an
 * argument type mismatch.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * { e1, e2, ... }: the tuples of the items, in order; the items share one dimensionality.
 */
public class OlapSetInstr extends OlapInstr {

    private final List<OlapInstr> items;

    public OlapSetInstr(OlapInstrLocationRange range, List<OlapInstr> items) {
        super(range);
        this.items = items;
        items.forEach(item -> item.setParent(this));
    }

    @Override
    public String typeForError() {
        return "SET";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            items.forEach(item -> item.accept(v));
        }
    }

    @Override
    public OlapEntity eval(OlapEvaluationContext context) {
        // GFFunctionArgs wraps the items so that each one can be evaluated and turned into a set
        // by its index.
        GFFunctionArgs args = new GFFunctionArgs(items);
        List<OlapTuple> tuples = new ArrayList<>();
        OlapTupleSet<?> first = null;
        for (int idx = 0; idx < items.size(); idx++) {
            OlapTupleSet<?> set = args.toSet(context, idx);
            // Empty items are left out of the dimensionality check, so { {}, (a, b) } takes the
            // dimensionality of (a, b).
            if (first == null && !set.isEmpty()) {
                first = set;
            } else if (first != null && !set.isEmpty() && !first.getTupleDimensionality().equals(set.getTupleDimensionality())) {
                args.onFunctionArgTypeMismatchError(context, idx, String.valueOf(first.getTupleDimensionality()), String.valueOf(set.getTupleDimensionality()));
            }
            tuples.addAll(set.getTuples());
        }
        // When every item is empty, or there are no items, the result is the empty set, with no
        // dimensionality taken from any item.
        return first == null ? OlapSetFactory.empty() : OlapSetFactory.create(first.getTupleDimensionality(), tuples);
    }
}
