/*
 * Builds a request context over the demo schema read from ../install and runs MDX statements
 * against its Sales cube. request turns a caller's profile fragment into an engine configuration,
 * builds a new application context and engine component around it, and returns a request for a
 * test user holding the given role. mdx compiles a statement, then executes it with the schema
 * authorized for that request's role. The contexts from two request calls share no engine, so
 * state created by statements on one context is invisible to the other.
 */
package rallemex.iccube.olap.component.mdx;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.principal.TestPrincipal;
import rallemex.iccube.runtime.OlapRuntime;

import jakarta.xml.bind.JAXB;

import java.io.File;
import java.io.StringReader;
import java.util.Map;

/**
 * An engine over the demo schema of install/, each call a new one, and a request of its users.
 */
public final class DemoEngine {

    /**
     * The one %s sits just before the closing profile tag, where request inserts the caller's
     * extra profile elements. An empty string leaves the default profile as shown: forkMode NONE,
     * one thread and a queue size of one.
     */
    private static final String CONFIGURATION = """
            <engine><mdxEvalConfiguration><profile name="default" forkMode="NONE" default="true">
            <cellCount>1000</cellCount><timeout>60</timeout><threadCount>1</threadCount><queueSize>1</queueSize>
            <extraThreadCount>1</extraThreadCount><extraQueueSize>1</extraQueueSize>%s
            </profile></mdxEvalConfiguration></engine>""";

    private DemoEngine() {
    }

    public static OlapEngineRequestContext request(OlapRolePermissions role, String profileSettings) {
        // The profile settings are spliced into the XML before JAXB reads it, so they must be
        // well-formed element fragments or an empty string, or unmarshalling fails.
        OlapEngineComponentConfiguration configuration = JAXB.unmarshal(new StringReader(CONFIGURATION.formatted(profileSettings)), OlapEngineComponentConfiguration.class);
        // Both paths are relative to the working directory: the runtime reads ../install, and the
        // directories are placed under target.
        OlapEngineApplicationContext app = new OlapEngineApplicationContext(new OlapRuntime(new File("../install")), configuration,
                new OlapDirectories(new File("target")), null, Map.of());
        // The component object is not kept in a variable; mdx reaches a component later through
        // context.getOlapEngineComponent().
        new OlapEngineComponent(app);
        // The principal is named "jane" and carries the role's name, so the session's user and the
        // request's permissions describe the same role.
        OlapPrincipal user = new TestPrincipal(null, "jane", role.getRoleName());
        return new OlapEngineRequestContext(new OlapEngineSessionContext(app, user), role);
    }

    /**
     * The cube "Sales" and the label "test" are fixed here; forValidation is passed straight to
     * execution. The tests read failures from the returned data set through isError instead of
     * catching an exception.
     */
    public static OlapResStatementDataSet mdx(OlapEngineRequestContext context, String mdx, boolean forValidation) {
        OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context, null, null);
        OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Sales", mdx, "test", null);
        return helper.executeMdxStatement(compiled, "test", context.getOlapEngineComponent().getAuthorizedSchema(context, null, "Sales"), forValidation);
    }
}
