package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jetbrains.annotations.Nullable;

/**
 * The functions declared in a schema, by name (case-insensitive).
 */
public class OlapSchemaFunctionRepository {

    /**
     * The case-insensitive ordering makes "Foo" and "FOO" one key for add, lookup and remove. The
     * concurrent map needs no external lock.
     */
    private final Map<String, OlapDeclaredFunction> functions = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @return false when a function of that name is already declared (it is kept)
     */
    public boolean addDeclaredFunctionIfNotContained(OlapInstrLocationRange idRange, IOlapSchemasPermission permissions, OlapDeclaredFunction function) {
        // putIfAbsent is atomic, so when two declarations race, only the first is kept.
        return functions.putIfAbsent(function.getName(), function) == null;
    }

    @Nullable
    public OlapDeclaredFunction lookup(String name) {
        return functions.get(name);
    }

    @Nullable
    public OlapDeclaredFunction remove(String name) {
        return functions.remove(name);
    }
}
