package com.gallarel.book;

/**
 * The viewer's runtime panel. YBIRuntime opens and shows the album; this class gives it the
 * runtime manager that builds the navigation panel.
 */
public class AppRuntime extends YBIRuntime {

	private RuntimeManager runtimeManager;

	public AppRuntime() {
		super();
	}

	public RuntimeManager getRuntimeManager() {
		if (runtimeManager == null) {
			runtimeManager = new AppRuntimeManager();
		}
		return runtimeManager;
	}
}
