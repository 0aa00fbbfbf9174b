/*
 * Runs a modal spelling-check dialog over text held in a read-only text area, either one string or
 * the text of every element named content in an XML tree. Each processText call loads the text,
 * runs a first check, and shows the dialog only if a problem was found, handing that first result
 * on through checkResult and replaceBuffer. The dialog's timer then calls runChecker, which keeps
 * checking until the parser stops at a word the user must judge. Each button handler edits the
 * text, a lexicon or the parser position, then calls runChecker again. Every edit pushes an entry
 * on an undo stack.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.JTextAreaWordParser;
import com.gallarel.util.Res;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.SpellingSession;
import com.wintertree.ssce.SuggestionSet;
import com.wintertree.ssce.TypographicalComparator;
import com.wintertree.ssce.WordComparator;
import com.wintertree.ssce.WordParser;
import com.wintertree.util.MessageBox;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdom.Element;

    public class JSpellCheckDlg extends JDialog
    {

        /**
         * Base constructor for a frame owner: it creates every widget before initComponents lays
         * them out. The speller, parser and undo stack stay null until a richer constructor or
         * initSpeller fills them.
         */
        public JSpellCheckDlg(Frame frame)
        {
            super(frame, true);
            bundle = ResourceBundle.getBundle("com.gallarel.res.Speller");
            firstTime = true;
            replaceBuffer = null;
            debug = false;
            sizeAdjusted = false;
            messageLabel = new JLabel();
            wordField = new JTextField();
            suggestionsLabel = new JLabel();
            undoButton = new JButton();
            ignoreButton = new JButton();
            ignoreAllButton = new JButton();
            changeButton = new JButton();
            changeAllButton = new JButton();
            suggestButton = new JButton();
            addButton = new JButton();
            cancelButton = new JButton();
            changeToLabel = new JLabel();
            changeToField = new JTextField();
            suggestionsScroll = new JScrollPane();
            suggestionList = new JList();
            textScroll = new JScrollPane();
            textArea = new JTextArea();
            foundOnLabel = new JLabel();
            lexiconList = new JList();
            initComponents();
            setLocationRelativeTo(frame);
        }

        /**
         * Same as the frame constructor, but owned by a dialog so it can open over another modal
         * window.
         */
        public JSpellCheckDlg(Dialog dialog)
        {
            super(dialog, true);
            bundle = ResourceBundle.getBundle("com.gallarel.res.Speller");
            firstTime = true;
            replaceBuffer = null;
            debug = false;
            sizeAdjusted = false;
            messageLabel = new JLabel();
            wordField = new JTextField();
            suggestionsLabel = new JLabel();
            undoButton = new JButton();
            ignoreButton = new JButton();
            ignoreAllButton = new JButton();
            changeButton = new JButton();
            changeAllButton = new JButton();
            suggestButton = new JButton();
            addButton = new JButton();
            cancelButton = new JButton();
            changeToLabel = new JLabel();
            changeToField = new JTextField();
            suggestionsScroll = new JScrollPane();
            suggestionList = new JList();
            textScroll = new JScrollPane();
            textArea = new JTextArea();
            foundOnLabel = new JLabel();
            lexiconList = new JList();
            initComponents();
            setLocationRelativeTo(dialog);
        }

        /**
         * Checks through a caller-supplied parser instead of the dialog's own text area, so the
         * text area is disabled. userLexicons must not be null, because its length is read without
         * a check. The first lexicon name is preselected as the target for Add.
         */
        public JSpellCheckDlg(Frame frame, SpellingSession speller, WordParser parser, WordComparator comparator, FileTextLexicon userLexicons[])
        {
            this(frame);
            canceled = false;
            this.speller = speller;
            this.parser = parser;
            if (comparator == null)
                comparator = new TypographicalComparator();
            this.comparator = comparator;
            isDoubledWord = false;
            // Suggestion searches start at depth 10 here; onSuggest deepens this in steps of 10.
            minSuggestDepth = 10;
            suggestDepth = 0;
            lexiconNames = new Vector();
            for (int i = 0; i < userLexicons.length; i++)
                lexiconNames.addElement(userLexicons[i].getFileName());

            lexiconList.setListData(lexiconNames);
            if (userLexicons.length > 0)
                lexiconList.setSelectedIndex(0);
            undoStack = new Stack();
            textArea.setEnabled(false);
        }

        /**
         * Checks the given text by loading it into the dialog's own text area. The parser is built
         * over that area and matches case only when the session's case-sensitive option is set.
         */
        public JSpellCheckDlg(Frame frame, SpellingSession speller, String text, WordComparator comparator, FileTextLexicon userLexicons[])
        {
            this(frame);
            canceled = false;
            this.speller = speller;
            textArea.setText(text);
            // The parser holds the text area itself, so later setText calls need its updateText
            // before a new check (see processText).
            parser = new JTextAreaWordParser(textArea, speller.getOption(SpellingSession.CASE_SENSITIVE_OPT), false);
            if (comparator == null)
                comparator = new TypographicalComparator();
            this.comparator = comparator;
            isDoubledWord = false;
            minSuggestDepth = 10;
            suggestDepth = 0;
            lexiconNames = new Vector();
            // Unlike the parser constructor, a null lexicon array is allowed here and leaves the
            // Add target list empty, which disables Add in updateUI.
            if (userLexicons != null)
            {
                for (int i = 0; i < userLexicons.length; i++)
                    lexiconNames.addElement(userLexicons[i].getFileName());

            }
            lexiconList.setListData(lexiconNames);
            undoStack = new Stack();
        }

        /**
         * Dialog-owned twin of the string constructor, with the same null handling for
         * userLexicons.
         */
        public JSpellCheckDlg(Dialog dialog, SpellingSession speller, String text, WordComparator comparator, FileTextLexicon userLexicons[])
        {
            this(dialog);
            canceled = false;
            this.speller = speller;
            textArea.setText(text);
            parser = new JTextAreaWordParser(textArea, speller.getOption(SpellingSession.CASE_SENSITIVE_OPT), false);
            if (comparator == null)
                comparator = new TypographicalComparator();
            this.comparator = comparator;
            isDoubledWord = false;
            minSuggestDepth = 10;
            suggestDepth = 0;
            lexiconNames = new Vector();
            if (userLexicons != null)
            {
                for (int i = 0; i < userLexicons.length; i++)
                    lexiconNames.addElement(userLexicons[i].getFileName());

            }
            lexiconList.setListData(lexiconNames);
            undoStack = new Stack();
        }

        /**
         * Builds the layout and wires events. The content pane is a grid: row 0 is a header, row 1
         * holds the word panel on the left and the button column on the right, row 2 is the text
         * view, and row 3 is the found-on label.
         */
        private void initComponents()
        {
            // Injection must run before the header panel is built, since that panel takes
            // spellCheckIcon, which is filled only by this call.
            ResourceInjector.get("images").inject(new Object[]{
                this
            });
            setTitle(Res.get("AppName"));
            setResizable(false);
            // This size is treated as the inner area: addNotify later grows it by the window
            // insets once the peer exists.
            setSize(497, 397);
            setLocation(50, 50);
            setVisible(false);
            // Closing through the window frame counts as a cancel, so processText reports
            // CANCELED.
            addWindowListener(new WindowAdapter() {

                public final void windowClosing(WindowEvent windowevent)
                {
                    closeDialog();
                }

            });
            getContentPane().setLayout(new GridBagLayout());
            GridLayout buttonPanelLayout = new GridLayout();
            buttonPanelLayout.setColumns(1);
            // Eight rows, one for each button added below, in the order Ignore, Ignore All,
            // Change, Change All, Suggest, Add, Undo, Cancel.
            buttonPanelLayout.setRows(8);
            buttonPanelLayout.setVgap(8);
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(buttonPanelLayout);
            GridBagLayout wordPanelLayout = new GridBagLayout();
            JPanel wordPanel = new JPanel();
            wordPanel.setLayout(wordPanelLayout);
            messageLabel.setText(bundle.getString("SPNotInDict"));
            wordPanel.add(messageLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 5), 0, 1));
            messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
            wordPanel.add(wordField, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 8, 0, 5), 0, 5));
            changeToLabel.setText(bundle.getString("SPChangeTo"));
            wordPanel.add(changeToLabel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 8, 0, 5), 0, 1));
            changeToLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
            wordPanel.add(changeToField, new GridBagConstraints(0, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 8, 0, 5), 0, 5));
            suggestionsLabel.setText(bundle.getString("SPSuggestions"));
            wordPanel.add(suggestionsLabel, new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 8, 0, 5), 0, 1));
            suggestionsLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
            suggestionsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            suggestionsScroll.setOpaque(true);
            wordPanel.add(suggestionsScroll, new GridBagConstraints(0, 5, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(-1, 5, 6, 3), 0, 1));
            suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            suggestionsScroll.getViewport().add(suggestionList);
            DialogHeaderPanel dialogheaderpanel = new DialogHeaderPanel(bundle.getString("SPDialogTitle"), bundle.getString("SPDialogMessage"), spellCheckIcon);
            getContentPane().add(dialogheaderpanel, new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            textScroll.setOpaque(true);
            getContentPane().add(textScroll, new GridBagConstraints(0, 2, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 1, 8), 0, 37));
            textArea.setLineWrap(true);
            textArea.setAutoscrolls(false);
            textArea.setWrapStyleWord(true);
            // The user cannot type into the text; edits reach it only through the parser, with
            // editing switched on just for each call.
            textArea.setEditable(false);
            textScroll.getViewport().add(textArea);
            getContentPane().add(foundOnLabel, new GridBagConstraints(0, 3, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 6, 8), 0, 0));
            ignoreButton.setText(bundle.getString("SPIgnore"));
            buttonPanel.add(ignoreButton);
            ignoreButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            ignoreAllButton.setText(bundle.getString("SPIgnoreAll"));
            buttonPanel.add(ignoreAllButton);
            ignoreAllButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            changeButton.setText(bundle.getString("SPChange"));
            buttonPanel.add(changeButton);
            changeButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            changeAllButton.setText(bundle.getString("SPChangeAll"));
            buttonPanel.add(changeAllButton);
            changeAllButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            suggestButton.setText(bundle.getString("SPSuggest"));
            buttonPanel.add(suggestButton);
            suggestButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            addButton.setText(bundle.getString("SPAdd"));
            buttonPanel.add(addButton);
            addButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            undoButton.setText(bundle.getString("SPUndo"));
            buttonPanel.add(undoButton);
            undoButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            cancelButton.setText(bundle.getString("SPCancel"));
            buttonPanel.add(cancelButton);
            cancelButton.setFont(new Font("Dialog", Font.PLAIN, 12));
            getContentPane().add(wordPanel, new GridBagConstraints(0, 1, 1, 1, 20D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(buttonPanel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 7, 0, 8), 0, 0));
            // One handler serves all eight buttons and the popup timer, matching each event by its
            // source.
            ActionHandler actionhandler = new ActionHandler();
            ignoreButton.addActionListener(actionhandler);
            ignoreAllButton.addActionListener(actionhandler);
            changeButton.addActionListener(actionhandler);
            changeAllButton.addActionListener(actionhandler);
            suggestButton.addActionListener(actionhandler);
            addButton.addActionListener(actionhandler);
            cancelButton.addActionListener(actionhandler);
            undoButton.addActionListener(actionhandler);
            // Picking a suggestion copies it into the change-to field.
            suggestionList.addListSelectionListener(new SelectionHandler());
            suggestionModel = new DefaultListModel();
            suggestionList.setModel(suggestionModel);
            // A single 250 ms shot: once setVisible(true) starts it, the first runChecker call
            // happens after the modal dialog is on screen and its event loop is running.
            popupTimer = new Timer(250, actionhandler);
            popupTimer.setRepeats(false);
            // Escape runs the same cancel steps as the Cancel button, through the root pane so it
            // works whichever child has focus.
            AbstractAction abstractaction = new AbstractAction() {

                public final void actionPerformed(ActionEvent actionevent)
                {
                    canceled = true;
                    setVisible(false);
                    dispose();
                }

            };
            getRootPane().getActionMap().put("close", abstractaction);
            InputMap inputmap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        }

        /**
         * Builds a fresh Properties set on each call, so a caller can change one set without
         * affecting later callers. The lexicon entries are relative paths with a ",file" kind
         * suffix, and each option name is matched to a true or false value.
         */
        public static Properties getSetSpellProperties()
        {
            Properties properties = new Properties();
            properties.setProperty("Comparator", "Typographical");
            properties.setProperty("Suggestions", "Typographical");
            properties.setProperty("MinSuggestDepth", "30");
            properties.setProperty("UserLexicon1", "Components/lex/userdic.tlx,file");
            properties.setProperty("MainLexicon1", "Components/lex/ssceam.tlx,file");
            properties.setProperty("MainLexicon2", "Components/lex/ssceam2.clx,file");
            properties.setProperty("MainLexicon3", "Components/lex/correct.tlx,file");
            properties.setProperty("MainLexicon4", "Components/lex/accent.tlx,file");
            properties.setProperty("MainLexicon5", "Components/lex/tech.tlx,file");
            properties.setProperty("SPLIT_CONTRACTED_WORDS_OPT", "false");
            properties.setProperty("IGNORE_MIXED_DIGITS_OPT", "false");
            properties.setProperty("IGNORE_CAPPED_WORD_OPT", "false");
            properties.setProperty("CASE_SENSITIVE_OPT", "true");
            properties.setProperty("ALLOW_ACCENTED_CAPS_OPT", "true");
            properties.setProperty("REPORT_UNCAPPED_OPT", "false");
            properties.setProperty("IGNORE_MIXED_CASE_OPT", "false");
            properties.setProperty("STRIP_POSSESSIVES_OPT", "true");
            properties.setProperty("SPLIT_HYPHENATED_WORDS_OPT", "true");
            properties.setProperty("SUGGEST_SPLIT_WORDS_OPT", "true");
            properties.setProperty("IGNORE_DOMAIN_NAMES_OPT", "false");
            properties.setProperty("IGNORE_NON_ALPHA_WORD_OPT", "true");
            properties.setProperty("SPLIT_WORDS_OPT", "false");
            properties.setProperty("REPORT_MIXED_CASE_OPT", "false");
            properties.setProperty("REPORT_DOUBLED_WORD_OPT", "true");
            properties.setProperty("IGNORE_ALL_CAPS_WORD_OPT", "false");
            properties.setProperty("REPORT_MIXED_DIGITS_OPT", "false");
            return properties;
        }

        /**
         * Lazily builds a session from the default properties, only when no speller was given to
         * the constructor. It sets up the same fields that the string constructor fills, but takes
         * the minimum suggestion depth and the user lexicons from the session.
         */
        public void initSpeller()
        {
            if (speller != null)
                return;
            Properties properties = getSetSpellProperties();
            PropSpellingSession propspellingsession = new PropSpellingSession(properties);
            speller = propspellingsession;
            canceled = false;
            parser = new JTextAreaWordParser(textArea, speller.getOption(SpellingSession.CASE_SENSITIVE_OPT), false);
            // The dialog's comparator comes from the session, so one is installed there first if
            // none was configured.
            if (propspellingsession.getComparator() == null)
                propspellingsession.setComparator(new TypographicalComparator());
            comparator = propspellingsession.getComparator();
            isDoubledWord = false;
            minSuggestDepth = propspellingsession.getMinSuggestDepth();
            suggestDepth = 0;
            lexiconNames = new Vector();
            FileTextLexicon userLexicons[];
            if ((userLexicons = propspellingsession.getUserLexicons()) != null)
            {
                for (int i = 0; i < userLexicons.length; i++)
                    lexiconNames.addElement(userLexicons[i].getFileName());

            }
            lexiconList.setListData(lexiconNames);
            undoStack = new Stack();
        }

        /**
         * Drops references to the session, parser, lists and undo entries when the collector
         * finalizes the dialog. It expects lexiconNames and undoStack to have been created by a
         * constructor or initSpeller.
         */
        public void finalize()
        {
            speller = null;
            parser = null;
            comparator = null;
            lexiconNames.removeAllElements();
            lexiconNames = null;
            lexiconList.removeAll();
            lexiconList = null;
            undoStack.removeAllElements();
            undoStack = null;
            replaceBuffer = null;
        }

        /**
         * The timer must start before the super call, because showing a modal dialog blocks until
         * it is closed; the timer then fires inside the dialog's own event loop and begins
         * checking.
         */
        public void setVisible(boolean flag)
        {
            if (flag)
                popupTimer.start();
            super.setVisible(flag);
        }

        /**
         * Returns NOCHANGE (0), CHANGED (1) or CANCELED (2) for this element and its subtree. A
         * content element is checked like a string in processText, and the edited text is written
         * back only when it differs from the original.
         */
        public int processTextElements(Element element)
        {
            int result = NOCHANGE;
            if (element.getName().equals("content"))
            {
                String s = element.getText();
                textArea.setText(s);
                ((JTextAreaWordParser)parser).updateText();
                busy(true);
                replaceBuffer = new StringBuffer();
                // The first check runs before the dialog is shown. Its result and suggested
                // replacement are kept in fields so that the first runChecker call can act on them
                // instead of checking again.
                checkResult = speller.check(parser, replaceBuffer);
                busy(false);
                // If this first check already reached the end of the text, nothing needs the user
                // and the dialog is never shown.
                if ((checkResult & SpellingSession.END_OF_TEXT_RSLT) == 0)
                    setVisible(true);
                // Reached after the modal dialog closes. A cancel returns at once without writing
                // back any partial edits.
                if (userCanceled())
                    return CANCELED;
                String checkedText;
                if (!(checkedText = getText()).equals(s))
                {
                    element.setText(checkedText);
                    result = CHANGED;
                }
            }
            // A child's nonzero result replaces result, so one changed element makes the result 1.
            // The loop stops at the first 2, so a cancel ends the walk. Elements not named content
            // are only descended into.
            for (Iterator iterator = element.getChildren().iterator(); iterator.hasNext() && result != CANCELED;)
            {
                int childResult;
                if ((childResult = processTextElements((Element)iterator.next())) != NOCHANGE)
                    result = childResult;
            }

            return result;
        }

        /**
         * Same steps as processTextElements for a single string. The caller reads the result with
         * getText when CHANGED is returned.
         */
        public int processText(String s)
        {
            int result = NOCHANGE;
            textArea.setText(s);
            ((JTextAreaWordParser)parser).updateText();
            busy(true);
            replaceBuffer = new StringBuffer();
            checkResult = speller.check(parser, replaceBuffer);
            busy(false);
            if ((checkResult & SpellingSession.END_OF_TEXT_RSLT) == 0)
                setVisible(true);
            if (userCanceled())
                return CANCELED;
            if (!getText().equals(s))
                result = CHANGED;
            return result;
        }

        public String getText()
        {
            if (textArea != null)
                return textArea.getText();
            else
                return null;
        }

        public boolean userCanceled()
        {
            return canceled;
        }

        /**
         * Reads the size set in initComponents before the peer exists, then after super.addNotify,
         * when insets are known, adds them once. For example, insets of 4, 4, 23 and 4 turn 497 by
         * 397 into 505 by 424. sizeAdjusted stops a second peer creation from growing the window
         * again.
         */
        public void addNotify()
        {
            Dimension dimension = getSize();
            super.addNotify();
            if (sizeAdjusted)
                return;
            sizeAdjusted = true;
            Insets insets = getInsets();
            setSize(insets.left + insets.right + dimension.width, insets.top + insets.bottom + dimension.height);
        }

        /**
         * Shows the wait cursor around calls into the speller, which run on the event thread.
         */
        protected void busy(boolean flag)
        {
            if (flag)
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            else
                setCursor(Cursor.getDefaultCursor());
        }

        /**
         * Replaces the parser's current word with the change-to text, then records an undo entry.
         * Its name holds the word as shown in wordField, and its path holds the text put in, so
         * undo can delete the one and reinsert the other.
         */
        protected void changeWord()
        {
            if (debug)
                System.out.println(Res.get("JSpellCheckDlg.Replacing") + parser.getWord() + Res.get("JSpellCheckDlg.with") + changeToField.getText());
            textArea.setEditable(true);
            parser.replaceWord(changeToField.getText());
            textArea.setEditable(false);
            RestoreXmlEntry restoreentry;
            (restoreentry = new RestoreXmlEntry()).position = parser.getCursor();
            restoreentry.name = wordField.getText();
            restoreentry.path = changeToField.getText();
            undoStack.push(restoreentry);
        }

        /**
         * Deletes the current word of a doubled pair. deleteWord returns the position and fills
         * the buffer with the removed text, which the undo entry keeps as its name. Its path is
         * empty, so undo only reinserts.
         */
        protected void deleteWord()
        {
            if (debug)
                System.out.println(Res.get("JSpellCheckDlg.Deleting") + parser.getWord());
            StringBuffer stringbuffer = new StringBuffer();
            textArea.setEditable(true);
            int i = parser.deleteWord(stringbuffer);
            textArea.setEditable(false);
            RestoreXmlEntry restoreentry;
            (restoreentry = new RestoreXmlEntry()).position = i;
            restoreentry.name = stringbuffer.toString();
            restoreentry.path = "";
            undoStack.push(restoreentry);
        }

        /**
         * Finds the session lexicon whose file name equals s. Only file-based text lexicons are
         * compared; it returns null when the session has no lexicons or none matches.
         */
        protected FileTextLexicon findLex(String s)
        {
            Lexicon lexicons[];
            if ((lexicons = speller.getLexicons()) == null)
                return null;
            for (int i = 0; i < lexicons.length; i++)
                if (lexicons[i] instanceof FileTextLexicon)
                {
                    FileTextLexicon filetextlexicon;
                    if ((filetextlexicon = (FileTextLexicon)lexicons[i]).getFileName().equals(s))
                        return filetextlexicon;
                }

            return null;
        }

        /**
         * Refills the suggestion list for the word in wordField at the current suggestDepth,
         * ranked by the dialog's comparator. It returns how many suggestions were added, so
         * callers can copy the first into the change-to field when the count is above zero.
         */
        protected int getSuggestions()
        {
            SuggestionSet suggestionset = new SuggestionSet(16);
            busy(true);
            speller.suggest(wordField.getText(), suggestDepth, comparator, suggestionset);
            suggestionModel.clear();
            int i;
            for (i = 0; i < suggestionset.size(); i++)
                suggestionModel.addElement(suggestionset.wordAt(i));

            busy(false);
            return i;
        }

        /**
         * Returns the first in-memory lexicon in the session, or null. Ignore All and Change All
         * store their words there, and updateUI disables both buttons when it is null.
         */
        protected MemTextLexicon getTempLex()
        {
            Lexicon lexicons[];
            if ((lexicons = speller.getLexicons()) == null)
                return null;
            for (int i = 0; i < lexicons.length; i++)
                if (lexicons[i] instanceof MemTextLexicon)
                    return (MemTextLexicon)lexicons[i];

            return null;
        }

        public void setFoundOnText(String s)
        {
            foundOnLabel.setText(s);
        }

        /**
         * Resets the fields, then checks until the parser stops on a word that needs the user. It
         * returns false after closing the dialog at the end of the text, and true otherwise.
         * Auto-change results are applied without asking and loop back into another check.
         */
        protected boolean runChecker()
        {
            wordField.setText("");
            changeToField.setText("");
            changeButton.setText(bundle.getString("SPChange"));
            isDoubledWord = false;
            lastWord = "";
            updateUI();
            StringBuffer stringbuffer = new StringBuffer();
            int repeatCount = 0;
            int lastChangeStart = -1;
            int lastChangeLength = 0;
            int result;
            do
            {
                // A nonzero checkResult means processText already ran the first check; it is
                // consumed once by being zeroed, and its replacement comes from replaceBuffer.
                result = checkResult;
                checkResult = 0;
                if (result == 0)
                {
                    busy(true);
                    result = speller.check(parser, stringbuffer);
                    busy(false);
                } else
                {
                    stringbuffer = replaceBuffer;
                }
                if (debug)
                    System.out.println("runChecker: check result: " + result + " word: " + (parser.hasMoreElements() ? parser.getWord() : "(none)") + " replWord: " + stringbuffer.toString());
                // The loop repeats only while a check reports an auto-change, so every other
                // result ends it with that result and its replacement still in stringbuffer.
                if ((result & SpellingSession.AUTO_CHANGE_WORD_RSLT) != 0)
                {
                    // Skip the word after repeated auto-changes inside the previous replacement
                    int cursor;
                    // Worked example: a replacement of length 6 at cursor 40 sets lastChangeStart to
                    // 40 and lastChangeLength to 6. An auto-change at cursor 43 falls in 40 to 45
                    // and raises the count; one at cursor 46 resets it to 0.
                    if ((cursor = parser.getCursor()) >= lastChangeStart && cursor < lastChangeStart + lastChangeLength)
                        repeatCount++;
                    else
                        repeatCount = 0;
                    // The first change in a run counts 0, so four more changes inside the previous
                    // replacement are made and the fifth is passed over with nextWord.
                    // lastChangeStart and lastChangeLength then keep the last replacement actually
                    // made.
                    if (repeatCount >= 5)
                    {
                        parser.nextWord();
                    } else
                    {
                        wordField.setText(parser.getWord());
                        changeToField.setText(stringbuffer.toString());
                        changeWord();
                        lastChangeStart = cursor;
                        lastChangeLength = stringbuffer.length();
                    }
                }
            } while ((result & SpellingSession.AUTO_CHANGE_WORD_RSLT) != 0);
            // The end of the text closes the dialog, which lets the blocked setVisible in
            // processText return.
            if ((result & SpellingSession.END_OF_TEXT_RSLT) != 0)
            {
                setVisible(false);
                dispose();
                return false;
            }
            // The branches below are tested in order, so when several flags are set only the first
            // match picks the message and fills the fields.
            parser.highlightWord();
            if ((result & 2) != 0)
            {
                messageLabel.setText(bundle.getString("SPConsiderCh"));
                wordField.setText(parser.getWord());
                changeToField.setText(stringbuffer.toString());
                // This branch and the misspelled branch reset the depth to the minimum before
                // listing suggestions, so a new word never inherits the deeper search left over
                // from the last one.
                suggestDepth = minSuggestDepth;
                getSuggestions();
            } else
            if ((result & SpellingSession.UNCAPPED_WORD_RSLT) != 0)
            {
                messageLabel.setText(bundle.getString("SPCap"));
                wordField.setText(parser.getWord());
                changeToField.setText(stringbuffer.toString());
            } else
            if ((result & SpellingSession.DOUBLED_WORD_RSLT) != 0)
            {
                messageLabel.setText(bundle.getString("SPDblWord"));
                wordField.setText(parser.getWord());
                changeToField.setText("");
                isDoubledWord = true;
            } else
            if ((result & 0x20) != 0)
            {
                messageLabel.setText(bundle.getString("SPMixed"));
                wordField.setText(parser.getWord());
                changeToField.setText(stringbuffer.toString());
            } else
            if ((result & 0x40) != 0)
            {
                messageLabel.setText(bundle.getString("SPHasDigits"));
                wordField.setText(parser.getWord());
                changeToField.setText(stringbuffer.toString());
            } else
            if ((result & SpellingSession.MISSPELLED_WORD_RSLT) != 0)
            {
                messageLabel.setText(bundle.getString("SPNotInDict"));
                wordField.setText(parser.getWord());
                changeToField.setText(stringbuffer.toString());
                suggestDepth = minSuggestDepth;
                // The top-ranked suggestion goes straight into the change-to field, so pressing
                // Change takes it unless the user picks another.
                if (getSuggestions() > 0)
                    changeToField.setText((String)suggestionModel.getElementAt(0));
            } else
            {
                // A result that matches none of the flags returns without refreshing the buttons.
                return true;
            }
            updateUI();
            return true;
        }

        /**
         * Reverses the latest edit. It moves the cursor to the saved position, deletes the
         * inserted text by its length, then reinserts the original word. For example, undoing teh
         * changed to the deletes 3 characters and inserts teh. Pop throws on an empty stack, so
         * this relies on updateUI disabling Undo when the stack is empty.
         */
        public void undo()
        {
            RestoreXmlEntry restoreentry = undoStack.pop();
            parser.setCursor(restoreentry.position);
            if (restoreentry.path.length() > 0)
            {
                textArea.setEditable(true);
                parser.deleteText(restoreentry.path.length());
                textArea.setEditable(false);
            }
            if (restoreentry.name.length() > 0)
            {
                textArea.setEditable(true);
                parser.insertText(restoreentry.position, restoreentry.name);
                textArea.setEditable(false);
            }
            MemTextLexicon memtextlexicon;
            // If the original word is stored in the temporary lexicon as an auto-change, which is
            // what Change All adds, that entry is removed, so later copies of the word are
            // reported again instead of being changed silently.
            if ((memtextlexicon = getTempLex()) != null)
            {
                StringBuffer stringbuffer = new StringBuffer();
                if (memtextlexicon.findWord(restoreentry.name, true, stringbuffer) == Lexicon.AUTO_CHANGE_ACTION)
                    try
                    {
                        memtextlexicon.deleteWord(restoreentry.name);
                    }
                    catch (Exception exception) { }
            }
        }

        /**
         * Sets each control's state from the current word. Doubled words allow only Ignore,
         * Delete, Undo and Cancel. Suggest stays on while the depth is below 100; with a minimum
         * of 10, nine presses step it through 10 to 90 before it turns off.
         */
        protected void updateUI()
        {
            // lastWord is set only by onSuggest, and runChecker clears it, so a newly found word
            // resets the depth while repeated Suggest presses on the same word keep deepening it.
            if (!wordField.getText().equals(lastWord))
                suggestDepth = minSuggestDepth;
            changeToField.setEnabled(!isDoubledWord);
            ignoreButton.setEnabled(true);
            ignoreAllButton.setEnabled(!isDoubledWord && getTempLex() != null);
            if (isDoubledWord)
                changeButton.setText(bundle.getString("SPDelete"));
            else
                changeButton.setText(bundle.getString("SPChange"));
            changeButton.setEnabled(true);
            changeAllButton.setEnabled(!isDoubledWord && getTempLex() != null);
            int i = lexiconList.getModel().getSize();
            addButton.setEnabled(!isDoubledWord && i > 0);
            suggestButton.setEnabled(!isDoubledWord && suggestDepth < 100 && wordField.getText().length() > 0);
            cancelButton.setEnabled(true);
            undoButton.setEnabled(!undoStack.empty());
        }

        /**
         * Icon for the header panel, filled by the resource injector in initComponents from the
         * key in this annotation.
         */
        @InjectedResource(key="DLG_spellCheck")
        private ImageIcon spellCheckIcon;
        private ResourceBundle bundle;
        protected boolean firstTime;
        protected WordParser parser;
        public int minSuggestDepth;
        protected SpellingSession speller;
        protected boolean canceled;
        /**
         * True while the current finding is a repeated word; it switches Change to delete the word
         * and turns off the other edit controls.
         */
        private boolean isDoubledWord;
        /**
         * Search depth passed to the speller for suggestions; onSuggest raises it by 10, and
         * runChecker and updateUI reset it to minSuggestDepth.
         */
        private int suggestDepth;
        private DefaultListModel suggestionModel;
        /**
         * Word for which Suggest was last pressed, so updateUI can tell a repeated press from a
         * new word.
         */
        private String lastWord;
        private Timer popupTimer;
        /**
         * Undo entries, most recent on top; each holds a position, the text that was there (name)
         * and the text put in its place (path).
         */
        private Stack<RestoreXmlEntry> undoStack;
        private Vector<String> lexiconNames;
        protected WordComparator comparator;
        /**
         * Result of the check run in processText, waiting for the next runChecker; zero means none
         * is pending.
         */
        private int checkResult;
        /**
         * Replacement text that goes with checkResult, filled by that same first check.
         */
        private StringBuffer replaceBuffer;
        public boolean debug;
        /**
         * Set once addNotify has grown the window by its insets, so it is done only once.
         */
        private boolean sizeAdjusted;
        private JLabel messageLabel;
        private JTextField wordField;
        private JLabel suggestionsLabel;
        JButton undoButton;
        JButton ignoreButton;
        JButton ignoreAllButton;
        JButton changeButton;
        JButton changeAllButton;
        JButton suggestButton;
        JButton addButton;
        JButton cancelButton;
        private JLabel changeToLabel;
        private JTextField changeToField;
        private JScrollPane suggestionsScroll;
        JList suggestionList;
        private JScrollPane textScroll;
        private JTextArea textArea;
        private JLabel foundOnLabel;
        private JList lexiconList;
        /**
         * Result codes from processText and processTextElements; a cancel outranks a change when
         * child results are merged.
         */
        public final int NOCHANGE = 0;
        public final int CHANGED = 1;
        public final int CANCELED = 2;

        /**
         * Routes every button event and the timer event to the dialog method for that control,
         * matching on the event source.
         */
        final class ActionHandler implements ActionListener {

            public final void actionPerformed(ActionEvent actionevent)
            {
                Object obj;
                if ((obj = actionevent.getSource()) == dialog.ignoreButton)
                    dialog.onIgnore();
                else
                if (obj == dialog.ignoreAllButton)
                    dialog.onIgnoreAll();
                else
                if (obj == dialog.changeButton)
                    dialog.onChange();
                else
                if (obj == dialog.changeAllButton)
                    dialog.onChangeAll();
                else
                if (obj == dialog.suggestButton)
                    dialog.onSuggest();
                else
                if (obj == dialog.addButton)
                    dialog.onAdd();
                else
                if (obj == dialog.cancelButton)
                    dialog.cancelDialog();
                else
                if (obj == dialog.undoButton)
                    dialog.onUndo();
                // The timer is tested apart from the button chain; its source is the timer itself,
                // so none of the button tests above matches its event.
                if (obj == dialog.popupTimer)
                    dialog.onTimer();
            }

            private JSpellCheckDlg dialog;

            ActionHandler()
            {
                dialog = JSpellCheckDlg.this;
            }

        }

        /**
         * Leaves the word as it is, moves the parser past it and checks on.
         */
        final void onIgnore()
        {
            parser.nextWord();
            runChecker();
        }

        /**
         * Adds the word, without any possessive ending when that option is on, to the temporary
         * lexicon so the rest of the text accepts it. Unlike Ignore, it does not move the parser
         * before checking again.
         */
        final void onIgnoreAll()
        {
            MemTextLexicon memtextlexicon = getTempLex();
            String s = wordField.getText();
            if (speller.getOption(SpellingSession.STRIP_POSSESSIVES_OPT))
                s = SpellingSession.stripPossessives(s);
            try
            {
                memtextlexicon.addWord(s);
            }
            catch (Exception exception) { }
            runChecker();
        }

        /**
         * Delete for a doubled word, Change otherwise; both push an undo entry before checking
         * resumes.
         */
        final void onChange()
        {
            if (isDoubledWord)
                deleteWord();
            else
                changeWord();
            runChecker();
        }

        /**
         * Stores the pair in the temporary lexicon as an auto-change and does not edit the current
         * word itself. runChecker's loop applies auto-changes as the checks report them, pushing
         * an undo entry for each. When both fields hold the same text, nothing is stored and
         * checking simply resumes.
         */
        final void onChangeAll()
        {
            if (!wordField.getText().equals(changeToField.getText()))
            {
                MemTextLexicon memtextlexicon = getTempLex();
                String s = wordField.getText();
                String s1 = changeToField.getText();
                if (speller.getOption(SpellingSession.STRIP_POSSESSIVES_OPT))
                {
                    s = SpellingSession.stripPossessives(s);
                    s1 = SpellingSession.stripPossessives(s1);
                }
                if (memtextlexicon != null)
                    try
                    {
                        memtextlexicon.addWord(s, Lexicon.AUTO_CHANGE_ACTION, s1);
                    }
                    catch (Exception exception)
                    {
                        // A failure to store the pair is shown to the user; checking still goes
                        // on.
                        MessageBox.createMessageBox(getTitle(), bundle.getString("SPErrSaving") + exception);
                    }
            }
            runChecker();
        }

        /**
         * Lists suggestions at the current depth, puts the best one in the change-to field, then
         * deepens the next search by 10. It does not call runChecker, so the parser stays on the
         * same word.
         */
        final void onSuggest()
        {
            lastWord = wordField.getText();
            if (getSuggestions() > 0)
                changeToField.setText((String)suggestionModel.getElementAt(0));
            suggestDepth += 10;
            updateUI();
        }

        /**
         * Adds the word to the user lexicon chosen in the list, or the first one if none is
         * selected. If no session lexicon has that file name, nothing is added, but the parser
         * still moves on.
         */
        final void onAdd()
        {
            int i = lexiconList.getModel().getSize();
            if ((i = lexiconList.getSelectedIndex()) < 0)
                i = 0;
            FileTextLexicon filetextlexicon;
            if ((filetextlexicon = findLex((String)lexiconList.getModel().getElementAt(i))) != null)
            {
                String s = wordField.getText();
                if (speller.getOption(SpellingSession.STRIP_POSSESSIVES_OPT))
                    s = SpellingSession.stripPossessives(s);
                try
                {
                    filetextlexicon.addWord(s);
                }
                catch (Exception exception)
                {
                    MessageBox.createMessageBox(getTitle(), bundle.getString("SPErrAdding") + exception);
                }
            }
            parser.nextWord();
            runChecker();
        }

        /**
         * Marks the run as canceled and closes the dialog, which ends the blocked setVisible call
         * in processText.
         */
        final void cancelDialog()
        {
            canceled = true;
            setVisible(false);
            dispose();
        }

        final void closeDialog()
        {
            canceled = true;
            setVisible(false);
            dispose();
        }

        /**
         * Undoes the last edit, then checks again from the restored cursor position.
         */
        final void onUndo()
        {
            undo();
            runChecker();
        }

        /**
         * First check after the dialog appears, started by the one-shot popup timer.
         */
        final void onTimer()
        {
            runChecker();
        }

        /**
         * Forwards selection changes in the suggestion list to onSelectionChanged.
         */
        final class SelectionHandler implements ListSelectionListener {

            public final void valueChanged(ListSelectionEvent listselectionevent)
            {
                if (listselectionevent.getSource() == dialog.suggestionList)
                    dialog.onSelectionChanged();
            }

            private JSpellCheckDlg dialog;

            SelectionHandler()
            {
                dialog = JSpellCheckDlg.this;
            }

        }

        /**
         * A cleared selection gives index -1 and leaves the change-to field as it was.
         */
        final void onSelectionChanged()
        {
            int i;
            if ((i = suggestionList.getSelectedIndex()) >= 0)
                changeToField.setText((String)suggestionModel.getElementAt(i));
        }

    }
