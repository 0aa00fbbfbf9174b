/*
 * Stand-in for Wintertree's com.wintertree.ssce.MemTextLexicon: a lexicon kept in memory, e.g. the
 * words a session ignores and the auto-change pairs of "Change All".
 */
package com.wintertree.ssce;

public class MemTextLexicon extends Lexicon {

    public MemTextLexicon() {
    }

    public void addWord(String word) {
        putEntry(word, IGNORE_ACTION, null);
    }

    public void addWord(String word, int action, String otherWord) {
        putEntry(word, action, otherWord);
    }

    public void deleteWord(String word) {
        removeEntry(word);
    }
}
