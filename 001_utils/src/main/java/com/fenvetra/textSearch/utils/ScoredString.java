/*
 * Pairs a string with an integer score; the natural ordering puts higher scores first.
 */
package com.fenvetra.textSearch.utils;

public class ScoredString implements Comparable<ScoredString>
{
    private String value;
    private int score;

    public ScoredString(String v, int s)
    {
        value = v;
        score = s;
    }

    public String getValue() { return value; }
    public int getScore() { return score; }

    public int compareTo(ScoredString ts)
    {
        // 7 compared with 4 gives 4 - 7 = -3, so the higher score sorts first.
        return ts.score - score;
    }
}
