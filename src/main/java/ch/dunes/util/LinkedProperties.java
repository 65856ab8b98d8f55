package ch.dunes.util;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep their keys in insertion order, so that load() then store() writes the keys back in the
 * order of the file.
 */
public class LinkedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private final Set<Object> orderedKeys = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		// Putting an existing key again keeps its first position, because the LinkedHashSet
		// ignores the repeated add.
		orderedKeys.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		orderedKeys.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		orderedKeys.clear();
		super.clear();
	}

	@Override
	public Set<Object> keySet() {
		// Returns a copy, so removing from the returned set leaves the properties unchanged.
		return new LinkedHashSet<Object>(orderedKeys);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
		for (Object key : orderedKeys) {
			// Entries are snapshots; setValue on them does not write back into the properties.
			entries.add(new AbstractMap.SimpleEntry<Object, Object>(key, get(key)));
		}
		return entries;
	}
}
