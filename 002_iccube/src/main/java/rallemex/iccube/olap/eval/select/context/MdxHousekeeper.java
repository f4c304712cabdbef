package rallemex.iccube.olap.eval.select.context;

/**
 * Something the statement closes when it ends (e.g. the thread pool of a parallel crossjoin),
 * whether or not its user ran it to the end; registered through registerHousekeeper.
 */
@FunctionalInterface
public interface MdxHousekeeper {

	/**
	 * Called when the statement's context closes; it must not assume the statement completed.
	 */
	void close();
}
