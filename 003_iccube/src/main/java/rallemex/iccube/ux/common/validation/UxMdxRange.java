package rallemex.iccube.ux.common.validation;

/**
 * A range of an MDX statement: lines and columns start at 1, the end is inclusive.
 */
public class UxMdxRange {

    private final int startLine;

    private final int startColumn;

    private final int endLine;

    private final int endColumn;

    /**
     * Both ends are inclusive: a one-character range has equal start and end.
     */
    public UxMdxRange(int startLine, int startColumn, int endLine, int endColumn) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndColumn() {
        return endColumn;
    }
}
