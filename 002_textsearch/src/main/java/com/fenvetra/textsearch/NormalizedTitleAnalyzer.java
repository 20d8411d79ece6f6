package com.fenvetra.textsearch;

import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.pattern.PatternReplaceFilter;

/**
 * Analyzer that converts the input string to a single token,
 * removes whitespace, double-quotes and parentheses,
 * and converts the string to lower case.
 * This is used for title fields, both during indexing and searching, so
 * titles can be searched and matched in a standard way.
 */
public class NormalizedTitleAnalyzer extends Analyzer {

	/**
	 * This matches any single whitespace character, parenthesis or double quote.
	 */
	private static final Pattern wsParenQuotesPattern = Pattern.compile("[\\s()\"]");

	protected TokenStreamComponents createComponents(String fieldName) {
		// The whole input becomes one token, so the full title is matched as one term.
		KeywordTokenizer source = new KeywordTokenizer();
		TokenStream filter = createTokenStream(source);
		return new TokenStreamComponents(source, filter);
	}

	@Override
	protected TokenStream normalize(String fieldName, TokenStream in) {
		return createTokenStream(in);
	}

	@Override
	protected Reader initReader(String fieldName, Reader reader) {
		return super.initReader(fieldName, reader);
	}

	/**
	 * For example, The (Big) "Cat" becomes thebigcat.
	 */
	private static TokenStream createTokenStream(TokenStream source) {
		// Lower-case, then remove all matches of the pattern (null replacement)
		return new PatternReplaceFilter(new LowerCaseFilter(source), wsParenQuotesPattern, null, true);
	}
	
}
