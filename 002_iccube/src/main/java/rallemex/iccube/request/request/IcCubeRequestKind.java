/*
 * Enumerates the fixed request kinds, from LOAD and MDX to OTHER.
 */
package rallemex.iccube.request.request;

public enum IcCubeRequestKind {
  LOAD,
  MDX,
  SQL,
  AI,
  MCP,
  OTHER,
  ;
}
