/*
 * Covers the life of an index and its Lucene directory. The tests reopen an index from fields.wl
 * and its subindices, commit pending documents on close, and release readers held by tagged
 * results. They also reopen a closed directory on use, create an empty index, and set the global
 * locking method. Every test builds its indexes under its own temporary directory through
 * Fixtures.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexLifecycleTest {

	private static final String BM25 = "<|\"Method\" -> \"BM25\"|>";

	@TempDir
	Path dir;

	@Test
	void reopeningReadsTheFieldsAndTheSubindices() throws Exception {
		TextSearchIndex first = Fixtures.textIndex(dir, "alpha");
		first.close();
		// An index written under subindices/extra is read back as part of the outer index when
		// that index is reopened, so beta is found through it.
		Fixtures.textIndex(dir.resolve("subindices").resolve("extra"), "beta").close();

		TextSearchIndex reopened = TextSearchIndex.of(dir);
		// Opened again after close, of gives a new object rather than the closed one.
		assertNotSame(first, reopened);
		// Plaintext is searched by default only if fields.wl was read.
		assertEquals(1, reopened.searchCount("alpha"));
		assertEquals(1, reopened.searchCount("beta"));
	}

	@Test
	void closeCommitsPendingDocuments() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, BM25, Fixtures.textField("Plaintext", ""));
		Fixtures.send(index, "Plaintext", "one", "two");
		index.addDocuments();
		// The static close by path commits documents that were added but not finalized, so a fresh
		// open counts both.
		TextSearchIndex.close(dir.toString());
		assertEquals(2, TextSearchIndex.of(dir).getDocumentCount());
	}

	@Test
	void closeReleasesTheSearchersOfTaggedResults() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "alpha");
		IndexReader reader;
		// The searcher is acquired and released at once; only its reader is kept, so its reference
		// count can be checked after close.
		try (LuceneIndex.AcquiredSearcher searcher = index.luceneIndex.acquireSearcher()) {
			reader = searcher.getReader();
		}
		// A tagged search holds a searcher under the tag t until close, which must release it and
		// bring the reader's count to zero.
		index.searchTagged("t", WLParser.parse("qString[All, \"alpha\"]"), WLParser.parse("{}"));
		index.close();
		assertEquals(0, reader.getRefCount());
	}

	@Test
	void aClosedDirectoryIndexOpensAgainOnUse() throws Exception {
		LuceneIndex lucene = Fixtures.textIndex(dir, "alpha").luceneIndex;
		lucene.acquireSearcher().close();
		// After close, the next acquireSearcher opens the directory again and sees the committed
		// document. After a second close, createEmpty writes a new empty index there, so the next
		// searcher sees zero documents.
		lucene.close();
		try (LuceneIndex.AcquiredSearcher searcher = lucene.acquireSearcher()) {
			assertEquals(1, searcher.getReader().numDocs());
		}
		lucene.close();
		lucene.createEmpty(new IndexWriterConfig());
		try (LuceneIndex.AcquiredSearcher searcher = lucene.acquireSearcher()) {
			assertEquals(0, searcher.getReader().numDocs());
		}
	}

	@Test
	void createEmptyMakesASearchableIndexButNotWhileWriting() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, BM25, Fixtures.textField("Plaintext", ""));
		// With no pending writes, createEmpty leaves an index that can be searched and holds no
		// documents.
		index.createEmpty();
		assertEquals(0, index.getDocumentCount());
		assertEquals(0, index.searchCount("anything"));

		TextSearchIndex writing = Fixtures.open(dir.resolve("w"), BM25, Fixtures.textField("Plaintext", ""));
		Fixtures.send(writing, "Plaintext", "one");
		writing.addDocuments();
		// Once documents have been added but not committed, createEmpty raises
		// IllegalStateException.
		assertThrows(IllegalStateException.class, writing::createEmpty);
	}

	@Test
	void lockingMethodAppliesToDirectoriesOpenedLater() throws Exception {
		try {
			var e = assertThrows(IllegalArgumentException.class, () -> TextSearchIndex.setLockingMethod("Sticky"));
			assertEquals("unknown locking method Sticky", e.getMessage());
			// Until a known method is set, opening fails too.
			assertThrows(IllegalArgumentException.class, () -> Fixtures.textIndex(dir.resolve("a"), "one"));

			TextSearchIndex.setLockingMethod("NoLock");
			openWriter(dir.resolve("b"));
			assertFalse(Files.exists(dir.resolve("b").resolve("write.lock")));
		} finally {
			// Resetting to null in finally puts back the default locking for everything run later;
			// the directory opened after it gets a write.lock again.
			TextSearchIndex.setLockingMethod(null);
		}
		openWriter(dir.resolve("c"));
		assertTrue(Files.exists(dir.resolve("c").resolve("write.lock")));
	}

	/**
	 * Opens an index at path and adds one document without committing. As the assertions show,
	 * this alone creates write.lock under the default locking and creates none under NoLock.
	 */
	private static void openWriter(Path path) throws Exception {
		TextSearchIndex index = Fixtures.open(path, BM25, Fixtures.textField("Plaintext", ""));
		Fixtures.send(index, "Plaintext", "one");
		index.addDocuments();
	}
}
