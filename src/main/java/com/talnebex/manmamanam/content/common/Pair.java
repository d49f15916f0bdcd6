/*
 * The key is fixed after construction and only the value can be replaced; of is a shorthand for
 * the constructor.
 */
package com.talnebex.manmamanam.content.common;

/**
 * A mutable key and value.
 */
public class Pair<K, V> {
    private K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> of(K key, V value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
