/*
 * Stand-in for Wintertree's com.wintertree.ssce.PropSpellingSession: a spelling session set up
 * from properties: "Comparator" (Typographical), "MinSuggestDepth", the lexicons
 * "MainLexiconN" and "UserLexiconN" ("path,file": plain text word lists, see FileTextLexicon) and
 * the options named like the *_OPT constants ("true"/"false"). The session also holds a
 * MemTextLexicon for the words ignored or changed throughout it. Main lexicon files that can't be
 * read are left out; a user lexicon file is made when the first word is added.
 */
package com.wintertree.ssce;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropSpellingSession extends SpellingSession {

    /** Lexicon files read so far, by path: every session shares them. */
    private static final Map<String, FileTextLexicon> opened = new HashMap<String, FileTextLexicon>();

    private WordComparator comparator;
    private int minSuggestDepth = 10;
    private final List<FileTextLexicon> userLexicons = new ArrayList<FileTextLexicon>();

    public PropSpellingSession(Properties props) {
        if ("Typographical".equals(props.getProperty("Comparator")))
            comparator = new TypographicalComparator();
        if (props.getProperty("MinSuggestDepth") != null)
            minSuggestDepth = Integer.parseInt(props.getProperty("MinSuggestDepth").trim());
        String[] names = { "REPORT_DOUBLED_WORD_OPT", "IGNORE_NON_ALPHA_WORD_OPT", "CASE_SENSITIVE_OPT", "STRIP_POSSESSIVES_OPT" };
        int[] masks = { REPORT_DOUBLED_WORD_OPT, IGNORE_NON_ALPHA_WORD_OPT, CASE_SENSITIVE_OPT, STRIP_POSSESSIVES_OPT };
        for (int i = 0; i < names.length; i++)
            if (props.getProperty(names[i]) != null)
                setOption(masks[i], Boolean.parseBoolean(props.getProperty(names[i]).trim()));

        List<Lexicon> lexs = new ArrayList<Lexicon>();
        lexs.add(new MemTextLexicon());
        for (int n = 1; props.getProperty("UserLexicon" + n) != null; n++) {
            FileTextLexicon lex = open(props.getProperty("UserLexicon" + n));
            if (lex != null) {
                userLexicons.add(lex);
                lexs.add(lex);
            }
        }
        for (int n = 1; props.getProperty("MainLexicon" + n) != null; n++) {
            String spec = props.getProperty("MainLexicon" + n);
            if (new File(path(spec)).isFile()) {
                FileTextLexicon lex = open(spec);
                if (lex != null)
                    lexs.add(lex);
            }
        }
        setLexicons(lexs.toArray(new Lexicon[lexs.size()]));
    }

    private static String path(String spec) {
        int comma = spec.lastIndexOf(',');
        return comma >= 0 ? spec.substring(0, comma) : spec;
    }

    private static FileTextLexicon open(String spec) {
        String path = path(spec);
        synchronized (opened) {
            FileTextLexicon lex = opened.get(path);
            if (lex == null) {
                try {
                    lex = new FileTextLexicon(path);
                } catch (IOException e) {
                    System.err.println("Lexicon " + path + " can't be read: " + e);
                    return null;
                }
                opened.put(path, lex);
            }
            return lex;
        }
    }

    public WordComparator getComparator() {
        return comparator;
    }

    public void setComparator(WordComparator comparator) {
        this.comparator = comparator;
    }

    public int getMinSuggestDepth() {
        return minSuggestDepth;
    }

    public FileTextLexicon[] getUserLexicons() {
        return userLexicons.toArray(new FileTextLexicon[userLexicons.size()]);
    }
}
