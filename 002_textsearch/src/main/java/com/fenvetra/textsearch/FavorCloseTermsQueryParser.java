/*
 * Parses classic query syntax across several fields and raises the score of documents where
 * adjacent query words occur near each other. createFieldQuery caches the analyzed tokens, lets
 * the parent build the normal query, walks every token path of the token graph to collect
 * consecutive word pairs and triples, then wraps the query in score boosts driven by sloppy phrase
 * queries. Other overrides rename fields through an optional canonicalizer, can make every term
 * fuzzy, can join per-field queries with a disjunction-max, and turn fields typed LONG or BOOLEAN
 * into range or term queries. The pair and triple sets and a nesting counter are instance fields
 * shared between calls.
 */
package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CachingTokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.function.FunctionScoreQuery;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.graph.GraphTokenStreamFiniteStrings;

class FavorCloseTermsQueryParser extends MultiFieldQueryParser {
	static final int MAX_WORD_GAP_2_DEFAULT = 2;
	static final float BOOST_2_DEFAULT = 1.3f;
	static final int MAX_WORD_GAP_3_DEFAULT = 3;
	static final float BOOST_3_DEFAULT = 1.5f;
	private final int maxWordGap2;
	private final float boost2;
	private final int maxWordGap3;
	private final float boost3;
	private final UnaryOperator<String> fieldCanonicalizer;
	private final boolean allFuzzy;
	private final boolean useDisjunctionMax;
	/**
	 * Sets drop duplicate sequences and keep insertion order, so phrase clauses follow query
	 * order; both are cleared at the start of each outermost field query.
	 */
	private final Set<List<String>> twoWords = new LinkedHashSet<>();
	private final Set<List<String>> threeWords = new LinkedHashSet<>();
	private final Function<String, FieldType> typeSupplier;
	
	public static enum FieldType {
		STRING, LONG, BOOLEAN
	}
	
	public FavorCloseTermsQueryParser(
			String[] fields,
			Analyzer analyzer,
			Map<String,Float> boosts,
			int maxWordGap2,
			float boost2,
			int maxWordGap3,
			float boost3,
			UnaryOperator<String> fieldCanonicalizer,
			boolean allFuzzy,
			boolean useDisjunctionMax,
			Function<String,FieldType> typeSupplier) {
		super(fields, analyzer, boosts);
		this.maxWordGap2 = maxWordGap2;
		this.boost2 = boost2;
		this.maxWordGap3 = maxWordGap3;
		this.boost3 = boost3;
		this.fieldCanonicalizer = fieldCanonicalizer;
		this.allFuzzy = allFuzzy;
		this.useDisjunctionMax = useDisjunctionMax;
		this.typeSupplier = typeSupplier;
	}
	
	public FavorCloseTermsQueryParser(String[] fields, Analyzer analyzer, Map<String,Float> boosts) {
		this(fields, analyzer, boosts, MAX_WORD_GAP_2_DEFAULT, BOOST_2_DEFAULT, MAX_WORD_GAP_3_DEFAULT, BOOST_3_DEFAULT, null, false, false, null);
	}

	@Override
	protected Query newFieldQuery(Analyzer a, String field, String text, boolean q) throws ParseException {
		// The canonicalizer runs only when both it and the field are non-null; a null field is
		// passed on unchanged.
		return super.newFieldQuery(a, fieldCanonicalizer != null && field != null ? fieldCanonicalizer.apply(field) : field, text, q);
	}
	
	@Override
	protected Query getPrefixQuery(String field, String text) throws ParseException {
		return super.getPrefixQuery(fieldCanonicalizer != null && field != null ? fieldCanonicalizer.apply(field) : field, text);
	}
	
	@Override
	protected Query newTermQuery(Term term, float boost) {
		// With allFuzzy every term query becomes a FuzzyQuery with default edit distance; the
		// boost wrapper is added only when the boost is not 1.
		if (allFuzzy) {
			Query q = new FuzzyQuery(term);
			if (boost != 1) {
				q = new BoostQuery(q, boost);
			}
			return q;
		}
		return super.newTermQuery(term, boost);
	}
	
	/**
	 * Counts active calls so that only the outermost call collects sequences and adds boosts.
	 */
	private int createFieldQueryNestLevel = 0;
	
	@Override
	protected Query createFieldQuery(TokenStream source, BooleanClause.Occur operator, String field, boolean quoted, int phraseSlop) {
		// With both boosts at 1 no boosting would be added, so the token caching is skipped.
		if (boost2 == 1 && boost3 == 1) {
			return super.createFieldQuery(source, operator, field, quoted, phraseSlop);
		}
		createFieldQueryNestLevel++;
		// Caching lets the parent consume the tokens and the graph below replay them.
		try (final CachingTokenFilter ts = new CachingTokenFilter(source)) {
			Query q = super.createFieldQuery(ts, operator, field, quoted, phraseSlop);
			// Quoted or sloppy text is already a phrase, so proximity boosting applies only to
			// plain unquoted terms.
			if (!quoted && phraseSlop == 0 && createFieldQueryNestLevel == 1) {
				twoWords.clear();
				threeWords.clear();
				GraphTokenStreamFiniteStrings graph = new GraphTokenStreamFiniteStrings(ts);
				for (Iterator<TokenStream> it = graph.getFiniteStrings(); it.hasNext();) {
					List<String> words = getWordsFromTokenStream(it.next());
					// A one-word path has no adjacent pairs.
					if (words.size() <= 1) {
						continue;
					}
					// For words [a, b, c, d] this yields pairs [a,b], [b,c], [c,d] and triples
					// [a,b,c], [b,c,d]; the lists are subList views of the word list.
					for (int i = 0; i < words.size() - 1; i++) {
						if (i < words.size() - 2) {
							threeWords.add(words.subList(i, i + 3));
						}
						twoWords.add(words.subList(i, i + 2));
					}
				}
				q = addBoostingForSequences(field, q, maxWordGap2, boost2, twoWords);
				q = addBoostingForSequences(field, q, maxWordGap3, boost3, threeWords);
			}
			return q;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			createFieldQueryNestLevel--;
		}
	}
	
	private static List<String> getWordsFromTokenStream(TokenStream ts) throws IOException {
		List<String> words = new ArrayList<>();
		// A TokenStream must be reset before incrementToken is called.
		ts.reset();
		CharTermAttribute attr = ts.getAttribute(CharTermAttribute.class);
		while (ts.incrementToken()) {
			words.add(attr.toString());
		}
		ts.close();
		return words;
	}
	
	private static Query addBoostingForSequences(String field, Query q, int maxWordGap, float boost,
			Collection<List<String>> sequences) {
		// A boost of 1 or an empty set leaves the query unchanged.
		if (boost != 1 && !sequences.isEmpty()) {
			BooleanQuery.Builder b = new BooleanQuery.Builder();
			for (List<String> s : sequences) {
				// Each sequence is a phrase allowing maxWordGap positions of slop, and SHOULD
				// means any one matching phrase triggers the boost applied by boostByQuery.
				b.add(new BooleanClause(new PhraseQuery(maxWordGap, field, s.toArray(new String[0])), BooleanClause.Occur.SHOULD));
			}
			return FunctionScoreQuery.boostByQuery(q, b.build(), boost);
		}
		return q;
	}
	
	@Override
	protected Query getMultiFieldQuery(List<Query> queries) throws ParseException {
		// The disjunction-max scores a document by its best field plus 0.1 times the other
		// matching fields, instead of summing them.
		if (!useDisjunctionMax) {
			return super.getMultiFieldQuery(queries);
		}
		
		switch (queries.size()) {
		case 0:
			return null;
		case 1:
			return queries.get(0);
		default:
			return new DisjunctionMaxQuery(queries, 0.1f);
		}
	}
	
	@Override
	protected Query newRangeQuery(
		String field, String part1, String part2, boolean startInclusive, boolean endInclusive) {
		
		// Range bounds on LONG fields are parsed as longs; a non-numeric bound throws
		// NumberFormatException.
		if (typeSupplier != null && typeSupplier.apply(field) == FieldType.LONG) {
			return QueryConversion.createRangeQuery(field, startInclusive, endInclusive, longOrNull(part1), longOrNull(part2));
		}
		return super.newRangeQuery(field, part1, part2, startInclusive, endInclusive);
	}
	
	@Override
	protected Query createFieldQuery(
		Analyzer analyzer, BooleanClause.Occur operator, String field, String queryText, boolean quoted, int phraseSlop) {
		
		if (typeSupplier != null) {
			FieldType type = typeSupplier.apply(field);
			// A single value becomes an inclusive range with equal bounds, so "42" matches exactly
			// 42.
			if (type == FieldType.LONG) {
				Long value = longOrNull(queryText);
				return QueryConversion.createRangeQuery(field, true, true, value, value);
			}
			if (type == FieldType.BOOLEAN) {
				// Only "true" or "yes", in any case, map to the stored term "T"; every other text
				// maps to "F".
				boolean val = queryText.equalsIgnoreCase("true") || queryText.equalsIgnoreCase("yes");
				return new TermQuery(new Term(field, val ? "T" : "F"));
			}
		}
		return super.createFieldQuery(analyzer, operator, field, queryText, quoted, phraseSlop);
	}
	
	private static Long longOrNull(String str) {
		return str == null ? null : Long.valueOf(str);
	}
}
