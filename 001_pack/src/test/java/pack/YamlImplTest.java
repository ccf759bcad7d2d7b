/*
 * Exercises the storage through the Storage calls, plus importYaml, which is reached by casting to
 * YamlImpl. Each test gets the one registered storage pointed at a fresh temporary directory. The
 * automatic id counter is static and carries over between tests, so ids are compared with each
 * other, never with fixed numbers. Helpers turn arguments and results into plain maps and lists
 * for assertEquals.
 */
package pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.Entity;

import spec.Storage;
import spec.StorageManager;

/**
 * The jobs of the storage, taken as a caller takes them. 002_pack runs this same folder against its
 * own pack.YamlImpl.
 */
class YamlImplTest {

	@TempDir
	File dir;
	Storage s;

	@BeforeEach
	void storage() throws Exception {
		// Loading the class must come first, so the implementation can register itself before
		// getExporter reads the registered storage.
		Class.forName("pack.YamlImpl");
		s = StorageManager.getExporter(dir.getPath());
	}

	/**
	 * Takes alternating keys and values, so mapa("a", "1") gives {a=1} and mapa() gives an empty
	 * map; an odd count throws when kv[i + 1] runs past the end.
	 */
	static Map<String, String> mapa(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for(int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static List<String> names(List<Entity> entiteti) {
		List<String> l = new ArrayList<String>();
		for(Entity e : entiteti)
			l.add(e.getName());
		return l;
	}

	List<Integer> ids() {
		List<Integer> l = new ArrayList<Integer>();
		for(Entity e : s.read())
			l.add(e.getId());
		Collections.sort(l);
		return l;
	}

	@Test
	void mainStarts() throws Exception {
		// pack.Main is 001_pack's alone
		assumeTrue(getClass().getResource("Main.class") != null);
		// Standard error is swapped for a buffer and restored in finally, even when main throws,
		// so the test passes only if main prints nothing there.
		PrintStream err = System.err;
		ByteArrayOutputStream trag = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trag));
		try {
			Class.forName("pack.Main").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		}
		finally {
			System.setErr(err);
		}
		assertEquals("", trag.toString());
	}

	@Test
	void createWithAutomaticId() {
		// values of digits, and a quote, read back as written
		s.create("ana", mapa("grad", "NS", "godina", "2001"));
		s.create("bojan", "adresa", mapa("ulica", "O'Neil", "broj", "12"));
		List<Entity> entiteti = s.read();
		assertEquals(Arrays.asList("ana", "bojan"), names(entiteti));
		// Automatic ids are consecutive: if ana got 41, bojan must get 42.
		assertEquals(entiteti.get(0).getId() + 1, entiteti.get(1).getId());
		assertEquals(mapa("grad", "NS", "godina", "2001"), entiteti.get(0).getMapProperties());
		assertEquals(mapa("ulica", "O'Neil", "broj", "12"), entiteti.get(1).getMapEntityProperties().get("adresa").getMapProperties());
	}

	@Test
	void createWithGivenIdRefusesATakenId() throws Exception {
		// an entity without an id or a name before the taken one
		Files.writeString(new File(dir, "SKTest0").toPath(), "- id: null\n  name: bez\n");
		assertTrue(s.create(99, null));
		assertTrue(s.create(100, "marko", mapa("grad", "NS")));
		s.create("ana");
		assertFalse(s.create(100, "petar"));
		// Index 3 is ana, whose id came automatically, so a given id also clashes with automatic
		// ones.
		assertFalse(s.create(s.read().get(3).getId(), "jovan", mapa("grad", "BG")));
		// Read order puts the entity already in the file first, then the created ones in creation
		// order.
		assertEquals(Arrays.asList("bez", null, "marko", "ana"), names(s.read()));
		assertEquals(100, s.read().get(2).getId());
	}

	@Test
	void createNested() {
		s.create(7, "marko");
		assertTrue(s.createNested(7, "adresa", mapa("ulica", "Glavna")));
		assertEquals(mapa("ulica", "Glavna"), s.read().get(0).getMapEntityProperties().get("adresa").getMapProperties());
		assertFalse(s.createNested(8, "adresa", mapa("ulica", "Glavna")));
	}

	@Test
	void entitiesSpreadOverFiles() {
		for(int i = 0; i < 10; i++)
			s.create("n" + i);
		List<Integer> ids = ids();
		assertEquals(10, ids.size());
		assertEquals(10, ids.get(9) - ids.get(0) + 1);
		// Ten entities spread across three files with at most four in each, such as 4, 4 and 2.
		assertEquals(3, dir.listFiles().length);
		for(File f : dir.listFiles())
			assertTrue(((YamlImpl) s).importYaml(f.getPath()).size() <= 4);
	}

	@Test
	void search() {
		s.create("marko", mapa("grad", "NS"), "adresa", mapa("ulica", "Glavna"));
		s.create("mirko", mapa("grad", "NS"));
		s.create("ana", mapa("grad", "BG"), "adresa", mapa("ulica", "Glavna"));
		Map<String, String> prazna = mapa();
		assertEquals(Arrays.asList("marko", "mirko"), names(s.search(mapa("grad", "NS"), prazna, "", prazna, prazna)));
		// The exact grad and the name prefix must both hold: mirko has grad NS but starts with mi.
		assertEquals(Arrays.asList("marko"), names(s.search(mapa("grad", "NS"), mapa("name", "ma"), "", prazna, prazna)));
		// Only the nested entity under adresa is tested, so ana passes despite grad BG.
		assertEquals(Arrays.asList("marko", "ana"), names(s.search(prazna, prazna, "adresa", mapa("ulica", "Glavna"), prazna)));
		// a nested entity is written without a name
		assertTrue(s.search(prazna, prazna, "adresa", prazna, mapa("name", "G")).isEmpty());
	}

	@Test
	void deleteById() {
		for(int i = 0; i < 6; i++)
			s.create("n" + i, mapa("broj", "" + i));
		List<Integer> ids = ids();
		// the last one stands in the second file
		assertTrue(s.delete(ids.get(5)));
		assertEquals(ids.subList(0, 5), ids());
		// A second delete of the same id finds nothing and returns false.
		assertFalse(s.delete(ids.get(5)));
	}

	@Test
	void deleteByNameAndValues() {
		s.create("ana", mapa("grad", "NS"));
		s.create("ana");
		s.create("bojan", mapa("grad", "BG"));
		s.create("ceca", mapa("grad", "BG"));
		s.create("dejan", mapa("grad", "NS"));
		s.create(50, null, mapa("broj", "21000"));
		assertEquals(0, s.delete("", mapa()));
		assertEquals(2, s.delete("ana", mapa()));
		// No entity is named x, yet bojan and ceca are removed for grad BG, so matching values
		// alone is enough to delete.
		assertEquals(2, s.delete("x", mapa("grad", "BG")));
		// A set is used because the order of what remains is not checked; the entity created with
		// id 50 keeps its null name.
		assertEquals(new HashSet<String>(Arrays.asList("dejan", null)), new HashSet<String>(names(s.read())));
	}

	@Test
	void importYaml() throws Exception {
		File f = new File(dir, "studenti.yaml");
		// Keys ID and Name in capitals still fill id and name; a scalar value becomes a property
		// and a mapping becomes a nested entity.
		Files.writeString(f.toPath(), "- ID: 1\n  Name: ana\n  grad: NS\n  adresa:\n    ulica: Glavna\n");
		List<Entity> entiteti = ((YamlImpl) s).importYaml(f.getPath());
		assertEquals(1, entiteti.size());
		assertEquals(1, entiteti.get(0).getId());
		assertEquals("ana", entiteti.get(0).getName());
		assertEquals(mapa("grad", "NS"), entiteti.get(0).getMapProperties());
		assertEquals(mapa("ulica", "Glavna"), entiteti.get(0).getMapEntityProperties().get("adresa").getMapProperties());
		assertTrue(((YamlImpl) s).importYaml(new File(dir, "nema.yaml").getPath()).isEmpty());
		// a file that does not parse to the end gives no part of itself
		Files.writeString(f.toPath(), "- id: 1\n  name: ana\n- id: 2\n  lista: [1, 2]\n");
		assertThrows(RuntimeException.class, () -> ((YamlImpl) s).importYaml(f.getPath()));
	}
}
