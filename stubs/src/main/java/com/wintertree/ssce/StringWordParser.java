/*
 * Stand-in for Wintertree's com.wintertree.ssce.StringWordParser: a WordParser over a string
 * buffer. A word is a run of letters and digits, with apostrophes inside it; hyphens and all
 * other characters separate words.
 */
package com.wintertree.ssce;

import java.util.NoSuchElementException;

public class StringWordParser implements WordParser {

    protected StringBuffer theString;
    /** Index where the current word starts (or where the search for it starts). */
    protected int cursor;
    /** Length of the part of the current word already checked; words are not split here, so 0. */
    protected int subWordLength;

    /** Words are split the same way whatever their case, so caseSensitive changes nothing here. */
    public StringWordParser(String text, boolean caseSensitive) {
        theString = new StringBuffer(text);
    }

    private boolean isWordChar(int i) {
        char c = theString.charAt(i);
        if (Character.isLetterOrDigit(c))
            return true;
        return (c == '\'' || c == '\u2019') && i > 0 && i + 1 < theString.length()
                && Character.isLetterOrDigit(theString.charAt(i - 1)) && Character.isLetterOrDigit(theString.charAt(i + 1));
    }

    private void skipToWord() {
        while (cursor < theString.length() && !isWordChar(cursor))
            cursor++;
    }

    private int wordEnd() {
        int end = cursor;
        while (end < theString.length() && isWordChar(end))
            end++;
        return end;
    }

    public boolean hasMoreElements() {
        skipToWord();
        return cursor < theString.length();
    }

    public String getWord() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        return theString.substring(cursor, wordEnd());
    }

    public void nextWord() {
        if (hasMoreElements()) {
            cursor = wordEnd();
            subWordLength = 0;
            skipToWord();
        }
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
        subWordLength = 0;
    }

    public void deleteText(int length) {
        if (cursor + length > theString.length())
            throw new NoSuchElementException();
        theString.delete(cursor, cursor + length);
    }

    public void insertText(int index, String text) {
        theString.insert(index, text);
        if (index < cursor)
            cursor += text.length();
    }

    public void replaceWord(String word) {
        String old = getWord();
        theString.replace(cursor, cursor + old.length(), word);
    }

    public int deleteWord(StringBuffer removed) {
        String word = getWord();
        int start = cursor;
        while (start > 0 && Character.isWhitespace(theString.charAt(start - 1)))
            start--;
        int end = cursor + word.length();
        removed.append(theString.substring(start, end));
        theString.delete(start, end);
        cursor = start;
        return start;
    }

    public void highlightWord() {
    }
}
