/*
 * Checks word stemming by each named method, and the expansion of synonym phrases into query
 * expressions. The expansion tests compare the printed form of the returned expression, so
 * spacing, quoting and argument order in the expected strings all matter.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class ToolsTest {

	@Test
	void wordStemStemsEachWordInOrder() {
		assertEquals("run", Tools.wordStem("running", "Porter"));
		String[] words = { "ponies", "running", "caresses" };
		// Method names match regardless of case, as lowercase porter shows. Each word of the array
		// is stemmed and the order is kept.
		assertArrayEquals(new String[] { "poni", "run", "caress" }, Tools.wordStem(words, "porter"));
		// KStem, Minimal and S-Stemmer only fold plurals, so running stays whole. The last two
		// leave caresse, while KStem gives caress.
		assertArrayEquals(new String[] { "pony", "running", "caress" }, Tools.wordStem(words, "KStem"));
		assertArrayEquals(new String[] { "pony", "running", "caresse" }, Tools.wordStem(words, "Minimal"));
		assertArrayEquals(new String[] { "pony", "running", "caresse" }, Tools.wordStem(words, "S-Stemmer"));
	}

	@Test
	void wordStemRefusesUnknownMethods() {
		// An unknown method raises a message keyed TSWordStem::invm, with the method name as its
		// argument.
		MessageException e = assertThrows(MessageException.class, () -> Tools.wordStem("cats", "Lovins"));
		assertEquals("TextSearch`TSWordStem::invm[Lovins]", e.getMessage());
		// A null method is not treated as unknown; it throws NullPointerException instead.
		assertThrows(NullPointerException.class, () -> Tools.wordStem("cats", null));
	}

	/**
	 * The groups overlap, new york and new york city, so the longer phrase has to win where both
	 * match.
	 */
	private static final SynonymExpander EXPANDER = new SynonymExpander(List.of(List.of("tv", "television"),
			List.of("new york", "big apple"), List.of("new york city", "nyc")));

	@Test
	void expandSynonymsPutsTheLongestSynonymPhraseInPlaceAsAlternatives() {
		assertEquals("FixedOrder[qString[\"Title\", \"watch\"], "
				+ "qUnion[qString[\"Title\", \"new york city\"], qString[\"Title\", \"nyc\"]], "
				+ "qUnion[qString[\"Title\", \"tv\"], qString[\"Title\", \"television\"]]]",
				EXPANDER.expandSynonyms("watch  new york city\ttv", "Title").toString());
	}

	@Test
	void expandSynonymsWithoutAMatchKeepsThePhraseWhole() {
		// With no match the words are joined by single spaces into one qString, and a null field
		// becomes All.
		assertEquals("qString[All, \"plain words\"]", EXPANDER.expandSynonyms("plain \n words", null).toString());
		assertEquals("qString[\"Title\", \"new\"]", EXPANDER.expandSynonyms("new", "Title").toString());
		// A synonym phrase matches whole words only.
		assertEquals("qString[\"Title\", \"new yorker\"]", EXPANDER.expandSynonyms("new yorker", "Title").toString());
		// Without a field, the parts of a match search all fields.
		assertEquals("FixedOrder[qUnion[qString[All, \"tv\"], qString[All, \"television\"]]]",
				EXPANDER.expandSynonyms("tv", null).toString());
	}
}
