/*
 * Stand-in for Wintertree's com.wintertree.ssce.TypographicalComparator: rates words by the typing
 * slips that turn one into the other (letters left out, added, changed or swapped), i.e. by their
 * edit distance with transpositions, ignoring case.
 */
package com.wintertree.ssce;

public class TypographicalComparator implements WordComparator {

    public int compare(String word, String candidate) {
        int d = distance(word.toLowerCase(), candidate.toLowerCase());
        int len = Math.max(1, Math.max(word.length(), candidate.length()));
        return Math.max(0, 100 - d * 100 / len);
    }

    /** Edit distance counting an insertion, deletion, change or swap of neighbours as one. */
    static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++)
            d[i][0] = i;
        for (int j = 0; j <= b.length(); j++)
            d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
            }
        }
        return d[a.length()][b.length()];
    }
}
