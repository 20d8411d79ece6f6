/*
 * Checks how a search result marks the query's words in a passage. createSnippet and
 * createSnippetFromFile send Row and Highlighted expressions over the link, and each test reads
 * them back with takeExpr and compares them with a parsed expression. getHtmlSnippet returns
 * passages tagged with mark, taken from the fields named by the index's SnippetSource option.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.jlink.ExprLink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnippetsTest {

	@TempDir
	Path dir;

	/**
	 * The query is pasted inside a quoted string, so it must hold no quote or backslash. For cats
	 * the parsed query is qString[All, "cats"], and the options are empty.
	 */
	private static SearchResult search(TextSearchIndex index, String query) throws Exception {
		return index.search(WLParser.parse("qString[All, \"" + query + "\"]"), WLParser.parse("{}"));
	}

	@Test
	void snippetMarksTheQueryWordsInTextAndInAFile() throws Exception {
		ExprLink link = Fixtures.link();
		SearchResult r = search(Fixtures.textIndex(dir, "the cats sleep"), "cats");

		// No field given: Plaintext is used, with its stemming.
		r.createSnippet(null, "Two cats sat. Dogs ran.");
		// The analyzer reduces cat and cats to one term, so the match can differ in form from the
		// query, as the file case below shows.
		assertEquals(WLParser.parse("{Row[{\"Two \", Highlighted[\"cats\"], \" sat. Dogs ran.\"}]}"), link.takeExpr());

		// Braces and backslashes of the text come back as they were, not taken for marks.
		Path file = Files.writeString(dir.resolve("doc.txt"), "My cat {x} \\ naps");
		// The query was cats, yet cat is marked, since both reduce to the same term.
		r.createSnippetFromFile("Plaintext", file.toString());
		// The Java literal's four backslashes become two in the expression source, which parse to
		// the single backslash written to the file.
		assertEquals(WLParser.parse("{Row[{\"My \", Highlighted[\"cat\"], \" {x} \\\\ naps\"}]}"), link.takeExpr());
	}

	@Test
	void fragmentsEndAtPilcrowsAndUnmatchedTextGivesNone() throws Exception {
		ExprLink link = Fixtures.link();
		SearchResult r = search(Fixtures.textIndex(dir, "the cats sleep"), "cats");
		// The pilcrow ends a fragment, so each of the two matches gets its own Row, and the
		// pilcrow itself appears in neither.
		r.createSnippet("Plaintext", "a cat\u00b6 b cats");
		assertEquals(WLParser.parse("{Row[{\"a \", Highlighted[\"cat\"]}], Row[{\" b \", Highlighted[\"cats\"]}]}"),
				link.takeExpr());
		// Text with no match yields an empty list rather than a Row without marks.
		r.createSnippet("Plaintext", "nothing here");
		assertEquals(WLParser.parse("{}"), link.takeExpr());

		// Without a Plaintext field the first searchable field is used.
		TextSearchIndex body = Fixtures.open(dir.resolve("body"), "<||>", Fixtures.textField("Body", ""));
		Fixtures.send(body, "Body", "cats");
		body.addDocuments();
		search(body, "cats").createSnippet(null, "one cat");
		assertEquals(WLParser.parse("{Row[{\"one \", Highlighted[\"cat\"]}]}"), link.takeExpr());
	}

	@Test
	void snippetWithTextAnalyzesAsTold() throws Exception {
		ExprLink link = Fixtures.link();
		// The static form analyzes with the stated language and Porter stemming instead of an
		// index field. Running stems to run and is marked, while runner keeps its own stem and
		// stays plain.
		SearchResult.createSnippetWithText("Running dogs and a runner", "run", "English", true, "Porter", false, true);
		assertEquals(WLParser.parse("{Row[{Highlighted[\"Running\"], \" dogs and a runner\"}]}"), link.takeExpr());
	}

	@Test
	void htmlSnippetsComeFromTheSnippetSourceFields() throws Exception {
		String[] fields = {Fixtures.textField("Plaintext", ""), Fixtures.textField("Title", "")};
		TextSearchIndex one = Fixtures.open(dir.resolve("one"),
				"<|\"ContentLocationFunction\" -> <|\"SnippetSource\" -> \"field:Plaintext\"|>|>", fields);
		TextSearchIndex both = Fixtures.open(dir.resolve("both"),
				"<|\"ContentLocationFunction\" -> <|\"SnippetSource\" -> {\"title\", \"Plaintext\"}|>|>", fields);
		for (TextSearchIndex index : List.of(one, both)) {
			Fixtures.send(index, "Plaintext", "Cats sleep all day. Dogs bark.");
			Fixtures.send(index, "Title", "About cats");
			index.addDocuments();
		}
		// Only the sentence holding the match comes back, not the whole field.
		assertArrayEquals(new String[]{"<mark>Cats</mark> sleep all day. "}, search(one, "cats").get(0).getHtmlSnippet());
		// Passages follow the order of the SnippetSource list, so title comes first.
		assertArrayEquals(new String[]{"About <mark>cats</mark>", "<mark>Cats</mark> sleep all day. "},
				search(both, "cats").get(0).getHtmlSnippet());

		// Keys as given; a field without a match gives no passage.
		Map<String, String[]> m = search(one, "dogs").get(0).getHtmlSnippet(List.of("title", "Plaintext"));
		assertArrayEquals(new String[0], m.get("title"));
		assertArrayEquals(new String[]{"<mark>Dogs</mark> bark."}, m.get("Plaintext"));

		// No snippet source, no snippets.
		assertNull(search(Fixtures.textIndex(dir.resolve("none"), "cats"), "cats").get(0).getHtmlSnippet());
	}
}
