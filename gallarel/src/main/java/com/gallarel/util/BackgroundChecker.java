package com.gallarel.util;

import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.SpellingSession;
import com.wintertree.ssce.StringWordParser;
import com.wintertree.ssce.SuggestionSet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.apache.log4j.Logger;

/**
 * Checks the spelling of a text component as the user types and underlines each word the
 * spelling session reports with a red wavy line. A right click on such a word gets a popup with
 * the session's suggestions, Ignore All and Add (see createPopupMenu).
 */
public class BackgroundChecker
{
	static Logger logger = Logger.getLogger(BackgroundChecker.class);

	/**
	 * Milliseconds without typing before the text is checked again.
	 */
	private static final int CHECK_DELAY = 400;

	private final JTextComponent textComponent;
	private final PropSpellingSession session;
	private final Timer checkTimer;
	private final Highlighter.HighlightPainter painter = new WavyLinePainter();
	private List<Misspelling> misspellings = new ArrayList<Misspelling>();

	/**
	 * A reported word: where it is, and the replacement the session gave with it, if any.
	 */
	private static class Misspelling
	{
		int start;
		int end;
		String word;
		String replacement;
		Object tag;
	}

	public BackgroundChecker(JTextComponent textComponent, PropSpellingSession session)
	{
		this.textComponent = textComponent;
		this.session = session;

		checkTimer = new Timer(CHECK_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkText();
			}
		});
		checkTimer.setRepeats(false);

		textComponent.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				checkTimer.restart();
			}
			public void removeUpdate(DocumentEvent e) {
				checkTimer.restart();
			}
			public void changedUpdate(DocumentEvent e) {
			}
		});

		// The text the component starts with is checked once it is set up.
		checkTimer.restart();
	}

	/**
	 * Checks the whole text again and replaces the underlines. Runs on the event thread.
	 */
	void checkText()
	{
		Document doc = textComponent.getDocument();
		String text;
		try {
			text = doc.getText(0, doc.getLength());
		}
		catch (BadLocationException e) {
			return;
		}

		List<Misspelling> found = new ArrayList<Misspelling>();
		try {
			StringWordParser parser = new StringWordParser(text, session.getOption(SpellingSession.CASE_SENSITIVE_OPT));
			StringBuffer replacement = new StringBuffer();
			int lastCursor = -1;
			// Each check stops at the next word to report; nextWord moves past it.
			while (true)
			{
				replacement.setLength(0);
				int result = session.check(parser, replacement);
				// Every result bit but the end of the text marks a word to report (see
				// JSpellCheckDlg.runChecker).
				if ((result & SpellingSession.END_OF_TEXT_RSLT) != 0 || !parser.hasMoreElements())
					break;
				int cursor = parser.getCursor();
				// A parser that does not move on would loop for ever.
				if (cursor <= lastCursor)
					break;
				lastCursor = cursor;
				if (result != 0)
				{
					Misspelling m = new Misspelling();
					m.word = parser.getWord();
					m.start = cursor;
					m.end = cursor + m.word.length();
					m.replacement = replacement.toString();
					found.add(m);
				}
				parser.nextWord();
			}
		}
		catch (Exception e) {
			// A session that cannot check leaves the text without underlines.
			logger.error("Background spelling check failed", e);
		}

		Highlighter highlighter = textComponent.getHighlighter();
		if (highlighter != null)
		{
			for (Misspelling m : misspellings)
				if (m.tag != null)
					highlighter.removeHighlight(m.tag);
			for (Misspelling m : found)
			{
				try {
					m.tag = highlighter.addHighlight(m.start, m.end, painter);
				}
				catch (BadLocationException e) {
					logger.debug(e);
				}
			}
		}
		misspellings = found;
	}

	/**
	 * The reported word at the point, in the component's coordinates, or null.
	 */
	private Misspelling getMisspelling(Point pt)
	{
		int offset = textComponent.viewToModel(pt);
		if (offset < 0)
			return null;
		for (Misspelling m : misspellings)
		{
			Highlighter.Highlight h = getHighlight(m);
			if (h != null && offset >= h.getStartOffset() && offset <= h.getEndOffset())
				return m;
		}
		return null;
	}

	/**
	 * The word's underline, whose offsets follow the edits made since the check; null when it
	 * has none.
	 */
	private Highlighter.Highlight getHighlight(Misspelling m)
	{
		Highlighter highlighter = textComponent.getHighlighter();
		if (m.tag != null && highlighter != null)
			for (Highlighter.Highlight h : highlighter.getHighlights())
				if (h == m.tag)
					return h;
		return null;
	}

	public boolean isInMisspelledWord(Point pt)
	{
		return getMisspelling(pt) != null;
	}

	/**
	 * Builds the popup for the reported word at (x, y): up to maxSuggestions replacements, each
	 * replacing the word when chosen (noSuggestionsText, disabled, when there are none), then
	 * Ignore All, which stops reporting the word in this session, and Add, which puts it in the
	 * user's lexicon. Returns null when no reported word is at the point.
	 */
	public JPopupMenu createPopupMenu(int x, int y, int maxSuggestions, String ignoreAllText,
			String addText, String noSuggestionsText)
	{
		final Misspelling m = getMisspelling(new Point(x, y));
		if (m == null)
			return null;

		List<String> suggestions = new ArrayList<String>();
		if (m.replacement != null && m.replacement.length() > 0)
			suggestions.add(m.replacement);
		try {
			SuggestionSet set = new SuggestionSet(maxSuggestions);
			session.suggest(m.word, session.getMinSuggestDepth(), session.getComparator(), set);
			for (int i = 0; i < set.size() && suggestions.size() < maxSuggestions; i++)
			{
				String s = set.wordAt(i);
				if (!suggestions.contains(s))
					suggestions.add(s);
			}
		}
		catch (Exception e) {
			logger.error("No suggestions for " + m.word, e);
		}

		JPopupMenu popup = new JPopupMenu();
		if (suggestions.isEmpty())
		{
			JMenuItem none = new JMenuItem(noSuggestionsText);
			none.setEnabled(false);
			popup.add(none);
		}
		for (final String s : suggestions)
		{
			JMenuItem item = new JMenuItem(s);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					replaceWord(m, s);
				}
			});
			popup.add(item);
		}
		popup.addSeparator();

		final MemTextLexicon tempLexicon = getTempLexicon();
		JMenuItem ignoreAll = new JMenuItem(ignoreAllText);
		ignoreAll.setEnabled(tempLexicon != null);
		ignoreAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					tempLexicon.addWord(storedForm(m.word));
				}
				catch (Exception ex) {
					ErrorHandler.logError(ex);
				}
				checkText();
			}
		});
		popup.add(ignoreAll);

		FileTextLexicon[] userLexicons = session.getUserLexicons();
		final FileTextLexicon userLexicon =
			(userLexicons != null && userLexicons.length > 0) ? userLexicons[0] : null;
		JMenuItem add = new JMenuItem(addText);
		add.setEnabled(userLexicon != null);
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					userLexicon.addWord(storedForm(m.word));
				}
				catch (Exception ex) {
					ErrorHandler.logError(ex);
				}
				checkText();
			}
		});
		popup.add(add);

		return popup;
	}

	/**
	 * The word as lexicons store it, without a possessive ending when the session asks for that.
	 */
	private String storedForm(String word)
	{
		return session.getOption(SpellingSession.STRIP_POSSESSIVES_OPT) ? SpellingSession.stripPossessives(word) : word;
	}

	/**
	 * The session's in-memory lexicon, which Ignore All fills, or null when it has none.
	 */
	private MemTextLexicon getTempLexicon()
	{
		Lexicon[] lexicons = session.getLexicons();
		if (lexicons != null)
			for (Lexicon lexicon : lexicons)
				if (lexicon instanceof MemTextLexicon)
					return (MemTextLexicon) lexicon;
		return null;
	}

	/**
	 * Replaces the word through the component, so its own edit handling and undo see the change.
	 */
	private void replaceWord(Misspelling m, String replacement)
	{
		Highlighter.Highlight h = getHighlight(m);
		if (h == null)
			return;
		int start = h.getStartOffset();
		int end = h.getEndOffset();
		try {
			// The word must still be there; an edit since the popup opened leaves it alone.
			if (!textComponent.getDocument().getText(start, end - start).equals(m.word))
				return;
		}
		catch (BadLocationException e) {
			return;
		}
		textComponent.select(start, end);
		textComponent.replaceSelection(replacement);
	}

	/**
	 * Draws a red wavy line under the text.
	 */
	private static class WavyLinePainter extends LayeredHighlighter.LayerPainter
	{
		public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c)
		{
			try {
				Rectangle r0 = c.modelToView(p0);
				Rectangle r1 = c.modelToView(p1);
				if (r0 != null && r1 != null && r0.y == r1.y)
					drawWave(g, new Rectangle(r0.x, r0.y, r1.x - r0.x, r0.height));
			}
			catch (BadLocationException e) {
			}
		}

		public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view)
		{
			Rectangle r;
			if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset())
			{
				r = bounds.getBounds();
			}
			else
			{
				try {
					Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
					r = shape.getBounds();
				}
				catch (BadLocationException e) {
					return null;
				}
			}
			drawWave(g, r);
			return r;
		}

		private void drawWave(Graphics g, Rectangle r)
		{
			g.setColor(Color.RED);
			int y = r.y + r.height - 3;
			for (int x = r.x; x < r.x + r.width; x += 4)
			{
				g.drawLine(x, y + 2, x + 2, y);
				g.drawLine(x + 2, y, x + 4, y + 2);
			}
		}
	}
}
