package rallemex.iccube.ux.common.table;

import org.jetbrains.annotations.Nullable;

/**
 * How a table is shown: the page (offset and size) and the sort (column and order). A missing
 * option is null; {@link #extendWithMissings} fills it from the defaults.
 */
public class UxTableOptions {

    public static final int DEFAULT_PAGE_SIZE = 100;

    @Nullable
    private Integer offset;

    @Nullable
    private Integer pageSize;

    @Nullable
    private String sortColumn;

    @Nullable
    private Boolean sortAscending;

    /**
     * Used by gson to build the options from JSON; fields absent from the JSON stay null.
     */
    private UxTableOptions() {
    }

    private UxTableOptions(@Nullable Integer offset, @Nullable Integer pageSize, @Nullable String sortColumn, @Nullable Boolean sortAscending) {
        this.offset = offset;
        this.pageSize = pageSize;
        this.sortColumn = sortColumn;
        this.sortAscending = sortAscending;
    }

    /**
     * The defaults: the first page of {@link #DEFAULT_PAGE_SIZE} rows, in the table's own order.
     */
    public static UxTableOptions create() {
        // No sort column, so the table keeps its own order unless the request names one.
        return new UxTableOptions(0, DEFAULT_PAGE_SIZE, null, true);
    }

    /**
     * The options, each missing one taken from the defaults; the defaults when there are no options.
     */
    public static UxTableOptions extendWithMissings(@Nullable UxTableOptions options, UxTableOptions defaults) {
        if (options == null) {
            return defaults;
        }
        // Each option is filled on its own: {"offset":200} with the defaults gives offset 200 and
        // page size 100.
        return new UxTableOptions(
                options.offset != null ? options.offset : defaults.offset,
                options.pageSize != null ? options.pageSize : defaults.pageSize,
                options.sortColumn != null ? options.sortColumn : defaults.sortColumn,
                options.sortAscending != null ? options.sortAscending : defaults.sortAscending
        );
    }

    /**
     * What is wrong with the options, null when nothing is.
     */
    @Nullable
    public String validate() {
        // Zero is a valid offset and only negative ones fail; the page size must be at least 1.
        if (offset != null && offset < 0) {
            return "negative offset " + offset;
        }
        if (pageSize != null && pageSize <= 0) {
            return "page size must be positive : " + pageSize;
        }
        return null;
    }

    @Nullable
    public Integer getOffset() {
        return offset;
    }

    @Nullable
    public Integer getPageSize() {
        return pageSize;
    }

    @Nullable
    public String getSortColumn() {
        return sortColumn;
    }

    public boolean isSortAscending() {
        // A missing order counts as ascending.
        return sortAscending == null || sortAscending;
    }
}
