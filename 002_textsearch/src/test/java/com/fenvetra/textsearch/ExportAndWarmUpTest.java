/*
 * Tests exporting an index as lunr.js JSON over the link, and the background warm-up. namedIndex
 * builds two documents: "a" with Plaintext "run" and "b" with "cats run cats". Name is the key
 * that the export uses in its references, such as "Plaintext/a".
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.ExprLink;
import com.fenvetra.jlink.MathLinkException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportAndWarmUpTest {

	private static final String NAME_FIELD = "<|\"Name\" -> \"Name\", \"Type\" -> \"String\", \"Tokenized\" -> False, "
			+ "\"Stored\" -> True, \"Searchable\" -> True|>";

	@TempDir
	Path dir;

	/**
	 * Each field's values are sent in document order, so value i of every field belongs to the
	 * same document before addDocuments commits the batch.
	 */
	private TextSearchIndex namedIndex(Path dir, String textRules) throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<|\"Method\" -> \"BM25\"|>", NAME_FIELD,
				Fixtures.textField("Plaintext", textRules));
		Fixtures.send(index, "Name", "a", "b");
		Fixtures.send(index, "Plaintext", "run", "cats run cats");
		index.addDocuments();
		return index;
	}

	@Test
	void toLunrJSONSendsVectorsAndInvertedIndexOfTheTextFields() throws Exception {
		TextSearchIndex index = namedIndex(dir, ", \"StoreTermVectors\" -> True");
		ExprLink link = Fixtures.link();
		// The export is sent over the link rather than returned, so the test reads it back with
		// takeExpr.
		index.toLunrJSON("Name");
		// run (index 0, in both documents) has idf ln(1.2), cat (index 1) ln(2); b is 3 tokens long,
		// the average 2. Each vector lists its term indices in ascending order, as lunr.js walks them.
		assertEquals("<|\"fieldVectors\" -> {{\"Plaintext/a\", {0, 0.2290}}, {\"Plaintext/b\", {0, 0.1510, 1, 0.8360}}}, "
				+ "\"fields\" -> {\"Plaintext\"}, "
				+ "\"invertedIndex\" -> {{\"cat\", <|\"_index\" -> 1, \"Plaintext\" -> <|\"b\" -> <||>|>|>}, "
				+ "{\"run\", <|\"_index\" -> 0, \"Plaintext\" -> <|\"a\" -> <||>, \"b\" -> <||>|>|>}}, "
				+ "\"pipeline\" -> {\"stemmer\"}, \"version\" -> \"2.1.5\"|>", link.takeExpr().toString());
	}

	@Test
	void toLunrJSONRefusesFieldsItCannotExport() throws Exception {
		TextSearchIndex kstem = namedIndex(dir.resolve("kstem"),
				", \"StoreTermVectors\" -> True, \"StemmingMethod\" -> \"Kstem\"");
		ExprLink link = Fixtures.link();
		// A field stemmed with Kstem cannot be exported, and the error message names Porter.
		assertTrue(assertThrows(RuntimeException.class, () -> kstem.toLunrJSON("Name"))
				.getMessage().contains("Porter"));
		// The check comes before anything is sent.
		assertThrows(MathLinkException.class, link::takeExpr);

		// Without StoreTermVectors the export is refused, and the message names term vectors.
		TextSearchIndex noVectors = namedIndex(dir.resolve("novectors"), "");
		assertTrue(assertThrows(RuntimeException.class, () -> noVectors.toLunrJSON("Name"))
				.getMessage().contains("term vectors"));
	}

	@Test
	void warmUpRunsItsSearchesOnABackgroundThreadWithoutError() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "plot a function", "simplify a fraction", "integer series");
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		boolean found = false;
		try {
			// The test finds the warm-up thread by its name and joins it for up to a minute, so
			// its searches finish before standard error is checked.
			index.warmUp();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("TextSearch warm up")) {
					found = true;
					t.join(60_000);
				}
			}
		} finally {
			System.setErr(err);
		}
		assertTrue(found);
		// Anything the warm-up thread printed to standard error would fail this check.
		assertEquals("", captured.toString());
	}
}
