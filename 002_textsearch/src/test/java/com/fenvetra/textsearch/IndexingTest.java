/*
 * Exercises getting documents into an index. Batch values of each kind are sent per field and
 * joined by position into documents, bad values are reported as link messages, and CopyFrom fields
 * are filled. Single documents are added, replaced and deleted by id, and single adds are
 * committed after a delay. Results are read back through searches and getById, through the Expr
 * sent over a link installed by Fixtures.link, and through a plain Lucene reader on the directory,
 * which sees only committed documents.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprLink;
import com.fenvetra.jlink.StdLink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexingTest {

	/**
	 * A stored, searchable String field that serves as IdField wherever the metadata names Id.
	 */
	private static final String ID_FIELD = "<|\"Name\" -> \"Id\", \"Type\" -> \"String\", \"Stored\" -> True, "
			+ "\"Searchable\" -> True|>";
	/**
	 * An Integer field marked BulkRetrievalOptimized; the tests below show it refusing a list of
	 * values in a single document.
	 */
	private static final String RANK_FIELD = "<|\"Name\" -> \"Rank\", \"Type\" -> \"Integer\", \"Stored\" -> True, "
			+ "\"Searchable\" -> True, \"BulkRetrievalOptimized\" -> True|>";

	@TempDir
	Path dir;

	/** The stored fields of the first result of the query, as sent over the link. */
	private static Expr firstResult(TextSearchIndex index, String query) throws Exception {
		// A fresh link is installed before the search so that takeExpr returns what
		// getResultsAsExpr sends. part(1) is the list of hits and the next part(1) is its first
		// hit.
		ExprLink link = Fixtures.link();
		index.search(query).getResultsAsExpr(0, 1, false, (Set<String>) null);
		return link.takeExpr().part(1).part(1);
	}

	/**
	 * Finds the value for a key by walking the rules of an association. If the key is absent, the
	 * test fails and the message shows the whole association.
	 */
	private static Expr value(Expr association, String key) {
		for (Expr rule : association) {
			if (rule.part(1).equals(new Expr(key))) {
				return rule.part(2);
			}
		}
		throw new AssertionError(key + " not in " + association);
	}

	/** The number of documents committed to the directory, as another process would see it. */
	private static int committedDocs(Path path) throws Exception {
		// A separate FSDirectory and DirectoryReader see only commits, never documents still
		// buffered by the index's writer. A directory with no index yet counts as zero instead of
		// failing to open.
		try (FSDirectory fs = FSDirectory.open(path)) {
			if (!DirectoryReader.indexExists(fs)) {
				return 0;
			}
			try (DirectoryReader reader = DirectoryReader.open(fs)) {
				return reader.numDocs();
			}
		}
	}

	private static Expr[] wl(String... wl) {
		return Fixtures.parseAll(wl);
	}

	@Test
	void valuesOfEachKindAreIndexedAndComeBack() throws Exception {
		// Body is not stored, and its first value is a File expression, so its indexed text comes
		// from this file.
		Path file = Files.writeString(dir.resolve("body.txt"), "kiwi");
		Path path = dir.resolve("index");
		TextSearchIndex index = Fixtures.open(path, "<|\"Method\" -> \"BM25\"|>",
				Fixtures.textField("Plaintext", ""),
				Fixtures.textField("Body", "").replace("\"Stored\" -> True", "\"Stored\" -> False"),
				"<|\"Name\" -> \"Count\", \"Type\" -> \"Integer\", \"Stored\" -> True, \"Searchable\" -> True|>",
				"<|\"Name\" -> \"Price\", \"Type\" -> \"Real\", \"Stored\" -> True, \"Searchable\" -> True|>",
				"<|\"Name\" -> \"Place\", \"Type\" -> \"GeoPosition\", \"Stored\" -> True, \"Searchable\" -> True|>");
		// Values go in field by field, and the i-th value of every field lands in the i-th
		// document. Two values per field therefore give two documents: apple with Count 3, pear
		// with no Count.
		Fixtures.send(index, "Plaintext", "red apple", "green pear");
		index.sendExprValuesToJava("Body", wl("File[\"" + file + "\"]", "fig"));
		// Missing[...] here and None for Price stand for no value, which comes back as Null in the
		// pear hit.
		index.sendLongValuesToJava("Count", wl("3", "Missing[\"NotAvailable\"]"));
		index.sendDoubleValuesToJava("Price", wl("1.5", "None"));
		// A single {lat, lon} pair gives one GeoPosition, while a list of pairs gives a list of
		// GeoPositions.
		index.sendGeoPointsToJava("Place", wl("{48.85, 2.35}", "{{1.5, 2.5}, {-3.5, 4.5}}"));
		index.addDocuments();
		index.finalizeWrites();

		assertEquals(2, committedDocs(path));
		// The file's text is searchable even though Body is not stored.
		assertEquals(1, index.searchCount("Body:kiwi"));
		Expr apple = firstResult(index, "apple");
		assertEquals(new Expr("red apple"), value(apple, "Plaintext"));
		assertEquals(new Expr(3), value(apple, "Count"));
		assertEquals(new Expr(1.5), value(apple, "Price"));
		assertEquals(WLParser.parse("GeoPosition[{48.85, 2.35}]"), value(apple, "Place"));
		Expr pear = firstResult(index, "pear");
		assertEquals(Expr.SYM_NULL, value(pear, "Count"));
		assertEquals(Expr.SYM_NULL, value(pear, "Price"));
		assertEquals(WLParser.parse("{GeoPosition[{1.5, 2.5}], GeoPosition[{-3.5, 4.5}]}"), value(pear, "Place"));
	}

	@Test
	void batchSkipsRepeatedIdsAndReportsBadValues() throws Exception {
		// Replaces the link with one that only records message names, so the order of the reported
		// problems can be checked.
		List<String> messages = new ArrayList<>();
		StdLink.setLink(new ExprLink() {
			@Override
			public void message(String name, String... args) {
				messages.add(name);
			}
		});
		TextSearchIndex index = Fixtures.open(dir, "<|\"IdField\" -> \"Id\"|>", ID_FIELD,
				ID_FIELD.replace("Id", "Tag"), Fixtures.textField("Plaintext", ""), RANK_FIELD);
		// Four rows: the second repeats id a, the third (b) has the number 7 as its text and the
		// list {3} as its rank, and the fourth (c) has a 40000-character tag.
		Fixtures.send(index, "Id", "a", "a", "b", "c");
		Fixtures.send(index, "Tag", "x", "y", "z", "w".repeat(40000));
		index.sendStringValuesToJava("Plaintext", wl("\"one\"", "\"two\"", "7", "\"four\""));
		index.sendLongValuesToJava("Rank", wl("1", "2", "{3}", "4"));
		index.addDocuments();
		index.finalizeWrites();

		// "a" is added once; "b" lacks its bad text value; "c" holds a term too long to index.
		assertEquals(List.of("CreateSearchIndex::invval", "CreateSearchIndex::interrdoc"), messages);
		// b is kept without Plaintext, and its rank {3} comes back as 3. c is not counted, which
		// leaves two documents.
		assertEquals(2, index.getDocumentCount());
		assertEquals(Map.of("Id", "a", "Tag", "x", "Plaintext", "one", "Rank", 1), index.getById("a"));
		assertEquals(Map.of("Id", "b", "Tag", "z", "Rank", 3), index.getById("b"));
	}

	@Test
	void copyFromFillsItsFieldInABatchOnAnIndexWithFieldsWl() throws Exception {
		// Everything copies Title. Its own value, Missing[], leaves it to be filled from Title
		// when the batch is added.
		TextSearchIndex index = Fixtures.open(dir, "<||>", Fixtures.textField("Title", ""),
				Fixtures.textField("Everything", ", \"CopyFrom\" -> \"Title\""));
		Fixtures.send(index, "Title", "Antique oak table");
		index.sendStringValuesToJava("Everything", wl("Missing[]"));
		index.addDocuments();
		index.finalizeWrites();
		assertEquals(1, index.searchCount("Everything:antique"));
	}

	@Test
	void copyFromTakesTheTextOfAFile() throws Exception {
		Path file = Files.writeString(dir.resolve("body.txt"), "kiwi");
		TextSearchIndex index = Fixtures.open(dir.resolve("index"), "<||>",
				Fixtures.textField("Body", "").replace("\"Stored\" -> True", "\"Stored\" -> False"),
				Fixtures.textField("Everything", ", \"CopyFrom\" -> \"Body\""));
		// The copy takes the file's text rather than the File expression, so kiwi is found in both
		// fields. No finalizeWrites is called before these searches.
		index.sendExprValuesToJava("Body", wl("File[\"" + file + "\"]"));
		index.sendStringValuesToJava("Everything", wl("Missing[]"));
		index.addDocuments();
		assertEquals(1, index.searchCount("Body:kiwi"));
		assertEquals(1, index.searchCount("Everything:kiwi"));
	}

	@Test
	void singleDocumentsAreAddedReplacedReadAndDeletedById() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<|\"IdField\" -> \"Id\"|>", ID_FIELD,
				Fixtures.textField("Plaintext", ""));
		index.addDocument(WLParser.parse("ContentObject[<|\"Id\" -> \"1\", \"Plaintext\" -> \"first\"|>]"));
		// A second add with id 1 replaces the first document instead of adding one, so the count
		// stays at two.
		index.addDocument(WLParser.parse("ContentObject[<|\"Id\" -> \"1\", \"Plaintext\" -> \"second\"|>]"));
		index.addDocument(WLParser.parse("ContentObject[<|\"Id\" -> \"2\", \"Plaintext\" -> \"other\"|>]"));
		assertEquals(Map.of("Id", "1", "Plaintext", "second"), index.getById("1"));
		assertEquals(2, index.getDocumentCount());

		// The document to replace is found by the given field and value, here Id equal to 1.
		index.replaceDocument(WLParser.parse("ContentObject[<|\"Id\" -> \"1\", \"Plaintext\" -> \"third\"|>]"),
				"Id", new Expr("1"));
		assertEquals(Map.of("Id", "1", "Plaintext", "third"), index.getById("1"));

		// After deleteById the id is gone: getById gives null and the count drops to one.
		index.deleteById("1");
		assertNull(index.getById("1"));
		assertEquals(1, index.getDocumentCount());
	}

	@Test
	void singleDocumentErrors() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<|\"IdField\" -> \"Id\"|>", ID_FIELD,
				Fixtures.textField("Plaintext", ""), RANK_FIELD);
		Expr doc = WLParser.parse("ContentObject[<|\"Id\" -> \"1\"|>]");
		// replaceDocument refuses a tokenized key field and a non-text key field, each with its
		// own message.
		assertEquals("replace only works with non-tokenized fields", assertThrows(RuntimeException.class,
				() -> index.replaceDocument(doc, "Plaintext", new Expr("x"))).getMessage());
		assertEquals("replace currently only works with text fields", assertThrows(RuntimeException.class,
				() -> index.replaceDocument(doc, "Rank", new Expr("1"))).getMessage());
		// A bare association without ContentObject is refused, and so are an undefined field and a
		// value of the wrong kind.
		assertThrows(IllegalArgumentException.class, () -> index.addDocument(WLParser.parse("<|\"Id\" -> \"1\"|>")));
		assertThrows(NoSuchFieldException.class,
				() -> index.addDocument(WLParser.parse("ContentObject[<|\"Colour\" -> \"red\"|>]")));
		assertThrows(IllegalArgumentException.class,
				() -> index.addDocument(WLParser.parse("ContentObject[<|\"Rank\" -> \"many\"|>]")));
		// A single-valued field with doc values takes one value only.
		assertTrue(assertThrows(RuntimeException.class, () -> index.addDocument(WLParser.parse(
				"ContentObject[<|\"Rank\" -> {5, 6}|>]"))).getMessage().contains("must not have more than one value"));

		// When the metadata names no IdField, the id operations fail at once with these messages.
		TextSearchIndex noIds = Fixtures.textIndex(dir.resolve("noIds"), "one");
		assertEquals("Deleting by id when the index has no IdField.",
				assertThrows(RuntimeException.class, () -> noIds.deleteById("1")).getMessage());
		assertEquals("The index has no IdField.",
				assertThrows(RuntimeException.class, () -> noIds.getById("1")).getMessage());
	}

	@Test
	void singleAddsAreCommittedAfterTheCommitDelay() throws Exception {
		Path path = dir.resolve("index");
		TextSearchIndex index = Fixtures.open(path, "<|\"IdField\" -> \"Id\"|>", ID_FIELD);
		index.setCommitDelay(Duration.ofMillis(100));
		index.addDocument(WLParser.parse("ContentObject[<|\"Id\" -> \"1\"|>]"));
		// Without the short delay, the commit would come only after 20 seconds.
		long deadline = System.currentTimeMillis() + 5000;
		// Polls the committed count every 20 ms for up to five seconds, because the commit comes
		// after the delay without any further call from the test.
		while (committedDocs(path) == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(1, committedDocs(path));
	}
}
