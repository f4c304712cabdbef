package rallemex.iccube.olap.facts.column.list;

import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Creates the value columns of the measures of a fact page.
 */
public interface IOlapFactListFactory {

    /**
     * Returns the value column for the named measure.
     */
    OlapScalarEntityFactColumn createColumn(String measureName);
}
