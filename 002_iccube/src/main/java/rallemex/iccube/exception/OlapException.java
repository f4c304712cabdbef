/*
 * Abstract base for OLAP engine runtime exceptions, built on CdRuntimeException from either a
 * cause with an OlapError or a plain message. Subclasses inherit message wrapping that returns the
 * same instance, and a test for causes that report an unknown entity.
 */
package rallemex.iccube.exception;

import rallemex.common.exception.CdRuntimeException;

import org.jetbrains.annotations.Nullable;

/**
 * Base exception for OLAP engine.
 */
public abstract class OlapException extends CdRuntimeException
{
  private static final long serialVersionUID = 8729756163035930835L;

  protected OlapException(@Nullable Throwable cause, OlapError error)
  {
    super(cause, error);
  }

  protected OlapException(String message)
  {
    super(message);
  }

  public OlapException wrapMessage(String message)
  {
    // The message is wrapped on the shared error object, and returning this lets callers write
    // throw ex.wrapMessage(...).
    getError().wrapMessage(message);
    return this;
  }

  public boolean isCausedByUnknownEntity()
  {
    // True as soon as isCausedBy matches any one of the six unknown-entity codes, checked in
    // order.
    return isCausedBy(OlapErrorCode.UNKNOWN_DIMENSION_HIERARCHY)
      || isCausedBy(OlapErrorCode.UNKNOWN_ENTITY_DIMENSION)
      || isCausedBy(OlapErrorCode.UNKNOWN_ENTITY_HIERARCHY)
      || isCausedBy(OlapErrorCode.UNKNOWN_ENTITY_LEVEL)
      || isCausedBy(OlapErrorCode.UNKNOWN_ENTITY)
      || isCausedBy(OlapErrorCode.UNKNOWN_MEASURE);
  }
}
