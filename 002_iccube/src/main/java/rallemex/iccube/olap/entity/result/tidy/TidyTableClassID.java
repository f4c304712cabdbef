package rallemex.iccube.olap.entity.result.tidy;

/**
 * The kinds of column of a tidy table.
 */
public enum TidyTableClassID {

    /**
     * The members of one hierarchy of an axis, one per row.
     */
    MDX_AXIS_MEMBERS,

    /**
     * The cell values of one tuple of the columns axis, one per row.
     */
    MDX_CELLS,
}
