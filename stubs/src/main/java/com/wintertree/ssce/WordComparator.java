/*
 * Stand-in for Wintertree's com.wintertree.ssce.WordComparator: rates how close a lexicon word is
 * to a misspelled one when suggestions are made.
 */
package com.wintertree.ssce;

public interface WordComparator {

    /** Similarity of candidate to word, 0 (nothing alike) to 100 (the same). */
    int compare(String word, String candidate);
}
