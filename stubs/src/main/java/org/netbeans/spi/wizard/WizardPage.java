// Stand-in for the wizard library (org.netbeans.spi.wizard), which no registry serves: only the
// members the program calls, written from its callers.
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * One wizard step. Every component in the page with a name (setName) gives its value, by
 * valueFrom, to the wizard data under that name; each change of a component is user input, after
 * which validateContents decides whether Next and Finish are allowed.
 */
public class WizardPage extends JPanel {

    private static final String HOOKED = "wizard.page.hooked";

    /** Own data until the page is shown in a wizard, then the wizard's shared settings. */
    private Map data = new HashMap();
    private boolean attached;
    private boolean validating;
    /** The navigator while this page is the one shown. */
    WizardNavigator navigator;

    public WizardPage() {
    }

    public static Wizard createWizard(WizardPage[] pages) {
        return createWizard(null, pages);
    }

    public static Wizard createWizard(String title, WizardPage[] pages) {
        return new Wizard(title, pages, null, null);
    }

    /** Pages given by class are made, with their no-argument constructor, when first needed. */
    public static Wizard createWizard(Class[] pages) {
        return new Wizard(null, null, pages, null);
    }

    protected Object getWizardData(String key) {
        return data.get(key);
    }

    /** A null value removes the key. While the page is shown, its contents are validated again. */
    protected void putWizardData(String key, Object value) {
        store(key, value);
        if (navigator != null) {
            navigator.pageChanged(this, null, null);
        }
    }

    protected Map getWizardDataMap() {
        return data;
    }

    /** Stores the value of a named source and validates the page again. */
    protected void userInputReceived(Component source, Object event) {
        if (!attached) {
            // Not yet shown in a wizard: its values are read when it is.
            return;
        }
        if (source != null && source.getName() != null) {
            store(source.getName(), valueFrom(source));
        }
        if (navigator != null) {
            navigator.pageChanged(this, source, event);
        }
    }

    /** The value a component gives the wizard data, or null when its kind holds none. */
    protected Object valueFrom(Component comp) {
        if (comp instanceof JToggleButton) {
            return Boolean.valueOf(((JToggleButton) comp).isSelected());
        } else if (comp instanceof JTextComponent) {
            return ((JTextComponent) comp).getText();
        } else if (comp instanceof JComboBox) {
            return ((JComboBox) comp).getSelectedItem();
        } else if (comp instanceof JSlider) {
            return Integer.valueOf(((JSlider) comp).getValue());
        } else if (comp instanceof JSpinner) {
            return ((JSpinner) comp).getValue();
        } else if (comp instanceof JList) {
            return ((JList) comp).getSelectedValue();
        }
        return null;
    }

    /** Returns what is wrong with the page's contents, or null when the page may be left. */
    protected String validateContents(Component component, Object event) {
        return null;
    }

    /** Called each time the page is about to be shown. */
    protected void renderingPage() {
    }

    /** Called before the page is shown again after it was left. */
    protected void recycle() {
    }

    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    private void store(String key, Object value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    /** Joins the wizard's settings; data put before the page was first shown goes into them. */
    void attach(Map settings) {
        if (data != settings) {
            if (!attached) {
                settings.putAll(data);
            }
            data = settings;
            attached = true;
        }
    }

    /** Reads every named component of the page into the data. */
    void readNamedValues(Component comp) {
        if (comp != this && comp.getName() != null) {
            Object value = valueFrom(comp);
            if (value != null) {
                data.put(comp.getName(), value);
            }
        }
        if (comp instanceof Container) {
            for (Component child : ((Container) comp).getComponents()) {
                readNamedValues(child);
            }
        }
    }

    String validatePage(Component source, Object event) {
        if (validating) {
            return null;
        }
        validating = true;
        try {
            return validateContents(source, event);
        } finally {
            validating = false;
        }
    }

    /** Listens to the components under comp, and to those added later, for user input. */
    void hook(Component comp) {
        if (!(comp instanceof JComponent) || ((JComponent) comp).getClientProperty(HOOKED) == this) {
            return;
        }
        final JComponent c = (JComponent) comp;
        c.putClientProperty(HOOKED, this);
        Listener l = new Listener(c);
        if (c instanceof JToggleButton) {
            ((JToggleButton) c).addItemListener(l);
        } else if (c instanceof JComboBox) {
            ((JComboBox) c).addActionListener(l);
        } else if (c instanceof AbstractButton) {
            // A plain button changes the page through its own listeners: validate after them.
            ((AbstractButton) c).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    validateLater();
                }
            });
        } else if (c instanceof JTextComponent) {
            ((JTextComponent) c).getDocument().addDocumentListener(l);
        } else if (c instanceof JSlider) {
            ((JSlider) c).addChangeListener(l);
        } else if (c instanceof JSpinner) {
            ((JSpinner) c).addChangeListener(l);
        } else if (c instanceof JList) {
            ((JList) c).addListSelectionListener(l);
            ((JList) c).getModel().addListDataListener(l);
        } else if (c instanceof JTable) {
            ((JTable) c).getSelectionModel().addListSelectionListener(l);
        }
        c.addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
                hook(e.getChild());
            }
        });
        for (Component child : c.getComponents()) {
            hook(child);
        }
    }

    private void validateLater() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (navigator != null) {
                    navigator.pageChanged(WizardPage.this, null, null);
                }
            }
        });
    }

    /** Turns every kind of change event of one component into user input. */
    private class Listener implements ItemListener, ActionListener, DocumentListener, ChangeListener,
            ListSelectionListener, ListDataListener {

        private final Component source;

        Listener(Component source) {
            this.source = source;
        }

        public void itemStateChanged(ItemEvent e) {
            userInputReceived(source, e);
        }

        public void actionPerformed(ActionEvent e) {
            userInputReceived(source, e);
        }

        public void insertUpdate(DocumentEvent e) {
            userInputReceived(source, e);
        }

        public void removeUpdate(DocumentEvent e) {
            userInputReceived(source, e);
        }

        public void changedUpdate(DocumentEvent e) {
            userInputReceived(source, e);
        }

        public void stateChanged(ChangeEvent e) {
            userInputReceived(source, e);
        }

        public void valueChanged(ListSelectionEvent e) {
            userInputReceived(source, e);
        }

        public void intervalAdded(ListDataEvent e) {
            validateLater();
        }

        public void intervalRemoved(ListDataEvent e) {
            validateLater();
        }

        public void contentsChanged(ListDataEvent e) {
            validateLater();
        }
    }
}
