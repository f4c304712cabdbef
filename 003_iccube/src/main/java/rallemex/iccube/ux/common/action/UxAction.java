package rallemex.iccube.ux.common.action;

import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.console.UxConsoleConstants;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An action a reply offers: the console runs the query with the parameters; with no query, it
 * runs the query of the reply again (refresh).
 */
public class UxAction {

    private final String name;

    private final String caption;

    @Nullable
    private final UxConsoleConstants.QueryName query;

    @Nullable
    private final UxUseCase useCase;

    /**
     * The builder hands in its own copy, so later withParam calls do not change a built action.
     */
    private final Map<String, String> params;

    /**
     * Package-private, so actions are built only through UxActionBuilder.
     */
    UxAction(String name, String caption, @Nullable UxConsoleConstants.QueryName query, @Nullable UxUseCase useCase, Map<String, String> params) {
        this.name = name;
        this.caption = caption;
        this.query = query;
        this.useCase = useCase;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    @Nullable
    public UxConsoleConstants.QueryName getQuery() {
        return query;
    }

    @Nullable
    public UxUseCase getUseCase() {
        return useCase;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
