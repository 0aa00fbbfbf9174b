/*
 * With no argument, doAction passes null and does nothing. With a TextArtObject, it starts text
 * editing through the album edit panel's TextArtControls.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.ccControls.TextArtControls;
import com.gallarel.model.TextArtObject;

public class EditTextArtAction extends ApplicationAction
{
  public EditTextArtAction()
  {
    super("Edit Text Art");
  }

  public int doAction()
  {
    return doAction(null);
  }

  public int doAction(TextArtObject textArtObj)
  {
    // The object only triggers the edit; beginTextEdit receives no reference to it.
    if (textArtObj != null)
    {
        TextArtControls textArtControls =
                Builder.mainDialog.getAlbumEditPanel().getTextArtControls();

        textArtControls.beginTextEdit();
    }
    return 0;
  }

}
