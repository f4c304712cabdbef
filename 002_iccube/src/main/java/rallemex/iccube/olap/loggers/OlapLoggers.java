/*
 * Holds the log4j loggers used across the server, grouped by area, plus the rule that decides
 * whether request-level debug output is wanted. Each constant is fetched once at class load by its
 * dotted category name. Log4j configuration can therefore set levels per category and, through the
 * dot hierarchy, per prefix such as icCube.ai or icCube.builder. The two isDebugEnabled methods
 * let request handling skip debug work for quiet requests, and they defer to the monitoring-load
 * logger for that one request kind.
 */
package rallemex.iccube.olap.loggers;

import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.log.OlapRequestVerbosity;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Only static members are declared, so callers use the constants and methods without any instance.
 */
public abstract class OlapLoggers {

  // core
  public static final Logger CHECKPOINTS = Logger.getLogger("icCube.checkpoints");
  public static final Logger GENERAL = Logger.getLogger("icCube.general");
  // ai
  public static final Logger AI = Logger.getLogger("icCube.ai");
  /**
   * Child of icCube.ai in the log4j hierarchy: it inherits that logger's level and appenders
   * unless configured on its own, and the same holds for every other dotted child in this class.
   */
  public static final Logger AI_REQUEST = Logger.getLogger("icCube.ai.request");
  public static final Logger AI_LLM_REQUEST = Logger.getLogger("icCube.ai.llm.request");
  public static final Logger AI_RESPONSE = Logger.getLogger("icCube.ai.response");
  public static final Logger AI_LLM_RESPONSE = Logger.getLogger("icCube.ai.llm.response");
  // mcp
  public static final Logger MCP = Logger.getLogger("icCube.mcp");
  public static final Logger MCP_REQUEST = Logger.getLogger("icCube.mcp.request");
  public static final Logger MCP_TOOLS = Logger.getLogger("icCube.mcp.tools");
  // server
  public static final Logger SERVER = Logger.getLogger("icCube.server");
  /**
   * Shares the category icCube.vfs with VFS, so log4j returns the same Logger for both fields and
   * one setting governs both.
   */
  public static final Logger FILE_WATCHER = Logger.getLogger("icCube.vfs");
  public static final Logger VFS = Logger.getLogger("icCube.vfs");
  public static final Logger NOTIFICATION = Logger.getLogger("icCube.notification");
  public static final Logger BIG_BROTHER = Logger.getLogger("icCube.bigBrother");
  public static final Logger SESSIONS = Logger.getLogger("icCube.sessions");
  // http
  public static final Logger HTTP = Logger.getLogger("icCube.http");
  public static final Logger HTTP_REQUEST = Logger.getLogger("icCube.http.request");
  public static final Logger XMLA_REQUEST = Logger.getLogger("icCube.xmla.request");
  public static final Logger XMLA_RESPONSE = Logger.getLogger("icCube.xmla.response");
  public static final Logger GWT_REQUEST = Logger.getLogger("icCube.gwt.request");
  public static final Logger UX_REQUEST = Logger.getLogger("icCube.ux.request");
  public static final Logger UX_REQUEST_BUILDER = Logger.getLogger("icCube.ux.request.builder");
  public static final Logger UX_REQUEST_URL = Logger.getLogger("icCube.ux.request.url");
  public static final Logger GVI_REQUEST = Logger.getLogger("icCube.gvi.request");
  public static final Logger GVI_REQUEST_META = Logger.getLogger("icCube.gvi.request.meta");
  public static final Logger GVI_RESPONSE = Logger.getLogger("icCube.gvi.response");
  public static final Logger DOC_REQUEST = Logger.getLogger("icCube.doc.request");
  // mdx
  public static final Logger MDX_PARSER = Logger.getLogger("icCube.mdx.parser");
  public static final Logger MDX_EVALUATION = Logger.getLogger("icCube.mdx.evaluation");
  public static final Logger MDX_EVALUATION_INFO = Logger.getLogger("icCube.mdx.evaluation.info");
  public static final Logger MDX_EVALUATION_STATS =
      Logger.getLogger("icCube.mdx.evaluation.stats");
  public static final Logger MDX_EVALUATION_FAST_CROSSJOIN =
      Logger.getLogger("icCube.mdx.evaluation.fast.crossjoin");
  public static final Logger MDX_EVALUATION_LAMBDA =
      Logger.getLogger("icCube.mdx.evaluation.lambda");
  public static final Logger MDX_EVALUATION_RESULT_CACHE =
      Logger.getLogger("icCube.mdx.evaluation.result.cache");
  public static final Logger MDX_EVALUATION_SET = Logger.getLogger("icCube.mdx.evaluation.set");
  /**
   * Declared among the mdx loggers but placed under icCube.sql, so a setting on icCube.mdx does
   * not reach it.
   */
  public static final Logger JDBC = Logger.getLogger("icCube.sql.jdbc");
  public static final Logger MDX_FUNCTIONS = Logger.getLogger("icCube.mdx.functions");
  // plugins
  public static final Logger PLUGINS = Logger.getLogger("icCube.plugins");
  public static final Logger COMMAND = Logger.getLogger("icCube.command");
  public static final Logger REQUESTS = Logger.getLogger("icCube.requests");
  // schema
  public static final Logger SCHEMA = Logger.getLogger("icCube.schema");
  public static final Logger SCHEMA_LOCK = Logger.getLogger("icCube.schema.lock");
  public static final Logger FACTS = Logger.getLogger("icCube.facts");
  // authentication & authorization
  public static final Logger AUTHENTICATION = Logger.getLogger("icCube.authentication");
  public static final Logger AUTHENTICATION_AZURE_AD_B2C =
      Logger.getLogger("icCube.authentication.azure.ad.b2c");
  public static final Logger AUTHENTICATION_AZURE_AD_B2C_REQUEST =
      Logger.getLogger("icCube.authentication.azure.ad.b2c.request");
  public static final Logger AUTHENTICATION_AZURE_AD_B2C_GROUPS =
      Logger.getLogger("icCube.authentication.azure.ad.b2c.groups");
  public static final Logger AUTHORIZATION = Logger.getLogger("icCube.authorization");
  public static final Logger AUTHORIZATION_ON_THE_FLY_CONTENT =
      Logger.getLogger("icCube.authorization.onTheFly.content");
  public static final Logger AUTHORIZATION_HEADERS =
      Logger.getLogger("icCube.authorization.headers");
  // specific
  public static final Logger SCHEDULER = Logger.getLogger("icCube.scheduler");
  public static final Logger DOC_REPOSITORY = Logger.getLogger("icCube.docRepository");
  public static final Logger DOC_REPOSITORY_SESSION =
      Logger.getLogger("icCube.docRepository.session");
  public static final Logger CLEANER = Logger.getLogger("icCube.cleaner");
  public static final Logger INCR_LOAD = Logger.getLogger("icCube.incrLoad");
  public static final Logger BACKUP = Logger.getLogger("icCube.backup");
  public static final Logger BACKUP_X = Logger.getLogger("icCube.backup.x");
  // builder
  public static final Logger BUILDER = Logger.getLogger("icCube.builder");
  public static final Logger BUILDER_INCR_LOAD = Logger.getLogger("icCube.builder.incrLoad");
  public static final Logger BUILDER_INCR_LOAD_ROWS =
      Logger.getLogger("icCube.builder.incrLoad.rows");
  public static final Logger BUILDER_STATS = Logger.getLogger("icCube.builder.stats");
  public static final Logger BUILDER_TABLE = Logger.getLogger("icCube.builder.table");
  public static final Logger BUILDER_VIEW_JAVA = Logger.getLogger("icCube.builder.view.java");
  public static final Logger BUILDER_VIEW_JAVASCRIPT =
      Logger.getLogger("icCube.builder.view.javascript");
  /**
   * Its category is icCube.builder.groupBy, without the view segment of the field name, so
   * configuration must use that category name.
   */
  public static final Logger BUILDER_VIEW_GROUP_BY = Logger.getLogger("icCube.builder.groupBy");
  public static final Logger BUILDER_FACTS = Logger.getLogger("icCube.builder.facts");
  public static final Logger BUILDER_GOOGLE = Logger.getLogger("icCube.builder.google");
  public static final Logger BUILDER_GOOGLE_BQS = Logger.getLogger("icCube.builder.google.bqs");
  public static final Logger BUILDER_MONGODB = Logger.getLogger("icCube.builder.mongodb");
  public static final Logger BUILDER_LISTENERS = Logger.getLogger("icCube.builder.listeners");
  // loads
  public static final Logger MONITORING_LOAD = Logger.getLogger("icCube.monitoring.load");
  // print
  public static final Logger PRINT = Logger.getLogger("icCube.print");
  public static final Logger PRINT_CONSOLE = Logger.getLogger("icCube.print.console");
  // request
  public static final Logger REQUEST = Logger.getLogger("icCube.request");
  public static final Logger REQUEST_CANCELLING_MANAGER =
      Logger.getLogger("icCube.request.cancellingManager");
  public static final Logger REQUEST_TIMEOUT_MANAGER =
      Logger.getLogger("icCube.request.timeoutManager");
  public static final Logger REQUEST_CANCELLED = Logger.getLogger("icCube.request.cancelled");
  // bootstrap
  public static final Logger TASK_EVALUATION = Logger.getLogger("icCube.task.evaluation");
  public static final Logger DISCOVER_SCHEMA = Logger.getLogger("icCube.discover.schema");

  /**
   * Reads the chatty-request kind and the verbosity from the request info and applies the rule of
   * the overload below; requestInfo itself must not be null.
   */
  public static boolean isDebugEnabled(OlapRequestInfo requestInfo) {
    final OlapChattyRequest request = requestInfo.isChattyRequest();
    final OlapRequestVerbosity verbosity = requestInfo.getVerbosity();
    return isDebugEnabled(request, verbosity);
  }

  /**
   * Decides in order: a quiet verbosity always yields false, and a loadMonitoringSchema request
   * then yields whatever MONITORING_LOAD reports. Anything else, including both arguments null,
   * yields true and leaves filtering to the individual logger. For example, with verbosity null
   * and request loadMonitoringSchema while MONITORING_LOAD sits at INFO, the result is false; the
   * same call with any other request kind returns true.
   */
  public static boolean isDebugEnabled(
      @Nullable OlapChattyRequest request, @Nullable OlapRequestVerbosity verbosity) {
    // The enum constant sits on the left of equals, so a null verbosity simply fails the test
    // instead of throwing.
    if (OlapRequestVerbosity.quiet == verbosity) {
      return false;
    }
    // This guard is needed because a switch on a null enum throws NullPointerException.
    if (request != null) {
      switch (request) {
        case loadMonitoringSchema:
          // For this request kind the answer follows MONITORING_LOAD's configured level instead of
          // defaulting to true.
          return MONITORING_LOAD.isDebugEnabled();
        default:
          break;
      }
    }
    /*
     * enabled if verbosity is not set, let the logger manage that.
     */
    return true;
  }
}
