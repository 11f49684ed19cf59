// Stands in for the backend's database: named tables of org.json rows, kept in memory (one store per class loader).
package stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	private static final Map<String, Table> tables = new HashMap<>();

	/** The table of that name, made empty on first use. Callers hold the Store.class lock (handlers always do). */
	public static synchronized Table table(String name) {
		return tables.computeIfAbsent(name, k -> new Table());
	}

	static synchronized void clear() {
		tables.clear();
	}

	public static class Table {
		private final Map<Long, JSONObject> rows = new LinkedHashMap<>();
		private long nextId = 1;

		/** Stores the row under a new long "id" (1, 2, ...) and returns it. */
		public JSONObject insert(JSONObject row) {
			try {
				row.put("id", nextId);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			rows.put(nextId++, row);
			return row;
		}

		public JSONObject get(long id) {
			return rows.get(id);
		}

		public boolean delete(long id) {
			return rows.remove(id) != null;
		}

		/** All rows, oldest first (a copy: safe to delete while walking it). */
		public List<JSONObject> all() {
			return new ArrayList<>(rows.values());
		}

		public List<JSONObject> find(Predicate<JSONObject> p) {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject o : rows.values()) {
				if (p.test(o)) {
					l.add(o);
				}
			}
			return l;
		}

		/** Rows whose field equals the value (compared as text, so 5, 5L and "5" match). */
		public List<JSONObject> where(String key, Object value) {
			String v = String.valueOf(value);
			return find(o -> o.has(key) && v.equals(String.valueOf(o.opt(key))));
		}

		public JSONObject first(String key, Object value) {
			List<JSONObject> l = where(key, value);
			return l.isEmpty() ? null : l.get(0);
		}
	}
}
