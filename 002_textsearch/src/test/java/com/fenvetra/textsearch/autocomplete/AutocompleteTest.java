/*
 * Checks the Autocomplete word store: ranked prefix lookup, saving and loading through Java
 * serialization, export of its trie over the link, and the demo program's printed output. The
 * words helper stores hello with weight 1, help with weight 3 under the text Help, and hat with
 * weight 2.
 */
package com.fenvetra.textsearch.autocomplete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprLink;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.textsearch.WLParser;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutocompleteTest {

	@TempDir
	Path dir;

	private static Autocomplete words() {
		Autocomplete ac = new Autocomplete();
		ac.addWord("hello", 1);
		ac.addWord("help", "Help", 3);
		ac.addWord("hat", 2);
		return ac;
	}

	@Test
	void wordsWithPrefixComeBestFirstWithNormalizedTextAndSurviveSaveAndLoad() throws Exception {
		Autocomplete ac = words();
		// Higher weights come first, Help 3, hat 2, hello 1, and help is listed by its given text.
		assertEquals(List.of("Help", "hat", "hello"), ac.getWordsWithPrefix("h"));
		// The second argument caps the count; 5 is more than the two matches for hel.
		assertEquals(List.of("Help", "hello"), ac.getWordsWithPrefix("hel", 5));
		assertEquals(List.of("Help"), ac.getWordsWithPrefix("h", 1));
		// A prefix with no match gives an empty list.
		assertEquals(List.of(), ac.getWordsWithPrefix("x"));

		String file = dir.resolve("ac.bin").toString();
		// save reports success with true, and the loaded copy answers the empty prefix with every
		// word in the same order.
		assertTrue(ac.save(file));
		Autocomplete loaded = new Autocomplete();
		assertTrue(loaded.load(file));
		assertEquals(List.of("Help", "hat", "hello"), loaded.getWordsWithPrefix(""));
	}

	@Test
	void loadRefusesMissingFilesAndForeignClasses() throws Exception {
		// A missing file makes load return false rather than throw.
		assertFalse(new Autocomplete().load(dir.resolve("none.bin").toString()));
		Path foreign = dir.resolve("foreign.bin");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign.toFile()))) {
			// Would load whole but for the foreign value in the map.
			HashMap<String, Object> map = new HashMap<>();
			map.put("hat", new ArrayList<String>());
			out.writeObject(map);
			out.writeObject(new Trie());
		}
		// load reports the refused file with false instead of throwing.
		assertFalse(new Autocomplete().load(foreign.toString()));
		// Saving into a directory that does not exist also returns false.
		assertFalse(new Autocomplete().save(dir.resolve("no/such/dir.bin").toString()));
	}

	/** Children go out in hash order, so the test compares associations with their keys sorted. */
	private static Expr sortKeys(Expr e) {
		// Only associations are rebuilt; any other expression, such as a leaf value, is returned
		// unchanged.
		if (!e.head().equals(new Expr(Expr.SYMBOL, "Association"))) {
			return e;
		}
		Expr[] rules = e.args().clone();
		for (int i = 0; i < rules.length; i++) {
			// Each rule keeps its key and has its value sorted in turn, so nested levels are
			// ordered too.
			rules[i] = new Expr(rules[i].head(), new Expr[] {rules[i].part(1), sortKeys(rules[i].part(2))});
		}
		Arrays.sort(rules, Comparator.comparing(r -> r.part(1).toString()));
		return new Expr(e.head(), rules);
	}

	@Test
	void exportSendsTheTrieAsNestedAssociationsWithMergedKeys() throws Exception {
		ExprLink link = new ExprLink();
		// The export goes to whichever link StdLink holds, so the test installs its own and clears
		// it in finally.
		StdLink.setLink(link);
		try {
			words().exportAsExpr();
			// Shared letters become one edge: hello and help share el, then split into lo and p.
			// An empty key marks the end of a word and holds its weight, or a list of the weight
			// and the text when the text was given separately.
			assertEquals(WLParser.parse("<|\"h\" -> <|\"at\" -> <|\"\" -> 2|>, "
					+ "\"el\" -> <|\"lo\" -> <|\"\" -> 1|>, \"p\" -> <|\"\" -> {3, \"Help\"}|>|>|>|>"),
					sortKeys(link.takeExpr()));
		} finally {
			StdLink.setLink(null);
		}
	}

	@Test
	void demoPrintsTheWordsOfEachPrefix() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The demo writes to System.out, so its output is captured in a buffer, and the old stream
		// is restored in finally.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Blank lines separate the seven printed sections; \R matches any line ending.
		String[] parts = bytes.toString("UTF-8").split("\\R\\R");
		assertEquals(7, parts.length);
		assertTrue(parts[0].startsWith("trie: {"));
		// Each colon followed by a digit marks one entry, so the second section lists four.
		assertEquals(4, parts[1].split(": \\d").length - 1);
		// No stored word starts with a, so the list is empty.
		assertEquals("Values with 'a':\n[]", parts[2].replace("\r", "").trim());
		// casa also gives casablanca, while cat is left out even though it shares the letters ca.
		assertTrue(parts[3].contains("casa: 3") && parts[3].contains("casablanca: 7") && !parts[3].contains("cat"));
		assertTrue(parts[4].contains("casa: 3") && parts[4].contains("casablanca: 7"));
		assertEquals("Values with 'casab':\n[casablanca: 7]", parts[5].replace("\r", "").trim());
		assertTrue(parts[6].contains("hola: 5") && parts[6].contains("cat: 4"));
	}
}
