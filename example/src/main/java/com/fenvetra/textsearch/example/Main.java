/*
 * Runs the library end to end with an ExprLink in the kernel's place: it builds an index on first
 * use, searches it, and prints each expression the library sends back. A directory counts as new
 * when fields.wl is absent. In that case the metadata and fields files are written, the index is
 * opened, the fields are added, and the folder's .txt files are sent as four parallel value arrays
 * before addDocuments and finalizeWrites. Later runs open the same directory and go straight to
 * the search.
 */
package com.fenvetra.textsearch.example;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprLink;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.textsearch.MessageException;
import com.fenvetra.textsearch.SearchResult;
import com.fenvetra.textsearch.TextSearchIndex;
import com.fenvetra.textsearch.WLParser;
import com.fenvetra.textsearch.gui.ResultBrowser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

/**
 * Does the kernel's part. Arguments: indexDir txtFolder query [--browse]. A new indexDir gets the
 * folder's .txt files; then it searches and prints what the library sends back over the link.
 */
public class Main {

	/**
	 * Each field spec is expression source. It is written to fields.wl and also parsed for
	 * addFields, so both hold the same list.
	 */
	private static final String[] FIELDS = {
		"<|\"Name\" -> \"Location\", \"Type\" -> \"FilePath\", \"Stored\" -> True|>",
		"<|\"Name\" -> \"FileName\", \"Type\" -> \"FileName\", \"Stored\" -> True|>",
		"<|\"Name\" -> \"ModificationDate\", \"Type\" -> \"DateTime\", \"Stored\" -> True, \"Searchable\" -> True|>",
		"<|\"Name\" -> \"Plaintext\", \"Type\" -> \"Text\", \"Language\" -> \"English\", \"Tokenized\" -> True, "
			+ "\"Searchable\" -> True, \"IgnoreCase\" -> True, \"DeleteStopWords\" -> True, \"StemmingMethod\" -> \"Porter\"|>"
	};

	public static void main(String[] args) throws Exception {
		ExprLink link = new ExprLink();
		// Results the library sends are read from this link with takeExpr, so it must be set
		// before any call.
		StdLink.setLink(link);

		Path dir = Paths.get(args[0]);
		// fields.wl is written only here, so its presence marks an index that was already built.
		boolean isNew = !Files.exists(dir.resolve("fields.wl"));
		if (isNew) {
			Files.createDirectories(dir);
			Files.writeString(dir.resolve("indexMetadata.wl"), "<|\"Method\" -> \"BM25\"|>");
			Files.writeString(dir.resolve("fields.wl"), "{" + String.join(",\n", FIELDS) + "}");
		}
		// The index is opened only after its files are in place.
		TextSearchIndex index = TextSearchIndex.of(dir);
		if (isNew) {
			Expr[] fields = new Expr[FIELDS.length];
			for (int i = 0; i < FIELDS.length; i++) {
				fields[i] = WLParser.parse(FIELDS[i]);
			}
			index.addFields(fields);

			// args[1] must name a readable directory, since listFiles otherwise returns null.
			File[] files = new File(args[1]).listFiles((d, name) -> name.endsWith(".txt"));
			int n = files.length;
			// The n-th entry of each array belongs to the n-th document.
			Expr[] location = new Expr[n], fileName = new Expr[n], date = new Expr[n], text = new Expr[n];
			for (int i = 0; i < n; i++) {
				String path = files[i].getAbsolutePath();
				location[i] = new Expr(path);
				fileName[i] = new Expr(files[i].getName());
				// lastModified is in milliseconds, and dividing by 1000 stores whole seconds; for
				// example, 5123 ms becomes 5.
				date[i] = new Expr(files[i].lastModified() / 1000);
				// Plaintext is sent as a File[path] expression instead of the text itself.
				text[i] = new Expr(new Expr(Expr.SYMBOL, "File"), new Expr[] { new Expr(path) });
			}
			index.sendStringValuesToJava("Location", location);
			index.sendStringValuesToJava("FileName", fileName);
			index.sendLongValuesToJava("ModificationDate", date);
			index.sendExprValuesToJava("Plaintext", text);
			index.addDocuments();
			index.finalizeWrites();
		}

		String query = args[2];
		try {
			// A query containing a bracket is parsed as an expression such as qString[...]; any
			// other query is passed as a plain string.
			SearchResult sr = query.contains("[")
				? index.search(WLParser.parse(query), WLParser.parse("{}"))
				: index.search(query);
			sr.getResultsAsExpr(0, 10, true, (String) null);
			// Each call sends one expression, so it is taken and printed before the next call
			// sends more.
			System.out.println(link.takeExpr());
			if (!sr.isEmpty()) {
				// The snippet comes back over the link: {Row[{..., Highlighted["word"], ...}], ...}
				sr.createSnippetFromFile("Plaintext", sr.get(0).getString("Location"));
				System.out.println(link.takeExpr());
			}
			if (args.length > 3 && args[3].equals("--browse")) {
				browse(sr);
			}
		} catch (MessageException e) {
			// A MessageException is reported through the link rather than ending the run, so the
			// index is still closed.
			e.sendToMathematica();
		}
		index.close();
	}

	/** Shows the result browser and waits until its window is closed. */
	private static void browse(SearchResult sr) throws Exception {
		// A one-element array lets the lambda hand the browser out, since a captured local cannot
		// be reassigned.
		ResultBrowser[] browser = new ResultBrowser[1];
		// The window is built and shown on the Swing thread, and the call returns only after that
		// is done.
		SwingUtilities.invokeAndWait(() -> {
			browser[0] = new ResultBrowser(sr);
			browser[0].setVisible(true);
		});
		// Closing the window disposes it.
		while (browser[0].isDisplayable()) {
			// Polls every 200 ms so main does not close the index while the window is still open.
			Thread.sleep(200);
		}
	}
}
