package rallemex.iccube.configuration.component;

/**
 * How the fact pages are backed up: the prefix of their files.
 */
public record OlapEngineBackupConfiguration(String filePrefix) {
}
