package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprLink;
import com.fenvetra.jlink.StdLink;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the kernel's part for the tests: writes an index directory's .wl files, installs the
 * link, feeds documents and takes back what the library sends.
 */
final class Fixtures {

	/** A stored, searchable English text field with stop words and Porter stemming. */
	static final String TEXT_FIELD = "<|\"Name\" -> \"%s\", \"Type\" -> \"Text\", \"Language\" -> \"English\", "
			+ "\"Tokenized\" -> True, \"Stored\" -> True, \"Searchable\" -> True, \"IgnoreCase\" -> True, "
			+ "\"DeleteStopWords\" -> True, \"StemmingMethod\" -> \"Porter\"%s|>";

	private Fixtures() { }

	/** A text field definition with extra rules, such as ", \"CamelCaseMatching\" -> True". */
	static String textField(String name, String extraRules) {
		return String.format(TEXT_FIELD, name, extraRules);
	}

	/**
	 * Writes indexMetadata.wl and fields.wl (the given definitions in a list), opens the index and
	 * adds the fields, as the kernel does for a new index.
	 */
	static TextSearchIndex open(Path dir, String metadata, String... fields) throws Exception {
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("indexMetadata.wl"), metadata);
		Files.writeString(dir.resolve("fields.wl"), "{" + String.join(",\n", fields) + "}");
		TextSearchIndex index = TextSearchIndex.of(dir);
		index.addFields(parseAll(fields));
		return index;
	}

	/** An index whose one field, Plaintext, is a text field, holding the given documents. */
	static TextSearchIndex textIndex(Path dir, String... docs) throws Exception {
		return textFieldIndex(dir, "<|\"Method\" -> \"BM25\"|>", "Plaintext", "", docs);
	}

	/** An index whose one field is a text field with extra rules (see textField), holding the given documents. */
	static TextSearchIndex textFieldIndex(Path dir, String metadata, String field, String extraRules, String... docs)
			throws Exception {
		TextSearchIndex index = open(dir, metadata, textField(field, extraRules));
		send(index, field, docs);
		index.addDocuments();
		index.finalizeWrites();
		return index;
	}

	/** Sends string values of one field. */
	static void send(TextSearchIndex index, String field, String... values) {
		Expr[] exprs = new Expr[values.length];
		for (int i = 0; i < values.length; i++) {
			exprs[i] = new Expr(values[i]);
		}
		index.sendStringValuesToJava(field, exprs);
	}

	static Expr[] parseAll(String... wl) {
		Expr[] exprs = new Expr[wl.length];
		for (int i = 0; i < wl.length; i++) {
			exprs[i] = WLParser.parse(wl[i]);
		}
		return exprs;
	}

	/** Installs a fresh stand-in link as the kernel's. */
	static ExprLink link() {
		ExprLink link = new ExprLink();
		StdLink.setLink(link);
		return link;
	}
}
