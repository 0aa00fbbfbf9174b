/*
 * Adds a video by reusing the link action, asking it to create a new link of the video type
 * instead of handling video itself.
 */
package com.gallarel.ui.actions;

import com.gallarel.util.Res;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AddVideoAction extends ApplicationAction {
		@InjectedResource(key="TB_addVideo")
		private ImageIcon largeIcon;
		@InjectedResource(key="MB_addVideo")
		private ImageIcon smallIcon;
		public AddVideoAction() {
			super(Res.get("Item_AddMovie"));
			ResourceInjector.get("images").inject(this);
			putValue(SHORT_DESCRIPTION, Res.get("TT_newVideo"));
			putValue("SwingLargeIconKey", largeIcon);
			putValue(SMALL_ICON, smallIcon);
		}
		
		public int doAction() {
			AddLinkAction linkAction = (AddLinkAction) ActionFactory.getAction(
					AddLinkAction.class);
			// 5 is the video link type
			linkAction.doNewLink(5);
			// Always returns 0, regardless of what the link action does.
			return 0;
		}
	}
