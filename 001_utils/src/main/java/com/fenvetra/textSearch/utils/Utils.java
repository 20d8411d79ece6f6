package com.fenvetra.textSearch.utils;

import java.util.List;

class Utils
{
    /** Adds every element of the first list to the second. */
    public static <T> void addAll(List<T> from, List<T> to)
    {
        to.addAll(from);
    }

    /** Prints each scored string on a line of its own, as its value and score. */
    public static void printScoredStrings(List<ScoredString> list)
    {
        for (ScoredString s : list)
        {
            System.out.println(s.getValue() + " " + s.getScore());
        }
    }
}
