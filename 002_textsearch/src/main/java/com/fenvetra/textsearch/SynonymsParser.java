package com.fenvetra.textsearch;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.util.CharsRef;
import org.apache.lucene.util.CharsRefBuilder;

/**
 * Builds a synonym map from groups of equivalent words or phrases. Every member of a group
 * expands to every member, itself included, so the original is kept.
 */
public class SynonymsParser extends SynonymMap.Parser {

	public SynonymsParser(Analyzer analyzer) {
		super(true, analyzer);
	}

	public void add(List<String> group) throws IOException {
		CharsRef[] analyzed = new CharsRef[group.size()];
		for (int i = 0; i < analyzed.length; i++) {
			analyzed[i] = analyze(group.get(i), new CharsRefBuilder());
		}
		for (CharsRef input : analyzed) {
			for (CharsRef output : analyzed) {
				add(input, output, false);
			}
		}
	}

	/** Groups are given with {@link #add(List)}, not read from a file. */
	@Override
	public void parse(Reader in) {
		throw new UnsupportedOperationException("synonym groups are added with add(List)");
	}
}
