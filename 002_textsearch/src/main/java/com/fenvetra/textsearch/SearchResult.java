/*
 * Runs a Lucene query once, when the object is built, and exposes the top hits as a read-only list
 * of Item objects that are created lazily. Each Item loads its stored fields, score, explanation,
 * term frequencies and highlighted snippets only when asked. Most public methods write their
 * answer straight onto a MathLink as nested List, Association and Rule expressions, so the link
 * must be in manual mode before the first put and the declared lengths must match what follows.
 * Facets come either from DrillSideways, when the query is a DrillDownQuery, or from a
 * FacetsCollector filled during the search and counted on first request. Spelling suggestions,
 * term frequencies and missed-query-part reports all start from the terms and leaf queries that
 * query visitors collect.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;
import com.fenvetra.jlink.MathLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.simple.SimpleQueryParser;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Matches;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryTermScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.spell.DirectSpellChecker;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.search.spell.WordBreakSpellChecker;
import org.apache.lucene.search.uhighlight.DefaultPassageFormatter;
import org.apache.lucene.search.uhighlight.UnifiedHighlighter;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.ArrayUtil;

/**
 * The list of documents matching a query.
 * Objects of this class are to be used only by one thread at a time.
 */
public class SearchResult extends AbstractList<SearchResult.Item> implements Closeable {

    /**
     * Owning index; it supplies the ContentLocationFunction metadata and performs the deletion in
     * delete.
     */
    private final TextSearchIndex idx;

    /**
     * The executed query. It is visited for terms and leaf parts, explained per hit, turned into a
     * weight for match positions, and handed to both highlighters.
     */
    private final Query query;

    /**
     * Field initializers run before the constructor body, so the Search profiling time spans the
     * whole search, including facet collection.
     */
    private final long searchStart = System.nanoTime();

    /**
     * Taken right after the hits are obtained and before the query terms are visited, so term
     * collection is not counted as search time.
     */
    private final long searchEnd;

    /**
     * Lease on a searcher; the reader and searcher below come from it, and close releases it.
     */
    private final LuceneIndex.AcquiredSearcher acquiredSearcher;
    private final IndexReader indexReader;
    private final IndexSearcher indexSearcher;
    /**
     * Top hits in rank or sort order; scoreDocs holds only the retrieved hits, while totalHits may
     * count more.
     */
    private final TopDocs results;

    private final Schema schema;

    /**
     * Length of results.scoreDocs (zero when results is null); it is also the list size and the
     * bound checked by get.
     */
    private final int numResults;

    /**
     * The highlighter is lazily initialized on the first call to {@link #createSnippet(String, String)}.
     */
    private Highlighter highlighter;

    /**
     * The unifiedHighlighter is lazily initialized on the first call to
     * {@link Item#getHtmlSnippet(Collection, boolean)}.
     */
    private UnifiedHighlighter htmlHighlighter;

    /**
     * The terms used in the query.
     */
    private final Set<Term> termsUsed = new HashSet<>();

    /**
     * When true, each sent hit whose score is returned also gets a ScoreExplanation rule, even if
     * global debug explanation is off.
     */
    private final boolean explain;

    /**
     * The original query string.
     */
    private final String queryString;

    /**
     * If there was a query correction performed this contains a key-value pair,
     * where the key is the original query string and the value is new query string
     */
    private Entry<String, String> correction;

    /**
     * Per field, maps token strings to the corresponding parts of the original query string.
     */
    private final Map<String, Map<String, String>> tokenMaps = new HashMap<>();

    private static final boolean RETURN_TERM_FREQUENCIES = true;

    /**
     * Created only for non-drill-down searches on a schema with a facets configuration; getFacets
     * turns it into counts lazily.
     */
    private FacetsCollector facetsCollector = null;
    /**
     * Filled directly by a drill-sideways search, otherwise built on the first getFacets call.
     */
    private Facets facets;

    /**
     * Executes the search immediately, so hits, facets and collected query terms are fixed for the
     * object's lifetime; a null query raises a MessageException after the fields have been
     * assigned.
     */
    SearchResult(TextSearchIndex idx, LuceneIndex.AcquiredSearcher as, Schema schema,
            Query query, int maxItems, Sort sort, boolean explain, String queryString) throws IOException {
        this.idx = idx;
        this.acquiredSearcher = as;
        this.indexReader = as.getReader();
        this.indexSearcher = as.get();
        this.schema = schema;
        this.query = query;
        this.explain = explain;
        this.queryString = queryString;

        if (query == null) {
            throw new MessageException("TextSearch", "nqu");
        }

        // A negative maxItems means no limit: n becomes the largest array length minus one, which
        // is the top-N count passed to the search.
        int n = (maxItems < 0 ? ArrayUtil.MAX_ARRAY_LENGTH - 1 : maxItems);

        if (query instanceof DrillDownQuery) {
            // Drill-sideways searches are capped at one million hits, so even an unlimited request
            // returns at most 1,000,000 hits here.
            n = Math.min(n, 1_000_000);

            // DrillSideways needs the schema's facets configuration and the searcher's sorted-set
            // doc values state, and returns both hits and facet counts from one call.
            var ds = new DrillSideways(indexSearcher, schema.getFacetsConfig(),
                    acquiredSearcher.getSortedSetDocValuesReaderState());

            var res = ds.search((DrillDownQuery) query, null, null, n, sort, false);
            results = res.hits;
            facets = res.facets;
        } else {
            // A collector is attached only when facets are configured, so getFacets later returns
            // null for schemas without facets.
            if (schema.getFacetsConfig() != null) {
                facetsCollector = new FacetsCollector();
            }

            // Four variants cover sort present or absent and collector present or absent; with a
            // collector, the static FacetsCollector.search both fills it and returns the top hits.
            if (sort == null) {
                results = facetsCollector == null
                        ? indexSearcher.search(query, n)
                        : FacetsCollector.search(indexSearcher, query, n, facetsCollector);
            } else {
                results = facetsCollector == null
                        ? indexSearcher.search(query, n, sort)
                        : FacetsCollector.search(indexSearcher, query, n, sort, facetsCollector);
            }
        }

        // A null results is treated as an empty result in every accessor that checks it.
        this.numResults = results == null ? 0 : results.scoreDocs.length;

        this.searchEnd = System.nanoTime();

        // Gathers every term the query mentions into termsUsed; suggestions and term-frequency
        // output are both built from this set.
        query.visit(QueryVisitor.termCollector(termsUsed));
    }

    /**
     * Sends the results as an Expr to the MathLink.
     * @param start the start offset of results
     * @param max the maximum count of results to return
     * @param returnScore whether to return also the score
     * @param fieldToLoad field name that will be loaded
     */
    public void getResultsAsExpr(int start, int max, boolean returnScore, String fieldToLoad
            ) throws IOException, MathLinkException {
        // A null field name becomes a null set, which means all stored fields, not none.
        getResultsAsExpr(start, max, returnScore, fieldToLoad == null ? null : Collections.singleton(fieldToLoad));
    }

    /**
     * Sends the results as an Expr to the MathLink.
     * @param start the start offset of results
     * @param max the maximum count of results to return
     * @param returnScore whether to return also the score
     * @param fieldsToLoad set of field definition names that will be loaded; null means all
     */
    public void getResultsAsExpr(int start, int max, boolean returnScore, Set<String> fieldsToLoad
            ) throws IOException, MathLinkException {
        // The link is switched to manual mode before anything is written, because the overload
        // below puts the answer piece by piece.
        var ml = StdLink.getLink();
        ml.beginManual();
        getResultsAsExpr(start, max, returnScore, fieldsToLoad, ml);
    }

    /**
     * Sends the results as an Expr to the MathLink.
     * @param start the start offset of results
     * @param max the maximum count of results to return
     * @param returnScore whether to return also the score
     * @param fieldsToLoad set of field definition names that will be loaded; null means all
     * @param ml the mathlink to use
     */
    public void getResultsAsExpr(int start, int max, boolean returnScore, Set<String> fieldsToLoad, MathLink ml
                                ) throws IOException, MathLinkException {
        // Outer List of two: first the list of hit associations, then a debug list that stays
        // empty unless debugging is enabled.
        ml.putFunction("List", 2);

        // The explanation is sent when either this result asked for it or the global debug switch
        // is on.
        boolean scoreExplanationIsEnabled = explain || LuceneDebug.scoreExplanationIsEnabled();

        var storedFields = schema.getStoredFieldDefinitions();
        long explainRuntimeTotal = 0;

        final long searchSerializationStart = System.nanoTime();

        // Exclusive end index. When max is zero or less, every hit from start onward is sent. For
        // example, numResults 50 with start 10 and max 20 gives end 30, while start 45 and max 20
        // gives end 50.
        int end = max <= 0 ? numResults : Math.min(numResults, start + max);

        // Score and TermFrequencies are pseudo-fields, not stored ones, so they are stripped
        // before the set picks stored fields; the set is copied first so the caller's set is left
        // unchanged.
        if (fieldsToLoad != null) {
            var modified = false;
            if (fieldsToLoad.contains("Score")) {
                fieldsToLoad = new HashSet<>(fieldsToLoad);
                modified = true;
                fieldsToLoad.remove("Score");
                // asking for the Score field means returning the score
                returnScore = true;
            }
            if (fieldsToLoad.contains("TermFrequencies")) {
                // The copy is made at most once, even when both pseudo-fields were requested.
                if (!modified) fieldsToLoad = new HashSet<>(fieldsToLoad);
                fieldsToLoad.remove("TermFrequencies");
            }
        }

        // Only stored fields of the schema are sent, so a requested name that is none adds no rule.
        List<FieldDefinition> fieldsToSend = new ArrayList<>();
        for (FieldDefinition f : storedFields) {
            if (f.isStored() && (fieldsToLoad == null || fieldsToLoad.contains(f.getName()))) fieldsToSend.add(f);
        }

        // One Association per hit in the range; the count must equal the loop's iterations.
        ml.putFunction("List", end - start);
        for (int i = start; i < end; i++) {
            var it = get(i);

            // Loads only the requested stored fields, unless the item forces a full load because a
            // snippet source is configured.
            it.loadFields(fieldsToLoad);

            var missedQueryParts = it.getMissedQueryParts();

            // The Association length must equal the number of rules put below: one per sent field,
            // one for Score, one more for ScoreExplanation, one for TermFrequencies, and one for
            // MissedQueryParts when non-empty. For example, 3 fields with score, explanation and
            // missed parts gives 7.
            int n = fieldsToSend.size();
            if (returnScore) {
                n++;
                if (scoreExplanationIsEnabled) {
                    n++;
                }
            }

            // The TermFrequencies rule is always present, so this count is unconditional.
            n++;

            // Missed parts are computed before the Association head is put, because their presence
            // changes its length.
            if (!missedQueryParts.isEmpty()) n++;

            ml.putFunction("Association", n);
            for (FieldDefinition f : fieldsToSend) {
                ml.putFunction("Rule", 2);
                ml.put(f.getName());
                ml.put(f.asExpr(it.doc));
            }
            if (returnScore) {
                ml.putFunction("Rule", 2);
                ml.put("Score");
                ml.put(it.getScore());
                if (scoreExplanationIsEnabled) {
                    // Explanation time is measured separately so it can be subtracted from the
                    // serialization time reported under Profiling.
                    long explainStart = System.nanoTime();
                    ml.putFunction("Rule", 2);
                    ml.put("ScoreExplanation");
                    ml.put(it.getExplanation());

                    explainRuntimeTotal += (System.nanoTime() - explainStart);
                }
            }

            // term frequencies
            {
                ml.putFunction("Rule", 2);
                ml.put("TermFrequencies");
                // Only terms that occur in this hit are listed, each sent as Rule[{field, text},
                // count].
                List<Entry<Term, Integer>> freqs = it.getTermFrequencies();
                ml.putFunction("Association", freqs.size());
                for (Entry<Term, Integer> v : freqs) {
                    ml.putFunction("Rule", 2);
                    ml.putFunction("List", 2);
                    Term term = v.getKey();
                    ml.put(term.field());
                    ml.put(term.text());
                    ml.put(v.getValue());
                }
            }

            // The rule is omitted entirely when nothing is missed, matching the length counted
            // above.
            if (!missedQueryParts.isEmpty()) {
                ml.putFunction("Rule", 2);
                ml.put("MissedQueryParts");
                ml.put(missedQueryParts.toArray(new String[0]));
            }
        }

        // The debug list holds the Lucene query string and a Profiling list of three timings:
        // search time, serialization time without explanations, and explanation time.
        if (LuceneDebug.debuggingIsEnabled()) {
            ml.putFunction("List", 2);
            ml.putFunction("Rule", 2);
            ml.put("LuceneQueryString");
            ml.put(query.toString());
            ml.putFunction("Rule", 2);
            ml.put("Profiling");
            ml.putFunction("List", 3);
            ml.putFunction("Rule", 2);
            ml.put("Search");
            ml.put(startEndToMilliseconds(searchStart, searchEnd));
            ml.putFunction("Rule", 2);
            ml.put("Serialization");
            int explanationMilliseconds = nanosecondsToMilliseconds(explainRuntimeTotal);
            // Serialization time excludes explanation time, so the two profiling numbers add up to
            // the total time spent sending.
            ml.put(startEndToMilliseconds(searchSerializationStart, System.nanoTime()) - explanationMilliseconds);
            ml.putFunction("Rule", 2);
            ml.put("ScoreExplanation");
            ml.put(explanationMilliseconds);
        } else {
            // An empty list keeps the outer List of two well formed when debugging is off.
            ml.putFunction("List", 0);
        }
    }

    /**
     * Sends suggestions to the MathLink.
     * @param field field name; if null, then all fields are considered
     */
    public void getSuggestionsAsExpr(String field) throws IOException, MathLinkException {
        // Manual mode must be entered before the suggestions are written piece by piece.
        var ml = StdLink.getLink();
        ml.beginManual();
        getSuggestionsAsExpr(field, ml);
    }

    void getSuggestionsAsExpr(String field, MathLink ml) throws IOException, MathLinkException {
        // Word-break suggestions are always included for the link output.
        var suggestions = getSuggestions(field, true);

        // With no field, the whole field-to-suggestions map is sent as an Association; with a
        // field, only that field's list is sent, and a missing entry becomes an empty list in
        // sendSuggestionList.
        if (field == null) {
            ml.putFunction("Association", suggestions.size());
            for (var v : suggestions.entrySet()) {
                ml.putFunction("Rule", 2);
                ml.put(v.getKey());
                sendSuggestionList(ml, v.getValue());
            }
        } else {
            sendSuggestionList(ml, suggestions.get(field));
        }
    }

    public Map<String, List<Map.Entry<String, List<SuggestWord>>>> getSuggestions(String field) throws IOException {
        return getSuggestions(field, true);
    }

    /**
     * Static, created on first use and shared by every result; their settings are fixed at
     * creation.
     */
    private static DirectSpellChecker directSpellChecker;
    private static WordBreakSpellChecker wordBreakSpellChecker;

    public Map<String, List<Entry<String, List<SuggestWord>>>> getSuggestions(String field, boolean breakWords
                                                                             ) throws IOException {
        if (directSpellChecker == null) {
            directSpellChecker = new DirectSpellChecker();
            // Only candidates one edit away from a query term are proposed.
            directSpellChecker.setMaxEdits(1);
        }

        if (breakWords && wordBreakSpellChecker == null) {
            wordBreakSpellChecker = new WordBreakSpellChecker();
            // Word-break candidates need parts of at least three characters and at most two break
            // or join changes.
            wordBreakSpellChecker.setMinBreakWordLength(3);
            wordBreakSpellChecker.setMaxChanges(2);
        }

        // A TreeMap keeps fields sorted, so the Association sent for all fields is in field-name
        // order.
        Map<String, List<Map.Entry<String, List<SuggestWord>>>> suggestions = new TreeMap<>();
        Set<Term> terms;
        // With a field given, each query term's bytes are moved to that field, so candidates come
        // from that field's vocabulary; terms that become equal collapse in the set.
        if (field == null) {
            terms = termsUsed;
        } else {
            terms = new HashSet<>();
            for (Term t : termsUsed) {
                terms.add(new Term(field, t.bytes()));
            }
        }
        for (Term term : terms) {
            // Only the single best spelling correction per term is requested.
            var ww = directSpellChecker.suggestSimilar(term, 1, indexReader);

            if (ww.length > 0) {
                addSuggestionsForTerm(suggestions, term, Collections.singletonList(ww[0]));
            }

            if (breakWords) {
                // Up to five break suggestions are requested, made only when the term is not in
                // the index, ordered by fewest changes then highest frequency; at most three are
                // kept below.
                SuggestWord[][] lww = wordBreakSpellChecker.suggestWordBreaks(term, 5, indexReader,
                        SuggestMode.SUGGEST_WHEN_NOT_IN_INDEX,
                        WordBreakSpellChecker.BreakSuggestionSortMethod.NUM_CHANGES_THEN_MAX_FREQUENCY);

                for (int i = 0; i < Math.min(lww.length, 3); i++) {
                    addSuggestionsForTerm(suggestions, term, Arrays.asList(lww[i]));
                }
            }
        }
        return suggestions;
    }

    private static void addSuggestionsForTerm(Map<String, List<Entry<String, List<SuggestWord>>>> suggestions,
                                              Term term,
                                              List<SuggestWord> sl
                                              ) {
        // Suggestions are grouped by the term's field. A term can contribute several entries, one
        // from the spell checker and up to three from word breaks, each keyed by the term text.
        List<Map.Entry<String, List<SuggestWord>>> l = suggestions.computeIfAbsent(term.field(), k -> new ArrayList<>());
        l.add(new AbstractMap.SimpleImmutableEntry<>(term.text(), sl));
    }

    private void sendSuggestionList(MathLink ml, List<Map.Entry<String, List<SuggestWord>>> l
                                    ) throws MathLinkException {
        if (l == null) l = Collections.emptyList();
        ml.putFunction("List", l.size());
        for (Map.Entry<String, List<SuggestWord>> e : l) {
            ml.putFunction("Rule", 2);
            ml.put(e.getKey());
            var swl = e.getValue();
            // A single suggested word is sent as is, while a word-break suggestion of several
            // parts is joined with spaces; for example, parts "data" and "base" become "data
            // base".
            if (swl.size() == 1) {
                ml.put(swl.get(0).string);
            } else {
                ml.put(swl.stream().map(sw -> sw.string).collect(Collectors.joining(" ")));
            }
        }
    }

    private static int startEndToMilliseconds(long startNanoSeconds, long endNanoSeconds) {
        return nanosecondsToMilliseconds(endNanoSeconds - startNanoSeconds);
    }

    private static int nanosecondsToMilliseconds(long nanoseconds) {
        // Truncating division: 1,999,999 ns gives 1 ms; the int result holds durations up to about
        // 24 days.
        return (int) (nanoseconds / 1e6);
    }

    private Weight weight = null;
    /**
     * Built once from the rewritten query with no scoring, because it is only used to find match
     * positions in each hit.
     */
    private Weight getWeight() throws IOException {
        if (weight == null) {
            weight = indexSearcher.createWeight(query.rewrite(indexReader),
                    ScoreMode.COMPLETE_NO_SCORES, 1.0f);
        }
        return weight;
    }

    /**
     * Returns the number of hits in this result set.
     */
    @Deprecated
    public int getCount() {
        return numResults;
    }

    /**
     * Returns the number of hits in this result set.
     */
    @Deprecated
    public int getNumResults() {
        return numResults;
    }

    /**
     * Returns the total number of hits for the query that created this result.
     * This number might be significantly larger than {@code getNumResults}.
     * If this number is not exact, use {@code isTotalResultsExact} to check.
     */
    public int getTotalResults() {
        // Math.toIntExact throws ArithmeticException if the total exceeds the int range.
        return results == null ? 0 : Math.toIntExact(results.totalHits.value);
    }

    public boolean isTotalResultsExact() {
        // A null results counts as exact; otherwise the total is exact only when its relation is
        // EQUAL_TO rather than a lower bound.
        return results == null || results.totalHits.relation == TotalHits.Relation.EQUAL_TO;
    }

    public Facets getFacets() throws IOException {
        // Facets already produced by a drill-sideways search, or by an earlier call, are returned
        // as they are.
        if (facets != null) return facets;
        if (facetsCollector == null) return null;

        // Counts come from the sorted-set doc values of the hits the collector gathered during the
        // search.
        facets = new SortedSetDocValuesFacetCounts(
                acquiredSearcher.getSortedSetDocValuesReaderState(), facetsCollector);
        return facets;
    }

    public void getFacetsAsExpr(int topN) throws IOException, MathLinkException {
        var ml = StdLink.getLink();
        // Manual mode is entered before the result is written, including for the empty answer.
        ml.beginManual();

        // Called for its side effect of filling the facets field.
        getFacets();
        if (facets == null) {
            ml.putFunction("Association", 0);
            return;
        }

        // topN limits the number of labels returned per dimension; each dimension becomes a Rule
        // from its name to an Association of label counts.
        List<FacetResult> dims = facets.getAllDims(topN);
        ml.putFunction("Association", dims.size());
        for (FacetResult dim : dims) {
            ml.putFunction("Rule", 2);
            ml.put(dim.dim);
            ml.putFunction("Association", dim.labelValues.length);
            for (LabelAndValue labelValue : dim.labelValues) {
                ml.putFunction("Rule", 2);
                ml.put(labelValue.label);
                // Counts are sent as ints.
                ml.put(labelValue.value.intValue());
            }
        }
    }

    /**
     * Creates a snippet from the contents of a file.
     * @param fieldName name of the field to be used for the search of the query
     * @param path UTF-8 encoded text file that will be highlighted; the snippet is sent to the mathlink
     */
    public void createSnippetFromFile(String fieldName, String path)
            throws IOException, MathLinkException {
        // The file is read in full as UTF-8 and highlighted like any other text.
        createSnippet(fieldName, readAll(Paths.get(path)));
    }

    public void createSnippet(String fieldName, String text)
            throws IOException, MathLinkException {
        // With no field name, Plaintext is used if the schema defines it, otherwise the first
        // searchable field in schema order; a schema with neither leads to the exception below.
        if (fieldName == null) {
            if (schema.getFieldDefinition("Plaintext") == null) {
                // select the first searchable field
                for (FieldDefinition fd : schema.getFieldDefinitions()) {
                    if (fd.isSearchable()) {
                        fieldName = fd.getName();
                        break;
                    }
                }
            } else {
                fieldName = "Plaintext";
            }
        }

        if (fieldName == null) {
            throw new RuntimeException("no suitable field for snippet creation");
        }

        // Built once from this result's query and reused for every later snippet on this object.
        if (highlighter == null) {
            highlighter = createHighlighter(query, indexReader);
        }

        // The text is tokenized with the chosen field's query analyzer, so token offsets refer to
        // this exact text.
        highlight(text, highlighter,
                schema.getFieldDefinition(fieldName).getTokenizingQueryAnalyzer()
                    .tokenStream(fieldName, text));
    }

    /**
     * Builds a highlighter that marks matches with braces and scores fragments by the query terms
     * after the query is rewritten against the reader, so prefix-style queries expand to concrete
     * terms.
     */
    private static Highlighter createHighlighter(Query q, IndexReader r)
            throws IOException {
        /*
         {} are used as opening and closing tags; literal braces and backslashes
         in the text are escaped by the encoder
         */
        var h = new Highlighter(
                new SimpleHTMLFormatter("{", "}"),
                originalText -> originalText
                        .replaceAll("\\\\", "\\\\\\\\")
                        .replaceAll("([{}])", "\\\\$1")
                        .replaceAll("\\s+", " "),
                new QueryTermScorer(q.rewrite(r)));
        // Fragments are cut at this delimiter character instead of at fixed sizes.
        h.setTextFragmenter(new DelimitedFragmenter('\u00b6'));
        return h;
    }

    /**
     * Writes up to three scored fragments to the link, each as Row[{...}] whose parts are plain
     * strings or Highlighted strings.
     */
    private static void highlight(String text, Highlighter h, TokenStream tokenStream) throws IOException, MathLinkException {
        try {
            var ml = StdLink.getLink();
            ml.beginManual();

            // At most three best fragments are requested and not merged; fragments scoring zero
            // contain no query term and are skipped.
            TextFragment[] fragments = h.getBestTextFragments(tokenStream, text, false, 3);

            // Non-zero fragments are counted first, because the List length must be put before its
            // elements.
            int n = 0;
            for (TextFragment fr : fragments) {
                if (fr.getScore() != 0) n++;
            }

            ml.putFunction("List", n);

            // Matches brace pairs not preceded by a backslash, so {foo} is a highlight while
            // \{foo\} is literal text escaped by the encoder.
            Pattern p = Pattern.compile("(?<!\\\\)\\{(.*?)(?<!\\\\)}");
            for (TextFragment fr : fragments) {
                if (fr.getScore() != 0) {
                    List<String> parts = new ArrayList<>();
                    Set<Integer> highlighted = new HashSet<>();
                    // Removes everything up to and including the last delimiter character, so only
                    // the text after it is shown.
                    String str = fr.toString().replaceAll("(?s)^.*\u00B6", "");
                    Matcher m = p.matcher(str);
                    int pos = 0;
                    // Splits the fragment into alternating plain and highlighted parts. For
                    // example, "a {b} c" gives parts "a ", "b" and " c", with index 1 recorded as
                    // highlighted.
                    while (m.find()) {
                        if (m.start() > pos) {
                            parts.add(str.substring(pos, m.start()));
                        }
                        highlighted.add(parts.size());
                        parts.add(m.group(1));
                        pos = m.end();
                    }

                    if (pos < str.length()) {
                        parts.add(str.substring(pos));
                    }

                    // Each fragment is sent as Row applied to one List of its parts.
                    ml.putFunction("Row", 1);
                    ml.putFunction("List", parts.size());
                    for (int i = 0; i < parts.size(); i++) {
                        if (highlighted.contains(i)) {
                            // The Highlighted head takes the next put string as its single
                            // argument.
                            ml.putFunction("Highlighted", 1);
                        }
                        // Removes the encoder's escapes, so \{ becomes { and \\ becomes \.
                        ml.put(parts.get(i).replaceAll("\\\\(.)", "$1"));
                    }
                }
            }
        } catch (InvalidTokenOffsetsException e) {
            // The checked offsets exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Highlights text for a query with no existing index: a one-document in-memory index is built
     * from the text, so the query can be rewritten against its terms before highlighting.
     */
    public static void createSnippetWithText(String text, String query,
            String language, boolean ignoreCase, String stemmingMethod, boolean camelCaseMatching,
            boolean deleteStopWords
            ) throws IOException, MathLinkException {
        // The same analyzer indexes the text, parses the query and tokenizes for highlighting, so
        // terms and offsets agree.
        var analyzer = TextSearchAnalyzerFactory.createAnalyzer(true,
                language, ignoreCase, stemmingMethod, camelCaseMatching, deleteStopWords, null, true);

        Directory d = new ByteBuffersDirectory();
        var conf = new IndexWriterConfig(analyzer);
        try (var iw = new IndexWriter(d, conf)) {
            var doc = new Document();
            // The field is indexed but not stored; only its terms are needed for the query
            // rewrite.
            doc.add(new TextField("f", text, Field.Store.NO));
            iw.addDocument(doc);
            // Committed before the reader is opened, because the reader only sees committed data.
            iw.commit();
        }

        var qp = new SimpleQueryParser(analyzer, "f");

        // Try-with-resources closes the reader, directory and analyzer in reverse order, even if
        // highlighting fails.
        try (analyzer; d; IndexReader r = DirectoryReader.open(d)) {
            var h = createHighlighter(qp.parse(query), r);

            TokenStream tokenStream = analyzer.tokenStream("f", text);
            highlight(text, h, tokenStream);
        }
    }

    private static String readAll(Path path) throws IOException {
        // The file's byte count is an upper bound on the number of chars UTF-8 decoding yields, so
        // it is used as the initial capacity.
        var sb = new StringBuilder((int) Files.size(path));

        try (Reader r = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            var cbuf = new char[8192];
            int n;
            while ((n = r.read(cbuf)) != -1) {
                sb.append(cbuf, 0, n);
            }
        }

        return sb.toString();
    }

    public void delete() throws IOException {
        // Removes only the retrieved hits, numResults of them, not every document counted in the
        // total.
        idx.delete(this.results.scoreDocs, this.numResults);
    }

    /**
     * Represents documents returned as result of a query.
     * Provides access to document fields.
     * The stored fields are lazily loaded on first access.
     */
    public final class Item {
        /**
         * Null until loadFields runs; once set, it is never reloaded.
         */
        private Document doc;
        private final ScoreDoc scoreDoc;
        /**
         * Map view built once by getFields.
         */
        private Map<String, Object> fieldsMap;

        public Item(int pos) {
            // The item refers to the hit at this rank; its global document id and score come from
            // here.
            this.scoreDoc = results.scoreDocs[pos];
        }

        /**
         * Loads at most once: the first call decides which stored fields doc holds, and later
         * calls, including ones with null, return at once.
         */
        public void loadFields(Set<String> fieldNames) {
            try {
                if (doc == null) {
                    // When a snippet source exists, a partial request is widened to the whole
                    // document, since snippet creation needs other fields.
                    if (fieldNames != null &&
                            (snippetSourceExpr != null || schema.getFieldDefinition("SnippetSource") != null)) {
                        // ensure that the whole document is loaded, because it's needed for the snippet creation
                        fieldNames = null;
                    }
                    // A null name set loads every stored field.
                    doc = indexReader.document(scoreDoc.doc, fieldNames);
                }
            } catch (IOException e) {
                // The checked IOException is wrapped so list-style accessors can throw it.
                throw new RuntimeException("Could not get stored fields from document " + scoreDoc.doc, e);
            }
        }

        public float getScore() {
            return scoreDoc.score;
        }

        /**
         * Gets named field as String.
         * @param fieldName the name of the field as specified in the schema
         * @return the specified field's value as String
         */
        public String getString(String fieldName) {
            // A field with no value is reported as NoSuchElementException rather than returning
            // null.
            var value = getString(fieldName, null);
            if (value == null) throw new NoSuchElementException(fieldName);
            return value;
        }

        /**
         * Gets named field as String with default value in case it has no value.
         * @param fieldName the name of the field as specified in the schema
         * @param def the default value returned if the field has no value
         * @return the specified field's value as String or the default value if field has no value
         */
        public String getString(String fieldName, String def) {
            // A configured SnippetSource is computed from the metadata expression instead of read
            // from the document; a list value yields its first element.
            if (snippetSourceExpr != null && fieldName.equals("SnippetSource")) {
                Object snippetSource = getSnippetSource();
                return snippetSource instanceof List ? ((List<String>) snippetSource).get(0) : (String) snippetSource;
            }
            loadFields(null);
            IndexableField[] ff = doc.getFields(fieldName);
            // Only the first value of a multi-valued field is returned.
            return ff.length == 0 ? def : ff[0].stringValue();
        }

        /**
         * Gets named field as a List of Strings.
         * @return the specified field's value as a list of Strings
         */
        public List<String> getStringList(String fieldName) {
            // A configured SnippetSource is returned as a list, wrapping a single string value.
            if (snippetSourceExpr != null && fieldName.equals("SnippetSource")) {
                Object val = getSnippetSource();
                return val instanceof List ? (List<String>) val : Collections.singletonList((String) val);
            }
            loadFields(null);
            IndexableField[] ff = doc.getFields(fieldName);
            // All stored values of the field, in the order the document holds them; empty when
            // there are none.
            return Arrays.stream(ff)
                    .map(IndexableField::stringValue)
                    .collect(Collectors.toList());
        }

        /**
         * Unchecked wrapper so callers without a throws clause can evaluate the expression.
         */
        private Object getSnippetSource() {
            try {
                return computedField(snippetSourceExpr);
            } catch (ExprFormatException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Evaluates a SnippetSource expression: strings, lists of them,
         * and Parenthesis or Function wrappers around them.
         */
        private Object computedField(Expr expr) throws ExprFormatException {
            // Evaluated recursively. For example, Function[{"Title", "Body"}] unwraps to the list
            // and yields ["Title", "Body"], while a bare string yields itself.
            if (expr.stringQ()) {
                return expr.asString();
            }
            if (expr.listQ()) {
                List<String> l = new ArrayList<>();
                for (Expr e : expr) {
                    l.add((String) computedField(e));
                }
                return l;
            }
            var head = expr.head().asString();
            if (head.equals("Parenthesis") || head.equals("Function")) {
                return computedField(expr.part(1));
            }
            throw new UnsupportedOperationException("expr: " + expr);
        }

        /**
         * Returns the snippets from the fields given by the SnippetSource.
         * @return an array of snippets, or null if there is no snippet source
         */
        public String[] getHtmlSnippet() {
            // A single entry of the form "field:Name" highlights just that field, so "field:Body"
            // yields Body's snippets. Other sources highlight every listed field and concatenate
            // their snippets in listed order; a missing or empty source yields null.
            var snippetSource = getStringList("SnippetSource");
            if (snippetSource != null && !snippetSource.isEmpty()) {
                if (snippetSource.size() == 1 && snippetSource.get(0).startsWith("field:")) {
                    String fieldName = snippetSource.get(0).substring(6);
                    return getHtmlSnippet(Collections.singletonList(fieldName)).get(fieldName);
                } else {
                    var m = getHtmlSnippet(snippetSource, false);
                    var l = new ArrayList<String>();
                    for (String f : snippetSource) {
                        // Snippets are looked up by canonical name, because they were requested
                        // with returnFieldsAsGiven false.
                        var arr = m.get(schema.canonicalize(f));
                        if (arr != null) Collections.addAll(l, arr);
                    }
                    return l.toArray(new String[0]);
                }
            } else {
                return null;
            }
        }

        /**
         * Returns different snippets for each of the fields in collection.
         */
        public Map<String, String[]> getHtmlSnippet(Collection<String> fieldNames) {
            return getHtmlSnippet(fieldNames, true);
        }

        /**
         * Returns different snippets for each of the fields in collection.
         * @param fieldNames the names of the fields to get highlighted snippets,
         * as specified in Mathematica; the snippets are retrieved from the correspondent canonical fields
         * @param returnFieldsAsGiven if true, then the fields in the returned map will be as in fieldNames,
         * otherwise they will be the canonical field names.
         */
        public Map<String, String[]> getHtmlSnippet(Collection<String> fieldNames, boolean returnFieldsAsGiven) {
            try {
                String[] fields = new String[fieldNames.size()];
                int i = 0;
                Map<String, String> canonicalToGiven = new HashMap<>();
                for (String givenFieldName : fieldNames) {
                    // The highlighter works on canonical field names; the given name is remembered
                    // only when it differs, so results can be renamed back.
                    String canonicalFieldName = schema.canonicalize(givenFieldName);
                    fields[i++] = canonicalFieldName;
                    if (returnFieldsAsGiven && !canonicalFieldName.equals(givenFieldName)) {
                        canonicalToGiven.put(canonicalFieldName, givenFieldName);
                    }
                }

                // Created once per result and shared by every item.
                if (htmlHighlighter == null) {
                    htmlHighlighter = new UnifiedHighlighter(indexSearcher, schema.getQueryAnalyzer());
                    // Matches are wrapped in mark tags and passages are joined by an ellipsis and
                    // a space; false turns off HTML escaping of the text.
                    htmlHighlighter.setFormatter(new DefaultPassageFormatter("<mark>", "</mark>", "\u2026 ", false));
                    // A field with no match yields no fallback passage from the start of the text.
                    htmlHighlighter.setMaxNoHighlightPassages(0);
                }
                int[] maxPassages = new int[fields.length];
                // At most three passages per field.
                Arrays.fill(maxPassages, 3);

                // Highlights only this hit, so each returned array has one element.
                var res = htmlHighlighter.highlightFields(fields, query, new int[]{scoreDoc.doc}, maxPassages);

                // UnifiedHighlighter gives a one-element array holding null for a field with no
                // passages; the raw map is returned only when there is no such entry and no
                // renaming to do.
                if (canonicalToGiven.isEmpty() && res.values().stream().noneMatch(arr -> arr.length == 1 && arr[0] == null)) {
                    return res;
                }

                var fixed = new HashMap<String, String[]>();
                for (var e : res.entrySet()) {
                    String f = e.getKey();
                    // If two given names share a canonical field, the later given name wins,
                    // because the map overwrote the earlier one.
                    fixed.put(canonicalToGiven.getOrDefault(f, f), arrayWithNoNulls(e.getValue()));
                }
                return fixed;
            } catch (IOException e) {
                // On read failure, every given name maps to an empty array instead of propagating
                // the error.
                var map = new HashMap<String, String[]>();
                for (var fn : fieldNames) {
                    map.put(fn, new String[0]);
                }
                return map;
            }
        }

        private String[] arrayWithNoNulls(String[] arr) {
            if (arr.length == 1 && arr[0] == null) {
                return new String[0];
            }
            return arr;
        }

        /**
         * Returns a cached map view whose entries are built afresh on each entrySet call from the
         * stored fields, plus SnippetSource when configured.
         */
        public Map<String, Object> getFields() {
            if (fieldsMap == null) {
                loadFields(null);
                fieldsMap = new AbstractMap<>() {
                    private Set<String> fields = null;
                    private List<FieldDefinition> fieldDefs = null;
                    @Override
                    public Set<Entry<String, Object>> entrySet() {
                        if (fieldDefs == null) {
                            // Field definitions for the distinct stored field names, in first-seen
                            // order, dropping names the schema does not know.
                            fieldDefs = doc.getFields().stream()
                                    .map(IndexableField::name)
                                    .distinct()
                                    .map(schema::getFieldDefinition)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList());
                        }
                        var s = new HashSet<Entry<String, Object>>();
                        for (FieldDefinition fd : fieldDefs) {
                            // Values go through Item.get, so multi-valued fields appear as lists
                            // and empty ones as null.
                            s.add(new AbstractMap.SimpleImmutableEntry<>(fd.getName(), get(fd.getName())));
                        }
                        if (snippetSourceExpr != null) {
                            s.add(new AbstractMap.SimpleImmutableEntry<>("SnippetSource", getSnippetSource()));
                        }
                        return s;
                    }

                    @Override
                    public Object get(Object field) {
                        return Item.this.get(field);
                    }

                    @Override
                    public boolean containsKey(Object field) {
                        if (!(field instanceof String)) {
                            return false;
                        }
                        if (snippetSourceExpr != null && field.equals("SnippetSource")) {
                            return true;
                        }
                        if (fields == null) {
                            // containsKey compares lowercased names against the stored field
                            // names, so its lookup ignores case.
                            fields = doc.getFields().stream()
                                    .map(f -> f.name().toLowerCase())
                                    .collect(Collectors.toSet());
                        }
                        return fields.contains(((String) field).toLowerCase());
                    }
                };
            }
            return fieldsMap;
        }

        public Object get(Object field) {
            String fieldName = (String) field;
            if (snippetSourceExpr != null && fieldName.equals("SnippetSource")) {
                return getSnippetSource();
            }
            FieldDefinition fd = schema.getFieldDefinition(fieldName);
            if (fd == null) {
                throw new NoSuchElementException(fieldName);
            }
            loadFields(null);
            IndexableField[] ff = doc.getFields(fd.getName());
            // No value gives null, one value gives the converted object, and several give a list
            // of converted values.
            return switch (ff.length) {
                case 0 -> null;
                case 1 -> fd.asObject(ff[0]);
                default -> Arrays.stream(ff).map(fd::asObject).collect(Collectors.toList());
            };
        }

        /**
         * Gets the explanation as String.
         */
        public String getExplanation() throws IOException {
            return getExplanationTree().toString();
        }

        /**
         * Gets the explanation tree.
         */
        public Explanation getExplanationTree() throws IOException {
            // Recomputes the score of this one document against the query; it can be slow for
            // large queries.
            return indexSearcher.explain(query, scoreDoc.doc);
        }

        public Matches matches() throws IOException {
            try {
                var leaves = indexReader.leaves();
                // The global id is mapped to its segment, then made segment-local. For example,
                // docBase 1000 and doc 1042 give local id 42.
                var ctx = leaves.get(ReaderUtil.subIndex(scoreDoc.doc, leaves));
                return getWeight().matches(ctx, scoreDoc.doc - ctx.docBase);
            } catch (UnsupportedOperationException e) {
                return null;
            }
        }

        private List<String> missedQueryParts = null;

        /**
         * Returns the query parts that were not explicitly found in this document.
         * This is determined by first getting all the query parts of the query,
         * and then looking for matches in this document
         * and finally removing all matched parts of the query from the result.
         * This will be just an approximation,
         * because the conjunction and disjunction clauses are not differentiated.
         */
        public List<String> getMissedQueryParts() throws IOException {
            // Cached after the first full computation; the empty answer returned when matches are
            // unavailable is not cached.
            if (missedQueryParts != null) {
                return missedQueryParts;
            }
            var allQueries = new HashSet<>(getQueryParts());
            var matches = matches();
            if (matches == null) {
                return Collections.emptyList();
            }

            // Each match iterator reports the leaf query that matched, which removes its
            // counterpart from the remaining parts.
            for (String field : matches) {
                var it = matches.getMatches(field);
                while (it.next()) {
                    // Matching compares term bytes without fields, so a part found in another
                    // field also counts as found.
                    allQueries.removeIf(origQuery -> queryMatches(origQuery, it.getQuery()));
                }
            }

            // Remaining parts become user-facing strings. A TermQuery gives its original query
            // text (NormalizedTitle terms are skipped), a PrefixQuery gives prefix plus "*", and a
            // PhraseQuery with terms big and cat and slop 2 gives "big cat"~2. Other queries are
            // dropped and duplicates removed.
            return missedQueryParts = allQueries.stream().map(q -> {
                if (q instanceof TermQuery) {
                    Term term = ((TermQuery) q).getTerm();
                    if (term.field().equals("NormalizedTitle")) return null;
                    return termToOriginalQueryString(term);
                }
                if (q instanceof PrefixQuery) {
                    return ((PrefixQuery) q).getPrefix().bytes().utf8ToString() + '*';
                }
                if (q instanceof PhraseQuery) {
                    var pq = (PhraseQuery) q;
                    int slop = pq.getSlop();
                    return Arrays.stream(pq.getTerms())
                            .map(this::termToOriginalQueryString)
                            .collect(Collectors.joining(" ", "\"", slop != 0 ? "\"~" + slop : "\""));
                }
                return null;
            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }

        private String termToOriginalQueryString(Term term) {
            String val = term.bytes().utf8ToString();
            // Without a query string the raw token text is used; otherwise the token is mapped
            // back to the part of the query string it came from, falling back to the token.
            return queryString == null ? val : getTokenMap(term.field()).getOrDefault(val, val);
        }

        public int getTermFrequency(Term term) throws IOException {
            return TextSearchIndex.getTermFrequency(scoreDoc.doc, term, indexReader);
        }

        List<Entry<Term, Integer>> getTermFrequencies() throws IOException {
            var freqs = new ArrayList<Entry<Term, Integer>>();
            // Iterates the collected query terms in hash order and keeps only those that occur in
            // this hit.
            for (var term : termsUsed) {
                var tf = getTermFrequency(term);
                if (tf != 0) {
                    freqs.add(new AbstractMap.SimpleImmutableEntry<>(term, tf));
                }
            }
            return freqs;
        }

        @Override
        public String toString() {
            return getFields().toString();
        }
    }

    /**
     * Two queries match if they are equal, or if they are of the same term, prefix or phrase kind
     * with equal term bytes in order, ignoring field names.
     */
    private static boolean queryMatches(Query origQuery, Query matchedQuery) {
        if (origQuery.equals(matchedQuery)) {
            return true;
        }
        if (origQuery instanceof TermQuery && matchedQuery instanceof TermQuery) {
            return sameValue(((TermQuery) origQuery).getTerm(), ((TermQuery) matchedQuery).getTerm());
        }
        if (origQuery instanceof PrefixQuery && matchedQuery instanceof PrefixQuery) {
            return sameValue(((PrefixQuery) origQuery).getPrefix(), ((PrefixQuery) matchedQuery).getPrefix());
        }
        if (origQuery instanceof PhraseQuery && matchedQuery instanceof PhraseQuery) {
            var tt1 = ((PhraseQuery) origQuery).getTerms();
            var tt2 = ((PhraseQuery) matchedQuery).getTerms();
            if (tt1.length != tt2.length) return false;
            for (int i = 0; i < tt1.length; i++) {
                if (!sameValue(tt1[i], tt2[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the map from tokens of the given field to the parts of the original query string.
     * The map is computed once per field.
     */
    public Map<String, String> getTokenMap(String field) {
        // Computed once per field from the original query string with the schema's query analyzer,
        // then cached.
        return tokenMaps.computeIfAbsent(field,
                f -> Util.computeTokenMap(queryString, schema.getQueryAnalyzer(), f));
    }

    private static boolean sameValue(Term t1, Term t2) {
        // Only the bytes are compared; the field is ignored.
        return t1.bytes().equals(t2.bytes());
    }

    /**
     * Leaf and term-consuming subqueries of the query, collected on first use.
     */
    private Set<Query> allQueryParts = null;

    /**
     * Collects the leaf queries of the query once.
     */
    private Set<Query> getQueryParts() {
        if (allQueryParts == null) {
            allQueryParts = new HashSet<>();
            // Both visitor callbacks add the query they are given, so leaf queries with and
            // without terms are included.
            query.visit(new QueryVisitor() {
                @Override
                public void visitLeaf(Query query) {
                    allQueryParts.add(query);
                }

                @Override
                public void consumeTerms(Query query, Term... terms) {
                    allQueryParts.add(query);
                }
            });
        }
        return allQueryParts;
    }

    /**
     * Items are cached by rank so repeated get calls return the same Item, with its loaded
     * document and cached results; close also closes this cache.
     */
    private final Cache<Integer, Item> itemCache = new Cache<>();

    /**
     * Set from the ContentLocationFunction metadata, before any item is created; null when no
     * SnippetSource rule exists.
     */
    private Expr snippetSourceExpr;

    @Override
    public Item get(int pos) {
        // Rejects positions outside the retrieved hits.
        if (pos >= size()) {
            throw new IndexOutOfBoundsException("Index " + pos + " greater or equal than results' size " + size());
        }
        if (pos < 0) {
            throw new IndexOutOfBoundsException("Index " + pos + " is negative.");
        }

        // Must run before any item exists, because items read snippetSourceExpr when loading
        // fields.
        processContentLocationFunction();

        Item i = itemCache.get(pos);
        if (i == null) {
            i = new Item(pos);
            itemCache.put(pos, i);
        }
        return i;
    }

    private boolean contentLocationFunctionProcessed = false;
    private void processContentLocationFunction() {
        if (contentLocationFunctionProcessed) {
            return;
        }
        // The flag is set before the lookup, so a failing lookup is not retried.
        contentLocationFunctionProcessed = true;

        try {
            Expr clfExpr = idx.getMetadataValue("ContentLocationFunction");
            // Only an Association value is read; if several SnippetSource rules exist, the last
            // one wins.
            if (clfExpr == null || !clfExpr.head().equals(EUtil.ASSOC)) return;

            for (Expr e : clfExpr) {
                if (e.head().equals(EUtil.RULE)) {
                    if (e.part(1).asString().equals("SnippetSource")) {
                        snippetSourceExpr = e.part(2);
                    }
                }
            }
        } catch (ExprFormatException e) {
            // Format errors are printed and ignored, leaving snippetSourceExpr as far as it was
            // set.
            e.printStackTrace();
        }
    }

    @Override
    public int size() {
        return numResults;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getQueryDebugDescription() {
        return query.toString();
    }

    public Query getQuery() {
        return query;
    }

    /**
     *
     * @param correction key-value pair: the key is the original query string and the value is new query string
     */
    public void setCorrection(Map.Entry<String, String> correction) {
        this.correction = correction;
    }

    /**
     * @return key-value pair: the key is the original query string and the value is new query string
     */
    public Map.Entry<String, String> getCorrection() {
        return correction;
    }

    /**
     * Returns the correction as Expr;
     * if there was no correction, then None is returned.
     */
    public Expr getCorrectionAsExpr() {
        // Sent as Rule[original, corrected], or None when no correction was set.
        return correction == null ? EUtil.NONE : EUtil.newRule(correction.getKey(), correction.getValue());
    }

    private boolean closed = false;

    @Override
    public void close() throws IOException {
        // Closing twice does nothing; the flag is set only after both resources are released.
        if (closed) {
            return;
        }
        acquiredSearcher.close();
        itemCache.close();
        closed = true;
    }
}
