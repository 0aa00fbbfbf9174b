/*
 * Opens a project through a file chooser with a preview, filtered by the project extension;
 * approve-button and header texts come from resources unless the five-argument constructor
 * supplies them.
 */
package com.gallarel.dlog;

import com.gallarel.util.Res;

import java.awt.Frame;

public class OpenAlbumDialog extends  FileImagePreviewDialog {
                   
    public OpenAlbumDialog(Frame pOwner, String pTitle, String pDir) {
		this(pOwner, pTitle, pDir, Res.get("dialog.open.button.approve"), Res.get("dialog.open.header.description"));    
    }

    public OpenAlbumDialog(Frame pOwner, String pTitle, String pDir, String buttonText, String headText) {
        super(pOwner, pTitle, pDir, Res.get("supported.project_ext"));
        chooser.setApproveButtonText(buttonText);
        header.setMessage(headText);
    }
}
