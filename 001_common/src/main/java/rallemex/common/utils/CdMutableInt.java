package rallemex.common.utils;

/**
 * An int that a lambda can change.
 */
public class CdMutableInt {

    /**
     * A public field, read and set directly, with no synchronization between threads.
     */
    public int value;

    public CdMutableInt(int value) {
        this.value = value;
    }
}
