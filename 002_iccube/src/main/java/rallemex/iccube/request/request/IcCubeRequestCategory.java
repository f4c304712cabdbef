/*
 * Enumerates the fixed request categories, from GWT and UX to OTHER.
 */
package rallemex.iccube.request.request;

public enum IcCubeRequestCategory {
  GWT,
  UX,
  GVI,
  AI,
  MCP,
  XMLA,
  OTHER,;
}
