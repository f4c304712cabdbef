package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.olap.component.context.OlapEngineSessionContext;

/**
 * A session as the cluster knows it.
 */
public record S_MdxSessionContextRef(OlapEngineSessionContext session) {
}
