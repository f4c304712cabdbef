/*
 * Resolves an MDX identifier to an OLAP entity at prepare time and wraps it in a prepared
 * instruction, using a tuple-specific wrapper for tuples. A single regular name is first checked
 * against one special name, current-value lookups and named sets. Otherwise, when a member filter
 * is present, the identifier is resolved without caching. In all remaining cases the result is
 * cached per underlying cube name in a concurrent map guarded by an instance lock, and failures
 * are never stored. The cacheable resolution handles the all member of a current hierarchy, a
 * general identifier lookup, and intrinsic member properties. Unresolved identifiers are reported
 * with the most specific error the context can name.
 */
package rallemex.iccube.olap.eval.id;

import rallemex.common.collection.CdPair;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapNeutralTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapEntityPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class OlapIdentifierInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    /**
     * One lock per instruction serializes every cache miss, whatever the cube key, so two threads
     * resolving different cubes on this instance still wait for each other.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    private final OlapEntityIdentifier id;

    /**
     * Computed once from the identifier; when null, the direct single-name lookups in
     * resolveOlapEntity are skipped entirely.
     */
    @Nullable
    private final String asSingleRegularName;

    /**
     * Keyed by underlying cube name; a stored pair always holds an entity and a null error,
     * because failed resolutions are returned without being stored.
     */
    private final Map<String, CdPair<OlapEntity, RuntimeException>> cached = new ConcurrentHashMap<>();

    public OlapIdentifierInstr(OlapInstrLocationRange range, OlapEntityIdentifier id) {
        super(range);
        this.id = id;
        this.asSingleRegularName = id.asSingleRegularName();
    }

    /**
     * Builds a new instruction over the same source range; for example A.B.C becomes A.B. The new
     * instruction starts with its own empty cache.
     */
    public OlapIdentifierInstr removeLastPart() {
        return new OlapIdentifierInstr(getLocationRange(),
                id.subIdentifier(0, id.getPartCount() - 1));
    }

    @Override
    public String typeForError() {
        return "IDENTIFIER";
    }

    public OlapEntityIdentifier getId() {
        return id;
    }

    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }

    @Override
    public String toStringForDebugger() {
        return id.toString();
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    @Nullable
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // A resolved tuple gets the tuple-specific prepared instruction; every other entity,
        // including OlapNullEntity, gets the generic entity wrapper.
        OlapEntity entity = resolveOlapEntity(context);
        if (entity instanceof OlapTuple tuple) {
            return new OlapTuplePreparedInstr(this, tuple);
        }
        return new OlapEntityPreparedInstr(this, entity);
    }

    private OlapEntity resolveOlapEntity(IOlapPrepareContext context) {
        // direct lookup for single regular names
        if (asSingleRegularName != null) {
            // This one special single name maps straight to the shared neutral tuple set before
            // any context lookup.
            if ("\u2205".equals(asSingleRegularName)) {
                return OlapNeutralTupleSet.INSTANCE;
            }

            // Current values and then named sets take precedence over cube lookup for single
            // names. Neither result is cached, because both are looked up on every prepare.
            OlapEntity ppEntity = context.lookupCurrent(asSingleRegularName);
            if (ppEntity != null) {
                return ppEntity;
            }

            OlapNonScalarEntity entity = context.lookupAsNamedSet(asSingleRegularName);
            if (!entity.isMdxNull()) {
                return entity;
            }
        }

        // The cache key is only the cube name, so a resolution made under a member filter is
        // neither read from nor stored in the cache.
        if (context.getMemberFilter() != null) {
            return doResolveOlapCacheableEntity(context);
        }

        OlapNameContext nameContext = context.getNameContext();
        String cubeName = context.getUnderlyingCubeName(nameContext);
        // Exceptions are captured into the pair instead of escaping the mapping function, so
        // computeIfAbsent can decide what to store; the captured error is rethrown to the caller
        // below.
        CdPair<OlapEntity, RuntimeException> pair = computeIfAbsent(cubeName, s -> {
            try {
                OlapEntity entity = doResolveOlapCacheableEntity(context);
                return new CdPair<>(entity, null);
            } catch (RuntimeException error) {
                return new CdPair<>(null, error);
            }
        });

        RuntimeException error = pair.getSnd();
        if (error != null) {
            throw error;
        }
        return pair.getFst();
    }

    /**
     * Double-checked lookup: a lock-free read first, then a second read under the lock before
     * computing, so concurrent callers for the same cube compute at most once per successful
     * result. The mapping function runs while the lock is held.
     */
    private CdPair<OlapEntity, RuntimeException> computeIfAbsent(String key, Function<String, CdPair<OlapEntity, RuntimeException>> mappingFunction) {
        CdPair<OlapEntity, RuntimeException> pair = cached.get(key);
        if (pair != null) {
            return pair;
        }

        try {
            LOCK.lockInterruptibly();
            try {
                pair = cached.get(key);
                if (pair != null) {
                    return pair;
                }

                pair = mappingFunction.apply(key);

                // errors are not cached
                if (pair.snd != null) {
                    OlapLoggers.MDX_EVALUATION.info("[id-instr] cache ignored for [%s] on error : %s".formatted(key, pair.snd), pair.snd);
                    return pair;
                }

                // Only successful pairs are stored, including those whose entity is
                // OlapNullEntity, so later prepares for the same cube reuse them without a new
                // lookup.
                cached.put(key, pair);
                return pair;
            } finally {
                LOCK.unlock();
            }
        } catch (InterruptedException ex) {
            // An interrupt while waiting for the lock is turned into a cancelled-request exception
            // naming the identifier.
            throw new OlapServerCancelledRequestException("interrupted while resolving " + id.asString());
        }
    }

    private OlapEntity doResolveOlapCacheableEntity(IOlapPrepareContext context) {
        // $current*.all : the all member of the current hierarchy, if any
        if (id.getPartCount() == 2) {
            String part1 = id.getPart(1).asName();
            if ("all".equalsIgnoreCase(part1)) {
                String part0 = id.getPart(0).asName();

                if (part0 != null && part0.toLowerCase().startsWith("$current")) {
                    // only for hierarchy context
                    OlapEntity ppEntity = context.lookupCurrent(part0);
                    if (ppEntity instanceof OlapHierarchy ppEntityH) {
                        OlapMember all = ppEntityH.getAllMember();

                        if (all != null) {
                            return all;
                        }
                        // no error
                        return OlapNullEntity.INSTANCE;
                    }
                }
            }
        }

        OlapNameContext nameContext = context.getNameContext();
        OlapNonScalarEntity entity = context.lookupEntityByMdxIdentifier(nameContext, OlapMdxEntityLookupKinds.ALL, id);

        // Usage is asserted on whatever the lookup returned, before the filtered-out and null
        // checks.
        context.assertEntityUsage(id, entity);

        // A filtered-out entity resolves to OlapNullEntity rather than to the entity or to an
        // error.
        if (entity.isFilteredOut()) {
            return OlapNullEntity.INSTANCE;
        }
        if (!entity.isMdxNull()) {
            return entity;
        }

        // A single-part name with this prefix raises the parse error only when the request
        // property is on; otherwise it continues through normal missing-entity handling.
        if (id.getPartCount() == 1 && id.getLastPartAsName().startsWith("XL_Filter_HelperSet_")) {
            if (context.getRequestProperties().isExcelFixFilterHelperSet()) {
                return (OlapEntity) onInstrExecutionError(context, CdMdxErrorCode.PARSE_EXCEL_FILTER_HELPER_SET, id.asString());
            }
        }

        OlapIntrinsicMemberProperty property = null;
        OlapNonScalarEntity memberEntity = null;

        // intrinsic member properties
        if (!id.isKey() && id.getPartCount() > 1) {
            String propertyName = id.getLastPartAsName();

            property = context.getIntrinsicProperty(propertyName);
            if (property != null) {
                OlapEntityIdentifier memberId = id.subIdentifier(0, id.getPartCount() - 1);
                memberEntity = context.lookupEntityByMdxIdentifier(nameContext, OlapMdxEntityLookupKinds.ALL, memberId);

                if (memberEntity instanceof OlapMember) {
                    return property.eval(context.getMemberPropertyEvalContext(), (OlapMember) memberEntity);
                }
            }
        }

        // check for errors
        if (!context.getRequestProperties().isMdxEvalUnknownMemberError()) {
            boolean isDimensionOrHierarchyPrefix = context.isDimensionOrHierarchyPrefix(id);
            // An identifier whose leading parts do not name a dimension or hierarchy is still an
            // error in this lenient mode.
            if (!isDimensionOrHierarchyPrefix) {
                return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_DIMENSION_HIERARCHY, id.asString());
            }
            if (OlapCaseInsensitiveName.equals(id.getFirstPartAsName(), OlapMeasuresDimension.NAME)) {
                return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_MEASURE, id.asString());
            }

            if (context.getRequestProperties().isMdxEvalUnknownMemberError()) {
                return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_ENTITY, id.asString());
            }

            // A property name that matched but whose prefix was not a member throws directly,
            // reporting the prefix's type or "<null>" when the prefix lookup was never made.
            if (property != null) {
                throw new OlapEvaluationException(context, OlapErrorCode.PROPERTY_TYPE_MISMATCH,
                        property.getName(), "member",
                        memberEntity != null ? memberEntity.getFriendlyTypeName() : "<null>");
            }

            // hierarchy accepted as prefix
            return OlapNullEntity.INSTANCE;
        }

        // Reached when the request treats unknown members as errors.
        return onMissingEntity(context, property, memberEntity);
    }

    /**
     * Checks run from most to least specific: measures, then a missing dimension, hierarchy and
     * level, and finally a generic unknown-entity error.
     */
    private OlapEntity onMissingEntity(IOlapPrepareContext context, @Nullable OlapIntrinsicMemberProperty property, @Nullable OlapNonScalarEntity memberEntity) {
        if (OlapCaseInsensitiveName.equals(id.getFirstPartAsName(), OlapMeasuresDimension.NAME)) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_MEASURE, id.asString());
        }

        String missingDimension = context.isMissingDimension(id);
        if (missingDimension != null) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_ENTITY_DIMENSION, id.asString(), missingDimension);
        }
        String missingHierarchy = context.isMissingHierarchy(id);
        if (missingHierarchy != null) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_ENTITY_HIERARCHY, id.asString(), missingHierarchy);
        }
        String missingLevel = context.isMissingLevel(id);
        if (missingLevel != null) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_ENTITY_LEVEL, id.asString(), missingLevel);
        }
        return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_ENTITY, id.asString());
    }

    @Override
    public String toString() {
        // Same text as the debugger string, the identifier's own string form.
        return id.toString();
    }

}
