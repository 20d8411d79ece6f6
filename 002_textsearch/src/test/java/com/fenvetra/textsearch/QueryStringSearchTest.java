package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryStringSearchTest {

	private static final String[] DOCS = {"The cat sat on the mat", "A dog chased the cat", "Mice eat cheese quickly"};

	@TempDir
	Path dir;

	/** DOCS in the field Plaintext, with the given metadata and, if given, headings in a NormalizedTitle field. */
	private TextSearchIndex index(String metadata, String... headings) throws Exception {
		TextSearchIndex index = headings.length == 0
				? Fixtures.open(dir, metadata, Fixtures.textField("Plaintext", ""))
				: Fixtures.open(dir, metadata, Fixtures.textField("Plaintext", ""), "<|\"Name\" -> \"Heading\", "
						+ "\"Type\" -> \"NormalizedTitle\", \"Tokenized\" -> True, \"Stored\" -> True, \"Searchable\" -> True|>");
		Fixtures.send(index, "Plaintext", DOCS);
		if (headings.length > 0) {
			Fixtures.send(index, "Heading", headings);
		}
		index.addDocuments();
		return index;
	}

	private static List<Object> texts(SearchResult r) {
		List<Object> texts = new ArrayList<>();
		for (SearchResult.Item item : r) {
			texts.add(item.getFields().get("Plaintext"));
		}
		return texts;
	}

	@Test
	void searchesAndCountsAQueryString() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, DOCS);
		assertEquals(List.of("A dog chased the cat"), texts(index.search("cat AND dog")));
		assertEquals(2, index.searchCount("cat"));
	}

	@Test
	void queryTextIsRewrittenByReplacementsAndCleanedWhenItDoesNotParse() throws Exception {
		TextSearchIndex index = index("<|\"Replacements\" -> {\"kitty\" -> \"cat\", \"(\\\\w+)cat\" -> \"$1 dog\"}|>");
		assertEquals(2, index.searchCount("kitty"));
		// "hotcat" becomes "hot dog".
		assertEquals(List.of("A dog chased the cat"), texts(index.search("hotcat")));
		// The open parenthesis is dropped: "cat AND dog".
		assertEquals(List.of("A dog chased the cat"), texts(index.search("cat AND (dog")));
		// Nothing usable is left.
		assertThrows(RuntimeException.class, () -> index.search("(("));
	}

	@Test
	void wholeQueryIsAlsoMatchedAsANormalizedTitleUnlessAFieldIsNamed() throws Exception {
		TextSearchIndex index = index("<||>", "Plaintext:Mice", "Big Cheese", "The Mouse");
		// Only its heading brings in the second document.
		assertEquals(List.of("A dog chased the cat", "Mice eat cheese quickly"), texts(index.search("(Big) \"Cheese\"")));
		// With a field named, the first heading is not matched.
		assertEquals(List.of("Mice eat cheese quickly"), texts(index.search("Plaintext:mice")));
	}

	@Test
	void suggestionIsAppliedWhenItFindsMore() throws Exception {
		TextSearchIndex index = index("<|\"AutoApplySuggestionsField\" -> \"Plaintext\"|>");
		SearchResult r = index.search("dogg");
		assertEquals(List.of("A dog chased the cat"), texts(r));
		assertEquals(EUtil.newRule("dogg", "dog"), r.getCorrectionAsExpr());
		// A word the index holds only in parts is also searched as those parts.
		assertEquals(List.of("The cat sat on the mat"), texts(index.search("catmat")));
	}
}
