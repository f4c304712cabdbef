/*
 * Pairs a table with the use cases the console may open from it, as a payload whose JSON carries
 * the constant kind "tableWithUseCases".
 */
package rallemex.iccube.ux.common.table;

import rallemex.iccube.ux.common.reply.UxReplyPayload;
import rallemex.iccube.ux.common.usecase.UxUseCase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A table with the use cases the console may open from it.
 */
public class UxTableWithUseCasesReplyPayload implements UxReplyPayload {

    private final String kind = "tableWithUseCases";

    /**
     * May be null; gson by default leaves a null field out of the JSON.
     */
    @Nullable
    private final List<UxUseCase> useCases;

    private final UxTable table;

    public UxTableWithUseCasesReplyPayload(@Nullable List<UxUseCase> useCases, UxTable table) {
        this.useCases = useCases;
        this.table = table;
    }

    @Nullable
    public List<UxUseCase> getUseCases() {
        return useCases;
    }

    public UxTable getTable() {
        return table;
    }
}
