/*
 * Stand-in for Wintertree's com.wintertree.ssce.Lexicon: a list of words a spelling session
 * accepts, each with an action: IGNORE_ACTION (the word is spelled right) or AUTO_CHANGE_ACTION
 * (change it to the other word at once).
 */
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Lexicon {

    public static final int IGNORE_ACTION = 'i';
    public static final int AUTO_CHANGE_ACTION = 'A';

    /** An entry: the word as written, its action and the other word of a change. */
    static final class Entry {
        final String word;
        final int action;
        final String other;

        Entry(String word, int action, String other) {
            this.word = word;
            this.action = action;
            this.other = other;
        }
    }

    /** Entries by their lower-case word. */
    private final Map<String, List<Entry>> entries = new HashMap<String, List<Entry>>();

    protected synchronized void putEntry(String word, int action, String other) {
        String key = word.toLowerCase();
        List<Entry> list = entries.get(key);
        if (list == null)
            entries.put(key, list = new ArrayList<Entry>(1));
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).word.equals(word))
                list.remove(i--);
        list.add(new Entry(word, action, other));
    }

    protected synchronized boolean removeEntry(String word) {
        List<Entry> list = entries.get(word.toLowerCase());
        boolean removed = false;
        if (list != null)
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).word.equals(word)) {
                    list.remove(i--);
                    removed = true;
                }
        return removed;
    }

    /**
     * Looks word up. Case-sensitively, an entry also matches its capitalised and its all-capitals
     * form. Returns the entry's action (the other word of a change goes into otherWord), or 0 if
     * the word is not in the lexicon.
     */
    public synchronized int findWord(String word, boolean caseSensitive, StringBuffer otherWord) {
        List<Entry> list = entries.get(word.toLowerCase());
        if (list == null)
            return 0;
        for (Entry e : list) {
            if (!caseSensitive || e.word.equals(word) || word.equals(word.toUpperCase())
                    || (Character.isUpperCase(word.charAt(0)) && !Character.isUpperCase(e.word.charAt(0))
                        && word.substring(1).equals(e.word.substring(1)))) {
                if (otherWord != null && e.other != null)
                    otherWord.append(e.other);
                return e.action;
            }
        }
        return 0;
    }

    /** The spellings the lexicon holds for word, whatever their case (for a capitalisation hint). */
    synchronized List<Entry> entriesIgnoringCase(String word) {
        List<Entry> list = entries.get(word.toLowerCase());
        return list == null ? new ArrayList<Entry>() : new ArrayList<Entry>(list);
    }

    /** All entries, for suggestions. */
    synchronized List<Entry> allEntries() {
        List<Entry> all = new ArrayList<Entry>();
        for (List<Entry> list : entries.values())
            all.addAll(list);
        return all;
    }
}
