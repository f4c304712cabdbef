package rallemex.iccube.request.task;

/**
 * The access a statement needs to its schema: READ may run beside other readers, WRITE changes
 * the schema (e.g. CREATE FUNCTION) and runs alone.
 */
public enum IcCubeSchemaAccessLockMode {
    READ,
    WRITE,
}
