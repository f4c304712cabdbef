package rallemex.iccube.olap.eval.instr;

import rallemex.common.exception.CdErrorLocation;

/**
 * Where an instruction stands in its MDX statement (lines and columns start at 1).
 */
public record OlapInstrLocationRange(int beginLine, int beginColumn, int endLine, int endColumn) {

    /**
     * A new location on each call; errors carry it to point into the statement's text.
     */
    public CdErrorLocation asErrorLocation() {
        return new CdErrorLocation(beginLine, beginColumn, endLine, endColumn);
    }
}
