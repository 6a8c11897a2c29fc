/*
 * Strategy that extracts a key of type K from a value.
 */
package com.ralrito.crm.util.map.sort;

public interface KeySort<K, V> {
	public K getKey(V v);
}
