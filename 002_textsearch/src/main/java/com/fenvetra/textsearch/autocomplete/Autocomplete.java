/*
 * Stores words with integer scores in a Trie, plus a map from word to display text for words whose
 * display text differs. A prefix lookup walks the trie, sorts the matches, cuts them to the
 * requested count and swaps in display text. load and save read and write the map and then the
 * trie through Java serialization, so both must keep that order. exportAsExpr sends the same trie
 * over the kernel link as nested Association expressions, using the map to attach display text.
 */
package com.fenvetra.textsearch.autocomplete;

import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a list of strings and their scores. It allows for retrieving strings with a given prefix. It can also load
 * and save itself, and export itself as an expression over the kernel link.
 */
public class Autocomplete {

    /**
     * Holds only words whose display text differs from the word; lookups fall back to the word
     * itself.
     */
    private Map<String, String> normalizationMap = new HashMap<>();

    private Trie trie = new Trie();

    public void addWord(String word, int score) {
        trie.addWord(word, score);
    }

    /**
     * Example: addWord("cafe", "café", 5) stores "cafe" in the trie and maps it to "café", so a
     * lookup of "ca" returns "café". Adding the same word again replaces its score in the trie.
     */
    public void addWord(String word, String normalizedText, int score) {
        addWord(word, score);
        if (!word.equals(normalizedText))
            normalizationMap.put(word, normalizedText);
    }

    /**
     * An n of -1 returns every match, and so does an n larger than the match count; any other
     * negative n makes subList throw. Matches are ordered by ScoredString's natural ordering
     * before cutting.
     */
    public List<String> getWordsWithPrefix(String prefix, int n) {
        List<ScoredString> unsorted = trie.getStringsWithPrefix(prefix);
        Collections.sort(unsorted);

        if (n != -1 && n < unsorted.size())
            unsorted = unsorted.subList(0, n);

        List<String> words = new ArrayList<String>(unsorted.size());
        for (ScoredString s : unsorted) {
            String value = s.getValue();
            String normalizedText = normalizationMap.get(value);
            words.add(normalizedText == null ? value : normalizedText);
        }
        return words;
    }

    public List<String> getWordsWithPrefix(String prefix) {
        return getWordsWithPrefix(prefix, -1);
    }


    /**
     * On any failure, such as a missing file, a rejected class or a Trie whose serialVersionUID
     * differs, both fields are left null and false is returned.
     */
    public boolean load(String path) {
        try (   FileInputStream file = new FileInputStream(path);
                ObjectInputStream input = new ObjectInputStream(file) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(HashMap.class.getName())
                                && !name.equals(Trie.class.getName())
                                && !name.equals(Character.class.getName())
                                && !name.equals(String.class.getName()))
                            throw new InvalidClassException(name, "Unexpected class in autocomplete data");
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Unexpected proxy class in autocomplete data");
                    }
                };   ) {
            // Reads in the same order save writes: the map first, then the trie.
            normalizationMap = (Map<String, String>) input.readObject();
            trie = (Trie) input.readObject();
        } catch (Exception e) {
            trie = null;
            normalizationMap = null;
            return false;
        }

        return true;
    }

    public boolean save(String path) {
        try (   FileOutputStream file = new FileOutputStream(path);
                ObjectOutputStream out = new ObjectOutputStream(file);   ) {
            out.writeObject(normalizationMap);
            out.writeObject(trie);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * beginManual is called before any put; writeToLink then writes the whole trie from the root
     * with an empty prefix.
     */
    public void exportAsExpr() throws MathLinkException {
        KernelLink link = StdLink.getLink();
        link.beginManual();
        writeToLink(link, trie, "");
    }

    /**
     * Each node becomes an Association with one rule per child, plus, at a word end, a rule from
     * "" to the score, or to {score, display text} when the map has the word spelled so far.
     * Example with "help" (s1) and "hello" (s2): <|"hel" -> <|"p" -> <|"" -> s1|>, "lo" -> <|"" ->
     * s2|>|>|>.
     */
    private void writeToLink(KernelLink link, Trie t, String prefix) throws MathLinkException {
        Map<Character, Trie> children = t.getChildren();
        boolean eow = t.getEow();

        // The rule count is fixed before keys are collapsed, which is sound because collapsing
        // follows a single path and never changes how many children this node has.
        link.putFunction("Association", eow ? children.size() + 1 : children.size());

        if (eow) {
            link.putFunction("Rule", 2);
            link.put("");

            String normalizedText = normalizationMap.get(prefix);
            if (normalizedText == null) {
                link.put(t.getNodeScore());
            } else {
                link.putFunction("List", 2);
                link.put(t.getNodeScore());
                link.put(normalizedText);
            }
        }

        for (Map.Entry<Character, Trie> e : children.entrySet()) {
            StringBuilder key = new StringBuilder(String.valueOf(e.getKey()));
            Trie child = e.getValue();

            // Make the key as long as possible, :('Hello') instead of :('H','e','l','l','o')
            while (!child.getEow() && child.getChildren().size() == 1) {
                // The walk stops at a word end or a branch, so no score or sibling is skipped.
                e = child.getChildren().entrySet().iterator().next();
                key.append(e.getKey());
                child = e.getValue();
            }

            link.putFunction("Rule", 2);
            link.put(key.toString());
            // prefix + key rebuilds the full word, so the child can look up its display text.
            writeToLink(link, child, prefix + key);
        }
    }
}
