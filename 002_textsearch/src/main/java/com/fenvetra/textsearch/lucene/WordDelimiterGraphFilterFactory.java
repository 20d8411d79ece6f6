package com.fenvetra.textsearch.lucene;

import static org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS;
import static org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter.GENERATE_WORD_PARTS;
import static org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter.PRESERVE_ORIGINAL;
import static org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Factory for a {@link WordDelimiterGraphFilter} that splits words into their parts. Args:
 * <ul>
 * <li>'camelCase': "1" to split at case changes, so "TextSearch" gives "Text" and "Search"</li>
 * <li>'preserveOriginal': "1" to keep the whole word as well</li>
 * </ul>
 */
public class WordDelimiterGraphFilterFactory extends TokenFilterFactory {

	private final int flags;

	public WordDelimiterGraphFilterFactory(Map<String, String> args) {
		super(args);
		int f = GENERATE_WORD_PARTS | GENERATE_NUMBER_PARTS;
		if (getInt(args, "camelCase", 0) != 0) {
			f |= SPLIT_ON_CASE_CHANGE;
		}
		if (getInt(args, "preserveOriginal", 0) != 0) {
			f |= PRESERVE_ORIGINAL;
		}
		if (!args.isEmpty()) {
			throw new IllegalArgumentException("Unknown parameters: " + args);
		}
		flags = f;
	}

	@Override
	public TokenStream create(TokenStream input) {
		return new WordDelimiterGraphFilter(input, flags, null);
	}
}
