package com.gallarel.framework.ui;

import com.wintertree.ssce.StringWordParser;

import java.util.NoSuchElementException;

import javax.swing.JTextArea;

/**
 * The parser's string buffer and the text area are kept in step; cursor indexes both.
 */
public class JTextAreaWordParser extends StringWordParser {

    // The text area we are dealing with
    private JTextArea textArea;

    /**
     * Constructs a parser over the text of the given text area.
     * @param textArea the JTextArea that contains the text we are dealing with.
     * @param caseSensitive passed on to the string parser.
     * @param dealWithSelectedText  not used.
     */
    public JTextAreaWordParser(JTextArea textArea, boolean caseSensitive, boolean dealWithSelectedText) {
        // The text is copied once here. Direct edits to the area need updateText.
        super(textArea.getText(), caseSensitive);
        this.textArea = textArea;
    }

    /**
     * Deletes the text that is currently beneath the iterator in the parser.
     * @param length the length to delete.
     * @exception NoSuchElementException iterator is out of range.
     */
    public void deleteText(int length) throws NoSuchElementException {

        // The text area is changed first, while cursor still marks the word in both buffers.
        textArea.setSelectionStart(cursor);
        textArea.setSelectionEnd(cursor + length);
        // Start is set again because each selection setter clamps against the other bound.
        textArea.setSelectionStart(cursor);
        textArea.replaceSelection("");

        super.deleteText(length);

    }

    /**
     * Highlights the word currently pointed at.
     */
    public void highlightWord() {

        if (hasMoreElements()) {
            String word = getWord();
            textArea.requestFocus();
            textArea.setSelectionStart(cursor);
            textArea.setSelectionEnd(cursor + word.length());
            textArea.setSelectionStart(cursor);
        }

    }

    /**
     * Inserts the given text at index.
     * @param index the index to insert the text at.
     * @param text the text to insert.
     */
    public void insertText(int index, String text) {
        super.insertText(index, text);
        // The same index is used in both buffers, so they stay equal.
        textArea.insert(text, index);
    }

    /**
     * Replaces the word at the iterator.
     * @param str the string to use as a replacement.
     * @exception NoSuchElementException iterator is out of range
     */
    public void replaceWord(String str) throws NoSuchElementException {

        String oldWord = getWord();
        textArea.setSelectionStart(cursor);
        textArea.setSelectionEnd(cursor + oldWord.length());
        textArea.setSelectionStart(cursor);
        textArea.replaceSelection(str);
        super.replaceWord(str);
        
    }

    /**
     * Sync the String and JTextArea buffers.
     */
    public void updateText() {
        // The parser buffer is reloaded from the area, and the scan restarts at the beginning.
        theString.setLength(0);
        theString.append(textArea.getText());
        cursor = 0;
        subWordLength = 0;
    }

}
