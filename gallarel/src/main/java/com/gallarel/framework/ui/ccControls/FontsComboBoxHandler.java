package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.StyleEditor;
import com.gallarel.util.Prefs;
import com.gallarel.util.Utility;

import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Gives the ability to keep a recently used fonts LinkedList
 * and keeps the fontsBox's ComboBoxModel synchronized with the
 * LinkedList. The most recent fonts used will always appear 
 * first in the fontsBox ComboBoxModel selection list. A single
 * LinkedList is shared by several ComboBoxModels.
 * 
 * Effectively a Singleton class.
 */
public class FontsComboBoxHandler extends FocusAdapter {
	/**
	 * The cap is enforced only when a font is added in focusLost; fonts loaded from prefs are not
	 * trimmed.
	 */
	public static final int MAXRECENTFONTS = 5;
	/**
	 *  The single shared instance.
	 */
    private static final FontsComboBoxHandler INSTANCE;
    static {
    	// Created once at class load; the constructor reads prefs at that point.
    	INSTANCE = new FontsComboBoxHandler();
    }
    
    /**
	 * Keeps a list of most recently used fonts. The tail of
	 * the LinkedList always points to the most recent font and the
	 * head of the list points to the least recently used font.
	 * A font is added at the tail of the queue and
	 * if the list is at max size, an item is removed from the head.
	 */
    private LinkedList<String> recentlyUsedFonts;
    private ArrayList<DefaultComboBoxModel> fontModelList;
    
    /* Stores selected font before focus componenet was lost or changed. */
    private String currentFont;
    
    public static FontsComboBoxHandler getInstance() {
    	return INSTANCE;
    }
    
    /*
     * Loads the remembered MRU fonts from the prefs file and
     * creates an empty list of font models.
     */
	private FontsComboBoxHandler() {
		recentlyUsedFonts = new LinkedList<String>();
		// The saved order is oldest first and newest last, matching how focusLost writes it.
		String[] recentFonts = Prefs.getInstance().getPropertyArray("mostRecentFonts");
		if(recentFonts != null)
			recentlyUsedFonts.addAll(Arrays.asList(recentFonts));

		fontModelList = new ArrayList<DefaultComboBoxModel>();
	}

	/**
	 * Creates and returns a new ComboBoxModel.
	 * The newly created model has its most recently used fonts
	 * at the top of the list followed by the list of usable fonts.
	 * 
	 * Adds the newly created fontsModel to the fontsModelList.
	 * @return Returns the ComboBoxModel for the fontsBox.
	 */
	public ComboBoxModel getFontsModel() {
		DefaultComboBoxModel fontsModel = new DefaultComboBoxModel();
		// The list is walked backwards so the newest font comes first. Recent fonts also appear
		// again in the full list below.
		for(int i = recentlyUsedFonts.size()-1; i >= 0; i--) {
			fontsModel.addElement(recentlyUsedFonts.get(i));
		}
		String[] fontsArray = Utility.getOKFontsArray();
		for(String font: fontsArray) {
			fontsModel.addElement(font);
		}
		// The model is kept so focusLost can rebuild it; models are never removed from this list.
		fontModelList.add(fontsModel);
		return fontsModel;
	}
 
	/**
	 * Adds the FontsComboBoxHandler as a focusListener to the combo box
	 * passed in as a parameter.
	 * @param comboBox
	 */
	public void addComboBox(JComboBox comboBox) {
		comboBox.addFocusListener(this);
	}

	/**
	 * Needs to update the MRU (most recently used) list of fonts if necessary. If any
	 * font is selected and it does not match the currently selected font, will put
	 * this newly selected font into the MRU fonts LinkedList.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		JComboBox fontList = (JComboBox) e.getSource();
		String selectedFont = (String) fontList.getSelectedItem();
		/*
		 * This if  makes sure that the combobox actually has had some
		 * item selected and that the new selected font is different
		 * from the previous selected font.
		 */
		if(selectedFont != null && !selectedFont.equals(currentFont)) {
			// Removing first moves a reused font to the tail instead of adding it twice. The
			// oldest font is dropped only when the list is full, e.g. 5 fonts plus a new one gives
			// 5.
			recentlyUsedFonts.remove(selectedFont);
			if(recentlyUsedFonts.size() == MAXRECENTFONTS) {
				recentlyUsedFonts.poll();
			}
			recentlyUsedFonts.add(selectedFont);
			Prefs.getInstance().setPropertyArray("mostRecentFonts",
					recentlyUsedFonts.toArray(new String[recentlyUsedFonts.size()]));
			
			/*
			 * Prevent setSelectedItem() from firing an actionListener event
			 * while the models are rebuilt.
			 */
			ActionListener[] actions = fontList.getActionListeners();
			for(ActionListener listener: actions) {
				fontList.removeActionListener(listener);
			}
			// The style editor is flagged as processing for the whole rebuild. The combo box
			// listeners are re-added afterwards in their original order.
			StyleEditor.INSTANCE.setProcessingEvent(true);
			for(DefaultComboBoxModel fontsModel: fontModelList) {
				// removeAllElements clears each model's selection, so it is saved and restored per
				// model.
				String sel = (String) fontsModel.getSelectedItem();
				fontsModel.removeAllElements();
				for(int i = recentlyUsedFonts.size()-1; i >= 0; i--) {
					fontsModel.addElement(recentlyUsedFonts.get(i));
				}
				String[] fontsArray = Utility.getOKFontsArray();
				for(String font: fontsArray) {
					fontsModel.addElement(font);
				}
				fontsModel.setSelectedItem(sel);
			}
			// The combo box that lost focus ends up showing the newly chosen font.
			fontList.setSelectedItem(selectedFont);
			StyleEditor.INSTANCE.setProcessingEvent(false);
			for(ActionListener listener: actions) {
				fontList.addActionListener(listener);
			}
		}
		// Cleared so the next focusGained must record the selection again.
		currentFont = null;
	}

	/**
	 * Remembers the font selected when the combo box gains focus, so
	 * focusLost() can tell whether the selection changed.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		JComboBox fontList = (JComboBox) e.getSource();
		currentFont = (String) fontList.getSelectedItem();
	}

}
