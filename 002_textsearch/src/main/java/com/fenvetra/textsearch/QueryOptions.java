/*
 * nextLevel builds options for a nested level, carrying appliedFieldBoosts but leaving maxWordGap
 * null.
 */
package com.fenvetra.textsearch;

public class QueryOptions {
  public Integer maxWordGap; // for phrase matches
  public boolean appliedFieldBoosts;

  public QueryOptions nextLevel() {
    QueryOptions o = new QueryOptions();
    o.appliedFieldBoosts = appliedFieldBoosts;
    return o;
  }

}
