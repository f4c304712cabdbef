package rallemex.common.mdx;

public final class CdMdxUtils {

    private CdMdxUtils() {
    }

    /**
     * Escapes a name for use between MDX brackets: ']' is doubled.
     */
    public static String escape(String name) {
        // Example: "a]b" gives "a]]b". The brackets themselves are not added, and '[' is left
        // unchanged.
        return name.replace("]", "]]");
    }
}
