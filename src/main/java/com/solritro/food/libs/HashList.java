/*
 * Groups values by a key that the KeySort computes from each value. The group keys sit in a list
 * for positional access, and the groups sit in a map from key to list. Group positions follow
 * first-insertion order until sortKeyComparator reorders the key list. The map itself is never
 * reordered, so every index lookup goes through the key list first.
 */
package com.solritro.food.libs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A list of groups: each value goes into the group of its key (KeySort gives the key), and the
 * groups keep the order of their keys.
 */
public class HashList<K,V> {

	private KeySort<K,V> keySort;
	private List<K> keyArr = new ArrayList<K>();
	private HashMap<K,List<V>> map = new HashMap<K,List<V>>();

	public HashList(KeySort<K,V> keySort){
		this.keySort = keySort;
	}

	/**
	 * Adds the value to the group of its key, opening the group when it is new.
	 */
	public boolean add(V value){
		K key = keySort.getKey(value);
		// A null list means the key is new: the key list and the map both get it here, so keyArr
		// never holds the same key twice.
		List<V> list = map.get(key);
		if(list == null){
			list = new ArrayList<V>();
			keyArr.add(key);
			map.put(key, list);
		}
		list.add(value);
		return true;
	}

	/** Orders the groups by their keys. */
	public void sortKeyComparator(Comparator<K> comparator){
		Collections.sort(keyArr, comparator);
	}

	public K getKeyIndex(int index){
		return keyArr.get(index);
	}

	public List<V> getValueListIndex(int index){
		return map.get(getKeyIndex(index));
	}

	public V getValueIndex(int groupIndex, int valueIndex){
		return getValueListIndex(groupIndex).get(valueIndex);
	}

	/** The group position of the key, or -1 when no group has it. */
	public int indexOfKey(K key){
		return keyArr.indexOf(key);
	}

	public int size(){
		return keyArr.size();
	}

	public void clear(){
		keyArr.clear();
		map.clear();
	}
}
