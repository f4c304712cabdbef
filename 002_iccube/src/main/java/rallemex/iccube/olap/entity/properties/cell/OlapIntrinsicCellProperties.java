package rallemex.iccube.olap.entity.properties.cell;

import java.util.List;

public final class OlapIntrinsicCellProperties {

    /**
     * The cell properties of a request that names none.
     */
    public static final List<OlapCellProperty> DEFAULT_EX = List.of(OlapCellProperty.VALUE, OlapCellProperty.FORMATTED_VALUE, OlapCellProperty.FORMAT_STRING);

    private OlapIntrinsicCellProperties() {
    }
}
