package pack;

import spec.StorageManager;

public class Main {
	
	public static void main(String[] args) {
		
		try {
			// loading the class runs its static block, which registers the exporter
			Class.forName("pack.YamlImpl");
			// Lookup by directory path; any failure is only printed.
			StorageManager.getExporter("C:\\Users\\user\\Desktop\\SKTest");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
}
