/*
 * Pairs a string with an integer score and orders such pairs by score, highest first.
 */
package com.fenvetra.textsearch.autocomplete;

public class ScoredString implements Comparable<ScoredString> {

    private final String value;
    private final int score;

    public ScoredString(String v, int s) {
        this.value = v;
        this.score = s;
    }

    public String getValue() {
        return this.value;
    }

    public int getScore() {
        return this.score;
    }

    /**
     * Subtracting this score from the other's reverses natural order: 7 against 4 gives -3, so 7
     * sorts first.
     */
    public int compareTo(ScoredString ts) {
        return ts.score - this.score;
    }

    public String toString() {
        return this.value + ": " + this.score;
    }
}
