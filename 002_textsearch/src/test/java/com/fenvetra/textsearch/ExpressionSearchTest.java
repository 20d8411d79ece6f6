/*
 * Runs query expressions, as WLParser reads them, against a three-document index and checks which
 * documents match, their order, and the errors raised. The fixture fills each field as a column:
 * value i of every field belongs to document i. So Cats is 2001, pets, True, at 40.0, -88.0; Dogs
 * is 2005, pets, False; Mice is 2010, food, True, at 48.8, 2.3. The helpers reduce a result to its
 * Title values, either in result order or as a sorted set.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.ExprLink;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpressionSearchTest {

	@TempDir
	Path dir;

	private TextSearchIndex index;

	/** Three documents with text, integer, string (facet), boolean and geo fields. */
	@BeforeEach
	void openIndex() throws Exception {
		// Year and Done are marked BulkRetrievalOptimized, unlike Title, and a later test refuses
		// to sort on Title for that reason.
		index = Fixtures.open(dir, "<|\"Method\" -> \"BM25\"|>", Fixtures.textField("Title", ""),
				Fixtures.textField("Plaintext", ""),
				"<|\"Name\" -> \"Year\", \"Type\" -> \"Integer\", \"Stored\" -> True, \"Searchable\" -> True, "
						+ "\"BulkRetrievalOptimized\" -> True|>",
				"<|\"Name\" -> \"Category\", \"Type\" -> \"String\", \"Tokenized\" -> False, \"Stored\" -> True, "
						+ "\"Searchable\" -> True, \"Facet\" -> True|>",
				"<|\"Name\" -> \"Done\", \"Type\" -> \"Boolean\", \"Stored\" -> True, \"Searchable\" -> True, "
						+ "\"BulkRetrievalOptimized\" -> True|>",
				"<|\"Name\" -> \"Place\", \"Type\" -> \"GeoPosition\", \"Stored\" -> True, \"Searchable\" -> True|>");
		Fixtures.send(index, "Title", "Cats", "Dogs", "Mice");
		Fixtures.send(index, "Plaintext", "The cat sat on the mat", "A dog chased the cat", "Mice eat cheese quickly");
		index.sendLongValuesToJava("Year", Fixtures.parseAll("2001", "2005", "2010"));
		Fixtures.send(index, "Category", "pets", "pets", "food");
		Fixtures.send(index, "Done", "T", "F", "T");
		index.sendGeoPointsToJava("Place", Fixtures.parseAll("{40.0, -88.0}", "{51.5, -0.1}", "{48.8, 2.3}"));
		// The documents are added and writes are finalized before any search runs, so each test
		// sees all three documents.
		index.addDocuments();
		index.finalizeWrites();
	}

	private SearchResult search(String query, String options) throws Exception {
		return index.search(WLParser.parse(query), WLParser.parse(options));
	}

	/** Titles of the hits, in result order. */
	private List<Object> titles(String query, String options) throws Exception {
		List<Object> titles = new ArrayList<>();
		for (SearchResult.Item item : search(query, options)) {
			titles.add(item.getFields().get("Title"));
		}
		return titles;
	}

	private Set<Object> matching(String query) throws Exception {
		// A TreeSet sorts the titles and ignores rank, for checks where only membership matters.
		return new TreeSet<>(titles(query, "{}"));
	}

	private float topScore(String query, String options) throws Exception {
		// Score of the first hit; it throws if nothing matched.
		return search(query, options).get(0).getScore();
	}

	@Test
	void searchesAndCountsAnExpressionAndKeepsTaggedResults() throws Exception {
		// Cats and Dogs both contain "cat", and Cats ranks first.
		assertEquals(List.of("Cats", "Dogs"), titles("qString[All, \"cat\"]", "{}"));
		assertEquals(1, index.searchCount(WLParser.parse("qString[\"Title\", \"dogs\"]"), WLParser.parse("{}")));

		assertEquals(2, index.getCountTagged("t", WLParser.parse("qString[All, \"cat\"]"), WLParser.parse("{}")));
		// The tag alone is the key: a later query under the same tag gets the first result.
		ExprLink link = Fixtures.link();
		// All would match Cats as well. Getting Dogs, with a frequency for "cat", shows that the
		// result stored under "t" was reused.
		index.getResultsAsExprTagged("t", WLParser.parse("All"), WLParser.parse("{}"), 1, 1, false, "Title");
		assertEquals(WLParser.parse("{{<|\"Title\" -> \"Dogs\", \"TermFrequencies\" -> <|{\"Plaintext\", \"cat\"} -> 1|>|>}, {}}"),
				link.takeExpr());
	}

	@Test
	void eachQueryHeadMatchesItsDocuments() throws Exception {
		assertEquals(Set.of("Dogs"), matching("qString[\"Title\", \"dogs\"]"));
		assertEquals(Set.of("Dogs", "Mice"), matching("qUnion[qString[\"Title\", \"dogs\"], qString[\"Title\", \"mice\"]]"));
		// Only Dogs contains both "cat" and "dog".
		assertEquals(Set.of("Dogs"), matching("qIntersection[qString[All, \"cat\"], qString[All, \"dog\"]]"));
		assertEquals(Set.of("Cats"), matching("qComplement[qString[All, \"cat\"], qString[All, \"dog\"]]"));
		// Only stop words subtract nothing.
		assertEquals(Set.of("Cats", "Dogs"), matching("qComplement[qString[All, \"cat\"], qString[All, \"the\"]]"));
		// qSequence joins the words with qIntersection, so both "cat" and "mat" must occur.
		assertEquals(Set.of("Cats"), matching("qSequence[All, qIntersection, {\"cat\", \"mat\"}]"));
		assertEquals(Set.of("Cats"), matching("FixedOrder[qString[\"Plaintext\", \"cat\"], qString[\"Plaintext\", \"sat\"]]"));
		// FixedOrder keeps the given order, and in Cats "sat" comes after "cat", so reversing the
		// two finds nothing.
		assertEquals(Set.of(), matching("FixedOrder[qString[\"Plaintext\", \"sat\"], qString[\"Plaintext\", \"cat\"]]"));
		// A phrase needs adjacent words unless a MaxWordGap allows more.
		assertEquals(Set.of(), matching("qString[\"Plaintext\", \"cat mat\"]"));
		assertEquals(Set.of("Cats"), matching("SearchAdjustment[qString[\"Plaintext\", \"cat mat\"], MaxWordGap -> 3]"));
		// "ch*" matches "chased" in Dogs and "cheese" in Mice.
		assertEquals(Set.of("Dogs", "Mice"), matching("qWildcard[qString[\"Plaintext\", \"ch*\"]]"));
		// One edit turns "dag" into "dog".
		assertEquals(Set.of("Dogs"), matching("qFuzzy[qString[\"Plaintext\", \"dag\"], 1]"));
		// With 2001 included and 2005 excluded, only Cats' year falls in range.
		assertEquals(Set.of("Cats"), matching("qRange[\"Year\", 2001, 2005, True, False]"));
		assertEquals(Set.of("Dogs"), matching("qBoolean[\"Done\", False]"));
		// Only Mice, at 48.8, 2.3, lies within the disk around 48.8, 2.4.
		assertEquals(Set.of("Mice"), matching("qGeoWithinQ[GeoDisk[GeoPosition[{48.8, 2.4}], 20000], \"Place\"]"));
		assertEquals(Set.of("Cats", "Dogs", "Mice"), matching("All"));
	}

	@Test
	void searchOptionsShapeTheResult() throws Exception {
		SearchResult first = search("qString[All, \"cat\"]", "{\"MaxItems\" -> 1}");
		assertEquals(1, first.size());
		// MaxItems caps the items returned, while the total still counts both matches.
		assertEquals(2, first.getTotalResults());
		assertEquals(List.of("Mice", "Dogs", "Cats"), titles("All", "{\"SortFields\" -> {\"Year\" -> \"Descending\"}}"));
		// "Category:food" keeps only the document whose Category is food.
		assertEquals(List.of("Mice"), titles("All", "{\"Filter\" -> {\"Category:food\"}}"));
		assertEquals(List.of("Cats", "Dogs"), titles("All", "{\"FacetFilters\" -> {\"Category\" -> \"pets\"}}"));
		// Counts take the filters too.
		assertEquals(0, index.searchCount(WLParser.parse("qString[All, \"cat\"]"), WLParser.parse("{\"Filter\" -> {\"Category:food\"}}")));
		assertEquals(1, index.searchCount(WLParser.parse("All"), WLParser.parse("{\"FacetFilters\" -> {\"Category\" -> \"food\"}}")));

		String catOrCheese = "qUnion[qString[All, \"cat\"], qString[All, \"cheese\"]]";
		assertEquals("Cats", titles(catOrCheese, "{}").get(0));
		// Weighting food documents by 10 lifts Mice above Cats.
		assertEquals("Mice", titles(catOrCheese, "{\"DocumentWeightingRules\" -> {\"Category\" -> {\"food\" -> 10}}}").get(0));
		// Year - 2000 weighs Dogs 5 and Cats 1, which reverses the order seen for this query
		// without weighting.
		assertEquals(List.of("Dogs", "Cats"), titles("qString[All, \"cat\"]", "{\"DocumentWeightingFunction\" -> \"Year - 2000\"}"));
		// A Boolean sorts False first and weighs 1 when True, 0 when False.
		assertEquals(List.of("Dogs", "Cats", "Mice"), titles("All", "{\"SortFields\" -> {\"Done\"}}"));
		// 1 - Done gives Dogs 1 and Cats 0, so Dogs comes first.
		assertEquals(List.of("Dogs", "Cats"), titles("qString[All, \"cat\"]", "{\"DocumentWeightingFunction\" -> \"1 - Done\"}"));

		// With Title weighted 0, only Plaintext scores, where both cat documents score alike.
		SearchResult unweighted = search("qString[All, \"cat\"]", "{\"ContentFieldOptions\" -> <|\"Title\" -> <|\"Weight\" -> 0|>|>}");
		assertEquals(unweighted.get(1).getScore(), unweighted.get(0).getScore());

		// String queries: "sat" lies between "cat" and "mat", close enough for the default gap of 2, not for 0.
		assertTrue(topScore("\"cat mat\"", "{\"CloseTermsOptions\" -> {2 -> <|\"MaxWordGap\" -> 0|>}}")
				< topScore("\"cat mat\"", "{}"));
		// A sum over the fields scores above the best field plus a tenth of the others.
		assertTrue(topScore("\"cat\"", "{\"UseDisjunctionMaxQueries\" -> False}") > topScore("\"cat\"", "{}"));
	}

	@Test
	void badOptionsFieldsAndQueriesAreRefused() {
		String cat = "qString[All, \"cat\"]";
		assertFails(IllegalArgumentException.class, "MaxItems option is \"x\"", cat, "{\"MaxItems\" -> \"x\"}");
		// "Up" is not an accepted sort direction.
		assertFails(MessageException.class, "TextSearch::invsortdir[Up]", cat, "{\"SortFields\" -> {\"Year\" -> \"Up\"}}");
		// Title is not BulkRetrievalOptimized, so it cannot be sorted on.
		assertFails(MessageException.class, "TextSearch::bulkretreq[Title]", cat, "{\"SortFields\" -> {\"Title\"}}");
		assertFails(IllegalArgumentException.class, "In FacetFilters expected a Rule, got: 1", cat, "{\"FacetFilters\" -> {1}}");
		// Only 2 or 3 are accepted as term counts in CloseTermsOptions.
		assertFails(IllegalArgumentException.class, "Expected 2 or 3, got 4", cat,
				"{\"CloseTermsOptions\" -> {4 -> <|\"MaxWordGap\" -> 1|>}}");
		assertFails(MessageException.class, "CreateSearchIndex::invdwr[]", cat, "{\"DocumentWeightingRules\" -> \"Nope\"}");
		assertFails(IllegalArgumentException.class, "Explain option requires either True or False", cat, "{\"Explain\" -> 1}");
		assertFails(IllegalArgumentException.class, "UseDisjunctionMaxQueries option requires either True or False", cat,
				"{\"UseDisjunctionMaxQueries\" -> Maybe}");
		assertFails(NoSuchFieldException.class, "no such field: Nope", "qString[\"Nope\", \"cat\"]", "{}");
		// "abc" is not an integer, so it cannot be searched in the Integer field Year.
		assertFails(UnexpectedValueException.class, "Unexpected value passed for field \"Year\"", "qString[\"Year\", \"abc\"]", "{}");
		// Only stop words: there is no query to run.
		assertFails(MessageException.class, "TextSearch::nqu[]", "qString[All, \"the\"]", "{}");
		// A complement whose first part is only stop words has nothing to run either.
		assertFails(MessageException.class, "TextSearch::nqu[]", "qComplement[qString[All, \"the\"], qString[All, \"dog\"]]", "{}");
		// Unknown heads are refused, and the message names both the head and the whole expression.
		assertFails(RuntimeException.class, "unknown head foo in expression foo[1]", "foo[1]", "{}");
	}

	/**
	 * Compares the exact message text, so any change to the wording of these errors breaks these
	 * checks.
	 */
	private void assertFails(Class<? extends Exception> type, String message, String query, String options) {
		assertEquals(message, assertThrows(type, () -> search(query, options)).getMessage());
	}
}
