/*
 * Collects an action's name, target query, use case and parameters, then build turns them into a
 * UxAction. The caption is looked up from the name through the label service when build runs.
 * Parameters keep insertion order and are copied into each action built, so later withParam calls
 * leave earlier actions unchanged.
 */
package rallemex.iccube.ux.common.action;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.console.UxConsoleConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class UxActionBuilder {

    private final UxQueryContext context;

    private final String name;

    @Nullable
    private final UxConsoleConstants.QueryName query;

    @Nullable
    private UxUseCase useCase;

    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * An action running the query of the meta, named after it.
     */
    public UxActionBuilder(UxQueryContext context, UxQueryMeta meta) {
        // The action takes the name of the meta's query, e.g. MCPServerCreateToken.
        this(context, meta.getName().name(), meta);
    }

    /**
     * @param meta the query the action runs; null for the query of the reply
     */
    public UxActionBuilder(UxQueryContext context, String name, @Nullable UxQueryMeta meta) {
        this.context = context;
        this.name = name;
        // A null meta leaves the query null, which UxAction reads as a refresh of the reply's
        // query.
        this.query = meta != null ? meta.getName() : null;
    }

    public UxActionBuilder withUseCase(@Nullable UxUseCase useCase) {
        this.useCase = useCase;
        return this;
    }

    public UxActionBuilder withParam(String name, String value) {
        // Putting a name again replaces its value but keeps its first position.
        params.put(name, value);
        return this;
    }

    public UxAction build() {
        // The action name doubles as the label key of its caption.
        String caption = context.getUxBabylonService().getLabel(name);
        // A fresh copy per action, so the builder can be reused.
        return new UxAction(name, caption, query, useCase, new LinkedHashMap<>(params));
    }
}
