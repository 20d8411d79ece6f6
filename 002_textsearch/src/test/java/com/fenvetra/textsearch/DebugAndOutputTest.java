/*
 * Tests the debugging and output helpers. It covers the log file that LuceneDebug writes while
 * logging is on, and the tokenize listing, parsed back as an expression. It also covers how Out
 * prints, how Out serializes stored document fields, and how a MessageException reaches the kernel
 * or standard error. capture swaps standard output and error for byte buffers. restore puts them
 * back after each test and clears the global link, so no test's streams or link reach the next
 * test.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.StdLink;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugAndOutputTest {

	@TempDir
	Path dir;

	/**
	 * These are the streams in place when the test object is built, kept so that restore can
	 * reinstate them.
	 */
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
	private final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();

	/**
	 * This must run before the output being inspected is printed. The streams flush automatically,
	 * so the buffers hold each line at once.
	 */
	private void capture() {
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
	}

	@AfterEach
	void restore() {
		System.setOut(out);
		System.setErr(err);
		// StdLink holds the link statically, so a link set by Fixtures.link or by a test would
		// otherwise stay set for later tests.
		StdLink.setLink(null);
	}

	@Test
	void logLinesGoToTheFileOnlyWhileLoggingIsEnabled() throws Exception {
		Path file = dir.resolve("ts.log");
		try {
			LuceneDebug.enableLogging(file.toString());
			LuceneDebug.log("first");
			LuceneDebug.disableLogging();
			LuceneDebug.log("dropped");
			// A second start appends, after a blank line.
			LuceneDebug.enableLogging(file.toString());
			LuceneDebug.log("second");
		} finally {
			// Logging is turned off in finally, so the log file is not left open if one of the
			// calls above throws.
			LuceneDebug.disableLogging();
		}
		String[] lines = Files.readString(file).split("\n");
		// The five lines are the header and "first" from the first run, a blank separator, then
		// the second header and "second". "dropped" is logged while logging is off and never
		// appears. On failure, the message shows the lines joined by bars.
		assertEquals(5, lines.length, String.join("|", lines));
		assertTrue(lines[0].matches("TextSearch log started at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"), lines[0]);
		assertTrue(lines[1].matches("\\d\\d:\\d\\d:\\d\\d \\| first"), lines[1]);
		assertEquals("", lines[2]);
		assertTrue(lines[4].endsWith(" | second"), lines[4]);
	}

	@Test
	void tokenizeListsTermsWithOneBasedOffsetsReadableByTheKernel() throws Exception {
		Expr standard = WLParser.parse(LuceneDebug.tokenize("Hi \"there\""));
		// Offsets are 1-based and the end is inclusive. In Hi "there", H is character 1, so
		// "there" spans 5 to 9 and the quotes are left out; "Hi" is lowercased.
		assertEquals(WLParser.parse("{<|\"Term\" -> \"hi\", \"Start\" -> 1, \"End\" -> 2|>, "
				+ "<|\"Term\" -> \"there\", \"Start\" -> 5, \"End\" -> 9|>}"), standard);
		// With an index and a field, the field's query analysis is used: stop words go, words are stemmed.
		Fixtures.textIndex(dir);
		Expr field = WLParser.parse(LuceneDebug.tokenize("the cats", dir.toString(), "Plaintext"));
		// "the" is dropped as a stop word and "cats" stems to "cat", but the offsets still cover
		// "cats", characters 5 to 8.
		assertEquals(WLParser.parse("{<|\"Term\" -> \"cat\", \"Start\" -> 5, \"End\" -> 8|>}"), field);
	}

	@Test
	void printGoesThroughTheLinkOrToStandardOutput() throws Exception {
		capture();
		Out.print("plain");
		Fixtures.link();
		// The assertion below expects 42 on standard output even though a link is now set.
		Out.print(42);
		// The stand-in link cannot evaluate, so the expression is printed unindented.
		Out.printIndentedExpr(EUtil.newExpr("f", new Expr(1)));
		String printed = outBytes.toString();
		assertTrue(printed.startsWith("plain\n42\nUnexpected problem printing indented code: "), printed);
		assertTrue(printed.endsWith("\nf[1]\n"), printed);
	}

	@Test
	void serializedFieldsReadBackAsTheValuesStored() throws Exception {
		Document doc = new Document();
		// The value holds a quote, a backslash and a newline, so it must survive escaping and
		// parse back unchanged.
		doc.add(new StoredField("s", "a \"q\" \\ b\n"));
		doc.add(new StoredField("list", "x"));
		// The marker "<<NULL>>" is read back as Null inside the list.
		doc.add(new StoredField("list", "<<NULL>>"));
		doc.add(new StoredField("n", 7));
		doc.add(new StoredField("longs", 1L));
		// The largest long, and the largest double below, are read back as Null rather than as
		// numbers.
		doc.add(new StoredField("longs", Long.MAX_VALUE));
		doc.add(new StoredField("reals", 2.5));
		doc.add(new StoredField("reals", Double.MAX_VALUE));
		doc.add(new StoredField("b", "T"));
		doc.add(new StoredField("bs", "T"));
		doc.add(new StoredField("bs", "F"));
		// A field with one stored value gives a bare value, several values give a list, and an
		// absent field ("none") gives Null.
		assertEquals(new Expr("a \"q\" \\ b\n"), serialized(w -> Out.wlSerializeString(doc, "s", w)));
		assertEquals(WLParser.parse("{\"x\", Null}"), serialized(w -> Out.wlSerializeString(doc, "list", w)));
		assertEquals(Expr.SYM_NULL, serialized(w -> Out.wlSerializeString(doc, "none", w)));
		assertEquals(new Expr(7), serialized(w -> Out.wlSerializeNumeric(doc, "n", w)));
		assertEquals(WLParser.parse("{1, Null}"), serialized(w -> Out.wlSerializeNumeric(doc, "longs", w)));
		assertEquals(WLParser.parse("{2.5, Null}"), serialized(w -> Out.wlSerializeNumeric(doc, "reals", w)));
		assertEquals(new Expr("T"), serialized(w -> Out.wlSerializeBoolean(doc, "b", w)));
		// Two Boolean values come back joined into the single string "TF", not as a list.
		assertEquals(new Expr("TF"), serialized(w -> Out.wlSerializeBoolean(doc, "bs", w)));
		assertEquals(Expr.SYM_NULL, serialized(w -> Out.wlSerializeBoolean(doc, "none", w)));
	}

	private interface Serializer {
		void write(StringWriter w) throws Exception;
	}

	/**
	 * Runs the serializer into a string and parses the text with WLParser, so the assertions
	 * compare expressions rather than exact spacing.
	 */
	private static Expr serialized(Serializer serializer) throws Exception {
		StringWriter w = new StringWriter();
		serializer.write(w);
		return WLParser.parse(w.toString());
	}

	@Test
	void messageExceptionIsSentAsAKernelMessageOrPrintedWithoutALink() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, "<|\"Method\" -> \"BM25\"|>", Fixtures.textField("Plaintext", ""));
		capture();
		Fixtures.link();
		// A value that is not a string is reported to the kernel.
		index.sendStringValuesToJava("Plaintext", new Expr[] { new Expr("ok"), new Expr(42) });
		// The non-string 42 is reported as a message naming the field and the value, and the
		// message ends up on standard error.
		assertEquals("CreateSearchIndex::invval: Plaintext, 42\n", errBytes.toString());
		errBytes.reset();
		StdLink.setLink(null);
		// Without a link, the exception prints its class name and the message in Symbol::tag[args]
		// form to standard error.
		new MessageException("TextSearch", "nqu", "a", "b").sendToMathematica();
		assertTrue(errBytes.toString().startsWith(MessageException.class.getName() + ": TextSearch::nqu[a, b]\n"),
				errBytes.toString());
	}
}
