/*
 * Offers ranked prefix completion on top of a Trie. Words are added with a score and optionally a
 * display form; a query collects every match, sorts by descending score, swaps in display forms
 * and cuts the list to the requested size. The display-form map and the trie are saved and loaded
 * together through Java serialization.
 */
package com.fenvetra.textSearch.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A utility class that allows a set of strings to be created and searched with a given prefix.
 */
public class Autocomplete
{
    /**
     * Maps a stored word to the string returned in results; a word with no entry is returned as
     * stored.
     */
    private Map<String, String> denormalizationMap = new HashMap<>();
    private Trie trie = new Trie();

    public void addWord(String word, int score)
    {
        trie.addWord(word, score);
    }

    public void addWord(String word, String denormalized, int score)
    {
        addWord(word, score);
        // Adding the same word again replaces its display form here and its score in the trie.
        denormalizationMap.put(word, denormalized);
    }

    public List<String> getWordsWithPrefix(String prefix, int n)
    {
        List<ScoredString> unsorted = trie.getStringsWithPrefix(prefix);
        // Ranking uses scores only, before display forms are swapped in; "casa" (3) and
        // "casablanca" (7) come back as casablanca, casa.
        Collections.sort(unsorted);

        List<String> sorted = new ArrayList<>(unsorted.size());
        for (ScoredString s : unsorted)
        {
            String value = s.getValue();
            if (denormalizationMap.containsKey(value))
                value = denormalizationMap.get(value);

            sorted.add(value);
        }

        // -1 means no limit. With n = 2 and five matches, only the two highest-scored remain, as a
        // subList view.
        if (n != -1 && n < sorted.size())
        {
            sorted = sorted.subList(0, n);
        }

        return sorted;
    }

    public List<String> getWordsWithPrefix(String prefix)
    {
        return getWordsWithPrefix(prefix, -1);
    }
    
    public boolean load(String path)
    {
        try (FileInputStream file = new FileInputStream(path);
             ObjectInputStream input = new ObjectInputStream(file))
        {
            // Objects are read in the order save writes them: the map first, then the trie.
            denormalizationMap = (Map<String, String>)input.readObject();
            trie = (Trie)input.readObject();
            return true;
        }
        catch (Exception e)
        {
            // On any failure, both fields are set to null and false is returned.
            trie = null;
            denormalizationMap = null;
            return false;
        }
    }

    public boolean save(String path)
    {
        try (FileOutputStream file = new FileOutputStream(path);
             ObjectOutputStream out = new ObjectOutputStream(file))
        {
            out.writeObject(denormalizationMap);
            out.writeObject(trie);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
