/*
 * Base for a statement's result: by default it reports no error, a null error message and "data
 * set" as its friendly type name, and subclasses override these.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.olap.entity.OlapEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The result of a statement.
 */
public abstract class OlapResStatementDataSet extends OlapEntity {

    public boolean isError() {
        return false;
    }

    @Nullable
    public String getErrorMessage() {
        return null;
    }

    @Override
    public String getFriendlyTypeName() {
        return "data set";
    }
}
