/*
 * Blank statement result whose info text is the function names given, with schema and cube.
 */
package rallemex.iccube.olap.entity.result;

public class OlapResCreateFunctionBlankStatementDataSet extends OlapResBlankStatementDataSet {

    public OlapResCreateFunctionBlankStatementDataSet(String schemaName, String cubeName, String functionNames) {
        super(schemaName, cubeName, functionNames);
    }
}
