/*
 * Drives the YAML storage by hand: imports one file, registers the same instance with
 * StorageManager, looks up an exporter by folder, then deletes entities matching a name or
 * property pair.
 */
import java.util.HashMap;
import java.util.Map;

import model.Entity;

import pack.YamlImpl;

import spec.Storage;
import spec.StorageManager;

public class TestClass {
	
	YamlImpl yi = new YamlImpl();
	 
	public void testyaml() {
		
		
		yi.importYaml("C:\\Users\\user\\Desktop\\SKTest\\studenti.yaml");
		Storage s = yi;
		StorageManager.registerExporter(s);
		s = StorageManager.getExporter("C:\\Users\\user\\Desktop\\SKTest");
		Entity e = new Entity();
		Map<String,String> mapa = new HashMap<String,String>();
		mapa.put("zani", "manje");
		yi.delete("stefa", mapa);
	}
}
