package com.gallarel.framework;

/**
 * The editor's commander. AppCommander holds every command; this class only makes it concrete
 * for GallarelFrame, which creates it once the canvas exists.
 */
public class GallarelCommander extends AppCommander {

	public GallarelCommander(MainDialog treeDialog) {
		super(treeDialog);
	}
}
