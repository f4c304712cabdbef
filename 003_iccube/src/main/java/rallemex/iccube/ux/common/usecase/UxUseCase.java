package rallemex.iccube.ux.common.usecase;

/**
 * A view of the console that a reply or an action belongs to: its name and its label.
 */
public class UxUseCase {

    /**
     * The name identifies the view; the caption is only the label shown for it.
     */
    private final String name;

    private final String caption;

    public UxUseCase(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }
}
