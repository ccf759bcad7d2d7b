package spec;

/**
 * Keeps the storage that registered itself last and hands it out for a directory.
 */
public class StorageManager {

	private static Storage storage;

	public static void registerExporter(Storage s) {
		storage = s;
	}

	public static Storage getExporter(String path) {
		storage.fileName = path;
		return storage;
	}
}
