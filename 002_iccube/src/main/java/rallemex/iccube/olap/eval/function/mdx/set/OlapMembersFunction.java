/*
 * Evaluates Members on a level, a hierarchy or a dimension, turning each member into a one-member
 * tuple. All of these tuples share one dimensionality. A dimension stands for its first hierarchy,
 * and any other entity is refused with a type mismatch error. The result keeps the order of the
 * member list it came from.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.List;

/**
 * x.Members: the members of a level, or of a hierarchy (or a dimension's first hierarchy) in
 * hierarchical order.
 */
public class OlapMembersFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "Members";

    public OlapMembersFunction() {
        // The argument type is ENTITY rather than the default SET, because a level, a hierarchy or
        // a dimension is not a set.
        super(NAME, new OlapFunctionArgs(1) {
            @Override
            public OlapFunctionArgumentType getType(int pos) {
                return OlapFunctionArgumentType.ENTITY;
            }
        });
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity entity = args.eval(context, 0);
        List<OlapMember> members;
        OlapHierarchy hierarchy;
        // A level gives only its own members, yet the tuples take the level's whole hierarchy as
        // their dimensionality.
        if (entity instanceof OlapLevel level) {
            members = level.getMembers();
            hierarchy = level.getHierarchy();
        } else if (entity instanceof OlapHierarchy || entity instanceof OlapDimension) {
            // getFirst throws NoSuchElementException for a dimension without hierarchies.
            hierarchy = entity instanceof OlapDimension dimension ? dimension.getHierarchies().getFirst() : (OlapHierarchy) entity;
            members = hierarchy.getMembers();
        } else {
            // The helper always throws; the cast only satisfies the return type. The message names
            // argument 1 and "level or hierarchy", with the entity's friendly type name.
            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "level or hierarchy", entity.getFriendlyTypeName());
        }
        // One dimensionality is built for all tuples. Even an empty level or hierarchy gives an
        // empty set that carries it, unlike OlapSetFactory.empty.
        OlapTupleDimensionality dimensionality = new OlapTupleDimensionality(List.of(hierarchy));
        // The two-argument factory is called with the shared dimensionality, where
        // instance(member) would build a separate one for each member.
        List<OlapTuple> tuples = members.stream().map(member -> OlapTupleFactory.instance(dimensionality, member)).toList();
        return OlapSetFactory.create(dimensionality, tuples);
    }
}
