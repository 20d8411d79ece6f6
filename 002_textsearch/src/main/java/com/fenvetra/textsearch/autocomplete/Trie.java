/*
 * A character trie in which each node keeps a child map keyed by the next character, a word-end
 * flag and the score of the word ending there. Adding recurses one character per level. A prefix
 * search walks the prefix down, then collects every word below, carrying the consumed characters
 * in toPrepend. Autocomplete serializes whole instances.
 */
package com.fenvetra.textsearch.autocomplete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Trie implements Serializable {

    private Map<Character, Trie> children; // null until needed
    private boolean eow;
    private int nodeScore;

    /**
     * Saved files carry this value, and changing it makes them fail to load.
     */
    private static final long serialVersionUID = 2L;

    /**
     * An empty word marks this node as a word end, and a repeated word overwrites its score.
     */
    public void addWord(String word, int score) {
        if (word.isEmpty()) {
            eow = true;
            nodeScore = score;
        } else {
            if (children == null)
                children = new HashMap<Character, Trie>();

            children.computeIfAbsent(word.charAt(0), k -> new Trie()).addWord(word.substring(1), score);
        }
    }

    public List<ScoredString> getStringsWithPrefix(String prefix) {
        return getStringsWithPrefix("", prefix);
    }

    /**
     * Example: searching "he" in a trie holding "hello" reaches the 'e' node with toPrepend "he",
     * then collects "hello" there. A missing character anywhere yields an empty list.
     */
    public List<ScoredString> getStringsWithPrefix(String toPrepend, String prefix) {
        if (prefix.isEmpty())
            return getStrings(toPrepend);
        if (children == null)
            return Collections.emptyList();

        Character c = prefix.charAt(0);
        if (!children.containsKey(c))
            return Collections.emptyList();

        return children.get(c).getStringsWithPrefix(toPrepend + c, prefix.substring(1));
    }

    public List<ScoredString> getStrings() {
        return getStrings("");
    }

    /**
     * Results come in HashMap iteration order, so callers must sort them.
     */
    private List<ScoredString> getStrings(String toPrepend) {
        List<ScoredString> list = new ArrayList<ScoredString>();

        if (eow)
            list.add(new ScoredString(toPrepend, nodeScore));
        if (children != null)
            for (Map.Entry<Character, Trie> entry : children.entrySet())
                list.addAll(entry.getValue().getStrings(toPrepend + entry.getKey()));

        return list;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("{");

        if (children != null) {
            for (Map.Entry<Character, Trie> entry : children.entrySet()) {
                str.append('"').append(entry.getKey()).append("\" -> ").append(entry.getValue()).append(", ");
            }
        }

        str.append("\"eow\" -> ").append(eow).append(", \"score\" -> ").append(nodeScore).append('}');

        return str.toString();
    }

    /**
     * Returns an immutable empty map for leaves, so callers can iterate without a null check.
     */
    public Map<Character, Trie> getChildren() {
        return children == null ? Collections.emptyMap() : children;
    }

    public boolean getEow() {
        return eow;
    }

    public int getNodeScore() {
        return nodeScore;
    }

}
