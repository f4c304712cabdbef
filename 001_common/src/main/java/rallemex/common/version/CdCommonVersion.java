/*
 * Reports this module's version by reading the manifest of the JAR that holds this class, and
 * gives backups a plain string.
 */
package rallemex.common.version;

public class CdCommonVersion {
    /**
     * Retrieve current module version or CdVersion.MISSING
     */
    public static CdVersion get() {
        return CdVersion.get(CdCommonVersion.class);
    }

    public static String getForBackup() {
        try {
            return get().asString();
        } catch (Exception ex) {
            // Any failure while reading the version makes backups record a dash instead of
            // failing.
            return "-";
        }
    }

    public static void main(String[] args) {
        System.out.println(get());
    }
}
