/*
 * Keeps entities as YAML lists spread over the plain files of the folder named by fileName, and
 * every operation lists that folder and reparses files through importYaml. Adding goes through
 * write, which appends one entity to a file with room or to a new file. createNested and both
 * delete overloads rebuild whole files by truncating them and writing YAML text by hand, in the
 * layout that importYaml parses back. Loading the class registers one instance with
 * StorageManager. Ids come either from the caller, checked across all files by checkForId, or from
 * the shared autoInc counter.
 */
package pack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import model.Entity;

import spec.Storage;
import spec.StorageManager;

public class YamlImpl extends Storage {

	
	private int br;
	private Boolean auto = true;
	   static {
	      // Class loading registers a fresh instance, so Class.forName on this class is enough to
	      // make it reachable through StorageManager; instances made later with new are not
	      // registered by this block.
	      StorageManager.registerExporter(new YamlImpl());
	   }

	public YamlImpl() { 
		br = 0;
	}
	
	/**
	 * Parses one file whose top level is a list of maps. A missing or empty file gives an empty
	 * list; on a parse or cast error the exception is printed and the entities built so far are
	 * dropped: the exception is thrown again, so that no caller rewrites the file from a part.
	 */
	public List<Entity> importYaml(String file) {
		List <Entity> entiteti = new ArrayList<Entity>();
		// File.length is zero both for an empty file and for one that does not exist, so both give
		// an empty list without parsing.
		if(new File(file).length() == 0) 
			return entiteti;
		try {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			om.findAndRegisterModules();
			
			// The whole file must be a YAML sequence of mappings; any other top level fails the
			// read and rejects the file.
			Map<String, Object>[] obj = om.readValue(new File(file), Map[].class);
			
			for(Map<String, Object> o : obj) {
				
				Entity e = new Entity();
				Entity e2;
				
				for(Map.Entry<String, Object> en : o.entrySet()) {
						
					// Keys id and name match in any case; id must be a YAML integer and name a
					// string, or the cast fails and the whole file is rejected.
					if(en.getKey().equalsIgnoreCase("id")) 
						e.setId((Integer)en.getValue());
					
					else if(en.getKey().equalsIgnoreCase("name"))
						e.setName((String)en.getValue());
					
					else if(!( en.getValue() instanceof String)) {
						System.out.println("ugnjezdeni");
						// Any value that is not a string, outside the id and name keys, is read as
						// a nested entity stored under its key.
						e2 = new Entity();
						// Jackson builds nested mappings as LinkedHashMap, a HashMap subclass, so
						// this cast holds for a nested block.
						HashMap  hashMap = (HashMap) en.getValue();
						for(Map.Entry<String, Object> o2 : (Set<Map.Entry<String, Object>>)hashMap.entrySet()) {
							// Null nested values, such as the "id: null" written for a nested
							// entity with no id, are skipped, leaving those fields unset.
							if(o2.getKey().equalsIgnoreCase("id") && (o2.getValue() != null ))
								e2.setId((Integer)o2.getValue());
							
							else if(o2.getKey().equalsIgnoreCase("name") && (o2.getValue() != null))
								e2.setName((String)o2.getValue());
							
							else if(o2.getValue() != null)
								e2.getMapProperties().put((String)o2.getKey(), (String)o2.getValue());
						}
						
						e.getMapEntityProperties().put((String)en.getKey(), e2);
						
					}
					else { e.getMapProperties().put((String)en.getKey(), (String)en.getValue());
							
					}
				}
				entiteti.add(e);
			}
			return entiteti;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Puts a property value in single quotes, doubling a quote inside it, so that a value such as
	 * 2001 reads back as a string. A null value stays null.
	 */
	private static String navodnici(String vrednost) {
		if(vrednost == null)
			return null;
		return "'" + vrednost.replace("'", "''") + "'";
	}
	
	/**
	 * Returns false as soon as id appears as a top-level or nested id in any non-empty plain file
	 * of the folder, true otherwise; a file that fails to parse is reported and skipped, so its
	 * ids are not checked.
	 */
	private boolean checkForId(int id) {
		// fileName must name an existing directory, since listFiles gives null otherwise.
		File[] files = new File(fileName).listFiles();
		for(File f : files) {
			if(!f.isDirectory() && f.length() != 0) {
				
				try {
					ObjectMapper om = new ObjectMapper(new YAMLFactory());
					om.findAndRegisterModules();
					
					Map<String, Object>[] obj = om.readValue(f, Map[].class);
					
					for(Map<String, Object> o : obj) {
						
						Entity e = new Entity();
						
						for(Map.Entry<String, Object> en : o.entrySet()) {
								
							if(en.getKey().equalsIgnoreCase("id")) {
								// Objects.equals compares boxed values, so a quoted id such as
								// '7', read as a String, does not match 7.
								if(Objects.equals(en.getValue(), id))
									return false;
							
							}
							else if(en.getValue() instanceof Map) {
								System.out.println("ugnjezdeni");
								 HashMap  hashMap = (HashMap) en.getValue();
									for(Map.Entry<String, Object> o2 : (Set<Map.Entry<String, Object>>)hashMap.entrySet()) {
										
										if(o2.getKey().equalsIgnoreCase("id") && (o2.getValue() != null )) {
											if((Integer)o2.getValue() == id)
												return false;
										}
										
									}
							}
							else { e.getMapProperties().put((String)en.getKey(), (String)en.getValue());
									
							}
						}
						
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return true;
	}
	
	public void create(String name) {
		Entity e = new Entity();
		e.setName(name);
			
		// Overloads without an id take the current value of the shared static autoInc and advance
		// it; unlike the id-taking overloads they do not call checkForId.
		e.setId(YamlImpl.autoInc++);
		write(e);
	}
	
	public boolean create(Integer id, String name) {
		// Returns false and writes nothing if checkForId finds id anywhere in the folder; id must
		// be non-null, because checkForId takes an int.
		if(!checkForId(id))
			return false;
		Entity e = new Entity();
		e.setId(id);
		e.setName(name);
	
		write(e);
		return true;
	}
	
	public void create(String name, Map<String, String> mapa) {
		Entity e = new Entity();
		e.setName(name);
		e.setId(YamlImpl.autoInc++);
		e.setMapProperties(mapa);
		write(e);
	}
	
	public boolean create(Integer id, String name, Map<String, String> mapa) {
		if(!checkForId(id))
			return false;
		Entity e = new Entity();
		e.setId(id);
		e.setName(name);
		e.setMapProperties(mapa);
		write(e);
		return true;
	}
	
	public void create(String name, String nestedName, Map<String, String> nestedMapa) {
		Entity e = new Entity();
		e.setName(name);
		e.setId(YamlImpl.autoInc++);
		// The nested entity carries only properties; its id and name stay unset and are written as
		// null.
		Entity nestedEntity = new Entity();
		nestedEntity.setMapProperties(nestedMapa);
		e.getMapEntityProperties().put(nestedName, nestedEntity);
		write(e);
	}
	
	public boolean create(Integer id, String name, String nestedName, Map<String, String> nestedMapa) {
		if(!checkForId(id))
			return false;
		Entity e = new Entity();
		e.setId(id);
		e.setName(name);
		Entity ne = new Entity();
		ne.setMapProperties(nestedMapa);
		e.getMapEntityProperties().put(nestedName, ne);
		write(e);
		return true;
	}
	
	public void create(String name, Map<String, String> mapa, String nestedName, Map<String, String> nestedMapa) {
		Entity e = new Entity();
		e.setId(YamlImpl.autoInc++);
		e.setName(name);
		e.setMapProperties(mapa);
		Entity ne = new Entity();
		ne.setMapProperties(nestedMapa);
		e.getMapEntityProperties().put(nestedName, ne);
		write(e);
	}
	
	public boolean create(Integer id, String name, Map<String, String> mapa, String nestedName, Map<String, String> nestedMapa){
		if(!checkForId(id))
			return false;
		Entity e = new Entity();
		e.setId(id);
		e.setName(name);
		e.setMapProperties(mapa);
		Entity ne = new Entity();
		ne.setMapProperties(nestedMapa);
		e.getMapEntityProperties().put(nestedName, ne);
		write(e);
		return true;
	}
	
	/**
	 * Finds the first file, in listFiles order, holding an entity with this id, attaches a nested
	 * entity with nestedMapa under nestedName, and rewrites that file's entities; returns false
	 * when no file holds the id.
	 */
	public boolean createNested(Integer id, String nestedName, Map<String, String> nestedMapa) {
		
		List <Entity> entiteti = new ArrayList<Entity>();
		File[] files = new File(fileName).listFiles();
		String putanja = "";
		for(File file : files) 
			if(!file.isDirectory()) {
				// entiteti holds only the current file's entities: it is cleared when the id is
				// not found there, so after the loop it is the found file's content.
				entiteti.addAll(importYaml(file.getAbsolutePath()));
				boolean nasao = false;
				for(Entity e : entiteti) {
					if(!Objects.equals(e.getId(), id))
						continue;
					Entity ug = new Entity();
					ug.setMapProperties(nestedMapa);
					e.getMapEntityProperties().put(nestedName, ug);
					nasao = true;
					putanja = file.getAbsolutePath();
					break;
				}
				if(nasao) 
					break;
				else 
					entiteti.clear();
		}
		if(putanja.equals(""))
			return false;
		
		//otvaranje novog filewritera na postojeci fajl i brisanje svega
				try {
					// Emptying the file makes it read as empty in write, so it counts as a file
					// with room; each entity is then placed by write's own rule, the last file
					// with room, which need not be this one.
					FileWriter fw = new FileWriter(new File(putanja));
					fw.write("");
					fw.close();
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}	
			
		//upisivanje u fajl
		for(Entity e : entiteti)
			write(e);
		return true;
	}
	
	/**
	 * Concatenates every plain file's entities in listFiles order; a file that fails to parse
	 * throws out of read.
	 */
	public List<Entity> read() {
		ArrayList<Entity> entiteti = new ArrayList<Entity>();
		File[] files = new File(fileName).listFiles();
		for(File f : files) 
			if(!f.isDirectory()){
				entiteti.addAll(importYaml(f.getAbsolutePath()));
			}
		// br starts at zero, so the first read switches auto off before the test below, and br
		// only moves inside that test.
		if(br == 0) 
			auto = false;
		if(auto) 
			autoInc = ++br;
		return entiteti;
	}
	
	/**
	 * Starts from a copy of every entity and removes each one that fails any filter, so filters
	 * combine with AND and empty maps impose nothing; every argument must be non-null, and
	 * nestedName "" turns the nested filters off.
	 */
	public List<Entity> search(Map<String, String> correct, Map<String, String> startsWith, String nestedName,Map<String, String> nestedCorrect, Map<String, String> startsWithNested) {
		List<Entity> entiteti = read();
		List<Entity> kopija = new ArrayList<Entity>();
		kopija.addAll(entiteti);
		for(Entity e : entiteti) {
			if(!correct.isEmpty()) {
				for(String polje : correct.keySet()) {
					if(polje.equals("id")) {
						// An id filter must be a decimal integer string, or parseInt throws; for
						// example {"id":"7"} keeps only entities whose id is 7.
						Integer id = Integer.parseInt(correct.get(polje));
						if(e.getId() != null) {
							if(!e.getId().equals(id))
								kopija.remove(e);
						}
						else 
							kopija.remove(e);
					}
					else if(polje.equals("name")) {
						if(e.getName() != null) {
							if(!e.getName().equals(correct.get(polje)))
								kopija.remove(e);
						}
						else
							kopija.remove(e);
					}
					else {
						// Other keys are matched against plain properties, and an entity lacking
						// the key is removed.
						if(e.getMapProperties().containsKey(polje)) {
							if(!correct.get(polje).equals(e.getMapProperties().get(polje)))
								kopija.remove(e);
						}
						else
							kopija.remove(e);
					}
						
				}
			}
			
			if(!startsWith.isEmpty()) {
				for(String polje : startsWith.keySet()) {
					if(polje.equals("name")) {
						if(e.getName() != null) {
							if(!e.getName().startsWith(startsWith.get(polje)))
								kopija.remove(e);
						}
						else
							kopija.remove(e);
					}
					else {
						if(e.getMapProperties().containsKey(polje)) {
							// With startsWith {"k":"ab"}, a value "abc" stays and "xab" goes.
							if(!e.getMapProperties().get(polje).startsWith(startsWith.get(polje)))
								kopija.remove(e);
						}
						else
							kopija.remove(e);
					}
				}
			}
			
			if(!nestedName.equals("")) {
				// Naming a nested key drops entities without that nested entity, even when both
				// nested maps are empty.
				if(e.getMapEntityProperties().containsKey(nestedName)) {
					Entity nested = e.getMapEntityProperties().get(nestedName);
					if(!nestedCorrect.isEmpty()) {
						for(String ugnjPolje : nestedCorrect.keySet()) {
							if(ugnjPolje.equals("id")) {
								Integer id = Integer.parseInt(nestedCorrect.get(ugnjPolje));
								if(nested.getId() != null) {
									if(!nested.getId().equals(id))
										kopija.remove(e);
								}
								else 
									kopija.remove(e);
							}
							else if(ugnjPolje.equals("name")) {
								if(nested.getName() != null) {
									if(!nested.getName().equals(nestedCorrect.get(ugnjPolje)))
										kopija.remove(e);
								}
								else
									kopija.remove(e);
							}
							else {
								if(nested.getMapProperties().containsKey(ugnjPolje)) {
									if(!nestedCorrect.get(ugnjPolje).equals(nested.getMapProperties().get(ugnjPolje)))
										kopija.remove(e);
								}
								else
									kopija.remove(e);
							}
						}
					}
					if(!startsWithNested.isEmpty()) {
						for(String ugnjPolje : startsWithNested.keySet()) {
							if(ugnjPolje.equals("name")){ 
								// A missing nested name removes the entity, as at the top level.
								if(nested.getName() == null || !nested.getName().startsWith(startsWithNested.get(ugnjPolje)))
									kopija.remove(e);
							}
							else {
								if(nested.getMapProperties().containsKey(ugnjPolje)) {
									if(!nested.getMapProperties().get(ugnjPolje).startsWith(startsWithNested.get(ugnjPolje)))
										kopija.remove(e);
								}
								else
									kopija.remove(e);
							}
						}
					}
				}
				else
					kopija.remove(e);
			}
		}
		return kopija;
	}
	
	/**
	 * Adds one entity by rewriting a whole file. The target is the last plain file that itself
	 * holds fewer than entityPerFile - 1 entities; for entityPerFile 5 that means fewer than 4.
	 * With none, a new file is made. Other files are not touched.
	 */
	public void write(Entity e) {
		
		try {
			   
			List<Entity> entiteti = new ArrayList<Entity>();
			String putanja = "";
			File[] files = new File(fileName).listFiles();
			System.out.println(files);
			for(File file : files) 
				if(!file.isDirectory()) {
					// Every file is parsed on each write, and a parse failure throws out of write
					// before any file is opened for writing.
					List<Entity> uFajlu = importYaml(file.getAbsolutePath());
					if(uFajlu.size() < (entityPerFile-1) )  { //provera dal se moze dodavati u neki fajl iz foldera
						putanja = file.getAbsolutePath();
						entiteti = uFajlu;
					}
				}
			
			
			File file = null;
			int i = 0;
			if(putanja.equals("")) { //provera da li se nasao fajl ili treba praviti novi
				// New files are named SKTest0, SKTest1 and so on, taking the lowest unused index,
				// joined with the platform's separator.
				putanja = fileName + File.separator + "SKTest" + i;
				file = new File(putanja);
				while(file.exists()) {
					i++;
					putanja = fileName + File.separator + "SKTest" + i;
					file = new File(putanja);
				}
				//ako se napravi novi fajl moramo eksplicitno da kreiramo
				file.createNewFile();
			}
			else {
				//inace je vec napravljen
				file = new File(putanja);
			}
			// The new entity goes last, after the target file's existing entities, and the whole
			// list is written back.
			entiteti.add(e);
			// FileWriter without append truncates the file, so everything to keep must already be
			// in entiteti.
			FileWriter fw = new FileWriter(file);
			fw.write("");
			for(Entity x : entiteti) { // upisivanje cele liste u fajl
				// Each item starts with "- id:", fields are indented two spaces and nested fields
				// three, property values quoted. Example: "- id: 7", "  name: x", "  k:", "   id: null".
				fw.append("-");
				// A null id or name is written as the word null, which YAML reads back as null.
				fw.append(" id: " + x.getId() + "\n");
				fw.append("  name: " + x.getName() + "\n" );
				if(x.getMapProperties()!=null && !x.getMapProperties().isEmpty())
				for(Map.Entry<String, String> en : x.getMapProperties().entrySet()) {
					fw.append("  " + en.getKey() + ": " + navodnici(en.getValue()) + "\n");
				}
				if(x.getMapEntityProperties() != null && !x.getMapEntityProperties().isEmpty()) {
					for(Map.Entry<String, Entity> en : x.getMapEntityProperties().entrySet()) {
						fw.append("  " + en.getKey() + ":\n");
						Entity temp = en.getValue();
						fw.append("   id: " + temp.getId() + "\n");
						fw.append("   name: " + temp.getName() + "\n");
						if(temp.getMapProperties() != null && !temp.getMapProperties().isEmpty()) {
							for(Map.Entry<String, String> tm : temp.getMapProperties().entrySet()) {
								fw.append("   " + tm.getKey() + ": " + navodnici(tm.getValue()) + "\n");
							}
						}
					}
				}
			}
			fw.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			// Rethrowing as unchecked makes the create methods fail instead of going on to report
			// success.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Rewrites each plain file without its entities whose id equals id; returns true if any was
	 * left out. A null id matches entities without one.
	 */
	public boolean delete(Integer id) {
		boolean ret = false;
		try {
			   
			File[] files = new File(fileName).listFiles();
			for(File f : files)
				System.out.println(f);
			for(File file : files) 
				if(!file.isDirectory()) {
					List<Entity> entiteti = importYaml(file.getAbsolutePath());
					// The file's entities are read into memory before FileWriter truncates it; a
					// file that fails to parse throws before truncation and, through the catch
					// below, stops the pass over later files.
					FileWriter fw = new FileWriter(file);
					fw.write("");
					for(Entity x : entiteti) { // upisivanje cele liste u fajl
						if(Objects.equals(x.getId(), id)) {
							ret = true;
							continue;
						}
						fw.append("-");
						fw.append(" id: " + x.getId() + "\n");
						fw.append("  name: " + x.getName() + "\n" );
						if(x.getMapProperties()!=null && !x.getMapProperties().isEmpty())
						for(Map.Entry<String, String> en : x.getMapProperties().entrySet()) {
							fw.append("  " + en.getKey() + ": " + navodnici(en.getValue()) + "\n");
						}
						if(x.getMapEntityProperties() != null && !x.getMapEntityProperties().isEmpty()) {
							for(Map.Entry<String, Entity> en : x.getMapEntityProperties().entrySet()) {
								fw.append("  " + en.getKey() + ":\n");
								Entity temp = en.getValue();
								fw.append("   id: " + temp.getId() + "\n");
								fw.append("   name: " + temp.getName() + "\n");
								if(temp.getMapProperties() != null && !temp.getMapProperties().isEmpty()) {
									for(Map.Entry<String, String> tm : temp.getMapProperties().entrySet()) {
										fw.append("   " + tm.getKey() + ": " + navodnici(tm.getValue()) + "\n");
									}
								}
							}
						}
					}
					fw.close();
				}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns how many entities were left out of the rewritten files. When values and the entity's
	 * properties are both non-empty, an entity goes only if some key and value pair matches,
	 * whatever its name; otherwise it goes if its name equals name.
	 */
	public int delete(String name, Map<String, String> values) {
		boolean ret1 = false, ret2 = false;
		int cnt = 0;
		try {
			   
			File[] files = new File(fileName).listFiles();
			for(File f : files)
				System.out.println(f);
			for(File file : files) 
				if(!file.isDirectory()) {
					List<Entity> entiteti = importYaml(file.getAbsolutePath());
					FileWriter fw = new FileWriter(file);
					fw.write("");
					for(Entity x : entiteti) { // upisivanje cele liste u fajl
						ret1 = false;
						ret2 = false;
						// ret1 marks a name match and ret2 a property match; both must end true
						// for the entity to be dropped.
						if(name.equals(x.getName())) {
					
							ret1 = true;
						}
						// With both maps non-empty, any equal key and value pair sets both flags,
						// overriding the name test; otherwise ret2 is set and the name alone
						// decides. With name "a" and values {k:v}, an entity named a with
						// properties {x:y} stays, one named a with none goes, one named b with k:
						// v goes.
						if(!x.getMapProperties().isEmpty() && !values.isEmpty()) {
							for(Map.Entry<String, String> en : x.getMapProperties().entrySet()) {
								for(Map.Entry<String, String> jj : values.entrySet()) {
									if(en.getKey().equals(jj.getKey()) && en.getValue().equals(jj.getValue())) {
										System.out.println("naso");
										ret2 = true;
										ret1 = true;
								
										// The break leaves only the inner loop; the outer loop
										// keeps scanning, but the flags stay set.
										break;
									}
								}
							}
						}
						else {
							ret2 = true;
						}
						// An empty name together with empty values deletes nothing.
						if(name.equals("") && values.isEmpty()) {
							System.out.println("emptiness");
							ret1 = false;
							ret2 = false;
						}
				
						if(ret2 && ret1) {
							System.out.println("Brise se: " + x.getName());
							// cnt counts dropped entities across all files.
							cnt++;
							continue;
						}
				
						fw.append("-");
						fw.append(" id: " + x.getId() + "\n");
						fw.append("  name: " + x.getName() + "\n" );
				
						if(x.getMapProperties()!=null && !x.getMapProperties().isEmpty())
						for(Map.Entry<String, String> en : x.getMapProperties().entrySet()) {
							fw.append("  " + en.getKey() + ": " + navodnici(en.getValue()) + "\n");
						}
				
						if(x.getMapEntityProperties() != null && !x.getMapEntityProperties().isEmpty()) {
							for(Map.Entry<String, Entity> en : x.getMapEntityProperties().entrySet()) {
								fw.append("  " + en.getKey() + ":\n");
								Entity temp = en.getValue();
								fw.append("   id: " + temp.getId() + "\n");
								fw.append("   name: " + temp.getName() + "\n");
								if(temp.getMapProperties() != null && !temp.getMapProperties().isEmpty()) {
									for(Map.Entry<String, String> tm : temp.getMapProperties().entrySet()) {
										fw.append("   " + tm.getKey() + ": " + navodnici(tm.getValue()) + "\n");
									}
								}
							}
						}
					}
					fw.close();
				}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return cnt;
	}
}
