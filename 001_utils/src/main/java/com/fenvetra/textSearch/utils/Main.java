/*
 * Demonstrates the trie by inserting four scored words and printing its nested structure. It then
 * prints all stored words and the matches for several prefixes.
 */
package com.fenvetra.textSearch.utils;

import java.util.List;

class Main
{
    public static void main(String[] args)
    {
        System.out.println("Hello world!");

        Trie trie = new Trie();
        trie.addWord("hola", 5);
        trie.addWord("casa", 3);
        trie.addWord("cat", 4);
        trie.addWord("casablanca", 7);
        System.out.println("trie: " + trie);

        List<ScoredString> list = trie.getStrings();
        System.out.println("\nValues:");
        Utils.printScoredStrings(list);

        // No stored word starts with 'a', so this list is empty.
        list = trie.getStringsWithPrefix("a");
        System.out.println("\nValues with 'a':");
        Utils.printScoredStrings(list);

        list = trie.getStringsWithPrefix("cas");
        System.out.println("\nValues with 'cas':");
        Utils.printScoredStrings(list);

        list = trie.getStringsWithPrefix("casa");
        System.out.println("\nValues with 'casa':");
        Utils.printScoredStrings(list);

        // Only "casablanca" continues with 'b' after "casa".
        list = trie.getStringsWithPrefix("casab");
        System.out.println("\nValues with 'casab':");
        Utils.printScoredStrings(list);

        // An empty prefix matches every stored word, the same set getStrings returns.
        list = trie.getStringsWithPrefix("");
        System.out.println("\nValues with '':");
        Utils.printScoredStrings(list);
    }
}
