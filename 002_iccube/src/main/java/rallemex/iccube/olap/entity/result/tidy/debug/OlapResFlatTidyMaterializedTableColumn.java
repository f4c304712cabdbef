/*
 * Holds one written-out column of a tidy table, its type, name, caption and row values, and
 * returns each exactly as the constructor stored it.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.List;

/**
 * A column of a tidy table as it is written out: one value per row.
 */
public class OlapResFlatTidyMaterializedTableColumn<T> {
    private final OlapScalarEntityTidyType type;
    private final String                   name;
    private final String                   caption;
    private final List<T>                  values;

    public OlapResFlatTidyMaterializedTableColumn(OlapScalarEntityTidyType type, String name, String caption, List<T> values) {
        this.type = type;
        this.name = name;
        this.caption = caption;
        // The list reference is kept as passed, not copied, so later changes by the caller show
        // through getValues.
        this.values = values;
    }

    public OlapScalarEntityTidyType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public List<T> getValues() {
        return values;
    }
}
