/*
 * Needs the directory as its first argument, or args[0] throws. Every call goes to the same
 * storage, so later results depend on earlier ones: the second id-100 create, createNested and the
 * later delete(100) all meet Marko.
 */
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Entity;
import spec.Storage;
import spec.StorageManager;

// Uses the storage as a caller does: load pack.YamlImpl, take it for the directory given as the
// argument, then create, read, search and delete, printing what each call returns.
public class Example {

	public static void main(String[] args) throws Exception {
		// Must run before getExporter so the implementation has registered itself.
		Class.forName("pack.YamlImpl");
		Storage s = StorageManager.getExporter(args[0]);

		Map<String, String> mapa = new HashMap<String, String>();
		mapa.put("grad", "Beograd");
		Map<String, String> adresa = new HashMap<String, String>();
		adresa.put("ulica", "Knez Mihailova");
		s.create("Ana", mapa);
		System.out.println("create(100, Marko): " + s.create(100, "Marko", mapa, "adresa", adresa));
		System.out.println("create(100, Petar): " + s.create(100, "Petar"));
		System.out.println("createNested(100, posao): " + s.createNested(100, "posao", adresa));
		print("read()", s.read());

		Map<String, String> prazna = new HashMap<String, String>();
		Map<String, String> ime = new HashMap<String, String>();
		ime.put("name", "Ma");
		// Only a name prefix of Ma is asked for, so Marko matches and Ana does not.
		print("search(name starts with Ma)", s.search(prazna, ime, "", prazna, prazna));

		System.out.println("delete(100): " + s.delete(100));
		// An empty values map, so Ana is matched by name only.
		System.out.println("delete(Ana, {}): " + s.delete("Ana", prazna));
		print("read()", s.read());
	}

	static void print(String call, List<Entity> entiteti) {
		System.out.println(call + ":");
		for (Entity e : entiteti)
			System.out.println("  " + e.getId() + " " + e.getName() + " " + e.getMapProperties() + " " + e.getMapEntityProperties().keySet());
	}
}
