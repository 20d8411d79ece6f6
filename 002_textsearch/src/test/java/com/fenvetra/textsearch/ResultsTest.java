/*
 * Checks the shape of search results sent over the link. A send is a list of hit associations
 * followed by a second list. Each hit holds the chosen stored fields, its score, and the term
 * frequencies of the query terms it matched; on request it also holds its missed query parts and
 * its score explanation. A fresh link from Fixtures.link captures each send.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprLink;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultsTest {

	@TempDir
	Path dir;

	@Test
	void sendsEachHitWithItsFieldsScoreAndTermFrequencies() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "The cat sat on the mat", "A dog chased the cat", "Mice eat cheese");
		ExprLink link = Fixtures.link();
		// qString[All, ...] searches the default fields, and the empty option list asks for
		// nothing extra.
		SearchResult r = index.search(WLParser.parse("qString[All, \"cat\"]"), WLParser.parse("{}"));
		// Starting at 0 with at most 10 hits, the true flag adds each hit's Score, and a null
		// field name sends every stored field.
		r.getResultsAsExpr(0, 10, true, (String) null);
		assertEquals(WLParser.parse("{{"
				+ "<|\"Plaintext\" -> \"The cat sat on the mat\", \"Score\" -> 0.21363800764083862, "
				+ "\"TermFrequencies\" -> <|{\"Plaintext\", \"cat\"} -> 1|>|>, "
				+ "<|\"Plaintext\" -> \"A dog chased the cat\", \"Score\" -> 0.21363800764083862, "
				+ "\"TermFrequencies\" -> <|{\"Plaintext\", \"cat\"} -> 1|>|>}, {}}"), link.takeExpr());
		assertEquals(2, r.getTotalResults());
		assertEquals(Map.of("Plaintext", "A dog chased the cat"), r.get(1).getFields());
	}

	@Test
	void resultsFollowTheWindowFieldsAndExplainAsked() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "The cat sat on the mat", "A dog chased the cat", "Mice eat cheese");
		ExprLink link = Fixtures.link();
		// Start 1, max 1: the second hit. Asking for the field Score sends the score and no stored field.
		// The part of the query the document lacks comes back as the user wrote it.
		index.search("cat cheese").getResultsAsExpr(1, 1, false, "Score");
		assertEquals(WLParser.parse("{{<|\"Score\" -> 0.21363800764083862, \"TermFrequencies\" -> <|{\"Plaintext\", \"cat\"} -> 1|>, "
				+ "\"MissedQueryParts\" -> {\"cheese\"}|>}, {}}"), link.takeExpr());

		// Explain in the options makes each hit carry its explanation. Even with a maximum of 0,
		// the one matching hit is still sent.
		SearchResult r = index.search(WLParser.parse("qString[All, \"cheese\"]"), WLParser.parse("{\"Explain\" -> True}"));
		r.getResultsAsExpr(0, 0, true, Set.of("Plaintext"));
		Map<String, Expr> hit = EUtil.rulesToMap(link.takeExpr().part(1).part(1));
		assertEquals(Set.of("Plaintext", "Score", "ScoreExplanation", "TermFrequencies"), hit.keySet());
		String explanation = hit.get("ScoreExplanation").asString();
		assertEquals(r.get(0).getExplanation(), explanation);
		// The explanation names the stemmed term chees and the document number 2.
		assertTrue(explanation.contains("weight(Plaintext:chees in 2)"), explanation);

		// A name that is no stored field sends nothing.
		r.getResultsAsExpr(0, 0, false, Set.of("Plaintext", "Nope"));
		// Term frequencies are keyed by field and analyzed term, so cheese appears as its stem
		// chees.
		assertEquals(WLParser.parse("{{<|\"Plaintext\" -> \"Mice eat cheese\", "
				+ "\"TermFrequencies\" -> <|{\"Plaintext\", \"chees\"} -> 1|>|>}, {}}"), link.takeExpr());
	}
}
