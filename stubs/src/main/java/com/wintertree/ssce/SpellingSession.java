/*
 * Stand-in for Wintertree's com.wintertree.ssce.SpellingSession: checks the words a WordParser
 * gives against the session's lexicons and suggests replacements. check() returns a set of
 * result bits (the *_RSLT constants); options are bits set with setOption (the *_OPT constants).
 */
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.List;

public class SpellingSession {

    /** The word is to be changed at once to the word put in the replacement buffer. */
    public static final int AUTO_CHANGE_WORD_RSLT = 0x1;
    /** The word repeats the word before it. */
    public static final int DOUBLED_WORD_RSLT = 0x4;
    /** No words are left. */
    public static final int END_OF_TEXT_RSLT = 0x8;
    /** The word is in no lexicon. */
    public static final int MISSPELLED_WORD_RSLT = 0x10;
    /** The word is in a lexicon with other capitals, put in the replacement buffer. */
    public static final int UNCAPPED_WORD_RSLT = 0x80;

    public static final int REPORT_DOUBLED_WORD_OPT = 0x400;
    public static final int IGNORE_NON_ALPHA_WORD_OPT = 0x800;
    public static final int CASE_SENSITIVE_OPT = 0x1000;
    public static final int STRIP_POSSESSIVES_OPT = 0x4000;

    private int options;
    private final List<Lexicon> lexicons = new ArrayList<Lexicon>();
    private String previousWord;
    private int previousCursor = -1;

    protected SpellingSession() {
    }

    public boolean getOption(int option) {
        return (options & option) != 0;
    }

    public void setOption(int option, boolean on) {
        options = on ? options | option : options & ~option;
    }

    public Lexicon[] getLexicons() {
        return lexicons.toArray(new Lexicon[lexicons.size()]);
    }

    public void setLexicons(Lexicon[] lexs) {
        lexicons.clear();
        for (Lexicon l : lexs)
            lexicons.add(l);
    }

    /** "John's" and "Jones'" give "John" and "Jones". */
    public static String stripPossessives(String word) {
        String w = word.replace('\u2019', '\'');
        if (w.endsWith("'s") || w.endsWith("'S"))
            return word.substring(0, word.length() - 2);
        if (w.endsWith("s'") || w.endsWith("S'"))
            return word.substring(0, word.length() - 1);
        return word;
    }

    /**
     * Checks words from the parser's cursor on, passing over every word the lexicons accept, and
     * stops at the first word to report (the cursor is left on it) or at the end of the text.
     */
    public int check(WordParser parser, StringBuffer replWord) {
        replWord.setLength(0);
        boolean caseSensitive = getOption(CASE_SENSITIVE_OPT);
        while (parser.hasMoreElements()) {
            String word = parser.getWord();
            int at = parser.getCursor();
            if (getOption(STRIP_POSSESSIVES_OPT))
                word = stripPossessives(word);
            boolean ok = getOption(IGNORE_NON_ALPHA_WORD_OPT) && !hasLetter(word);
            if (!ok && getOption(REPORT_DOUBLED_WORD_OPT) && previousWord != null && previousCursor < at
                    && word.equalsIgnoreCase(previousWord))
                return DOUBLED_WORD_RSLT;
            for (int i = 0; !ok && i < lexicons.size(); i++) {
                StringBuffer other = new StringBuffer();
                int action = lexicons.get(i).findWord(word, caseSensitive, other);
                if (action == Lexicon.AUTO_CHANGE_ACTION) {
                    replWord.append(capsLike(word, other.toString()));
                    return AUTO_CHANGE_WORD_RSLT;
                } else if (action == Lexicon.IGNORE_ACTION) {
                    ok = true;
                }
            }
            if (!ok) {
                for (Lexicon lex : lexicons)
                    for (Lexicon.Entry e : lex.entriesIgnoringCase(word))
                        if (e.action == Lexicon.IGNORE_ACTION) {
                            replWord.append(e.word);
                            return UNCAPPED_WORD_RSLT;
                        }
                return MISSPELLED_WORD_RSLT;
            }
            previousWord = word;
            previousCursor = at;
            parser.nextWord();
        }
        previousWord = null;
        previousCursor = -1;
        return END_OF_TEXT_RSLT;
    }

    /** The replacement, capitalised when the word it replaces is. */
    private static String capsLike(String word, String replacement) {
        if (replacement.length() > 0 && Character.isUpperCase(word.charAt(0)) && Character.isLowerCase(replacement.charAt(0)))
            return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
        return replacement;
    }

    private static boolean hasLetter(String word) {
        for (int i = 0; i < word.length(); i++)
            if (Character.isLetter(word.charAt(i)))
                return true;
        return false;
    }

    /**
     * Puts into suggestions the lexicon words closest to word by the comparator. depth (0 to 100)
     * is how far to look: up to 1 + depth / 30 typing slips away. The change a lexicon names for
     * the word comes first.
     */
    public void suggest(String word, int depth, WordComparator comparator, SuggestionSet suggestions) {
        if (word.length() == 0)
            return;
        int maxSlips = 1 + depth / 30;
        for (Lexicon lex : lexicons) {
            StringBuffer other = new StringBuffer();
            if (lex.findWord(word, false, other) == Lexicon.AUTO_CHANGE_ACTION)
                suggestions.add(other.toString(), 101);
        }
        String lower = word.toLowerCase();
        for (Lexicon lex : lexicons) {
            for (Lexicon.Entry e : lex.allEntries()) {
                if (e.action != Lexicon.IGNORE_ACTION || Math.abs(e.word.length() - word.length()) > maxSlips)
                    continue;
                if (TypographicalComparator.distance(lower, e.word.toLowerCase()) > maxSlips)
                    continue;
                String s = capsLike(word, e.word);
                suggestions.add(s, comparator.compare(word, s));
            }
        }
    }
}
