/*
 * Holds the settings for one search and applies them step by step to a Lucene query: per-field
 * boosts, document weighting, plain filters and facet drill-down. Builder gathers the options,
 * taking defaults from the query parser's constants and from the index metadata, and build() turns
 * requireAllTerms into the AND or OR default operator. Field boosts merge the caller's overrides
 * with the schema's non-default weights, and the overrides win. The query parser is created lazily
 * for each thread and sees the same boosts, analyzer and field types as the rest of the context.
 * Filters and facet filters can be added after construction and are read when the apply methods
 * run.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.queries.function.FunctionScoreQuery;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.spans.SpanBoostQuery;
import org.apache.lucene.search.spans.SpanQuery;

public class SearchContext {
    public final TextSearchIndex index;
    /**
     * Field name to boost, merged once in the constructor; applyBoost reads it and so does every
     * query parser.
     */
    private final Map<String, Float> boosts;
    private final DoubleValuesSource documentWeightingRules;
    /**
     * Defaults to -1 in Builder; read within the package.
     */
    final int maxItems;
    private final int maxWordGap2;
    private final float boost2;
    private final int maxWordGap3;
    private final float boost3;
    private final boolean explain;
    private final boolean allFuzzy;
    private final QueryParser.Operator defaultOperator;
    private final boolean useDisjunctionMax;
    private final String autoApplySuggestionsField;
    private final Sort sort;
    /**
     * Null until set or until the first addFilter; kept apart from facetFilters, which are applied
     * through DrillDownQuery.
     */
    private List<Query> filters;
    private Map<String, List<String>> facetFilters;
    /**
     * Each thread gets its own parser on its first getQueryParser call, built by
     * createQueryParser.
     */
    private final ThreadLocal<QueryParser> queryParsers = ThreadLocal.withInitial(this::createQueryParser);
    private final boolean tokenizeBeforeSearching;

    private SearchContext(TextSearchIndex index,
                         Map<String, Float> boosts,
                         DoubleValuesSource documentWeightingRules,
                         int maxItems,
                         int maxWordGap2,
                         float boost2,
                         int maxWordGap3,
                         float boost3,
                         boolean explain,
                         boolean allFuzzy,
                         QueryParser.Operator defaultOperator,
                         boolean useDisjunctionMax,
                         String autoApplySuggestionsField,
                         Sort sort,
                         boolean tokenizeBeforeSearching) {
        this.index = index;
        this.documentWeightingRules = documentWeightingRules;
        this.maxItems = maxItems;
        this.maxWordGap2 = maxWordGap2;
        this.boost2 = boost2;
        this.maxWordGap3 = maxWordGap3;
        this.boost3 = boost3;
        this.explain = explain;
        this.allFuzzy = allFuzzy;
        this.defaultOperator = defaultOperator;
        this.useDisjunctionMax = useDisjunctionMax;
        this.autoApplySuggestionsField = autoApplySuggestionsField;
        this.sort = sort;
        this.tokenizeBeforeSearching = tokenizeBeforeSearching;

        // Example: with schema weights {title=2.0}, overrides {body=0.5} give {body=0.5,
        // title=2.0}, and overrides {title=3.0} give {title=3.0}.
        if (boosts == null) {
            // Initialize with the schema's non-default weights
            boosts = getSchema().getWeights();
        } else {
            // Add non-default weights from the schema
            boosts = new HashMap<>(boosts);
            for (Map.Entry<String, Float> e : getSchema().getWeights().entrySet()) {
                boosts.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        this.boosts = boosts;
    }

    public Schema getSchema() {
        return index.getSchema();
    }

    /**
     * Consistently applies the field weighting from the schema and optional
     * custom boosts (see {@link Builder#overrideWeight(String, float)} and
     * {@link Builder#setOverrideWeights(Map)}).
     *
     * @param q The query to boost
     * @param field The field whose boost is to be applied
     * @param withinSpanQuery Whether the query is inside a SpanQuery
     */
    public Query applyBoost(Query q, String field, boolean withinSpanQuery) {
        if (q == null) return null;
        // Keys must match the field name exactly; a field that is missing gets no boost.
        var b = boosts.get(field);
        if (b == null) return q;
        float boost = b;
        // A boost within 1e-8 of 1 leaves the query unwrapped; any other value, including 0, wraps
        // it.
        if (Math.abs(boost - 1) > 1e-8f) {
            // Inside a span query the clause must stay a SpanQuery, so q must already be one for
            // this cast to succeed.
            if (withinSpanQuery)
                q = new SpanBoostQuery((SpanQuery) q, boost);
            else
                q = new BoostQuery(q, boost);
        }
        return q;
    }

    public Query applyQueryTimeDocumentBoosting(Query query) {
        if (query == null) return null;
        // Rules set on this context win; the index's default rules are used only when none were
        // set.
        DoubleValuesSource vs = documentWeightingRules;
        if (vs == null) {
            vs = index.getDefaultDocumentWeightingRules();
        }
        // With neither set, the query is returned unchanged; otherwise each score is multiplied by
        // the document's value.
        if (vs != null)
            query = FunctionScoreQuery.boostByValue(query, vs);
        return query;
    }

    public QueryParser getQueryParser() {
        return queryParsers.get();
    }

    private QueryParser createQueryParser() {
        // Unqualified terms are searched in the schema's tokenized, default-searched fields.
        var ff = getSchema().getSearchableFieldNames();

        QueryParser queryParser = new FavorCloseTermsQueryParser(
            ff.toArray(new String[0]),
            index.getQueryAnalyzer(),
            boosts,
            maxWordGap2,
            boost2,
            maxWordGap3,
            boost3,
            getSchema()::canonicalize,
            allFuzzy,
            useDisjunctionMax,
            field -> {
                var ft = getSchema().getFieldDefinition(field).getTextSearchFieldType();
                switch (ft) {
                    case INTEGER:
                        return FavorCloseTermsQueryParser.FieldType.LONG;
                    case BOOLEAN:
                        return FavorCloseTermsQueryParser.FieldType.BOOLEAN;
                    default:
                        return FavorCloseTermsQueryParser.FieldType.STRING;
                }
            }
        );
        // OR unless the builder asked for all terms to be required.
        queryParser.setDefaultOperator(defaultOperator);

        return queryParser;
    }

    public Sort getSort() {
        return sort;
    }

    public boolean getExplain() {
        return explain;
    }

    public String getAutoApplySuggestionsField() {
        return autoApplySuggestionsField;
    }

    /**
     * The list is kept as given, and later addFilter calls append to it.
     */
    public void setFilters(List<Query> filters) {
        this.filters = filters;
    }

    public List<Query> getFilters() {
        return filters;
    }

    public void addFilter(String filter) throws ParseException {
        if (filters == null)
            filters = new ArrayList<>();
        // The filter is parsed like a user query, with the same default fields, analyzer and
        // boosts; on a ParseException the list may already have been created but gets no new
        // entry.
        filters.add(getQueryParser().parse(filter));
    }

    public Query applyFilters(Query query) {
        if (filters == null || filters.isEmpty())
            return query;

        // The query is a scoring MUST clause, while the filters are FILTER clauses that restrict
        // matches without adding to the score.
        BooleanQuery.Builder qb = new BooleanQuery.Builder();
        // With a null query only the filters remain, so matches come from the filters alone.
        if (query != null)
            qb.add(query, BooleanClause.Occur.MUST);
        for (Query q : filters)
            qb.add(q, BooleanClause.Occur.FILTER);
        return qb.build();
    }

    public Map<String, List<String>> getFacetFilters() {
        // Never returns null, so callers can iterate the result directly.
        return facetFilters == null ? Collections.emptyMap() : facetFilters;
    }

    public void setFacetFilters(Map<String, List<String>> facetFilters) {
        this.facetFilters = facetFilters;
    }

    public void addFacetFilter(String dimension, String value) {
        if (facetFilters == null)
            facetFilters = new HashMap<>();
        // Repeated values for one dimension collect in a single list.
        facetFilters.computeIfAbsent(dimension, k -> new ArrayList<>()).add(value);
    }

    /**
     * Applies facet filters to {@code query}.
     * @return Either {@code query}, if no filters were installed into this {@code SearchContext}
     *         or the schema has no facets, or a {@code DrillDownQuery} wrapping {@code query}
     */
    public Query applyFacetFilters(Query query) {
        if (facetFilters == null || facetFilters.isEmpty())
            return query;

        // Even when filters are set, a schema with no facet fields returns the query unchanged.
        FacetsConfig facetsConfig = getSchema().getFacetsConfig();
        if (facetsConfig == null)
            return query;

        // DrillDownQuery ORs the values within one dimension and ANDs across dimensions; e.g.
        // {color=[red, blue], size=[L]} matches (red or blue) and L.
        DrillDownQuery ddq = new DrillDownQuery(facetsConfig, query);
        for (Map.Entry<String, List<String>> e : facetFilters.entrySet()) {
            String dim = e.getKey();
            for (String v : e.getValue())
                ddq.add(dim, v);
        }
        return ddq;
    }

    public boolean getTokenizeBeforeSearching() {
        return tokenizeBeforeSearching;
    }

    public void dispose() {
        // Clears only the calling thread's parser; other threads keep theirs.
        queryParsers.remove();
    }

    public static class Builder {
        private final TextSearchIndex idx;
        private Map<String, Float> overrideWeights = null;
        private DoubleValuesSource documentWeightingRules = null;
        /**
         * -1 stays unless setMaxItems is called.
         */
        private int maxItems = -1;
        private int maxWordGap2 = FavorCloseTermsQueryParser.MAX_WORD_GAP_2_DEFAULT;
        private float boost2 = FavorCloseTermsQueryParser.BOOST_2_DEFAULT;
        private int maxWordGap3 = FavorCloseTermsQueryParser.MAX_WORD_GAP_3_DEFAULT;
        private float boost3 = FavorCloseTermsQueryParser.BOOST_3_DEFAULT;
        private boolean explain = false;
        private boolean allFuzzy = false;
        private boolean requireAllTerms = false;
        private boolean useDisjunctionMax = true;
        private String autoApplySuggestionsField = null;
        private Sort sort = null;
        private boolean tokenizeBeforeSearching = true;

        public Builder(TextSearchIndex idx) {
            this.idx = Objects.requireNonNull(idx);
            // The index metadata supplies a default suggestions field, which a later
            // setAutoApplySuggestionsField call can replace.
            var autoApplySuggestionsFieldExpr = idx.getMetadataValue("AutoApplySuggestionsField");
            try {
                // A missing value or None leaves the field null; a value that is not a string
                // throws ExprFormatException.
                if (autoApplySuggestionsFieldExpr != null && !EUtil.isNone(autoApplySuggestionsFieldExpr))
                    setAutoApplySuggestionsField(autoApplySuggestionsFieldExpr.asString());
            } catch (ExprFormatException e) {
                throw new RuntimeException("Invalid AutoApplySuggestionsField in metadata: " + autoApplySuggestionsFieldExpr, e);
            }
        }

        public Builder overrideWeight(String field, float weight) {
            // Creates a map on first use; overrides added here are combined with schema weights in
            // the SearchContext constructor.
            if (overrideWeights == null) {
                overrideWeights = new HashMap<>();
            }
            overrideWeights.put(field, weight);
            return this;
        }

        public Builder setAllWeightsToZero() {
            // Replaces any earlier overrides with a map from every schema field name to 0, so
            // later overrideWeight calls can raise chosen fields again.
            overrideWeights = idx.getSchema().getFieldDefinitions()
                    .stream()
                    .map(FieldDefinition::getName)
                    .collect(Collectors.toMap(Function.identity(), k -> 0.0f));
            return this;
        }

        public Builder setBoost2(float boost2) {
            this.boost2 = boost2;
            return this;
        }

        public Builder setMaxWordGap2(int maxWordGap2) {
            this.maxWordGap2 = maxWordGap2;
            return this;
        }

        public Builder setBoost3(float boost3) {
            this.boost3 = boost3;
            return this;
        }

        public Builder setMaxWordGap3(int maxWordGap3) {
            this.maxWordGap3 = maxWordGap3;
            return this;
        }

        public Builder setExplain(boolean explain) {
            this.explain = explain;
            return this;
        }

        public Builder setMaxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder setOverrideWeights(Map<String, Float> overrideWeights) {
            // Keeps the caller's map itself, so later overrideWeight calls write into that map.
            this.overrideWeights = overrideWeights;
            return this;
        }

        public Builder setDocumentWeightingRules(DoubleValuesSource documentWeightingRules) {
            this.documentWeightingRules = documentWeightingRules;
            return this;
        }

        public Builder setDocumentWeightingRules(String documentWeightingRulesString, String documentWeightingFunctionString) {
            // Either string may be null; the rules string is parsed as an expression, while the
            // function string is wrapped as an Expr string before the index converts both.
            Expr rulesExpr = documentWeightingRulesString == null ? null : WLParser.parse(documentWeightingRulesString);
            Expr functionsExpr = documentWeightingFunctionString == null ? null : new Expr(documentWeightingFunctionString);
            this.documentWeightingRules = idx.importDocumentWeightingRules(rulesExpr, functionsExpr);
            return this;
        }

        public Builder setAllFuzzy(boolean allFuzzy) {
            this.allFuzzy = allFuzzy;
            return this;
        }

        public Builder setRequireAllTerms(boolean requireAllTerms) {
            this.requireAllTerms = requireAllTerms;
            return this;
        }

        public Builder setUseDisjunctionMax(boolean useDisjunctionMax) {
            this.useDisjunctionMax = useDisjunctionMax;
            return this;
        }

        public Builder setAutoApplySuggestionsField(String autoApplySuggestionField) {
            this.autoApplySuggestionsField = autoApplySuggestionField;
            return this;
        }

        public Builder setSort(Sort sort) {
            this.sort = sort;
            return this;
        }

        public Builder setTokenizeBeforeSearching(boolean tokenizeBeforeSearching) {
            this.tokenizeBeforeSearching = tokenizeBeforeSearching;
            return this;
        }

        public SearchContext build() {
            return new SearchContext(
                    idx,
                    overrideWeights,
                    documentWeightingRules,
                    maxItems,
                    maxWordGap2,
                    boost2,
                    maxWordGap3,
                    boost3,
                    explain,
                    allFuzzy,
                    requireAllTerms ? QueryParser.Operator.AND : QueryParser.Operator.OR,
                    useDisjunctionMax,
                    autoApplySuggestionsField,
                    sort,
                    tokenizeBeforeSearching
            );
        }
    }
}
