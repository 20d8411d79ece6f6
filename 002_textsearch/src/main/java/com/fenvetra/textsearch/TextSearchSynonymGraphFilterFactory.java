/*
 * Feeds an in-memory synonym list to Lucene's synonym graph filter in place of a synonyms file. A
 * caller registers the list on the current thread and then creates the factory on that same
 * thread, which captures the list and clears it. loadSynonyms later passes each group to
 * SynonymsParser.
 */
package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.synonym.SynonymGraphFilterFactory;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.analysis.util.ResourceLoader;

public class TextSearchSynonymGraphFilterFactory extends SynonymGraphFilterFactory {
	
	// Synonyms are handed to the factory through this thread-local, since the factory is created reflectively.
	private final static ThreadLocal<List<List<String>>> synonymRef = new ThreadLocal<>();
	/**
	 * Captured when the instance is initialised, which happens after the superclass constructor
	 * returns.
	 */
	private final List<List<String>> synonyms = synonymRef.get();
	
	public TextSearchSynonymGraphFilterFactory(Map<String,String> args) {
		super(args);
		if (synonyms == null) {
			throw new IllegalStateException("synonyms not set");
		}
		// Clearing makes each registration serve one factory; a second factory created without
		// registering again throws.
		clearSynonyms();
	}
	
	public static void registerSynonyms(List<List<String>> synonyms) {
		synonymRef.set(synonyms);
	}
	
	public static void clearSynonyms() {
		synonymRef.remove();
	}
	
	@Override
	protected SynonymMap loadSynonyms(ResourceLoader loader, String cname, boolean dedup, Analyzer analyzer) throws IOException {
		SynonymsParser parser = new SynonymsParser(analyzer);
		// Each inner list is added as one group; cname and dedup play no part here.
		for (List<String> l : synonyms) {
			parser.add(l);
		}
		return parser.build();
	}

}
