/*
 * Implements the MDX NameToSet function. It evaluates its single argument to a string, runs that
 * string as an MDX expression and returns the outcome as a set. A blank string is reported as a
 * missing expression. An unknown entity or an MDX null result gives an empty set. Any other result
 * is converted through toNameSetIfApplicable, and a result that cannot be converted is reported as
 * a type mismatch against "member".
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapNameToSetFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "NameToSet";

    /**
     * Declares exactly one argument; position 0 is typed VALUE and any other position falls back
     * to the base typing.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                case 0:
                    return OlapFunctionArgumentType.VALUE;
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapNameToSetFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        String memberName = args.toMdxStringExpression(context, 0);
        // Whitespace-only text such as "   " counts as empty and is reported before any expression
        // is run.
        if (memberName.trim().isEmpty()) {
            return (OlapNonScalarEntity) onFunctionError(args.getErrorContext(context, 0), OlapErrorCode.MDX_EXPRESSION_EXPECTED);
        }

        OlapEntity entity;
        try {
            entity = args.executeNameToSetMdxExpression(context, this, 0, memberName, "name-to-set-?");
        } catch (OlapException ex) {
            // Only exceptions caused by an unknown entity are turned into an empty set; every
            // other evaluation error propagates unchanged.
            if (ex.isCausedByUnknownEntity()) {
                return OlapSetFactory.empty();
            }
            throw ex;
        }

        if (entity.isMdxNull()) {
            return OlapSetFactory.empty();
        }

        OlapTupleSet asSet = args.toNameSetIfApplicable(context, entity);
        if (asSet != null) {
            return asSet;
        }

        // Reached when the resolved entity is neither MDX null nor convertible to a set; the error
        // names "member" as the expected type.
        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "member", entity.getFriendlyTypeName());
    }

}
