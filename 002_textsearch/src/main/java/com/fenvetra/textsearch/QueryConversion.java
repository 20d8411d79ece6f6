package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringJoiner;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SynonymQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.spatial3d.Geo3DPoint;
import org.apache.lucene.spatial3d.geom.PlanetModel;
import org.apache.lucene.util.QueryBuilder;

public class QueryConversion extends QueryBuilder {

	/**
	 * The analyzer is used by the inherited QueryBuilder methods to turn text into terms for
	 * phrase and boolean queries.
	 */
	public QueryConversion(Analyzer analyzer) {
		super(analyzer);
	}
	
	public QueryConversion(TextSearchIndex idx) {
		super(idx.getSchema().getQueryAnalyzer());
	}
	
	/**
	 * 
	 * @param context
	 * @param expr
	 * @param queryOptions any state of the query conversion which is a hierarchy of states, such as how far a subexpression is away from a field clause
	 * @param explicitField if expressions contain sub expressions wrapped by a qString, then that field is specified explicitly, but it can happen that operations within that qString might be applied to mutliple fields, such as "MaxWordGap"; in that case we need to be able to apply _another_ operation with all fields to a sub query where the field is explicitly already determined by qString
	 * @param withinSpanQuery a hint that indicates a span query is expected as a result, in order to be used as a subquery to e.g. SpanNearQuery
	 */
	public Query from(SearchContext context, Expr expr, QueryOptions queryOptions, String explicitField, boolean withinSpanQuery) throws ExprFormatException {
		
		// put aside integer value for max word gap which if specified is a hierarchical value
		Integer oldMaxWordGap = queryOptions.maxWordGap;
		// descend to next tree level
		queryOptions = queryOptions.nextLevel();
		
		String head = expr.head().asString();
		// remove any fancy context markers (Lucene does not know them)
		head = EUtil.removeContext(head);
		
		switch (head) {
			case "qString":
				List<String> fields = getFields(context, expr.part(1), explicitField);
				if (withinSpanQuery) {
					// within span queries the string is converted into a query usable as a span sub query
					return fromQStringToSpanNearQuerySubQuery(context, explicitField, expr.part(2));
				} else {
					// Outside span context a qString boosts its own field in createTermQuery, so
					// reaching here with field boosts already applied would boost twice.
					assert !queryOptions.appliedFieldBoosts;
					
					if (fields.size() == 1) {
						// search one field
						String fieldName = fields.get(0);
						try {
							// oldMaxWordGap is the value of the level above, where an enclosing
							// SearchAdjustment stores MaxWordGap before recursing into this
							// expression; the level made by nextLevel() is not read for it.
							return createTermQuery(context, fieldName, expr.part(2), oldMaxWordGap);
						} catch (IllegalArgumentException e) {
							throw new UnexpectedValueException(fieldName, e);
						}
					} else {
						// search across multiple fields
						BooleanQuery.Builder bqb = new BooleanQuery.Builder();
						int numSubQueries = 0;
						for (String f : fields) {
							Query subQuery;
							try {
								subQuery = createTermQuery(context, f, expr.part(2), oldMaxWordGap);
							} catch (IllegalArgumentException e) {
								throw new UnexpectedValueException(f, e);
							}
							// subQuery == null, if none TermQueries where possible
							if (subQuery != null) {
								bqb.add(subQuery, Occur.SHOULD);
								numSubQueries++;
							}
						}
						// Null when no field produced a query, e.g. when the string analyzes to no
						// terms or the field list is empty.
						if (numSubQueries > 0) {
							return bqb.build();
						} else {
							return null;
						}
					}
				}
			case "qBoolean":
				String val;
				switch (expr.part(2).asString()) {
					case "True":
						val = "T";
						break;
					case "False":
						val = "F";
						break;
					default:
						throw new IllegalArgumentException("Not a boolean in qBoolean, in " + expr);
				}
				// The term is "T" or "F" verbatim, not analyzed, so a boolean field matches only
				// if it was indexed with these terms.
				return new TermQuery(new Term(expr.part(1).asString(), val));
			case "qIntersection":
				return fromBoolean(context, expr, Occur.MUST, queryOptions);
			case "qUnion":
			case "qBooleanQuery": // could there be a difference? are arguments of qBooleanQuery forced to be unions of something?
				if (withinSpanQuery) {
					return fromAlternativesToSpanOr(context, expr, queryOptions, explicitField);
				} else {
					return fromBoolean(context, expr, Occur.SHOULD, queryOptions);
				}
			case "qComplement":
				Expr[] args = expr.args();
				BooleanQuery.Builder bqb = new BooleanQuery.Builder();
				// A BooleanQuery with only MUST_NOT clauses matches nothing, so the first argument
				// is the required base and the rest are subtracted from it.
				// A string with no terms, e.g. only stop words, converts to null: a null base leaves
				// no query, as in fromBoolean, and a null subtracted part subtracts nothing.
				Query base = from(context, args[0], queryOptions, explicitField, withinSpanQuery);
				if (base == null) {
					return null;
				}
				bqb.add(base, Occur.MUST);
				for (int i=1; i < args.length; i++) {
					Query subtracted = from(context, args[i], queryOptions, explicitField, withinSpanQuery);
					if (subtracted != null) {
						bqb.add(subtracted, Occur.MUST_NOT);
					}
				}
				return bqb.build();
			case "qSequence":
				List<String> fields2 = getFields(context, expr.part(1), explicitField);
				Expr words = expr.part(3);
				String queryText;
				if (words.listQ()) {
					StringJoiner sj = new StringJoiner(" ");
					// List words are joined with single spaces and analyzed as one text, so a list
					// and a string of the same words give the same query.
					for (Expr z : expr.part(3)) {
						sj.add(z.asString());
					}
					queryText = sj.toString();
				} else {
					queryText = words.asString();
				}
				BooleanClause.Occur op;
				switch (EUtil.removeContext(expr.part(2).asString())) {
					case "qUnion":
						op = BooleanClause.Occur.SHOULD;
						break;
					case "qIntersection":
						op = BooleanClause.Occur.MUST;
						break;
					default:
						throw new IllegalArgumentException("Invalid qSequence operation " + expr.part(2));
				}
				assert !queryOptions.appliedFieldBoosts;
				
				if (fields2.size() == 1) {
					return createBooleanQuery(context.getSchema().canonicalize(fields2.get(0)), queryText, op);
				} else {
					bqb = new BooleanQuery.Builder();
					int numSubQueries = 0;
					for (String f2 : fields2) {
						Query subQuery = createBooleanQuery(context.getSchema().canonicalize(f2), queryText, op);
						if (subQuery != null) {
							// apply the boost of this field to its sub query
							subQuery = context.applyBoost(subQuery, f2, false);
							bqb.add(subQuery, Occur.SHOULD);
							numSubQueries++;
						}
					}
					if (numSubQueries > 0) {
						return bqb.build();
					} else {
						return null;
					}
				}
			case "qSearchBoost":
				Query q = from(context, expr.part(1), queryOptions, explicitField, withinSpanQuery);
				// A null sub query stays null instead of being wrapped, so the boost is dropped
				// with it.
				return q == null ? null : new BoostQuery(q, (float) expr.part(2).asDouble());
			case "qRange":
				String fieldName = expr.part(1).asString();
				FieldDefinition fd = context.getSchema().requireFieldDefinition(fieldName);
				// may be concrete field name
				fieldName = fd.getName();
				// Both inclusiveness flags must be the symbols True or False; toBoolean throws
				// otherwise.
				boolean includeLower = toBoolean(expr.part(4));
				boolean includeUpper = toBoolean(expr.part(5));
				switch (fd.getTextSearchFieldType() ) {
				
					case DATETIME:
					case INTEGER:
					case DATE:
						try {
							// A Null bound from toLong leaves that side open; non-numeric text
							// fails in Long.valueOf and is reported for this field.
							return createRangeQuery(fieldName, includeLower, includeUpper, toLong(expr.part(2)), toLong(expr.part(3)));
						} catch (IllegalArgumentException e) {
							throw new UnexpectedValueException(fieldName, e);
						}
					case TEXT:
					case STRING:
						String lowerBound = expr.part(2).asString();
						String upperBound = expr.part(3).asString();
						return TermRangeQuery.newStringRange(fieldName, lowerBound, upperBound, includeLower, includeUpper);
					// REAL and other field types have no range support here and throw.
					default:
						throw new IllegalArgumentException(fd.toString());
				}
			// A bare symbol has head Symbol; only All is accepted, and it matches every document.
			case "Symbol":
				if (expr.asString().equals("All")) {
					// match all docs
					return new MatchAllDocsQuery();
				} else {
					throw new RuntimeException("unknown symbol: " + expr);
				}
			case "SearchAdjustment":
				// Options are read from part 2 onwards; any option other than MaxWordGap throws.
				Map<String, Expr> opts = EUtil.optionsToMap(expr, 2);
				for (Entry<String, Expr> option : opts.entrySet()) {
					switch (option.getKey()) {
						case "MaxWordGap":
							if (EUtil.isNone(option.getValue())) {
								// The gap is written to the level handed to the child, which reads
								// it as oldMaxWordGap; None means slop 0, an exact phrase.
								queryOptions.maxWordGap = 0;
							} else {
								// the value is not validated here
								queryOptions.maxWordGap = option.getValue().asInt();
							}
							break;
						default:
							throw new IllegalArgumentException("Unsupported SearchAdjustment option: " + option.getKey());
					}						
				}
				return from(context, expr.part(1), queryOptions, explicitField, withinSpanQuery);
			case "FixedOrder":
				return fromFixedOrder(context, expr, queryOptions, explicitField);
			case "qWildcard":
				// support qWildcard[qSequence] and qWildcard[qString]
				String str;
				Expr what = expr.part(1);
				if (EUtil.removeContext(what.head().asString()).equals("qString")) {
					str = what.part(2).asString();
				} else if (EUtil.removeContext(what.head().asString()).equals("qSequence")) {
					if (! what.part(3).stringQ()) {
						throw new IllegalArgumentException("expected string, got " + what.part(3));
					}
					// Unlike qSequence itself, a list of words is rejected here; part 3 must be a
					// single string.
					str = what.part(3).asString();
				} else {
					throw new IllegalArgumentException("qFuzzy, unknown argument " + what);
				}
				if (what.part(1).symbolQ()) {
					// symbolQuery
					if (!what.part(1).asString().equals("All")){
						throw new IllegalArgumentException("expected All, got " + what.part(1));  
					} else {
						// All queries
						BooleanQuery.Builder builder = new BooleanQuery.Builder();
						for (String field : context.getSchema().getSearchableFieldNames()) {
							// Wildcard and fuzzy terms use the raw string without analysis, so the
							// text must already match the indexed term form.
							builder.add(new WildcardQuery(new Term(field, str)), Occur.SHOULD);
						}
						return builder.build();
					}
				} else {
					// field queries
					return new WildcardQuery(new Term(what.part(1).asString(), str));
				}	
			case "qFuzzy":
				what = expr.part(1);
				// FuzzyQuery accepts at most 2 edits; a larger second argument makes its
				// constructor throw.
				int maxEdits = 2;
				if (expr.length() == 2) {
					maxEdits = expr.part(2).asInt();
				}
				// support qFuzzy[qSequence] and qFuzzy[qString]
				if (EUtil.removeContext(what.head().asString()).equals("qString")) {
					str = what.part(2).asString();
				} else if (EUtil.removeContext(what.head().asString()).equals("qSequence")) {
					if (! what.part(3).stringQ()) {
						throw new IllegalArgumentException("expected string, got " + what.part(3));
					}
					str = what.part(3).asString();
				} else {
					throw new IllegalArgumentException("qFuzzy, unknown argument " + what);
				}
				if (what.part(1).symbolQ()) {
					// symbolQuery
					if (!what.part(1).asString().equals("All")){
						throw new IllegalArgumentException("expected All, got " + what.part(1));  
					} else {
						// All queries
						BooleanQuery.Builder builder = new BooleanQuery.Builder();
						for (String field : context.getSchema().getSearchableFieldNames()) {
							builder.add(new FuzzyQuery(new Term(field, str), maxEdits), Occur.SHOULD);
						}
						return builder.build();
					}
				} else {
					// field queries
					return new FuzzyQuery(new Term(what.part(1).asString(), str), maxEdits);
				}	
			case "qMust":
				return from(context, expr.part(1), queryOptions, explicitField, withinSpanQuery);
			case "qGeoWithinQ":
				Expr region = expr.part(1);
				// These heads are compared as they are, without EUtil.removeContext, so a
				// context-qualified GeoDisk or GeoPosition is rejected.
				if (region.head().asString().equals("GeoDisk")) {
					Expr center = region.part(1);
					if (!center.head().asString().equals("GeoPosition")) {
						throw new IllegalArgumentException("expected geoposition, got " + center);
					} else {
						Expr geoPosition = center.part(1);
						// Latitude and longitude are parts 1 and 2 of the GeoPosition's first
						// argument, the radius is part 2 of the GeoDisk and the field name is part
						// 2 of qGeoWithinQ.
						return Geo3DPoint.newDistanceQuery(
								expr.part(2).asString(), // field name
								PlanetModel.WGS84,
								geoPosition.part(1).asDouble(), // center latitude
								geoPosition.part(2).asDouble(), // center longitude
								region.part(2).asDouble() // radius
								);
					}
				} else {
					// only GeoDisk regions are supported
					throw new RuntimeException("unknown geo query: " + region);
				}
			default:
				throw new RuntimeException("unknown head " + head + " in expression " + expr);
		}
	}

	/**
	 * @param context
	 * @param fieldExpr
	 * @param explicitField
	 * @return the field name of a qString (or the overriding explicit field), all searchable fields for All, and an empty list otherwise
	 * @throws ExprFormatException 
	 */
	private static List<String> getFields(SearchContext context, Expr fieldExpr, String explicitField) throws ExprFormatException {
		List<String> fields = new ArrayList<>();
		if (fieldExpr.stringQ()) {
			String fieldName = fieldExpr.asString();
			// if the sub expression is an argument to a qString then that qString already defined the field name explicitly
			if (explicitField != null) {
				fieldName = explicitField;
			}
			fields.add(fieldName);
		} else if (fieldExpr.symbolQ()) {
			// A symbol other than All throws; the explicit field override does not apply to All,
			// which always expands to all searchable fields.
			if (!fieldExpr.asString().equals("All")) {
				throw new RuntimeException("qString first parameter is a symbol " + fieldExpr + " and is not All");
			}
			fields.addAll(context.getSchema().getSearchableFieldNames());
		}
		// Any other kind of field expression yields an empty list, which makes qString and
		// qSequence return null.
		return fields;
	}
	
	/**
	 * Creates a long point range query; missing bounds become inclusive min/max bounds and exclusive bounds are shifted by one.
	 * @param fieldName
	 * @param includeLower
	 * @param includeUpper
	 * @param lower
	 * @param upper
	 * @return query
	 */
	static Query createRangeQuery(String fieldName, boolean includeLower, boolean includeUpper, Long lower, Long upper) {
		// no bound means that we make the bounds inclusive, i.e. we set bounds to min/max
		if (lower == null) {
			lower = Long.MIN_VALUE;
			includeLower = true;
		}
		if (upper == null) {
			upper = Long.MAX_VALUE;
			includeUpper = true;
		}
		// LongPoint.newRangeQuery takes only inclusive bounds, so an exclusive bound is moved one
		// step inward: exclusive 5 to exclusive 10 becomes 6 to 9. A lower bound of Long.MAX_VALUE
		// and an upper bound of -Long.MAX_VALUE, the encodings toLong gives for the infinities,
		// are left unshifted. Math.addExact throws ArithmeticException instead of wrapping if a
		// shift leaves the long range.
		lower = !includeLower && !MAX_LONG_VALUE.equals(lower) ? Math.addExact(lower, 1) : lower;
		upper = !includeUpper && !MINUS_MAX_LONG_VALUE.equals(upper) ? Math.addExact(upper, -1) : upper;
		return LongPoint.newRangeQuery(fieldName, lower, upper);
	}
	
	public Query from(SearchContext context, Expr expr) throws ExprFormatException {
		return from(context, expr, new QueryOptions(), null, false);
	}
	
	public Query from(TextSearchIndex idx, Expr expr) throws ExprFormatException {
		return from(new SearchContext.Builder(idx).build(), expr);
	}

	/**
	 * creates a numeric query for numeric fields, uses {@link QueryBuilder} for tokenized text fields and a TermQuery otherwise; the field boost is applied to the result
	 * @param expr the value to search for (as is the case with qString)
	 * @return the (boosted) query
	 * @throws ExprFormatException 
	 */
	private Query createTermQuery(SearchContext context, String fieldName, Expr expr, Integer maxWordGap) throws ExprFormatException {
		Query q;
		FieldDefinition fd = context.getSchema().requireFieldDefinition(fieldName);
		switch (fd.getTextSearchFieldType()) {
			case DATETIME:
			case INTEGER:
			case DATE:
				Long longVal;
				longVal = toLong(expr);
				// A Null value throws here, whereas qRange turns Null into an open bound.
				if (longVal == null) {
					throw new IllegalArgumentException("Expected a number but got Null");
				}
				q = LongPoint.newExactQuery(fd.getName(), longVal);
				break;
			case TEXT:
			case STRING:
			case TITLE:
			case BODY:
			case AUTHOR:
			case FILEPATH:
			case FILENAME:
			case FILEEXTENSION:
			case NORMALIZED_TITLE:
				// Tokenized text becomes a phrase with slop maxWordGap, 0 when none is set, so
				// words must be adjacent; untokenized fields match the raw string as one exact
				// term.
				if (fd.isTokenized()) {
					q = createPhraseQuery(fd.getName(), expr.asString(), maxWordGap == null ? 0 : maxWordGap);
				} else {
					q = new TermQuery(new Term(fd.getName(), expr.asString()));
				}
				break;
			case REAL:
				Double doubleVal;
				doubleVal = toDouble(expr);
				if (doubleVal == null) {
					throw new IllegalArgumentException("Expected a number but got Null");
				}
				q = DoublePoint.newExactQuery(fd.getName(), doubleVal);
				break;
			default:
				throw new IllegalArgumentException("don't know how to search " + fd);
		}
		// The boost is applied per field here, which is why qString callers must not boost the
		// result again.
		q = context.applyBoost(q, fieldName, false);
		return q;
	}

	/**
	 * Creates a query for a qString that can be used as a sub query of a span query.
	 * @param context
	 * @param fieldName
	 * @param expr is expected to be a string here (as is the case with qString)
	 * @return TermQuery, a SpanQuery or null
	 * @throws ExprFormatException 
	 */
	private Query fromQStringToSpanNearQuerySubQuery(SearchContext context, String fieldName, Expr expr) throws ExprFormatException {
		Query q;
		FieldDefinition fd = context.getSchema().requireFieldDefinition(fieldName);
		switch (fd.getTextSearchFieldType()) {
			case TEXT:
			case STRING:
			case TITLE:
			case BODY:
			case AUTHOR:
			case FILEPATH:
			case FILENAME:
			// NORMALIZED_TITLE and numeric fields are not accepted inside span queries and throw
			// below.
			case FILEEXTENSION:
				// appending dummy terms makes trailing gaps (e.g. from stopwords) visible in the phrase query
				Query phraseQuery = createPhraseQuery(fieldName, expr.asString() + " xxdummyxx xxdummyxx");
				// the plain query tells whether the string results in nothing, a single term or a phrase
				Query plainQuery = createPhraseQuery(fieldName, expr.asString());
				// now check for that
				boolean nonNullAndEndsWithGap = plainQuery != null && phraseQuery.toString().endsWith(" ? xxdummyxx xxdummyxx\"");
				if (!nonNullAndEndsWithGap) {
					// we can use the resulting query directly
					q = plainQuery;
				} else {
					// the phrase query's terms are "stem1 stem2 ... xxdummyxx xxdummyxx" and positions start with 0;
					// rebuild it as a span query with the gaps kept but without the two trailing dummy
					// clauses. Example: "foo the" with "the" removed gives foo at 0 and dummies at 2 and
					// 3, which becomes foo followed by a gap of 1.
					SpanQuery[] clauses = phraseQueryToSpanNearQuery(phraseQuery, fieldName).getClauses();
					q = new SpanNearQuery(Arrays.copyOf(clauses, clauses.length - 2), 0, true);
				}
				break;
			default:
				throw new IllegalArgumentException("don't know how to search " + fd);
		}
		// Single terms stay TermQuery; callers turn them into SpanTermQuery.
		if (q instanceof TermQuery) {
			return q;
		}
		if (q instanceof PhraseQuery || q instanceof MultiPhraseQuery) {
			return phraseQueryToSpanNearQuery(q, fieldName);
		}
		// a single position with synonyms
		if (q instanceof SynonymQuery) {
			return new SpanOrQuery(((SynonymQuery) q).getTerms().stream().map(SpanTermQuery::new).toArray(SpanQuery[]::new));
		}
		// a graph phrase, e.g. from multi-word synonyms or camel-case splitting
		if (q instanceof SpanQuery) {
			return q;
		}
		if (q == null) {
			return null;
		}
		throw new IllegalArgumentException("Invalid argument to SpanNearQuery: " + expr.asString());
	}

	/**
	 * creates an in-order span query from a phrase query, keeping the gaps between the terms
	 * @param phraseQuery a PhraseQuery, or a MultiPhraseQuery whose alternatives at a position become a SpanOrQuery
	 * @param fieldName
	 * @return the span query
	 */
	private static SpanNearQuery phraseQueryToSpanNearQuery(Query phraseQuery, String fieldName) {
		SpanNearQuery.Builder builder = new SpanNearQuery.Builder(fieldName, true);
		boolean multi = phraseQuery instanceof MultiPhraseQuery;
		Term[][] terms = multi ? ((MultiPhraseQuery) phraseQuery).getTermArrays()
				: Arrays.stream(((PhraseQuery) phraseQuery).getTerms()).map(t -> new Term[] {t}).toArray(Term[][]::new);
		int[] positions = multi ? ((MultiPhraseQuery) phraseQuery).getPositions() : ((PhraseQuery) phraseQuery).getPositions();
		int lastPosition = -1;
		for (int i=0; i < terms.length; i++) {
			int thisTermPosition   = positions[i];
			// account for gaps
			if (thisTermPosition > lastPosition+1) {
				int numberOfGaps = thisTermPosition - lastPosition - 1;
				builder.addGap(numberOfGaps);
			}
			builder.addClause(terms[i].length == 1 ? new SpanTermQuery(terms[i][0])
					: new SpanOrQuery(Arrays.stream(terms[i]).map(SpanTermQuery::new).toArray(SpanQuery[]::new)));
			lastPosition = thisTermPosition;
		}
		return builder.build();
	}

	private Query fromBoolean(SearchContext context, Expr expr, Occur initialOccur, QueryOptions queryOptions) throws ExprFormatException {
		Occur occur;
		BooleanQuery.Builder bqb = new BooleanQuery.Builder();
		int subQueryCount = 0;

		for (Expr e: expr) {
			String head = e.head().asString();
			// remove any fancy context markers (Lucene does not know them)
			head = EUtil.removeContext(head);
			switch (head) {
				case "qMust":
					e = e.part(1);
					occur = Occur.MUST;
					break;
				case "qNot":
					e = e.part(1);
					occur = Occur.MUST_NOT;
					break;
				case "qShould":
					e = e.part(1);
					occur = Occur.SHOULD;
					break;
				default:
					occur = initialOccur;
					break;
			}
			
			// ignore field name if enclosing qString is in place in sub query expr
			Query subQuery = from(context, e, queryOptions, null, false);
			if (subQuery != null) {
				subQueryCount++;
				bqb.add(subQuery, occur);
			}
		}
		// Null rather than an empty BooleanQuery, so callers can drop this branch. A query made
		// only of qNot branches still matches nothing, as it has no positive clause.
		if (subQueryCount > 0) {
			return bqb.build();
		} else {
			return null;
		}
	}
	
	/**
	 * Converts alternatives into a span query (a SpanOrQuery unless there is only one clause), for use inside span queries.
	 */
	private SpanQuery fromAlternativesToSpanOr(SearchContext context, Expr expr, QueryOptions queryOptions, String field) throws ExprFormatException {
		List<SpanQuery> subQueries = new ArrayList<>(expr.length());
		boolean fieldBoostsAppliedBefore = queryOptions.appliedFieldBoosts;
		// The flag is set before recursing so nested span builders skip their own field boost; the
		// boost is applied once to the combined query below.
		queryOptions.appliedFieldBoosts = true;
		for (Expr e : expr) {
			Query subquery = from(context, e, queryOptions, field, true);
			if (subquery == null) {
				continue;
			} else {
				if (subquery instanceof TermQuery) {
					subquery = new SpanTermQuery(((TermQuery) subquery).getTerm());
				}
				// Every alternative must come back as a TermQuery, turned into a SpanTermQuery
				// above, or as a SpanQuery; any other query fails this cast.
				subQueries.add((SpanQuery) subquery);
			}
		}
		SpanQuery o;
		if (subQueries.size() == 1) {
			// don't create a SpanOrQuery in case we only need one clause
			o = subQueries.get(0);
		} else {
			o = new SpanOrQuery(subQueries.toArray(new SpanQuery[0]));
		}
		if (!fieldBoostsAppliedBefore) {
			o = (SpanQuery) context.applyBoost(o, field, true);
			queryOptions.appliedFieldBoosts = true;
		}
		return o;
	}
	
	private Query fromFixedOrder(SearchContext context, Expr expr, QueryOptions queryOptions, String fieldName) throws ExprFormatException {
		Query res = null;
		// Without an explicit field, the first qString found depth-first decides the field for the
		// whole FixedOrder.
		String field = fieldName != null ? fieldName : determineField(expr);

		// determineField returns the string "All" for the All symbol, so a field literally named
		// All is also expanded to every searchable field here.
		if ("All".equals(field)) {
			Collection<String> fields = context.getSchema().getSearchableFieldNames();
			// create top level DisjunctionMaxQuery and create its sub queries per field
			List<Query> subQueries = new ArrayList<>();
			boolean fieldBoostsAppliedBefore = queryOptions.appliedFieldBoosts;
			queryOptions.appliedFieldBoosts = true;
			for (String thisField : fields) {
				Query q = null;
				// A single argument is converted on its own, without a SpanNearQuery wrapper.
				if (expr.length() == 1) {
					q = from(context, expr.part(1), queryOptions, thisField, true);
				} else {
					List<SpanQuery> innerSubQueries = new ArrayList<>(expr.length());
					for (Expr e : expr) {
						Query subquery = from(context, e, queryOptions, thisField, true);
						if (subquery != null) {
							if (subquery instanceof TermQuery) {
								subquery = new SpanTermQuery(((TermQuery) subquery).getTerm());
							}
							innerSubQueries.add((SpanQuery) subquery);
						}
					}
					if (innerSubQueries.size() == 1) {
						q = innerSubQueries.get(0);
					} else if (innerSubQueries.size() > 1) {
						SpanQuery[] innerSubQueriesArray = innerSubQueries.toArray(new SpanQuery[0]);
						// Slop 0 and inOrder true: the words must be adjacent and in the given
						// order, apart from gaps kept for removed tokens.
						q = new SpanNearQuery(innerSubQueriesArray, 0, true);
					}
					// else q is null
				}
				if (q != null) {
					// apply boost if possible, with all nearest words in that field being treated equal
					if (!fieldBoostsAppliedBefore) {
						q = context.applyBoost(q, thisField, false);
					}
					subQueries.add(q);
				}

				// combine the per-field queries: score of the best field plus 0.1 times the scores of the others
				if (subQueries.isEmpty()) {
					res = null;
				} else {
					float nonBestResultMultiplier = 0.1f;
					// Each document scores as its best field plus 0.1 times the sum of its other
					// matching fields, e.g. field scores 2.0 and 1.0 give 2.1. The query is
					// rebuilt on every pass, so the one built after the last field is returned.
					res = new DisjunctionMaxQuery(subQueries, nonBestResultMultiplier); 
				}
			}
		} else {
			boolean fieldBoostsAppliedBefore = queryOptions.appliedFieldBoosts;
			queryOptions.appliedFieldBoosts = true;
			if (expr.length() > 1) {
				List<SpanQuery> subQueries = new ArrayList<>();
				for (Expr e : expr) {
					Query subquery = from(context, e, queryOptions, field, true);
					if (subquery instanceof TermQuery) {
						subquery = new SpanTermQuery(((TermQuery) subquery).getTerm());
					}
					if (subquery != null) {
						subQueries.add((SpanQuery) subquery);
					}
				}
				if (subQueries.isEmpty()) {
					res = null;
				} else {
					SpanQuery[] subQueriesArray = subQueries.toArray(new SpanQuery[0]);
					res = new SpanNearQuery(subQueriesArray, 0, true);
				}
			} else {
				res = from(context, expr.part(1), queryOptions, field, true);
			}
			// apply the field boost only once, above all sub queries
			if (!fieldBoostsAppliedBefore) {
				res = context.applyBoost(res, field, false);
			}
		}
		return res;
	}

	/**
	 * 
	 * @param expr
	 * @return the first (!) field name used in this expression, or null if there is none
	 * @throws ExprFormatException 
	 */
	public static String determineField(Expr expr) throws ExprFormatException {
		String head = expr.head().asString();
		// remove any fancy context markers (Lucene does not know them)
		head = EUtil.removeContext(head);
		switch (head) {
			case "qString":
				// we assume that the field name is in part 1 followed by the string argument
				Expr e = expr.part(1);
				if (e.stringQ()) {
					return e.asString();
				} else if (e.symbolQ()) {
					// all fields
					if (!e.asString().equals("All")) {
						throw new RuntimeException("qString first parameter is a symbol " + e + " and is not All in " + expr);
					}
					return "All";
				}
				break;
			default:
				// Other heads are searched argument by argument and the first field found wins;
				// null if no qString occurs anywhere.
				for (Expr e2 : expr) {
					String result = determineField(e2);
					if (result != null) {
						return result;
					}
				}
		}
		return null;
	}

	private static boolean toBoolean(Expr expr) throws ExprFormatException {
		if (!expr.symbolQ()) {
			throw new IllegalArgumentException("expected boolean, got " + expr);
		}
		switch (expr.asString()) {
			case "True":
				return true;
			case "False":
				return false;
			default:
				throw new IllegalArgumentException("expected boolean, got " + expr);
		}
	}

	/**
	 * 
	 * @param expr
	 * @return null if expr is the symbol Null; positive and negative infinity become Long.MAX_VALUE and -Long.MAX_VALUE
	 */
	private static Long toLong(Expr expr) throws ExprFormatException {
		if (expr.symbolQ()) {
			if (expr.asString().equals("Null")) {
				return null;
			} else {
				throw new IllegalArgumentException("expected long integer or Null, got " + expr);
			}
		} else if (expr.stringQ()) {
			// Long.valueOf throws NumberFormatException for text that is not a long; it is an
			// IllegalArgumentException, so callers catching that type report it as
			// UnexpectedValueException for the field.
			return Long.valueOf(expr.asString());
		} else {
			if (EUtil.isInfinity(expr)) {
				switch (expr.part(1).asInt()) {
					case -1:
						// Negative infinity is -Long.MAX_VALUE, not Long.MIN_VALUE, so it equals
						// MINUS_MAX_LONG_VALUE and createRangeQuery does not shift it. The sign
						// must be an int of -1 or 1 in part 1; any other value throws.
						return -9223372036854775807L;
					case 1:
						return Long.MAX_VALUE;
					default:
						throw new ExprFormatException(expr.toString());
				}
			} else {
				return expr.asLong();
			}
		}
	}

	/**
	 * 
	 * @param expr
	 * @return null if expr is the symbol Null
	 */
	private static Double toDouble(Expr expr) throws ExprFormatException {
		if (expr.symbolQ()) {
			if (expr.asString().equals("Null")) {
				return null;
			} else {
				throw new IllegalArgumentException("expected double or Null, got " + expr);
			}
		} else if (expr.stringQ()) {
			return Double.valueOf(expr.asString());
		} else {
			return expr.asDouble();
		}
	}
	
	/**
	 * These boxed constants are compared with equals in createRangeQuery; MINUS_MAX_LONG_VALUE is
	 * Long.MIN_VALUE + 1.
	 */
	private static final Long MAX_LONG_VALUE = Long.MAX_VALUE;
	private static final Long MINUS_MAX_LONG_VALUE = -Long.MAX_VALUE;
}
