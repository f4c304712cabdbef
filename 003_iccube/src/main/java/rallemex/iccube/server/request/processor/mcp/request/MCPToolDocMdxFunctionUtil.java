package rallemex.iccube.server.request.processor.mcp.request;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The MDX help pages: one Markdown file per function (its name.md), a "## name" line and a one-line
 * summary (the header), then "### " sections.
 */
public final class MCPToolDocMdxFunctionUtil {

    public enum MDHeaders {
        /**
         * Header has no title: it holds the lines before the first "### " line, and of() never
         * returns it.
         */
        Header(null), Syntax("Syntax"), Description("Description"), Example("Example"), SeeAlso("See Also");

        @Nullable
        private final String title;

        MDHeaders(@Nullable String title) {
            this.title = title;
        }

        @Nullable
        static MDHeaders of(String title) {
            // An unknown title gives null, which drops every line up to the next known section.
            return Arrays.stream(values()).filter(header -> title.equalsIgnoreCase(header.title)).findFirst().orElse(null);
        }
    }

    /**
     * The sections of a page worth an answer (links to other pages are left out).
     */
    public static final List<MDHeaders> accepted = List.of(MDHeaders.Header, MDHeaders.Syntax, MDHeaders.Description, MDHeaders.Example);

    private MCPToolDocMdxFunctionUtil() {
    }

    /**
     * The page named after the function (any case) alone; else at most max pages whose name holds
     * the given one or is held by it, e.g. "[Time].Members" finds Members.md.
     */
    public static List<Path> searchFunctionCandidates(File dir, String functionName, int max) {
        String name = functionName.trim().toLowerCase(Locale.ROOT);
        List<Path> pages = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir.toPath())) {
            // Not recursive. Sorting keeps the order of candidates, and which ones max keeps, the
            // same from run to run.
            files.filter(file -> file.toString().endsWith(".md")).sorted().forEach(pages::add);
        } catch (IOException ex) {
            // A missing or unreadable directory gives no candidates rather than an error.
            return List.of();
        }
        List<Path> candidates = new ArrayList<>();
        for (Path page : pages) {
            String pageName = page.getFileName().toString().replaceFirst("\\.md$", "").toLowerCase(Locale.ROOT);
            // An exact match wins even after partial matches were gathered.
            if (pageName.equals(name)) {
                return List.of(page);
            }
            // A blank name is held by every page name, so it matches the first max pages. E.g.
            // "[time].members" holds "members".
            if ((pageName.contains(name) || name.contains(pageName)) && candidates.size() < max) {
                candidates.add(page);
            }
        }
        return candidates;
    }

    /**
     * The page's text limited to the given sections, links turned into their text and runs of blank
     * lines made one.
     */
    public static String cleanAndFilterMD(Path page, List<MDHeaders> sections) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Lines before the first "### " belong to Header.
        MDHeaders section = MDHeaders.Header;
        for (String line : Files.readAllLines(page)) {
            if (line.startsWith("### ")) {
                // The "### " line itself is kept when its section is accepted.
                section = MDHeaders.of(line.substring(4).trim());
            }
            if (section != null && sections.contains(section)) {
                // A link [text](target) becomes its text, e.g. "[Members](Members.md)" becomes
                // "Members".
                sb.append(line.replaceAll("\\[([^]]*)]\\([^)]*\\)", "$1")).append('\n');
            }
        }
        // Three or more newlines become one blank line, e.g. "a\n\n\nb" becomes "a\n\nb".
        return sb.toString().replaceAll("\n{3,}", "\n\n").trim();
    }
}
