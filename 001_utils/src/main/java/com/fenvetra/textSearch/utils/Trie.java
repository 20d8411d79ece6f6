/*
 * Stores words as paths of characters, with one node per character and a flag and score on the
 * node where a word ends. Insertion and prefix lookup both consume the string one character at a
 * time, recursing into the child keyed by that character. Lookup then collects every word below
 * the node it reached. A node's children map is created only on its first insert, so leaf nodes
 * keep it null.
 */
package com.fenvetra.textSearch.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that stores a set of strings and allows them to be searched
 * by prefix. Similar to a typical Trie data structure, except each node
 * can also store a score.
 */
public class Trie implements Serializable
{
    private HashMap<Character, Trie> children;
    /**
     * Marks that a word ends at this node; nodeScore is reported only when this is set.
     */
    private boolean eow;
    private int nodeScore;
    private static final long serialVersionUID = 2L;

    public Trie()
    {
    }

    public Trie(HashMap<Character, Trie> children, boolean eow, int nodeScore)
    {
        this.children = children;
        this.eow = eow;
        this.nodeScore = nodeScore;
    }

    public void addWord(String word, int score)
    {
        // An empty remainder means the word ends at this node, and adding the same word again
        // overwrites its score.
        if (word.length() == 0)
        {
            eow = true;
            nodeScore = score;
            return;
        }

        if (children == null)
        {
            children = new HashMap<Character, Trie>();
        }

        Character c = word.charAt(0);
        String remainder = word.substring(1);

        Trie subtrie;
        if (!children.containsKey(c))
        {
            subtrie = new Trie();
            children.put(c, subtrie);
        }
        else subtrie = children.get(c);

        subtrie.addWord(remainder, score);
    }

    public List<ScoredString> getStringsWithPrefix(String prefix)
    {
        return getStringsWithPrefix("", prefix);
    }

    /**
     * toPrepend accumulates the characters consumed so far, so results are whole words, not
     * suffixes. For "cas" over casa and casablanca, the walk reaches the node after 's' with
     * toPrepend "cas" and returns both.
     */
    public List<ScoredString> getStringsWithPrefix(String toPrepend, String prefix)
    {
        if (prefix.equals(""))
        {
            return getStrings(toPrepend);
        }
        
        // A missing child anywhere on the path means no stored word has this prefix, so the result
        // is an empty list.
        if (children == null) return new ArrayList<ScoredString>();

        Character c = prefix.charAt(0);
        String remainder = prefix.substring(1);

        if (!children.containsKey(c)) return new ArrayList<ScoredString>();
        return children.get(c).getStringsWithPrefix(toPrepend + c, remainder);
    }

    public List<ScoredString> getStrings()
    {
        return getStrings("");
    }

    /**
     * Results follow HashMap iteration order, not score order; Autocomplete sorts them afterwards.
     */
    private List<ScoredString> getStrings(String toPrepend)
    {
        List<ScoredString> list = new ArrayList<ScoredString>();

        if (eow)
        {
            list.add(new ScoredString(toPrepend, nodeScore));
        }

        if (children != null)
        {
            for (Map.Entry<Character, Trie> entry : children.entrySet())
            {
                // Each child's words are gathered with the child's key character appended to the
                // path built so far.
                Utils.addAll(entry.getValue().getStrings(toPrepend + entry.getKey()), list);
            }
        }

        return list;
    }

    public String toString()
    {
        String result = "";

        result += "{";

        if (children != null)
        {
            for (Map.Entry<Character, Trie> entry : children.entrySet())
            {
                result += "\"" + entry.getKey() + "\" -> " + entry.getValue() + ", ";
            }
        }

        result += "\"eow\" -> " + eow + ", \"score\" -> " + nodeScore + "}";

        return result;
    }

    public HashMap<Character, Trie> getChildren() { return children; }
    public boolean getEow() { return eow; }
    public int getNodeScore() { return nodeScore; }
}
