/*
 * Maps string ids to values through a character trie whose nodes have up to 37 children, one for
 * each digit, the underscore and each lowercase letter. put and get walk the key one character per
 * level from the root via insertNode or findNode, and the value at the node reached is the entry,
 * with null meaning no entry. The size field counts nodes holding a value and is kept in step by
 * put, putAll, remove and clear.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This class holds handy methods to verify string-ids, a feature to save and compare ids (available)
 * and a method to validate an id.
 */
public class IdValidator<T> implements Map<String, T> {

    private TrieNode<T> root = new TrieNode<>();
    private int size;

    @Override
    public void clear(){
        this.root.reset();
        this.size = 0;
    }

    @Override
    public boolean containsKey(Object key){
        // The cast throws ClassCastException for a non-String key; a path ending at a node without
        // a value counts as absent.
        final TrieNode<T> node = this.findNode((String) key, this.root, 0);

        return node != null && node.value != null;
    }

    @Override
    @Deprecated
    public boolean containsValue(Object value){
        return false;
    }

    /**
     * Returns null, as keySet and values do; no entry view is built over the trie.
     */
    @Override
    @Deprecated
    @Nullable
    public Set<Entry<String, T>> entrySet(){
        return null;
    }

    @Override
    @Nullable
    public T get(Object key){
        final TrieNode<T> node = this.findNode((String) key, this.root, 0);

        return node != null ? node.value : null;
    }

    @Override
    public boolean isEmpty(){
        return this.size == 0;
    }

    @Override
    @Deprecated
    public Set<String> keySet(){
        return null;
    }

    @Override
    @Nullable
    public T put(String key, T value){
        // Nulls are refused because a null value is how a node marks that it holds no entry.
        if (value == null)
            throw new NullPointerException("Value can not be null");

        final TrieNode<T> node = this.insertNode(key, this.root, 0);
        final Object old = node.value;

        node.value = value;

        // Size grows only when the node held no value, so replacing a value keeps the count; the
        // returned old value is null for a new key.
        if (old == null)
            this.size++;

        return (T) old;
    }

    @Override
    public void putAll(Map<? extends String, ? extends T> m){
        m.entrySet().forEach(e -> {
            final T value = e.getValue();
            if (value == null)
                throw new NullPointerException("Value can not be null");

            final TrieNode<T> node = this.insertNode(e.getKey(), this.root, 0);

            if (node.value == null)
                this.size++;

            node.value = value;
        });
    }

    @Override
    @Nullable
    public T remove(Object key){
        final TrieNode<T> node = this.findNode((String) key, this.root, 0);
        if (node == null)
            return null;

        final Object value = node.value;
        // Only the value is cleared; the nodes on the path stay for later inserts. An absent key
        // returns null and leaves size unchanged.
        node.value = null;

        if (value != null)
            this.size--;

        return (T) value;
    }

    @Override
    public int size(){
        return this.size;
    }

    @Override
    @Deprecated
    @Nullable
    public Collection<T> values(){
        return null;
    }

    @Nullable
    private TrieNode<T> findNode(String id, TrieNode<T> node, int index){
        // The index reaching the key length means every character matched; an empty key therefore
        // resolves to the root.
        if (index >= id.length())
            return node;

        final TrieNode<T> child = node.getChild(id.charAt(index));
        if (child == null)
            return null;

        return this.findNode(id, child, index + 1);
    }

    private TrieNode<T> insertNode(String id, TrieNode<T> node, int index) {
        // End of word
        if (index >= id.length())
            return node;

        final TrieNode<T> child = node.getOrCreateChild(id.charAt(index));

        return this.insertNode(id, child, index + 1);
    }

    /**
     * Check for validity if a key is valid.
     * <p>
     * Valid means that it contains only numbers, lowercase letters or underscore
     *
     * @param key The key to check
     * @return {@code true} if the key is valid
     */
    public static boolean isValidKey(String key){
        // Zero or more of these characters, so the empty string is valid too; indexOf only lays
        // out slots for these characters.
        return key.matches("^([a-z_0-9])*$");
    }

    /**
     * TrieNode is the container part of the Trie Tree
     */
    private static class TrieNode<T> {
        public T value;
        private TrieNode[] children = null;

        @Nullable
        public TrieNode<T> getChild(char chr){
            if (this.children == null)
                return null;

            return this.children[indexOf(chr)];
        }

        public TrieNode<T> getOrCreateChild(char chr){
            if (this.children == null)
                this.children = new TrieNode[37];

            final int index = indexOf(chr);
            final TrieNode child  = this.children[index];
            if (child == null)
                return this.children[index] = new TrieNode();

            return child;
        }

        public void reset(){
            this.value = null;
            this.children = null;
        }

        // digits map to 0-9, underscore to 10 and lowercase letters to 11-36
        private static int indexOf(char chr){
            // Worked: '7' gives 7; '_' is 95, minus 48 gives 47, mapped to 10; 'a' is 97, giving
            // 49, minus 38 is 11; 'z' gives 74, minus 38 is 36.
            int index = chr - '0';

            if (index == 47)
                index = 10;
            else if (index >= 48)
                index = index - 38;

            return index;
        }
    }
}
