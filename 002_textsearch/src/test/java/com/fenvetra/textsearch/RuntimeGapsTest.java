/*
 * Exercises less common paths through the index: synonyms after a reopen, close-term boosts given
 * as reals, and fixed-order queries on fields with synonyms or camel-case splitting. It also
 * covers Lunr JSON export over two segments, the idf of a term no document holds, and missed query
 * parts from a subindex. Each test takes its own temporary directory as a parameter.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprLink;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeGapsTest {

	/**
	 * Metadata with BM25 ranking and one synonym group pairing tv with television.
	 */
	private static final String SYNONYMS = "<|\"Method\" -> \"BM25\", \"Synonyms\" -> {{\"tv\", \"television\"}}|>";

	@Test
	void synonymsFromTheMetadataHoldAfterReopening(@TempDir Path dir) throws Exception {
		TextSearchIndex index = Fixtures.open(dir, SYNONYMS, Fixtures.textField("Plaintext", ""));
		Fixtures.send(index, "Plaintext", "a tv show");
		index.addDocuments();
		index.finalizeWrites();
		// The index is closed by path and opened again from its files, and the synonym still lets
		// television find the tv document.
		TextSearchIndex.close(dir.toString());
		assertEquals(1, TextSearchIndex.of(dir).searchCount("television"));
	}

	@Test
	void closeTermsBoostTakesAReal(@TempDir Path dir) throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "red apple pie");
		// The boosts are given as reals; the search must accept them and find the one document.
		Expr options = WLParser.parse("{\"CloseTermsOptions\" -> {2 -> {\"Boost\" -> 1.5}, 3 -> {\"Boost\" -> 1.3}}}");
		assertEquals(1, index.search(new Expr("apple pie"), options).size());
	}

	@Test
	void fixedOrderOnFieldsWithSynonymsOrCamelCaseSplitting(@TempDir Path dir) throws Exception {
		TextSearchIndex index = Fixtures.open(dir, SYNONYMS, Fixtures.textField("Plaintext", ""),
				Fixtures.textField("Code", ", \"CamelCaseMatching\" -> True"));
		Fixtures.send(index, "Plaintext", "my tv set");
		Fixtures.send(index, "Code", "the FooBar widget");
		index.addDocuments();
		index.finalizeWrites();
		// Each inner list holds the alternatives at one position, the same shape analyzeThis
		// returns. Null options are passed to the count.
		Expr synonyms = SynonymExpander.toFixedOrder(List.of(List.of("tv", "television"), List.of("set")), "Plaintext");
		assertEquals(1, index.searchCount(synonyms, null));
		Expr camelCase = SynonymExpander.toFixedOrder(List.of(List.of("FooBar"), List.of("widget")), "Code");
		assertEquals(1, index.searchCount(camelCase, null));
	}

	@Test
	void lunrExportOfAnIndexWithTwoSegments(@TempDir Path dir) throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<|\"Method\" -> \"BM25\"|>", Fixtures.textField("Name", ""),
				Fixtures.textField("Plaintext", ", \"StoreTermVectors\" -> True"));
		// Committing after each document leaves the index with two segments. Plaintext also stores
		// term vectors.
		for (String[] doc : new String[][] {{"a", "apple pie"}, {"b", "banana split"}}) {
			Fixtures.send(index, "Name", doc[0]);
			Fixtures.send(index, "Plaintext", doc[1]);
			index.addDocuments();
			index.finalizeWrites();
		}
		ExprLink link = Fixtures.link();
		index.toLunrJSON("Name");
		String lunr = link.takeExpr().toString();
		// The second segment's document is listed under its Name value, b, as Plaintext/b, and the
		// entry for banana names b under Plaintext.
		assertTrue(lunr.contains("{\"Plaintext/b\", {"), lunr);
		assertTrue(lunr.contains("{\"banana\", <|\"_index\" -> 2, \"Plaintext\" -> <|\"b\" -> <||>|>|>}"), lunr);
	}

	@Test
	void idfOfATermNoDocumentHolds(@TempDir Path dir) throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "apple", "pie");
		// BM25's idf is log(1 + (N - n + 0.5) / (n + 0.5)). With N = 2 documents and n = 0 holding
		// zebra, this gives log(1 + 2.5 / 0.5) = log 6.
		assertEquals((float) Math.log(1 + 2.5 / 0.5), index.getIdf("Plaintext", "zebra"), 1e-6);
	}

	@Test
	void missedQueryPartsOfAHitFromASubindex(@TempDir Path dir) throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir.resolve("a"), "apple");
		Fixtures.textIndex(dir.resolve("b"), "banana");
		// The second index is attached as a subindex after both are written. A hit from it must
		// still report durian as missed.
		index.addSubIndex(dir.resolve("b"));
		ExprLink link = Fixtures.link();
		index.search("banana durian").getResultsAsExpr(0, 10, false, (String) null);
		assertTrue(link.takeExpr().toString().contains("\"MissedQueryParts\" -> {\"durian\"}"));
	}
}
