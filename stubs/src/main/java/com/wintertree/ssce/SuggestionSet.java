/*
 * Stand-in for Wintertree's com.wintertree.ssce.SuggestionSet: the best-rated suggestions for a
 * word, at most the given number, best first.
 */
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSet {

    private final int max;
    private final List<String> words = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    public SuggestionSet(int max) {
        this.max = max;
    }

    /** Adds word with its score, keeping the set ordered and within its size. */
    public void add(String word, int score) {
        int old = words.indexOf(word);
        if (old >= 0) {
            if (scores.get(old) >= score)
                return;
            words.remove(old);
            scores.remove(old);
        }
        int i = 0;
        while (i < scores.size() && scores.get(i) >= score)
            i++;
        if (i >= max)
            return;
        words.add(i, word);
        scores.add(i, score);
        if (words.size() > max) {
            words.remove(max);
            scores.remove(max);
        }
    }

    public int size() {
        return words.size();
    }

    public String wordAt(int i) {
        return words.get(i);
    }
}
