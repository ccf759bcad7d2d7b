/*
 * Keeps entities as YAML lists in the files of the directory named by the inherited fileName.
 * importYaml parses one file into Entity objects with at most one level of nesting; read
 * concatenates every file and search filters that result. Every change re-reads a file and
 * rewrites it whole: write appends to a file holding fewer than entityPerFile - 1 entities or to a
 * new SKTest file, the delete methods drop matching entities in place, and createNested rewrites
 * the file holding its target. The create overloads without an id take the inherited autoInc
 * counter, while those with an id first scan all files through checkForId and refuse a duplicate.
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
import java.util.Map.Entry;
import java.util.Objects;

import model.Entity;

import spec.Storage;
import spec.StorageManager;

public class YamlImpl extends Storage {
	private int readCount;

	public YamlImpl() {
		super();
		this.readCount = 0;
	}

	static {
		// Registers an instance with StorageManager once, when the class is initialized,
		// independent of any constructor call.
		StorageManager.registerExporter(new YamlImpl());
	}

	private Boolean auto = true;

	/**
	 * An empty file gives an empty list, since there is nothing to parse. On a parse or cast error
	 * the exception is printed and thrown again, so no caller rewrites the file from a part.
	 */
	public List<Entity> importYaml(String file) {
		ArrayList<Entity> entiteti = new ArrayList<Entity>();
		// A missing file also has length 0, so it too yields an empty list instead of an error.
		if(new File(file).length() == 0)
			return entiteti;
		try {
			
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			om.findAndRegisterModules();
			// The top level must be a YAML sequence; each item becomes a map from key to parsed
			// scalar or nested map, so unquoted numbers arrive as Integer and quoted values as
			// String.
			Map[] maps = om.readValue(new File(file), Map[].class);

			for (Map<String, Object> o : maps) {

				Entity e = new Entity();
				for (Entry<String, Object> en : o.entrySet()) {//postavljanje id, name i mapProperties
					
					if (en.getKey().equalsIgnoreCase("id")) {
						// The id key is matched case-insensitively; a value that is not an
						// Integer, such as a quoted '7', throws ClassCastException, which is
						// rethrown below.
						e.setId((Integer) en.getValue());
						continue;
					}

					if (en.getKey().equalsIgnoreCase("name")) {
						e.setName((String) en.getValue());
						continue;
					}

					// Any value that is not a String, numbers and null included, is taken as a
					// nested map; that is why write quotes every property value with navodnici,
					// since an unquoted 2001 would come back as Integer and fail the HashMap cast.
					if (!(en.getValue() instanceof String)) {
						
						System.out.println("ugnjezdeni");
						Entity nested = new Entity();
						
						//proveravanje za id i name u ugnjezdenim
						for (Entry<String, Object> nestedEntry : ((HashMap<String, Object>) en.getValue()).entrySet()) {
							if(nestedEntry.getKey().equalsIgnoreCase("id")) {
								// write prints a nested entity made without an id as id: null, so
								// null values are skipped here instead of cast.
								if(nestedEntry.getValue() != null)
									nested.setId((Integer) nestedEntry.getValue());
								continue;
							}
							
							if(nestedEntry.getKey().equalsIgnoreCase("name")) {
								if(nestedEntry.getValue() != null)
									nested.setName((String) nestedEntry.getValue());
								continue;
							}
							
							if(nestedEntry.getValue() != null)
								nested.getMapProperties().put(nestedEntry.getKey(), (String) nestedEntry.getValue());
						}
						// The nested entity is stored under its parent key, so one entity holds at
						// most one nested entity per key.
						e.getMapEntityProperties().put(en.getKey(), nested);
						
					} else 
						e.getMapProperties().put(en.getKey(), (String) en.getValue());
					
				}

				entiteti.add(e);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

		return entiteti;

	}

	/**
	 * Puts a property value in single quotes, doubling a quote inside it, so that a value such as
	 * 2001 reads back as a string. A null value stays null.
	 */
	private static String navodnici(String vrednost) {
		if (vrednost == null)
			return null;
		// For example, a'b becomes 'a''b', which YAML reads back as the string a'b.
		return "'" + vrednost.replace("'", "''") + "'";
	}

	/**
	 * Scans every non-empty file, at top level and one nested level; a file that fails to parse is
	 * printed and skipped, so an id inside it is not seen. Example: a file holding id: 3 with a
	 * nested id: 5 makes both 3 and 5 give false, while 4 gives true.
	 */
	private boolean checkForId(int id) {// True->nije pronadjen id koji zelimo da setujemo, mogu da ga u pravcu setujem
										// False-> nije nesto lepo! nasao je id!
		for (File f : new File(fileName).listFiles()) {
			if (f.isDirectory())
				continue;
			if (f.length() == 0)
				continue;
			try {
				ObjectMapper om = new ObjectMapper(new YAMLFactory());
				om.findAndRegisterModules();
				Map[] maps = om.readValue(f, Map[].class);

				for (Map<String, Object> o : maps) {
					Entity e = new Entity();

					for (Entry<String, Object> en : o.entrySet()) {
						if (en.getKey().equalsIgnoreCase("id")) {
							// Objects.equals boxes id to Integer, so only an Integer value
							// matches; a quoted id is a String and never matches.
							if (Objects.equals(en.getValue(), id))
								return false;
							continue;
						}

						if (en.getValue() instanceof Map) {
							System.out.println("ugnjezdeni");
							for (Entry<String, Object> o2 : ((HashMap<String, Object>) en.getValue()).entrySet()) {
								if (o2.getKey().equalsIgnoreCase("id")) {
									// Nested ids can be null as write prints them; the null check
									// keeps the unboxing below from throwing.
									if (o2.getValue() != null)
										if (((Integer) o2.getValue()) == id)
											return false;
									continue;
								}
							}
							continue;
						} else
							e.getMapProperties().put(en.getKey(), (String) en.getValue());
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		//True->nije pronadjen id koji zelimo da setujemo, mogu da ga u pravcu setujem
		return true;
	}

	@Override
	public void create(String name) {
		Entity e = new Entity();
		e.setName(name);
		// The post-increment hands out the current autoInc and advances it, with no duplicate scan
		// of the files.
		e.setId(autoInc++);

		write(e);

	}

	@Override
	public boolean create(Integer id, String name) {
		// Nothing is written when the id is already used anywhere in the directory; the false
		// result is the only signal.
		if (!checkForId(id))
			return false;
		Entity e = new Entity();
		e.setId(id);
		e.setName(name);
		write(e);
		return true;
	}

	@Override
	public void create(String name, Map<String, String> mapa) {
		Entity e = new Entity();
		e.setName(name);
		e.setId(autoInc++);
		e.setMapProperties(mapa);
		write(e);
	}

	@Override
	public boolean create(Integer id, String name, Map<String, String> mapa) {
		if (!checkForId(id))
			return false;
		Entity e = new Entity();
		e.setId(id);
		e.setName(name);
		e.setMapProperties(mapa);
		write(e);
		return true;
	}

	@Override
	public void create(String name, String nestedName, Map<String, String> nestedMapa) {

		Entity e = new Entity();
		e.setName(name);
		e.setId(autoInc++);
		Entity nestedEntity = new Entity();
		nestedEntity.setMapProperties(nestedMapa);
		e.getMapEntityProperties().put(nestedName, nestedEntity);
		write(e);

	}

	@Override
	public boolean create(Integer id, String name, String nestedName, Map<String, String> nestedMapa) {
		if (!checkForId(id))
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

	@Override
	public void create(String name, Map<String, String> mapa, String nestedName, Map<String, String> nestedMapa) {
		Entity e = new Entity();
		e.setId(autoInc++);
		e.setName(name);
		e.setMapProperties(mapa);
		Entity ne = new Entity();
		ne.setMapProperties(nestedMapa);
		e.getMapEntityProperties().put(nestedName, ne);
		write(e);
	}

	@Override
	public boolean create(Integer id, String name, Map<String, String> mapa, String nestedName,
			Map<String, String> nestedMapa) {
		if (!checkForId(id))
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
	 * Finds the first entity whose top-level id equals id, puts a new nested entity under
	 * nestedName (replacing one with that key), then empties that file and passes each of its
	 * entities back to write, which picks target files by its own rule. Returns false when no file
	 * holds the id; a parse error in importYaml propagates as a RuntimeException.
	 */
	@Override
	public boolean createNested(Integer id, String nestedName, Map<String, String> nestedMapa) {
		boolean nasao = false;
		List<Entity> entiteti = new ArrayList<Entity>();
		String putanja = "";
		// trazi entitet koji zelimo da dodamo ugnjezdeni entitet i upisuje gledan u
		// vektor entiteti
		for (File file : new File(fileName).listFiles()) {
			if (file.isDirectory())
				continue;

			// The list is cleared after each file without a match, so when the loop stops it holds
			// only the entities of the matching file.
			entiteti.addAll(importYaml(file.getAbsolutePath()));

			for (Entity e : entiteti) {

				if (Objects.equals(e.getId(), id)) {
					Entity ug = new Entity();
					ug.setMapProperties(nestedMapa);
					e.getMapEntityProperties().put(nestedName, ug);
					nasao = true;
					putanja = file.getAbsolutePath();
					break;
				}
			}
			if (nasao)
				break;
			else
				entiteti.clear();
		}

		// An empty path means no file held the id, and no file has been touched.
		if(putanja.equals(""))
			return false;

		try {
			// Opening the writer without append mode truncates the file; a failure here is only
			// printed and the rewrite below still runs.
			FileWriter fw = new FileWriter(new File(putanja));
			fw.write("");
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// write re-reads the directory for each entity, so the emptied file is a candidate again.
		for (Entity e : entiteti) {
			write(e);
		}

		return true;
	}

	/**
	 * Concatenates every non-directory file in the order listFiles returns, which the platform
	 * does not fix; fileName must name an existing directory, as listFiles returns null otherwise.
	 */
	@Override
	public List<Entity> read() {
		ArrayList<Entity> entiteti = new ArrayList<Entity>();

		for (File f : new File(fileName).listFiles()) {
			if (f.isDirectory())
				continue;
			entiteti.addAll(importYaml(f.getAbsolutePath()));
		}

		if (readCount == 0) {
			auto = false;
		}

		if (auto)
			autoInc = ++readCount;

		return entiteti;
	}

	/**
	 * Removes an entity from the copy for each criterion it fails; removing one already removed
	 * changes nothing. All four maps and nestedName must be non-null, and an empty map or empty
	 * nestedName turns that check off. Example: correct {name: Box} with startsWith {color: re}
	 * keeps an entity named Box whose color is red and drops one whose color is blue or missing.
	 */
	@Override
	public List<Entity> search(Map<String, String> correct, Map<String, String> startsWith, String nestedName,
			Map<String, String> nestedCorrect, Map<String, String> startsWithNested) {


		List<Entity> entiteti = read();
		List<Entity> kopija = new ArrayList<>();
		// Filtering a separate copy lets the loop walk entiteti without changing the list it
		// iterates.
		kopija.addAll(entiteti);

		for (Entity e : entiteti) {
			
			/************proveravanje correct-a*****************************/
			if(!correct.isEmpty()) {
				for (String polje : correct.keySet()) {
					if (polje.equals("id")) {
						// A non-numeric id criterion throws NumberFormatException out of search.
						Integer id = Integer.parseInt(correct.get(polje));
						if(!(e.getId() == null)) {
							if(!e.getId().equals(id))
								kopija.remove(e);
						} else
							kopija.remove(e);
						continue;
						
						
					}
	
					if (polje.equals("name")) {//======name
						if(!(e.getName() == null)) {
							if (!e.getName().equals(correct.get(polje)))
								kopija.remove(e);
						} else
							kopija.remove(e);
						continue;
					}
	
					// Any other key must exist among the properties with an equal value; a key the
					// entity lacks removes it at the next step.
					if (e.getMapProperties().containsKey(polje)) {
						if (!correct.get(polje).equals(e.getMapProperties().get(polje)))
							kopija.remove(e);
						continue;
	
					}
					kopija.remove(e);
				}
			}
			/*****************proveravanje starts with******************************/
			
			if(!startsWith.isEmpty()) {
				// startsWith has no id case, so an id key is looked up among the properties like
				// any other.
				for (String polje : startsWith.keySet()) {
					if (polje.equals("name")) {//name=nam
						if(!(e.getName() == null)) {
							if(!(e.getName().startsWith(startsWith.get(polje))))
								kopija.remove(e);
						}else
							kopija.remove(e);
						continue;
					}
					
					if(e.getMapProperties().containsKey(polje)) {
						if(e.getMapProperties().get(polje).startsWith(startsWith.get(polje)))
							continue;
						kopija.remove(e);
						continue;
					}
					
					kopija.remove(e);
					
				}
			}
			/***************proveravanje ugnjezdenih*******************************/
				
			if (!nestedName.equals("")) {
				if(e.getMapEntityProperties().containsKey(nestedName)) {
				/********proveravanje correct-a****************************/
					Entity nested = e.getMapEntityProperties().get(nestedName);
					if (!nestedCorrect.isEmpty()) {
						for (String ugnjPolje : nestedCorrect.keySet()) {
						
							
							if (ugnjPolje.equals("id")) {
								Integer id = Integer.parseInt(nestedCorrect.get(ugnjPolje));
								if(!(nested.getId() == null)) {
									if(!nested.getId().equals(id))
										kopija.remove(e);
								} else
									kopija.remove(e);
								continue;
								
								
							}
			
							if (ugnjPolje.equals("name")) {
								if(!(nested.getName() == null)) {
									if (!nested.getName().equals(nestedCorrect.get(ugnjPolje)))
										kopija.remove(e);
								} else
									kopija.remove(e);
								continue;
							}
			
							if (nested.getMapProperties().containsKey(ugnjPolje)) {
								if (!nestedCorrect.get(ugnjPolje).equals(nested.getMapProperties().get(ugnjPolje)))
									kopija.remove(e);
								continue;
			
							}
							kopija.remove(e);
						
						
						}
					}
					/************proveravanje starts with************************/
					
					if (!startsWithNested.isEmpty()) {
						for (String ugnjPolje : startsWithNested.keySet()) {
							if (ugnjPolje.equals("name")) {
								// A null nested name fails the prefix test instead of throwing.
								if (nested.getName() == null || !nested.getName().startsWith(startsWithNested.get(ugnjPolje)))
									kopija.remove(e);
								continue;
							} 
							
							if (nested.getMapProperties().containsKey(ugnjPolje)) {
								if (!nested.getMapProperties().get(ugnjPolje).startsWith(startsWithNested.get(ugnjPolje)))
									kopija.remove(e);
								continue;
							}
							
							kopija.remove(e);
							
						}
					}
					
				} else {
					kopija.remove(e);
				}
			}
		}
		
		return kopija;
	}

	/**
	 * Rewrites a whole file to add one entity. Example with entityPerFile 5: files holding 4, 2
	 * and 3 entities in listing order select the file with 3, which then holds 4; if no file holds
	 * fewer than 4, a new file is made.
	 */
	@Override
	public void write(Entity e) {
			try {
				List<Entity> entiteti = new ArrayList<Entity>();
				String putanja = "";
				int i = 0;
	
				File[] files = new File(fileName).listFiles();
				System.out.println(files);
				for (File file : files) {
					if (file.isDirectory())
						continue;

					// importYaml rethrows on a malformed file, so one unreadable file in the
					// directory makes every write fail.
					List<Entity> uFajlu = importYaml(file.getAbsolutePath());

					// Only the file's own entities count: the last file holding fewer than
					// entityPerFile - 1 is chosen, and only it is rewritten.
					if (uFajlu.size() < entityPerFile - 1) {
						putanja = file.getAbsolutePath();
						entiteti = uFajlu;
					}

				}
				
				File fajl;
				
				// A new file is named SKTest followed by the smallest number not yet taken,
				// starting at 0.
				if (putanja.equals("")) {
					putanja = fileName + File.separator + "SKTest" + i;
					fajl = new File(putanja);

					while (fajl.exists()) {
						i++;
						putanja = fileName + File.separator + "SKTest" + i;
						fajl = new File(putanja);
					}
					fajl.createNewFile();
				} else
					fajl = new File(putanja);
	
				// The new entity goes last, after those already in the chosen file.
				entiteti.add(e);
	
				// Opening without append mode truncates the file, so the whole list is written
				// again.
				FileWriter fw = new FileWriter(fajl);
				fw.write("");
	
				for (Entity x : entiteti) {
	
					fw.append("-");
					// id and name are written unquoted, so a name must read back as a YAML string
					// for importYaml's cast to succeed; property values are quoted by navodnici.
					fw.append(" id: " + x.getId() + "\n");
					fw.append("  name: " + x.getName() + "\n");
	
					if (x.getMapProperties() != null || !x.getMapProperties().isEmpty()) {
						for (Entry<String, String> en : x.getMapProperties().entrySet()) {
							fw.append("  " + en.getKey() + ": " + navodnici(en.getValue()) + "\n");
						}
					}
	
					if (x.getMapEntityProperties() != null || !x.getMapEntityProperties().isEmpty()) {
						for (Entry<String, Entity> en : x.getMapEntityProperties().entrySet()) {
							// A nested entity is a key line followed by its id, name and
							// properties indented three spaces, the one level of nesting
							// importYaml reads back.
							fw.append("  " + en.getKey() + ":\n");
	
							Entity temp = en.getValue();
	
							fw.append("   id: " + temp.getId() + "\n");
							fw.append("   name: " + temp.getName() + "\n");
	
							if (temp.getMapProperties() != null || !temp.getMapProperties().isEmpty()) {
								for (Entry<String, String> tm : temp.getMapProperties().entrySet()) {
									fw.append("   " + tm.getKey() + ": " + navodnici(tm.getValue()) + "\n");
								}
							}
	
						}
					}
	
				}
				fw.close();
	
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}

	/**
	 * Rewrites every file, leaving out each entity whose top-level id equals id; nested ids are
	 * not checked, and the result is true if any entity was left out. Each file is parsed before
	 * its writer opens, so a parse error stops before that file is emptied, while files already
	 * rewritten stay rewritten.
	 */
	@Override
	public boolean delete(Integer id) {
		boolean ret = false;
		try {
			File[] files = new File(fileName).listFiles();
			for (File f : files) {
				System.out.println(f);
			}

			for (File file : files) {
				if (file.isDirectory())
					continue;

				List<Entity> entiteti = importYaml(file.getAbsolutePath());
				FileWriter fw = new FileWriter(file);
				fw.write("");

				for (Entity x : entiteti) {

					if (Objects.equals(x.getId(), id)) {
						ret = true;
						continue;
					}

					fw.append("-");
					fw.append(" id: " + x.getId() + "\n");
					fw.append("  name: " + x.getName() + "\n");

					if (x.getMapProperties() != null || !x.getMapProperties().isEmpty()) {
						for (Entry<String, String> en : x.getMapProperties().entrySet()) {
							fw.append("  " + en.getKey() + ": " + navodnici(en.getValue()) + "\n");
						}
					}

					if (x.getMapEntityProperties() != null || !x.getMapEntityProperties().isEmpty()) {
						for (Entry<String, Entity> en : x.getMapEntityProperties().entrySet()) {
							fw.append("  " + en.getKey() + ":\n");

							Entity temp = en.getValue();

							fw.append("   id: " + temp.getId() + "\n");
							fw.append("   name: " + temp.getName() + "\n");

							if (temp.getMapProperties() != null || !temp.getMapProperties().isEmpty()) {
								for (Entry<String, String> tm : temp.getMapProperties().entrySet()) {
									fw.append("   " + tm.getKey() + ": " + navodnici(tm.getValue()) + "\n");
								}
							}

						}
					}

				}
				fw.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;

	}

	/**
	 * Returns how many entities were left out across all files. One is left out when one of its
	 * property pairs equals a pair in values, or when its name equals name and it has no
	 * properties or values is empty. Example: values {color: red} removes every entity colored
	 * red; a matching name with color blue is kept. An empty name with empty values removes
	 * nothing.
	 */
	@Override
	public int delete(String name, Map<String, String> values) {
		boolean ret1 = false, ret2 =false;
		int cnt = 0;
		try {
			File[] files = new File(fileName).listFiles();
			for (File f : files) {
				System.out.println(f);
			}

			for (File file : files) {
				if (file.isDirectory())
					continue;

				List<Entity> entiteti = importYaml(file.getAbsolutePath());
				FileWriter fw = new FileWriter(file);
				fw.write("");

				for (Entity x : entiteti) {
					// Both flags are reset per entity so one entity's match does not carry to the
					// next.
					ret1 =false;
					ret2 = false;
				
					// name must be non-null, since equals is called on it.
					if (name.equals(x.getName()))
						ret1 = true;
				
				
					if(!x.getMapProperties().isEmpty() && !values.isEmpty()) {
						for(Entry<String, String> en : x.getMapProperties().entrySet()) {
							for(Entry<String, String> jj: values.entrySet()) {
								if (en.getKey().equals(jj.getKey()) && en.getValue().equals(jj.getValue())) {
									System.out.println("naso");
									ret2 = true;
									ret1 = true;
									break;
								}
							}
						}
					} else {
						ret2 = true;
					}
				
					if(name.equals("") && values.isEmpty()) {
						System.out.println("emptiness");			
						ret1 = false;
						ret2 = false;
					}
				

					if (ret2 && ret1) {
						System.out.println("Brise se: " + x.getName());
						cnt++;
						continue;
					}

					fw.append("-");
					fw.append(" id: " + x.getId() + "\n");
					fw.append("  name: " + x.getName() + "\n");

					if (x.getMapProperties() != null || !x.getMapProperties().isEmpty()) {
						for (Entry<String, String> en : x.getMapProperties().entrySet()) {
							fw.append("  " + en.getKey() + ": " + navodnici(en.getValue()) + "\n");
						}
					}

					if (x.getMapEntityProperties() != null || !x.getMapEntityProperties().isEmpty()) {
						for (Entry<String, Entity> en : x.getMapEntityProperties().entrySet()) {
							fw.append("  " + en.getKey() + ":\n");

							Entity temp = en.getValue();

							fw.append("   id: " + temp.getId() + "\n");
							fw.append("   name: " + temp.getName() + "\n");

							if (temp.getMapProperties() != null || !temp.getMapProperties().isEmpty()) {
								for (Entry<String, String> tm : temp.getMapProperties().entrySet()) {
									fw.append("   " + tm.getKey() + ": " + navodnici(tm.getValue()) + "\n");
								}
							}

						}
					}

				}
				fw.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cnt;
	}
	
}
