/*
 * Stand-in for Wintertree's com.wintertree.ssce.WordParser: walks the words of a text for a
 * spelling session and edits the text at its cursor (the index where the current word starts).
 */
package com.wintertree.ssce;

public interface WordParser {

    boolean hasMoreElements();

    /** The word at the cursor. */
    String getWord();

    /** Moves the cursor to the next word. */
    void nextWord();

    int getCursor();

    void setCursor(int cursor);

    /** Deletes length characters at the cursor. */
    void deleteText(int length);

    void insertText(int index, String text);

    /** Replaces the word at the cursor; the cursor stays at the start of the new word. */
    void replaceWord(String word);

    /**
     * Deletes the word at the cursor with the white space before it, puts the deleted text in
     * removed and returns the index it was deleted from.
     */
    int deleteWord(StringBuffer removed);

    /** Shows the user the word at the cursor. */
    void highlightWord();
}
