/*
 * Wraps a project component so it can be dragged within the UI. The wrapper is the transfer data
 * itself, under a flavor bound to this class. Enabled state and display name are delegated to the
 * wrapped component.
 */
package com.gallarel.framework.ui;

import com.gallarel.model.ProjectComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable wrapper for project tree nodes, used for drag and drop.
 */
public final class ProjTreeNode implements Transferable {
	public static final DataFlavor PROJNODE_FLAVOR = new DataFlavor(ProjTreeNode.class, "Proj Node Data");
	private static DataFlavor[] flavor = {ProjTreeNode.PROJNODE_FLAVOR};
	private ProjectComponent nodeObject;

	public ProjTreeNode(final ProjectComponent obj) {
		this.nodeObject = obj;
	}

	public void enableNode(final boolean enable) {
		this.nodeObject.setEnabled(enable);
	}

	public boolean isEnabled() {
		return this.nodeObject.isEnabled();
	}

	@Override
	public String toString() {
		return this.nodeObject.getName();
	}

	public ProjectComponent getNodeComponent() {
		return this.nodeObject;
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor df) {
		// Only the node flavor is accepted. getTransferData throws for any other flavor.
		return df.equals(PROJNODE_FLAVOR);
	}

	@Override
	public Object getTransferData(final DataFlavor df) throws UnsupportedFlavorException, IOException {
		if (df.equals(PROJNODE_FLAVOR)) {
			return this;
		}
		throw new UnsupportedFlavorException(df);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// On Java versions starting with "1.4.1", the string flavor is also listed alongside the
		// node flavor.
		if (System.getProperty("java.version").startsWith("1.4.1")) {
			return new DataFlavor[] {ProjTreeNode.PROJNODE_FLAVOR, DataFlavor.stringFlavor};
		} else {
			return ProjTreeNode.flavor;
		}
	}
}
