package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

/**
 * An MDX statement as the cluster knows it.
 */
public record S_MdxStatementRequestContextRef(OlapMdxStatementExecutionContext statement) {
}
