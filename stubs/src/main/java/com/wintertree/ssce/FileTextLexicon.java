/*
 * Stand-in for Wintertree's com.wintertree.ssce.FileTextLexicon: a lexicon kept in a text file,
 * UTF-8, one entry a line: a word, or a word, a tab and the word it is to be changed to (an
 * auto-change pair). Lines starting with '#' are comments. Words added are appended to the file.
 */
package com.wintertree.ssce;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;

public class FileTextLexicon extends Lexicon {

    private final String fileName;

    /** Reads the file; a file that doesn't exist yet is an empty lexicon. */
    public FileTextLexicon(String fileName) throws IOException {
        this.fileName = fileName;
        File file = new File(fileName);
        if (!file.exists())
            return;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                int tab = line.indexOf('\t');
                if (tab > 0)
                    putEntry(line.substring(0, tab).trim(), AUTO_CHANGE_ACTION, line.substring(tab + 1).trim());
                else
                    putEntry(line, IGNORE_ACTION, null);
            }
        } finally {
            in.close();
        }
    }

    public String getFileName() {
        return fileName;
    }

    /** Adds the word and appends it to the file. */
    public void addWord(String word) throws IOException {
        File file = new File(fileName);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        boolean newLine = false;
        if (file.length() > 0) {
            RandomAccessFile last = new RandomAccessFile(file, "r");
            last.seek(file.length() - 1);
            newLine = last.read() != '\n';
            last.close();
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            out.write((newLine ? "\n" : "") + word + "\n");
        } finally {
            out.close();
        }
        putEntry(word, IGNORE_ACTION, null);
    }
}
