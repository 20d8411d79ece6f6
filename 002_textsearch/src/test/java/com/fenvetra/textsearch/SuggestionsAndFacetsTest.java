/*
 * Checks spelling suggestions, automatic correction, facet counts and filters, and prefix
 * completion against small indexes. The fruitIndex helper fills three fields in parallel, so the
 * n-th value of each send call belongs to the n-th document. That gives four documents: three hold
 * apple and three are red. Expression results go over the link and are read back with takeExpr,
 * and the others are returned directly.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetra.jlink.ExprLink;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuggestionsAndFacetsTest {

	@TempDir
	Path dir;

	/**
	 * Both the query and the options are parsed from expression source, so callers can pass either
	 * qString forms or bare strings, and any option list.
	 */
	private static SearchResult search(TextSearchIndex index, String query, String options) throws Exception {
		return index.search(WLParser.parse(query), WLParser.parse(options));
	}

	/** Plaintext, a facet field Color and a completion field Title. */
	private TextSearchIndex fruitIndex() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<||>", Fixtures.textField("Plaintext", ""),
				"<|\"Name\" -> \"Color\", \"Type\" -> \"String\", \"Stored\" -> True, \"Searchable\" -> True, \"Facet\" -> True|>",
				"<|\"Name\" -> \"Title\", \"Type\" -> \"Text\", \"Stored\" -> True, \"Searchable\" -> True, "
						+ "\"SupportCompletionQueries\" -> True|>");
		Fixtures.send(index, "Plaintext", "red apple", "green apple", "red apple", "red cherry");
		Fixtures.send(index, "Color", "red", "green", "red", "red");
		Fixtures.send(index, "Title", "Apple Pie", "Apple Tart", "Apple Pie", "Cherry Pie");
		index.addDocuments();
		return index;
	}

	@Test
	void suggestionsOfferCloseWordsAndWordBreaks() throws Exception {
		ExprLink link = Fixtures.link();
		TextSearchIndex index = Fixtures.textIndex(dir, "the brown fox", "brown bears");
		// With a null field the suggestions come keyed by field name in an association. brwn is
		// one edit away from brown, a word of the index.
		search(index, "qString[All, \"brwn\"]", "{}").getSuggestionsAsExpr(null);
		assertEquals(WLParser.parse("<|\"Plaintext\" -> {\"brwn\" -> \"brown\"}|>"), link.takeExpr());

		SearchResult r = search(index, "qString[All, \"brownfox\"]", "{}");
		// Naming the field returns just its list of rules. brownfox is no indexed word, but it
		// splits into two that are, so the suggestion is a word break.
		r.getSuggestionsAsExpr("Plaintext");
		assertEquals(WLParser.parse("{\"brownfox\" -> \"brown fox\"}"), link.takeExpr());
		// A field without suggestions gives an empty list, not a failure.
		r.getSuggestionsAsExpr("Other");
		assertEquals(WLParser.parse("{}"), link.takeExpr());
	}

	@Test
	void correctionIsTheSuggestionAppliedForMoreHits() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "the brown fox", "brown bears");
		// With AutoApplySuggestionsField set, brwn is replaced by brown, so both documents holding
		// brown are counted even though brwn matches none.
		SearchResult corrected = search(index, "\"brwn\"", "{\"AutoApplySuggestionsField\" -> \"Plaintext\"}");
		assertEquals(2, corrected.getTotalResults());
		assertEquals(WLParser.parse("\"brwn\" -> \"brown\""), corrected.getCorrectionAsExpr());
		// Without the option no correction is made, and None is reported.
		assertEquals(WLParser.parse("None"), search(index, "\"brwn\"", "{}").getCorrectionAsExpr());
	}

	@Test
	void facetsCountTheHitsValues() throws Exception {
		ExprLink link = Fixtures.link();
		search(fruitIndex(), "qString[All, \"apple\"]", "{}").getFacetsAsExpr(10);
		// Counts cover the hits only. The three apple documents are red, green and red, so the red
		// cherry is left out: red 2, green 1.
		assertEquals(WLParser.parse("<|\"Color\" -> <|\"red\" -> 2, \"green\" -> 1|>|>"), link.takeExpr());
	}

	@Test
	void facetFiltersOrValuesOfADimension() throws Exception {
		ExprLink link = Fixtures.link();
		TextSearchIndex index = fruitIndex();
		// Filtering to red leaves two of the three apples, and get(1), the second hit, must also
		// be red.
		SearchResult red = search(index, "qString[All, \"apple\"]", "{\"FacetFilters\" -> {\"Color\" -> \"red\"}}");
		assertEquals(2, red.getTotalResults());
		assertEquals("red", red.get(1).getFields().get("Color"));
		// Values listed for one dimension are joined by OR, so red or green gives all three apple
		// hits.
		assertEquals(3, search(index, "qString[All, \"apple\"]",
				"{\"FacetFilters\" -> {\"Color\" -> {\"red\", \"green\"}}}").getTotalResults());
		// A dimension given without a value is refused.
		assertThrows(IllegalArgumentException.class,
				() -> search(index, "qString[All, \"apple\"]", "{\"FacetFilters\" -> {\"Color\"}}"));

		// An index without facet fields ignores the filters and has no facets.
		SearchResult plain = search(Fixtures.textIndex(dir.resolve("plain"), "red apple"), "qString[All, \"apple\"]",
				"{\"FacetFilters\" -> {\"Color\" -> \"green\"}}");
		// The filter on Color has no effect here, so the one apple document is still found.
		assertEquals(1, plain.getTotalResults());
		plain.getFacetsAsExpr(10);
		assertEquals(WLParser.parse("<||>"), link.takeExpr());
	}

	@Test
	void completionFindsDistinctValuesByPrefix() throws Exception {
		TextSearchIndex index = fruitIndex();
		// Distinct stored values come back: Apple Pie is held twice but listed once, and app finds
		// Apple regardless of case.
		assertEquals(List.of("Apple Pie", "Apple Tart"), strings(index.searchCompletionPrefix("Title", "app")));
		// With the third argument true the misspelt apl still finds both titles; the two-argument
		// form finds nothing.
		assertEquals(List.of("Apple Pie", "Apple Tart"), strings(index.searchCompletionPrefix("Title", "apl", true)));
		assertEquals(List.of(), index.searchCompletionPrefix("Title", "apl"));
		// Plaintext lacks SupportCompletionQueries, so a completion search on it is refused.
		assertThrows(IllegalArgumentException.class, () -> index.searchCompletionPrefix("Plaintext", "app"));
	}

	/**
	 * Turns the CharSequence results into Strings so that List.equals compares contents, since
	 * CharSequence implementations need not define equals.
	 */
	private static List<String> strings(List<CharSequence> l) {
		return l.stream().map(CharSequence::toString).toList();
	}
}
