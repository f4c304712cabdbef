/*
 * Holds the state shared by one schema build: the load kind fixed at creation, a file cleaner
 * created with the context, and a cancellation flag. cancel() can be called from another thread,
 * and the atomic flag makes the change visible to isCancelling(). Once set, the flag is never
 * cleared.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The context of the build of a schema's facts: its kind and its cancellation.
 */
public class N_BuildSchemaContext implements N_CancellingContext {

    private final S_BuildSchemaContextKind kind;
    private final OlapFileCleaner fileCleaner = new OlapFileCleaner();
    private final AtomicBoolean cancelling = new AtomicBoolean();

    public N_BuildSchemaContext(S_BuildSchemaContextKind kind) {
        this.kind = kind;
    }

    public S_BuildSchemaContextKind getKind() {
        return kind;
    }

    public OlapFileCleaner getFileCleaner() {
        return fileCleaner;
    }

    public void cancel() {
        cancelling.set(true);
    }

    @Override
    public boolean isCancelling() {
        return cancelling.get();
    }
}
