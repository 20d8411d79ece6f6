/*
 * Tests PostponedAction's scheduling and the locking of index writes. The first test runs an
 * action that cancels itself while a second schedule arrives mid-run, and checks that the running
 * thread is not left interrupted. The second test checks that both the single-document add and the
 * batched add do their work while holding the index's monitor.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.ExprLink;
import com.fenvetra.jlink.StdLink;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The delayed commit and the writes take turns. */
class DelayedCommitTest {

	@Test
	void scheduleAndCancelLeaveTheThreadThatPerformsTheActionUninterrupted() throws Exception {
		CountDownLatch performing = new CountDownLatch(1);
		CountDownLatch scheduledAgain = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		AtomicBoolean interrupted = new AtomicBoolean();
		// The one-element array lets the lambda refer to the action it is passed to, which is not
		// yet assigned when the lambda is created.
		PostponedAction[] commit = new PostponedAction[1];
		commit[0] = new PostponedAction("test commit timer", 1, 100, () -> {
			performing.countDown();
			try {
				scheduledAgain.await();
			} catch (InterruptedException e) {
				interrupted.set(true);
			}
			// As finalizeWrites does on the timer's thread.
			commit[0].cancel();
			// Thread.interrupted reads and clears the flag, so an interrupt raised by cancel on
			// this thread is seen even after await has returned.
			interrupted.compareAndSet(false, Thread.interrupted());
			done.countDown();
		});
		commit[0].schedule();
		// Waits until the action is running, so that the next schedule lands in the middle of it.
		assertTrue(performing.await(10, TimeUnit.SECONDS));
		// A write during the commit schedules the next one.
		commit[0].schedule();
		scheduledAgain.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertFalse(interrupted.get());
	}

	@Test
	void writesHoldTheLockThatTheCommitTakes(@TempDir Path dir) throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<||>",
				"<|\"Name\" -> \"Plaintext\", \"Type\" -> \"Text\", \"Language\" -> \"English\", "
						+ "\"Tokenized\" -> True, \"Searchable\" -> True|>",
				"<|\"Name\" -> \"Tag\", \"Type\" -> \"String\", \"Stored\" -> True, \"Searchable\" -> True|>");
		Set<String> held = new TreeSet<>();
		// A single add reads its Reader value while the document is being added.
		index.addDocument(Map.of("Plaintext", new StringReader("some text") {
			@Override
			public int read(char[] cbuf, int off, int len) throws IOException {
				// Records whether the adding thread holds the index's monitor while the Reader is
				// being consumed.
				held.add("addDocument " + Thread.holdsLock(index));
				return super.read(cbuf, off, len);
			}
		}));
		// A batch reports a term too long to index in the middle of its run.
		StdLink.setLink(new ExprLink() {
			@Override
			public void message(String name, String... args) {
				held.add("addDocuments " + Thread.holdsLock(index));
			}
		});
		Fixtures.send(index, "Plaintext", "short", "short");
		// The 40000-character value is the term too long to index, so it triggers the message
		// callback during addDocuments.
		Fixtures.send(index, "Tag", "x", "w".repeat(40000));
		index.addDocuments();
		// The set merges repeated reads. Equality with exactly these two "true" entries means no
		// callback ran without the lock.
		assertEquals(Set.of("addDocument true", "addDocuments true"), held);
	}
}
