/*
 * Adds the java.util.Map view methods to SimpleMap's array storage: keySet, values and entrySet
 * come from one CollectionHelper created on first use, whose callbacks read and change this map
 * directly.
 */
package collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap<K, V> extends SimpleMap<K, V> implements Map<K, V> {

	CollectionHelper<K, V> collectionHelper;

	public ArrayMap() {
	}

	private CollectionHelper<K, V> getCollections() {
		if (collectionHelper == null) {
			// Created once and reused, so repeated calls to keySet, values or entrySet share one
			// helper.
			collectionHelper = new CollectionHelper<K, V>() {
				@Override
				protected void clearMap() {
					ArrayMap.this.clear();
				}
				// keys and values are stored interleaved, two slots per entry
				@Override
				protected Object colGet(int index, int offset) {
					// Index 3 with offset 1 reads array[7], the second slot of the fourth entry.
					return array[(index << 1) + offset];
				}
				@Override
				protected Map<K, V> colMap() {
					return ArrayMap.this;
				}
				@Override
				protected int colSize() {
					return size;
				}
				@Override
				protected int colIndexOfKey(Object key) {
					return indexOfKey(key);
				}
				@Override
				protected int colIndexOfValue(Object value) {
					return indexOfValue(value);
				}
				@Override
				protected void colPut(K key, V value) {
					put(key, value);
				}
				@Override
				protected void colRemoveAt(int offset) {
					removeAt(offset);
				}
				@Override
				protected V colSetValue(int offset, V value) {
					return setValueAt(offset, value);
				}
			};
		}
		return collectionHelper;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return getCollections().entrySet();
	}

	@Override
	public Set<K> keySet() {
		return getCollections().keySet();
	}

	public boolean containsAll(Collection<?> collection) {
		return CollectionHelper.containsAllIn(this, collection);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Reserves room for both sizes before inserting; keys already present are replaced by put,
		// so the final size can be below that figure.
		ensureCapacity(size + map.size());
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public Collection<V> values() {
		return getCollections().values();
	}

	public ArrayMap(int capacity) {
		super(capacity);
	}

	public ArrayMap(SimpleMap map) {
		super(map);
	}

}
