package com.gallarel.framework.ui.ccControls;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The layouts panel: a list of page layout thumbnails that applies the chosen layout to the page,
 * and a button that adds an empty photo box.
 */
public class AppLayoutControls extends LayoutControls
{
	protected void jbInit() throws Exception
	{
		addBox = new JButton("Add Photo Box");
		addBox.setFocusable(false);
		addBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addTemplateBox();
			}
		});
		addBox.setForeground(panelTextColor);
		layoutList = new JList();
		layoutList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layoutList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				list_valueChanged(e);
			}
		});
		scrollPane.setViewportView(layoutList);
		setLayout(new BorderLayout(0, 5));
		setOpaque(false);
		add(addBox, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}
}
