package com.fenvetra.textsearch;

import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.util.ElisionFilter;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Factory for an {@link ElisionFilter} that removes the elided articles of a language given by
 * name, such as the "l'" of "l'avion" in French. Articles match in any case, since the filter
 * runs before lowercasing.
 */
public class MultiLanguageElisionFilterFactory extends TokenFilterFactory {

	private final CharArraySet articles;

	/**
	 * Args: 'language', one of "Catalan", "French", "Italian" and "GaelicIrish".
	 * @throws IllegalArgumentException if the language is unknown or other parameters are given
	 */
	public MultiLanguageElisionFilterFactory(Map<String, String> args) {
		super(args);
		String language = require(args, "language");
		if (!args.isEmpty()) {
			throw new IllegalArgumentException("Unknown parameters: " + args);
		}
		switch (language) {
			case "Catalan":
				articles = new CharArraySet(Arrays.asList("d", "l", "m", "n", "s", "t"), true);
				break;
			case "French":
				articles = new CharArraySet(FrenchAnalyzer.DEFAULT_ARTICLES, true);
				break;
			case "Italian":
				articles = new CharArraySet(Arrays.asList("c", "l", "all", "dall", "dell", "nell", "sull", "coll",
						"pell", "gl", "agl", "dagl", "degl", "negl", "sugl", "un", "m", "t", "s", "v", "d"), true);
				break;
			case "GaelicIrish":
				articles = new CharArraySet(Arrays.asList("d", "m", "b"), true);
				break;
			default:
				throw new IllegalArgumentException("No elision articles for language " + language);
		}
	}

	@Override
	public TokenStream create(TokenStream input) {
		return new ElisionFilter(input, articles);
	}
}
