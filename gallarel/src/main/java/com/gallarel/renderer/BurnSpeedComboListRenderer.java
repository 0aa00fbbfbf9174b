package com.gallarel.renderer;

import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.rocketdivision.jstarburn.JStarBurnException;
import com.gallarel.util.BurnerUtility;
import com.gallarel.util.ErrorHandler;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * List renderer for the burn speed combo box.
 * Text is always set, even if the cell value is null.
 */
public class BurnSpeedComboListRenderer extends DefaultListCellRenderer {
	/**
	 * Passed to the Kb/s-to-X conversion, so set it before nonzero Integer speeds are rendered.
	 */
	private JStarBurnBurnerGrabber burner;

	public void setBurner(JStarBurnBurnerGrabber pBurner) {
		burner = pBurner;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Any other value, null included, gets empty text so the reused renderer never keeps a
		// previous cell's text.
		if (value instanceof Integer || value instanceof ArrayList<?>) {
			if (value instanceof Integer) {
				Integer speedInKbps = (Integer) value;
				if (speedInKbps == 0) {  //0 means there is no media loaded in the drive 
					setText("No media");
				} else {
					try {
						int speedX = BurnerUtility.getSpeedXFromKbps(
								burner, speedInKbps);
						setText(speedX + "X (" + speedInKbps + " Kb/s)");
					} catch (JStarBurnException ex) {
						setText("");
						ErrorHandler.handleError(ex);
					}
				}
			} else if (value instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<String> speed = (ArrayList<String>) value;
				if (speed.isEmpty()) { //ArrayList is empty if there is a disc that is not blank for speed detector
					setText("Disc not blank");
				} else if (speed.get(0).contentEquals("0")) {  //"0" means there is no media loaded in the drive for speed detector 
					setText("No media");
				} else {
					// A non-empty list holds the Kb/s value at index 0 and the display label at
					// index 1, so it needs at least two entries unless index 0 is "0".
					setText(speed.get(1) + " (" + speed.get(0) + " Kb/s)");
				}	
			}
		} else {
			setText("");
		}
		// The same component is reused for every cell, so both colours are set on each call to
		// keep a previous cell's selection look from carrying over.
		setBackground(isSelected ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("List.background"));
		setForeground(isSelected ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("List.foreground"));

		return this;
	}
}
