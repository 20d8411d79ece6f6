/*
 * Checks the index upkeep operations: deleting by query, by search result and wholesale, removing
 * documents whose files are stale, and joining segments and other indexes with optimize, merge and
 * addSubIndex. Several tests call the operation right after addDocument, without finalizeWrites,
 * and check that it still acts on that document.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.jlink.Expr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpkeepTest {

	@TempDir
	Path dir;

	/**
	 * Counts hits for one word over all fields with empty options; the word must hold no quote.
	 */
	private static int count(TextSearchIndex index, String query) throws Exception {
		return index.searchCount(WLParser.parse("qString[All, \"" + query + "\"]"), WLParser.parse("{}"));
	}

	/**
	 * Each leaf of the searcher's reader is one segment. The try-with-resources block gives the
	 * searcher back even if reading the count fails.
	 */
	private static int segments(TextSearchIndex index) throws Exception {
		try (LuceneIndex.AcquiredSearcher s = index.luceneIndex.acquireSearcher()) {
			return s.getReader().leaves().size();
		}
	}

	@Test
	void deleteByQueryByResultAndEverything() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "red cats", "blue cats", "green cats", "green dogs");
		// Deletes by query text: red cats goes, leaving blue cats, green cats and green dogs.
		index.delete("red");
		assertEquals(2, count(index, "cats"));

		// Only the hits the result holds are deleted, not all that match.
		index.search(WLParser.parse("qString[All, \"cats\"]"), WLParser.parse("{\"MaxItems\" -> 1}")).delete();
		// MaxItems 1 keeps a single hit, so only one of the two cats documents goes, leaving one
		// cats and green dogs.
		assertEquals(1, count(index, "cats"));
		assertEquals(2, index.getDocumentCount());

		// truncate removes every document, leaving a count of 0.
		index.truncate();
		assertEquals(0, index.getDocumentCount());
	}

	@Test
	void resultDeleteAfterAPendingAddDeletesWhatItFound() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<||>", Fixtures.textField("Name", ""), Fixtures.textField("Plaintext", ""));
		// Each document is finalized into its own segment. Those with i divisible by 3, c0, c3, c6
		// and c9, hold amber.
		for (int i = 0; i < 10; i++) {
			// The documents differ in size, so a merge reorders them.
			index.addDocument(Map.of("Name", "c" + i, "Plaintext", i % 3 == 0 ? "amber stone" : "slate"));
			index.finalizeWrites();
		}
		// c10 is added but not finalized, so the search below runs with a write still pending.
		index.addDocument(Map.of("Name", "c10", "Plaintext", "amber stone"));
		// All five amber documents must go, including the pending c10.
		index.search("amber").delete();
		Set<String> left = new TreeSet<>();
		for (SearchResult.Item item : index.search("slate OR amber")) {
			left.add(item.getString("Name"));
		}
		// Only the six slate documents remain.
		assertEquals(Set.of("c1", "c2", "c4", "c5", "c7", "c8"), left);
		assertEquals(6, index.getDocumentCount());
	}

	@Test
	void addSubIndexAfterPendingWritesKeepsTheIndexReadable() throws Exception {
		// a holds green dogs, and brown dogs is still pending when b's purple dogs is added.
		TextSearchIndex index = Fixtures.textIndex(dir.resolve("a"), "green dogs");
		index.addDocument(Map.of("Plaintext", "brown dogs"));
		Fixtures.textIndex(dir.resolve("b"), "purple dogs");
		index.addSubIndex(dir.resolve("b"));
		// All three documents must be found, the pending one included.
		assertEquals(3, index.searchCount("dogs"));
		assertEquals(3, index.getDocumentCount());
	}

	@Test
	void staleFilesAreDeletedAndFreshOnesReturned() throws Exception {
		TextSearchIndex index = Fixtures.open(dir.resolve("index"), "<||>",
				"<|\"Name\" -> \"Location\", \"Type\" -> \"String\", \"Stored\" -> True, \"Searchable\" -> True|>",
				"<|\"Name\" -> \"ModificationDate\", \"Type\" -> \"Integer\", \"Stored\" -> True, \"Searchable\" -> True|>");
		Path fresh = Files.writeString(dir.resolve("fresh.txt"), "x");
		Path changed = Files.writeString(dir.resolve("changed.txt"), "x");
		// Read as whole seconds, like the stored dates, fresh's time equals the stored 1000, while
		// changed's is 1001, one second later.
		Files.setLastModifiedTime(fresh, FileTime.fromMillis(1_000_999));
		Files.setLastModifiedTime(changed, FileTime.fromMillis(1_001_000));
		// The last document has no Location and is left alone.
		index.sendStringValuesToJava("Location", new Expr[]{new Expr(fresh.toString()), new Expr(changed.toString()),
				new Expr(dir.resolve("gone.txt").toString()), WLParser.parse("Missing[]")});
		// Every document records 1000 as its date, the fourth included even though it has no
		// Location.
		index.sendLongValuesToJava("ModificationDate", new Expr[]{new Expr(1000), new Expr(1000), new Expr(1000), new Expr(1000)});
		index.addDocuments();
		index.finalizeWrites();

		// Only the unchanged fresh file is returned. The documents for changed and for the missing
		// gone.txt are deleted, leaving fresh and the one without a Location.
		assertArrayEquals(new String[]{fresh.toString()}, index.removeStaleFiles());
		assertEquals(2, index.getDocumentCount());
	}

	@Test
	void optimizeMergeAndSubIndicesJoinDocuments() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir.resolve("a"), "green dogs");
		Fixtures.send(index, "Plaintext", "more dogs");
		index.addDocuments();
		index.finalizeWrites();
		// The second batch was finalized into a separate segment.
		assertEquals(2, segments(index));
		// optimize merges the segments into one.
		index.optimize();
		assertEquals(1, segments(index));

		// merge copies b's two documents in and still leaves one segment.
		index.merge(Fixtures.textIndex(dir.resolve("b"), "yellow dogs", "yellow cats"));
		assertEquals(3, count(index, "dogs"));
		assertEquals(1, segments(index));

		Fixtures.textIndex(dir.resolve("c"), "purple dogs");
		// Naming c twice adds its single document once: five documents in all, four of them
		// holding dogs.
		index.addSubIndex(new String[]{dir.resolve("c").toString(), dir.resolve("c").toString()});
		assertEquals(4, count(index, "dogs"));
		assertEquals(5, index.getDocumentCount());
	}
}
