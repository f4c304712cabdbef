package rallemex.common.utils;

/**
 * A boolean that a lambda can change.
 */
public class CdMutableBoolean {

    /**
     * A public field, read and set directly, with no synchronization between threads.
     */
    public boolean value;

    public CdMutableBoolean(boolean value) {
        this.value = value;
    }
}
