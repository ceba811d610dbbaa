// Platform stand-in: gives the reporter of the governance storage for a data type.
package kd.bos.govern;

public class StorageReporterFactory {

    private static final StorageReporter reporter = new StorageReporter();

    public static StorageReporter getStorageReporter(GovernDataType type) {
        return reporter;
    }
}
