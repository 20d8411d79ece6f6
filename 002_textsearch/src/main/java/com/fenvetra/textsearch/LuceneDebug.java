/*
 * Holds process-wide static switches for debugging, score explanation and logging, plus a
 * tokenizer dump for inspecting analyzers. log writes time-stamped lines to a file opened by
 * enableLogging(String), or goes through Out when no file is open. tokenize runs an analyzer over
 * text and renders each token with its term and offsets as a list of associations in text form.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.ExprFormatException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class LuceneDebug {
	private static boolean loggingEnabled = false;
	private static PrintWriter loggingOutput = null;
	private static Boolean enableScoreExplanation;
	private static boolean enableDebugging;
	
	public static boolean debuggingIsEnabled() {
		return enableDebugging;
	}
	
	public static void enableDebugging() {
		enableDebugging = true;
	}
	
	public static void disableDebugging() {
		enableDebugging = false;
	}
	
	public static boolean scoreExplanationIsEnabled() {
		// A null Boolean means the flag was never set, so score explanation follows the debugging
		// flag until set explicitly.
		return enableScoreExplanation == null ? enableDebugging : enableScoreExplanation;
	}
	
	public static void enableScoreExplanation() {
		enableScoreExplanation = true;
	}
	
	public static void disableScoreExplanation() {
		enableScoreExplanation = false;
	}
	
	public static void enableLogging() {
		loggingEnabled = true;
	}
	
	public static void enableLogging(String fileName) throws IOException {
		enableLogging();
		File f = new File(fileName);
		boolean existed = f.exists();
		// Any earlier writer is closed before a new one replaces it; the file is appended to with
		// auto-flush on.
		if (loggingOutput != null) {
			loggingOutput.close();
		}
		loggingOutput = new PrintWriter(new FileWriter(f, true), true);
		if (existed) {
			loggingOutput.println(); // blank line to separate from last time
		}
		loggingOutput.println(String.format("TextSearch log started at %1$tY-%1$tm-%1$td %1$tR", System.currentTimeMillis()));
	}
	
	/**
	 * The writer stays open, so a later enableLogging() resumes writing to the same file.
	 */
	public static void disableLogging() {
		loggingEnabled = false;
	}
	
	public static boolean loggingEnabled() {
		return loggingEnabled;
	}
	
	public static void log(String str) {
		if (!loggingEnabled) {
			return;
		}
		if (loggingOutput == null) {
			Out.print(str);
		} else {
			loggingOutput.println(String.format("%tT | %s", System.currentTimeMillis(), str));
		}
	}
	
	public static void logExceptionToFile(IOException e) {
		// Stack traces go only to a log file, never through Out.
		if (loggingEnabled && loggingOutput != null) {
			e.printStackTrace(loggingOutput);
		}
	}
	
	public static String tokenize(String str) throws IOException, ExprFormatException {
		return tokenize(str, null, null);
	}
	
	public static String tokenize(String str, String indexPath, String fieldName) throws IOException, ExprFormatException {
		Analyzer analyzer = null;
		StringBuilder out = new StringBuilder();
		boolean createdAnalyzer = false;
		try {
			// Without a field name a StandardAnalyzer and a placeholder field are used and
			// indexPath is ignored; otherwise the index schema's query analyzer is used.
			if (fieldName == null) {
				fieldName = "DummyFieldName";
				analyzer = new StandardAnalyzer();
				createdAnalyzer = true;
			} else {
				TextSearchIndex index = TextSearchIndex.of(indexPath);
				analyzer = index.getSchema().getQueryAnalyzer();
			}
			try (TokenStream ts = analyzer.tokenStream(fieldName, new StringReader(str))) {
				OffsetAttribute offsetAttr = ts.addAttribute(OffsetAttribute.class);
				CharTermAttribute termAttr = ts.addAttribute(CharTermAttribute.class);
				out.append("{\n");
				ts.reset();
				boolean first = true;
				while (ts.incrementToken()) {
					String term = termAttr.toString();
					// Adding 1 turns the zero-based start into a one-based one, while the
					// exclusive end offset already equals the one-based inclusive end: in "hello
					// world", "world" gives Start 7, End 11.
					int start = offsetAttr.startOffset() + 1;
					int end = offsetAttr.endOffset();
					if (first) {
						first = false;
					} else {
						out.append(",\n");
					}
					out.append("<|");
					out.append("\"Term\" -> ").append(Util.escapeString(term));
					out.append(", \"Start\" -> ").append(start);
					out.append(", \"End\" -> ").append(end);
					out.append("|>");
				}
				// end() must follow the last incrementToken before try-with-resources closes the
				// stream.
				ts.end();
			}
		} finally {
			// Only an analyzer built here is closed; the schema's analyzer is left open.
			if (analyzer != null && createdAnalyzer) {
				analyzer.close();
			}
		}
		out.append("\n}");
		return out.toString();
	}
}
