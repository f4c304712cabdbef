/*
 * Streams a statement result as one JSON object through a Gson JsonWriter. Only an MDX select
 * result is turned into a tidy table; each of its columns is flattened and written with its name,
 * its optional caption and type, and its values, followed by the row count and the two truncation
 * flags. The caller owns the writer and must have it where a value may start. The method's begin
 * and end calls are balanced, and it does not close the writer.
 */
package rallemex.iccube.ux.tidy.serialize;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.OlapResMdxSelectDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResFlatTidyMaterializedTableColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableColumn;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Writes a result as a flat tidy table: {"columns": [{"name", "caption", "type"?, "values"}],
 * "rowCount", "tidyMaxRowCountReached", "tidyMaxListCountReached"}; a statement without a table
 * (not a SELECT) has no column.
 */
public final class UxTidySerializerUtils {

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private UxTidySerializerUtils() {
    }

    /**
     * @param withTypes   each column gets its type
     * @param withCaptions each column gets its caption
     */
    public static void serializeDataSet(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean withTypes, boolean withCaptions,
                                        OlapResStatementDataSet result) throws IOException {
        // Any other result type, or a null result (instanceof is false for null), yields no table.
        // The object then still has an empty columns array, a rowCount of 0 and
        // tidyMaxRowCountReached false.
        OlapResMdxTidyMaterializedTable table = result instanceof OlapResMdxSelectDataSet select ? select.toTidyTable(context) : null;
        List<OlapResMdxTidyMaterializedTableColumn> columns = table != null ? table.getColumns() : List.of();
        w.beginObject();
        w.name("columns").beginArray();
        for (OlapResMdxTidyMaterializedTableColumn column : columns) {
            OlapResFlatTidyMaterializedTableColumn<?> flat = column.toFlat(context);
            w.beginObject();
            w.name("name").value(flat.getName());
            if (withCaptions) {
                w.name("caption").value(flat.getCaption());
            }
            if (withTypes) {
                w.name("type").value(flat.getType().name());
            }
            w.name("values");
            // Gson writes the value list through the same writer, so it lands directly as the JSON
            // array under this column's "values" key.
            g.toJson(flat.getValues(), List.class, w);
            w.endObject();
        }
        w.endArray();
        w.name("rowCount").value(table != null ? table.getRowCount() : 0);
        w.name("tidyMaxRowCountReached").value(table != null && table.isTidyMaxRowCountReached());
        // Unlike the row flag, this flag comes from the request context rather than the table, so
        // it is written even when no table exists.
        w.name("tidyMaxListCountReached").value(context.isTidyListTruncated());
        w.endObject();
    }
}
