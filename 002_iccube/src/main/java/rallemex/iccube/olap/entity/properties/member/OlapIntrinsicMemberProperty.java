/*
 * Defines the built-in member properties, each as a function from an evaluation context and a
 * member to a scalar. eval applies that function, and lookup finds a property by its constant name
 * ignoring case.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;
import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

/**
 * The properties every member has, e.g. [Geography].[France].Key.
 */
public enum OlapIntrinsicMemberProperty {
    /**
     * Names are always taken in the default name context; only CAPTION reads the evaluation
     * context, for its locale.
     */
    NAME((context, member) -> OlapScalarEntity.of(member.getName(OlapNameContext.DEFAULT_VALUES))),
    CAPTION((context, member) -> OlapScalarEntity.of(member.getCaption(context.locale(), OlapNameContext.DEFAULT_VALUES))),
    KEY((context, member) -> OlapScalarEntity.of(member.getKey())),
    UNIQUE_NAME((context, member) -> OlapScalarEntity.of(member.getUniqueName(OlapNameContext.DEFAULT_VALUES))),
    /**
     * The level's depth, so 0 for a hierarchy's first level.
     */
    LEVEL_NUMBER((context, member) -> OlapScalarEntity.of(member.getLevel().getDepth())),
    ;

    private final BiFunction<OlapMemberPropertyEvalContext, OlapMember, OlapScalarEntity> value;

    OlapIntrinsicMemberProperty(BiFunction<OlapMemberPropertyEvalContext, OlapMember, OlapScalarEntity> value) {
        this.value = value;
    }

    public String getName() {
        return name();
    }

    public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
        return value.apply(context, member);
    }

    @Nullable
    public static OlapIntrinsicMemberProperty lookup(String name) {
        // Linear scan over the constants: "unique_name" finds UNIQUE_NAME, but "UniqueName" finds
        // nothing and gives null because the underscore must match.
        return Arrays.stream(values()).filter(property -> property.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
