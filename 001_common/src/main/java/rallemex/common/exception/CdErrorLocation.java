package rallemex.common.exception;

import java.io.Serializable;

/**
 * Where an error stands in a text (e.g. an MDX statement): lines and columns start at 1.
 */
public record CdErrorLocation(int beginLine, int beginColumn, int endLine, int endColumn) implements Serializable {

    @Override
    public String toString() {
        return "line " + beginLine + ", column " + beginColumn + " to line " + endLine + ", column " + endColumn;
    }
}
