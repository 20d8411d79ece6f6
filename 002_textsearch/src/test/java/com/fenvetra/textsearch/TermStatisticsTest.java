/*
 * Checks the statistics an index reports about its analyzed terms, the per-position token lists
 * produced by analysis, and iteration over stored field text. The first test builds three
 * documents whose stop words are dropped and whose plurals are stemmed, so every expected value is
 * about the analyzed terms, not the raw words.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprLink;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TermStatisticsTest {

	@TempDir
	Path dir;

	@Test
	void statisticsCountTheAnalyzedTermsOfTheIndex() throws Exception {
		long before = System.currentTimeMillis();
		// After analysis the three documents hold cat chase cat, cat sat, and dog run fast; the
		// and a are dropped.
		TextSearchIndex index = Fixtures.textIndex(dir, "The cats chase cats", "A cat sat", "Dogs run fast");
		String[] terms = index.getTermsAsExpr("Plaintext");
		// Sorted because the assertion must not depend on the order the terms come in.
		Arrays.sort(terms);
		assertArrayEquals(new String[] { "cat", "chase", "dog", "fast", "run", "sat" }, terms);
		// Occurrences over the whole index, against the number of documents holding the term.
		assertEquals(3, index.getTermFrequency("Plaintext", "cat"));
		assertEquals(Map.of("cat", 2, "chase", 1, "sat", 1, "dog", 1, "run", 1, "fast", 1),
				index.getTermFrequencies("Plaintext"));
		// Six distinct terms remain after analysis.
		assertEquals(6, index.getTermCount("Plaintext"));
		// The value has the form log(1 + (N - n + 0.5) / (n + 0.5)), with N = 3 documents and n =
		// 2 holding cat: (3 - 2 + 0.5) / (2 + 0.5) = 1.5 / 2.5.
		assertEquals((float) Math.log(1 + 1.5 / 2.5), index.getIdf("Plaintext", "cat"), 1e-6);
		assertEquals(3, index.getDocumentCount());
		long modified = index.getLastModifiedDate();
		// The time must fall between two seconds before the build started and now.
		assertTrue(modified >= before - 2000 && modified <= System.currentTimeMillis(), "" + modified);

		ExprLink link = Fixtures.link();
		index.getTermFrequenciesAsExpr("Plaintext");
		Expr sent = link.takeExpr();
		// One rule per term. The rules come in no fixed order, so only the presence of cat -> 2 is
		// checked.
		assertEquals(6, sent.length());
		assertTrue(Arrays.asList(sent.args()).contains(EUtil.newRule("cat", new Expr(2))), sent.toString());
	}

	@Test
	void analysisGivesOneEntryPerPositionWithTokensAtTheSamePositionTogether() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<|\"Method\" -> \"BM25\"|>",
				Fixtures.textField("Plaintext", ", \"CamelCaseMatching\" -> True"));
		// The camel-case split puts "plot" at the position of the whole word.
		assertEquals(List.of(List.of("plotrang", "plot"), List.of("rang"), List.of("show")),
				index.analyzeThis("Plaintext", "the PlotRange shows"));
		ExprLink link = Fixtures.link();
		index.analyzeThisAsExpr("Plaintext", "the PlotRange shows");
		// A position with a single token prints as a bare string, not as a one-element list.
		assertEquals("{{\"plotrang\", \"plot\"}, \"rang\", \"show\"}", link.takeExpr().toString());
		// The query-parser analysis ignores the schema: English stop words go (CJK's own list would
		// also drop "www" and keep "an"), CJK text is cut into bigrams.
		assertArrayEquals(new String[] { "www", "cats", "東京", "京都" },
				TextSearchIndex.analyzeThisForQueryParser("The www an cats 東京都"));
	}

	@Test
	void storedFieldsTextReportsEachValueUnderTheRequestedNameAndSkipsDeletedDocuments() throws Exception {
		// Id is the IdField, which is what lets deleteById find document c.
		TextSearchIndex index = Fixtures.open(dir, "<|\"Method\" -> \"BM25\", \"IdField\" -> \"Id\"|>",
				Fixtures.textField("Plaintext", ""),
				"<|\"Name\" -> \"Id\", \"Type\" -> \"String\", \"Tokenized\" -> False, \"Stored\" -> True, "
						+ "\"Searchable\" -> True|>");
		Fixtures.send(index, "Id", "a", "b", "c");
		// The first document gets two Plaintext values, one and two, from a nested list; b gets
		// three and c gets four.
		index.sendStringValuesToJava("Plaintext", Fixtures.parseAll("{\"one\", \"two\"}", "\"three\"", "\"four\""));
		index.addDocuments();
		index.finalizeWrites();
		// The delete comes after finalizeWrites, so c is first written and then removed.
		index.deleteById("c");
		Set<String> seen = new TreeSet<>();
		List<String> names = new ArrayList<>();
		// The field is requested in lower case, and each callback reports that requested name with
		// one stored value. The deleted c's four never appears.
		index.getAllStoredFieldsText(Set.of("plaintext"), (name, text) -> {
			names.add(name);
			seen.add(text);
		});
		assertEquals(Set.of("one", "two", "three"), seen);
		assertEquals(List.of("plaintext", "plaintext", "plaintext"), names);
	}
}
