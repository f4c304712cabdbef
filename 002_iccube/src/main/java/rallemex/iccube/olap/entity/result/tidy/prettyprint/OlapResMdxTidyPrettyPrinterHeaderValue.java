package rallemex.iccube.olap.entity.result.tidy.prettyprint;

/**
 * The header text of one page of a column: 0 is the column itself, n its n-th extra page.
 */
@FunctionalInterface
public interface OlapResMdxTidyPrettyPrinterHeaderValue {
    /**
     * page 0 is the column's own header; higher numbers are its extra pages.
     */
    String get(int page);
}
