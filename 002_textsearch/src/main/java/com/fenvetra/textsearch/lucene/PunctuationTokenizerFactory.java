package com.fenvetra.textsearch.lucene;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.pattern.PatternTokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

/**
 * Factory for a tokenizer that keeps punctuation: each run of letters, digits and underscores is
 * a token, and so is each other character that is not white space. "C++ rocks!" gives "C", "+",
 * "+", "rocks" and "!".
 */
public class PunctuationTokenizerFactory extends TokenizerFactory {

	private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{M}\\p{N}_]+|[^\\s\\p{L}\\p{M}\\p{N}_]");

	public PunctuationTokenizerFactory(Map<String, String> args) {
		super(args);
		if (!args.isEmpty()) {
			throw new IllegalArgumentException("Unknown parameters: " + args);
		}
	}

	@Override
	public Tokenizer create(AttributeFactory factory) {
		return new PatternTokenizer(factory, TOKEN, 0);
	}
}
