package rallemex.iccube.olap.component.mdx;

import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A compiled statement: its instruction, or the error data set of its compilation.
 */
public record OlapEngineMdxStatementCompilationInfo(String schemaName, @Nullable OlapStatementInstr<?> statementInstr,
                                                    @Nullable OlapResStatementDataSet result, @Nullable List<OlapProperty> properties) {

    /**
     * Exactly one of the instruction and the result is set when the helper builds the info. The
     * properties may be null when neither the statement nor the helper gave any.
     */
    @Nullable
    public OlapStatementInstr<?> getStatementInstr() {
        return statementInstr;
    }

    /**
     * The error of the compilation; null when the statement compiled.
     */
    @Nullable
    public OlapResStatementDataSet getResult() {
        return result;
    }
}
