/*
 * Demonstrates the autocomplete Trie by adding four words with scores, printing the trie, then
 * printing the scored-string lists returned for all words and for several prefixes.
 */
package com.fenvetra.textsearch.autocomplete;

import java.util.List;

class Main {

    public static void main(String[] args) {
        Trie trie = new Trie();
        trie.addWord("hola", 5);
        trie.addWord("casa", 3);
        trie.addWord("cat", 4);
        trie.addWord("casablanca", 7);

        System.out.println("trie: " + trie);

        List<ScoredString> list = trie.getStrings();
        System.out.println("\nValues:");
        System.out.println(list);

        // None of the four added words begins with "a", so this query exercises a prefix with no
        // matches.
        list = trie.getStringsWithPrefix("a");
        System.out.println("\nValues with 'a':");
        System.out.println(list);

        list = trie.getStringsWithPrefix("cas");
        System.out.println("\nValues with 'cas':");
        System.out.println(list);

        list = trie.getStringsWithPrefix("casa");
        System.out.println("\nValues with 'casa':");
        System.out.println(list);

        list = trie.getStringsWithPrefix("casab");
        System.out.println("\nValues with 'casab':");
        System.out.println(list);

        // The empty prefix is a prefix of every added word, for comparison with getStrings above.
        list = trie.getStringsWithPrefix("");
        System.out.println("\nValues with '':");
        System.out.println(list);
    }
}
