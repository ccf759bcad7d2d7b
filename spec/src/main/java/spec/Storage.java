/*
 * Declares the calls an implementation provides: create overloads with or without an id, a
 * property map and one nested entity, then createNested, read, search, write and delete. The tests
 * expect the overloads that take an id to return false when that id is taken, and those without
 * one to assign the next automatic id.
 */
package spec;

import java.util.List;
import java.util.Map;

import model.Entity;

/**
 * A storage of entities in a directory; an implementation registers itself with StorageManager.
 */
public abstract class Storage {

	// the storage directory, set by StorageManager.getExporter
	protected String fileName;
	protected int entityPerFile = 5;
	// the next automatic id
	protected static int autoInc;

	public abstract void create(String name);

	public abstract boolean create(Integer id, String name);

	public abstract void create(String name, Map<String, String> mapa);

	public abstract boolean create(Integer id, String name, Map<String, String> mapa);

	public abstract void create(String name, String nestedName, Map<String, String> nestedMapa);

	public abstract boolean create(Integer id, String name, String nestedName, Map<String, String> nestedMapa);

	public abstract void create(String name, Map<String, String> mapa, String nestedName, Map<String, String> nestedMapa);

	public abstract boolean create(Integer id, String name, Map<String, String> mapa, String nestedName,
			Map<String, String> nestedMapa);

	public abstract boolean createNested(Integer id, String nestedName, Map<String, String> nestedMapa);

	public abstract List<Entity> read();

	/**
	 * correct holds exact values and startsWith holds prefixes for the entity; nestedName picks
	 * the nested entity that nestedCorrect and startsWithNested test, and the given conditions
	 * must all hold together.
	 */
	public abstract List<Entity> search(Map<String, String> correct, Map<String, String> startsWith, String nestedName,
			Map<String, String> nestedCorrect, Map<String, String> startsWithNested);

	public abstract void write(Entity e);

	public abstract boolean delete(Integer id);

	/**
	 * Returns how many entities were removed.
	 */
	public abstract int delete(String name, Map<String, String> values);
}
