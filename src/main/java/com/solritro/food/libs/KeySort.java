/*
 * Declares one method that derives a key of type K from a value of type V.
 */
package com.solritro.food.libs;

public interface KeySort<K,V> {

    public K getKey(V value);
}
