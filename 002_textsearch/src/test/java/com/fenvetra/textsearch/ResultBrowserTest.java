/*
 * Drives the Swing ResultBrowser window built from a SearchResult. Each test creates the window on
 * the event dispatch thread, walks its component tree to find labels, the hit table and
 * explanation trees, and checks what they show. One test covers a result with hits, including
 * column order and the explanation of a selected row; the other covers an empty result that
 * carries a correction.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.textsearch.gui.ResultBrowser;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultBrowserTest {

	@TempDir
	Path dir;

	/**
	 * Collects every descendant of type T, depth first, into found. It also searches inside
	 * components that matched, and returns that same list.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	/**
	 * The texts of all labels in the window, in component order.
	 */
	private static List<String> labels(ResultBrowser b) {
		List<String> texts = new ArrayList<>();
		for (JLabel l : find(b.getContentPane(), JLabel.class, new ArrayList<>())) {
			texts.add(l.getText());
		}
		return texts;
	}

	@Test
	void showsTheHitsInATableWithTitleFirstAndExplainsTheSelectedHit() throws Exception {
		// Try-with-resources closes the search result and the index only after the window has been
		// disposed.
		try (TextSearchIndex index = Fixtures.open(dir, "<|\"Method\" -> \"BM25\"|>",
				Fixtures.textField("Body", ""), Fixtures.textField("Title", ""))) {
			Fixtures.send(index, "Body", "red apple pie", "green pear", "apple juice");
			// With these titles the top hit's fields do not already list Title first.
			Fixtures.send(index, "Title", "Pie", "Pear", "Cider");
			index.addDocuments();
			index.finalizeWrites();
			try (SearchResult sr = index.search("apple")) {
				// invokeAndWait runs the checks on the event dispatch thread and rethrows a
				// failure from inside as an exception in the test thread.
				SwingUtilities.invokeAndWait(() -> {
					ResultBrowser b = new ResultBrowser(sr);
					try {
						b.setVisible(true);
						assertEquals("apple", b.getTitle());
						assertTrue(labels(b).contains("2 total results"), labels(b).toString());

						// The first table found is taken as the hit table. Title is the first
						// column even though Body was defined first.
						JTable table = find(b.getContentPane(), JTable.class, new ArrayList<>()).get(0);
						assertEquals(List.of("Title", "Body"),
								List.of(table.getColumnName(0), table.getColumnName(1)));
						// Only two bodies contain apple. Their row order follows score, so the
						// bodies are compared as a set, while the first row's title is compared
						// with hit 0.
						assertEquals(2, table.getRowCount());
						List<String> bodies = List.of((String) table.getValueAt(0, 1), (String) table.getValueAt(1, 1));
						assertTrue(bodies.containsAll(List.of("red apple pie", "apple juice")), bodies.toString());
						assertEquals(sr.get(0).get("Title"), table.getValueAt(0, 0));

						// Selecting a hit puts its score explanation in the explanation tree.
						table.setRowSelectionInterval(1, 1);
						// The root text of each tree is read; one must start with the selected
						// hit's score followed by a space.
						List<String> roots = new ArrayList<>();
						for (JTree t : find(b.getContentPane(), JTree.class, new ArrayList<>())) {
							roots.add(String.valueOf(t.getModel().getRoot()));
						}
						assertTrue(roots.stream().anyMatch(r -> r.startsWith(sr.get(1).getScore() + " ")), roots.toString());
					} finally {
						b.dispose();
					}
				});
			}
		}
	}

	@Test
	void anEmptyResultHasNoTableAndACorrectionIsShown() throws Exception {
		try (TextSearchIndex index = Fixtures.textIndex(dir, "green pear");
				SearchResult sr = index.search("apple")) {
			// A correction set on the result is shown as the text of the map entry, key=value.
			sr.setCorrection(Map.entry("aple", "apple"));
			SwingUtilities.invokeAndWait(() -> {
				ResultBrowser b = new ResultBrowser(sr);
				try {
					b.setVisible(true);
					// An empty result builds no table at all.
					assertTrue(find(b.getContentPane(), JTable.class, new ArrayList<>()).isEmpty());
					assertTrue(labels(b).containsAll(List.of("0 total results", "Correction applied: aple=apple")),
							labels(b).toString());
				} finally {
					b.dispose();
				}
			});
		}
	}
}
