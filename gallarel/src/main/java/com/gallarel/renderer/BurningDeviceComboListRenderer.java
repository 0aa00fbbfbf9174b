package com.gallarel.renderer;

import com.rocketdivision.jstarburn.DeviceInfo;
import com.gallarel.util.BurnerUtility;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * New List renderer for Burning Device combo box
 * 
 */
public class BurningDeviceComboListRenderer extends DefaultListCellRenderer {

	/**
	 * Gets the list cell renderer component.
	 * 
	 * @param list the list
	 * @param value the value
	 * @param index the index
	 * @param isSelected the is selected
	 * @param cellHasFocus the cell has focus
	 * @return the list cell renderer component
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		if(value instanceof DeviceInfo || value instanceof BurnerUtility.MacRecorder) {
			if(value instanceof DeviceInfo) {
				DeviceInfo info = (DeviceInfo)value;
				// The first four characters of the device name are dropped, so the name must be at
				// least four characters long or substring throws.
				String name = info.getDeviceName().substring(4);
				setText(name + " " + info.getProductId());
			}
			else {
				BurnerUtility.MacRecorder info = (BurnerUtility.MacRecorder)value;
				// Mac recorders show as "(location) product".
				setText("(" + info.getLocation() + ") " + info.getProduct());
			}
		} else {
			setText("");
		}
		// Colours are set here because super is never called, so the default renderer colours are
		// not applied.
		setBackground(isSelected ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("List.background"));
		setForeground(isSelected ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("List.foreground"));
		return this;
	}
}
