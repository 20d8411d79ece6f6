/*
 * Tests the autocomplete index and its trie through their public calls. It checks ranking by
 * score, the result limit, the display form given at add time, and a round trip through a file.
 * The trie test counts prefix matches, and a word equal to the prefix counts as one.
 */
package com.fenvetra.textSearch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutocompleteTest {

	@TempDir
	Path dir;

	@Test
	void wordsWithPrefixComeByScoreDenormalizedAndSurviveSaveAndLoad() {
		Autocomplete ac = new Autocomplete();
		ac.addWord("casa", 3);
		ac.addWord("casablanca", "Casablanca", 7);
		ac.addWord("cat", 4);
		ac.addWord("hola", 5);

		// Scores 7, 4 and 3 set the order, and "casablanca" comes back as "Casablanca", the form
		// given to addWord.
		assertEquals(List.of("Casablanca", "cat", "casa"), ac.getWordsWithPrefix("ca"));
		assertEquals(List.of("Casablanca", "cat"), ac.getWordsWithPrefix("ca", 2));
		assertEquals(List.of(), ac.getWordsWithPrefix("x"));

		String file = dir.resolve("ac.ser").toString();
		assertEquals(true, ac.save(file));
		Autocomplete loaded = new Autocomplete();
		assertEquals(true, loaded.load(file));
		assertEquals(List.of("Casablanca", "casa"), loaded.getWordsWithPrefix("cas"));
		// A file that does not exist makes load return false instead of throwing.
		assertEquals(false, loaded.load(dir.resolve("missing").toString()));
	}

	@Test
	void trieListsEveryWordUnderThePrefixIncludingThePrefixItself() {
		Trie trie = new Trie();
		trie.addWord("casa", 3);
		trie.addWord("casablanca", 7);
		trie.addWord("hola", 5);
		// Both "casa" and "casablanca" match, so the prefix word itself is counted.
		assertEquals(2, trie.getStringsWithPrefix("casa").size());
		assertEquals(3, trie.getStrings().size());
		assertEquals(0, trie.getStringsWithPrefix("a").size());
	}
}
