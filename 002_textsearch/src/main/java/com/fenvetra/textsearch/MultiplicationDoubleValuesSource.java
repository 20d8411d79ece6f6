/*
 * Combines several per-document value sources into one whose value for a document is the product
 * of the sub-source values present for it. Caching is allowed only if all sub-sources allow it,
 * scores are needed if any needs them, and rewrite, equality, hashing and the text form follow the
 * sub-sources in order.
 */
package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DoubleValues;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;

/**
 * {@link DoubleValuesSource} which returns the product of the returned values from a list of sub-sources.
 */
public class MultiplicationDoubleValuesSource extends DoubleValuesSource {
    private final DoubleValuesSource[] sources;

    /**
     * The array is kept as given, without a copy; its order sets the order in toString and
     * explanations.
     */
    public MultiplicationDoubleValuesSource(DoubleValuesSource[] sources) {
        this.sources = sources;
    }

    @Override
    public boolean isCacheable(LeafReaderContext ctx) {
        for (DoubleValuesSource s : sources)
            if (!s.isCacheable(ctx))
                return false;
        return true;
    }

    @Override
    public DoubleValues getValues(LeafReaderContext ctx, DoubleValues scores) throws IOException {
        final DoubleValues[] vals = new DoubleValues[sources.length];
        for (int i=0; i<sources.length; ++i)
            vals[i] = sources[i].getValues(ctx, scores);

        return new DoubleValues() {
            private double product;

            @Override
            public double doubleValue() {
                return product;
            }

            @Override
            public boolean advanceExact(int doc) {
                boolean thereIs = false;
                product = 1;
                for (int i=0; i<vals.length; i++) {
                    DoubleValues dv = vals[i];
                    try {
                        if (dv.advanceExact(doc)) {
                            thereIs = true;
                            product *= dv.doubleValue();
                        }
                    } catch (Exception e) {
                        // A source that throws while advancing is reported on standard error and
                        // counted as having no value, so the remaining sources still contribute.
                        new RuntimeException("Error advancing to document "+doc+" in "+sources[i], e).printStackTrace();
                    }
                }
                return thereIs;
            }
        };
    }

    @Override
    public boolean needsScores() {
        for (DoubleValuesSource s : sources)
            if (s.needsScores())
                return true;
        return false;
    }

    @Override
    public DoubleValuesSource rewrite(IndexSearcher reader) throws IOException {
        DoubleValuesSource[] rewrittenSources = new DoubleValuesSource[sources.length];
        for (int i = 0; i < sources.length; i++)
            rewrittenSources[i] = sources[i].rewrite(reader);
        return new MultiplicationDoubleValuesSource(rewrittenSources);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(sources);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MultiplicationDoubleValuesSource))
            return false;
        return Arrays.equals(sources, ((MultiplicationDoubleValuesSource)other).sources);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("product(");
        boolean first = true;
        for (DoubleValuesSource s : sources) {
            if (first)
                first = false;
            else
                sb.append(" * ");
            sb.append(s);
        }
        return sb.append(')').toString();
    }

    @Override
    public Explanation explain(LeafReaderContext ctx, int docId, Explanation scoreExplanation) throws IOException {
        // The explanation's score is fed in as a constant, so score-dependent sub-sources compute
        // the product for the same score the explanation reports.
        DoubleValues dv = getValues(ctx, DoubleValuesSource.constant(scoreExplanation.getValue().doubleValue()).getValues(ctx, null));
        if (!dv.advanceExact(docId))
            return Explanation.noMatch(this.toString(), new Explanation[0]);

        Explanation[] explanations = new Explanation[sources.length];
        int i = 0;
        for (DoubleValuesSource s : sources) {
            explanations[i++] = s.explain(ctx, docId, scoreExplanation);
        }
        // Sub-explanations cover every source, even those with no value for this document, while
        // the product uses only those that had one; it is narrowed to float here.
        return Explanation.match((float) dv.doubleValue(), "product of:", explanations);
    }

}
