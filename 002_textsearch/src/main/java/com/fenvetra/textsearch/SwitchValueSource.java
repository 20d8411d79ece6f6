/*
 * Computes a per-document float by testing one value against a map of cases and taking the float
 * of the first case that matches. String keys are compared with the tested string value and
 * DoubleInterval keys with its double value. getValues builds per-segment values for the tested
 * source and for every case source, and SwitchFunctionValues does the matching for each document.
 * A document with no tested value, or with no matching case, scores 1. createWeight and
 * description pass through to the nested sources in the same way.
 */
package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.docvalues.FloatDocValues;
import org.apache.lucene.search.IndexSearcher;

public class SwitchValueSource extends ValueSource {

	private final ValueSource tested;
	/**
	 * Keys must be String or DoubleInterval; any other key type only fails with
	 * IllegalArgumentException when a document is evaluated, not here.
	 */
	private final Map<Object,ValueSource> cases;
	
	public SwitchValueSource(ValueSource testedValue, Map<Object,ValueSource> cases) {
		this.tested = testedValue;
		// The map is kept by reference, so later changes to it affect hashing, equality and later
		// getValues calls.
		this.cases = cases;
	}

	@Override
	public FunctionValues getValues(Map context, LeafReaderContext readerContext) throws IOException {
		// Load factor 1 with twice the case count means no resize while filling; 3 cases ask for
		// capacity 6. This new HashMap has its own iteration order, which sets which case wins
		// when several match.
		Map<Object,FunctionValues> caseValues = new HashMap<>(cases.size() << 1, 1);
		for (Map.Entry<Object,ValueSource> e : cases.entrySet()) {
			caseValues.put(e.getKey(), e.getValue().getValues(context, readerContext));
		}
		return new SwitchFunctionValues(this, tested.getValues(context, readerContext), caseValues);
				
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cases == null) ? 0 : cases.hashCode());
		result = prime * result + ((tested == null) ? 0 : tested.hashCode());
		return result;
	}

	@Override
	public void createWeight(Map context, IndexSearcher searcher) throws IOException {
		// Forwarded so each nested source can set up its per-search state in the shared context
		// before its getValues is called.
		this.tested.createWeight(context, searcher);
		for (ValueSource vs : this.cases.values()) {
			vs.createWeight(context, searcher);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SwitchValueSource other = (SwitchValueSource) obj;
		if (cases == null) {
			if (other.cases != null)
				return false;
		} else if (!cases.equals(other.cases))
			return false;
		return Objects.equals(tested, other.tested);
	}

	@Override
	public String description() {
		StringBuilder sb = new StringBuilder();
		// Produces text such as switch(t: 'a' => x, '[0.0, 1.0]' => y), where interval keys print
		// through DoubleInterval.toString.
		sb.append("switch(");
		sb.append(tested.description());
		sb.append(": ");
		boolean first = true;
		for (Map.Entry<Object, ValueSource> e : this.cases.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append('\'')
				.append(e.getKey())
				.append('\'')
				.append(" => ")
				.append(e.getValue().description());
		}
		return sb.append(')').toString();
	}
	
	/**
	 * Extends FloatDocValues, so the other numeric accessors are derived from floatVal.
	 */
	static class SwitchFunctionValues extends FloatDocValues {
		
		private final FunctionValues testedValues;
		private final Map<Object,FunctionValues> caseValues;
		
		public SwitchFunctionValues(ValueSource vs, FunctionValues testedValues, Map<Object,FunctionValues> caseValues) {
			super(vs);
			this.testedValues = testedValues;
			this.caseValues = caseValues;
		}

		@Override
		public String toString(int doc) {
			try {
				StringBuilder sb = new StringBuilder();
				String testedString = null;
				// Mirrors floatVal's decisions and appends " in [start, end]" for a matched
				// interval, so the text shows which case produced the score.
				sb.append(this.testedValues.toString(doc))
					;
				if (!this.testedValues.exists(doc)) {
					return sb.append(" -> 1").toString();
				}
				for (Map.Entry<Object, FunctionValues> e : this.caseValues.entrySet()) {
					Object test = e.getKey();
					boolean res;
					if (test instanceof String) {
						// The tested string is fetched at most once per document, and only once a
						// String key is reached.
						if (testedString == null) {
							testedString = this.testedValues.strVal(doc);
						}
						// A null string returns the default at once, even if an interval case
						// later in the order would have matched.
						if (testedString == null) {
							return sb.append(" -> 1").toString();
						}
						res = testedString.equals(e.getKey());
					} else if (test instanceof DoubleInterval) {
						res = ((DoubleInterval) test).includes(this.testedValues.doubleVal(doc));
						if (res) {
							sb.append(" in ").append(test);
						}
					} else {
						throw new IllegalArgumentException("test " + test + " has unknown type.");
					}
					if (res) {
						return sb.append(" -> ").append(e.getValue().toString(doc)).toString();
					}
				}
				return sb.append(": not found -> 1").toString();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public float floatVal(int doc) {
			try {
				// For example, with cases {"a" => 2.0, [0, 10] => 3.0}, a tested value of 12
				// matches neither and falls through to 1, while a value of 5 takes 3.0.
				if (!this.testedValues.exists(doc)) {
					return 1f;
				}
				String testedString = null;
				for (Map.Entry<Object, FunctionValues> e : this.caseValues.entrySet()) {
					Object test = e.getKey();
					boolean res;
					if (test instanceof String) {
						if (testedString == null) {
							testedString = this.testedValues.strVal(doc);
						}
						if (testedString == null) {
							return 1f;
						}
						res = testedString.equals(test);
					} else if (test instanceof DoubleInterval) {
						// The double value is read again for each interval key; it is not cached
						// the way the string is.
						res = ((DoubleInterval) test).includes(this.testedValues.doubleVal(doc));
					} else {
						throw new IllegalArgumentException("test " + test + " has unknown type.");
					}
					if (res) {
						return e.getValue().floatVal(doc);
					}
				}
				// 1 is the neutral result when no case matches, the same as for a missing tested
				// value.
				return 1f;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
	/**
	 * A closed interval: [0, 10] includes both 0 and 10.
	 */
	public static class DoubleInterval {
		
		final double start;
		final double end;

		public DoubleInterval(double start, double end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString() {
			return "[" + start + ", " + end + "]";
		}

		public boolean includes(double x) {
			// NaN is never included, and an interval whose start exceeds its end includes nothing.
			return x >= start && x <= end;
		}

		@Override
		public boolean equals(Object obj) {
			// Double.compare treats 0.0 and -0.0 as different and NaN as equal to NaN, in line
			// with the boxed hashes used in hashCode.
			return obj instanceof DoubleInterval && Double.compare(start, ((DoubleInterval) obj).start) == 0
					&& Double.compare(end, ((DoubleInterval) obj).end) == 0;
		}

		@Override
		public int hashCode() {
			return Objects.hash(start, end);
		}
		
	}
	
}
