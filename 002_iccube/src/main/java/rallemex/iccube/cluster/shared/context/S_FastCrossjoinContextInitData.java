package rallemex.iccube.cluster.shared.context;

/**
 * What the cluster needs to create the context of a fast crossjoin.
 */
public record S_FastCrossjoinContextInitData(S_MdxStatementRequestContextRef statementRef, S_FastCrossjoinContextRef crossjoinRef) {
}
