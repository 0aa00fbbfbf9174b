/*
 * A button that refuses to be enabled while the current project is a CD/DVD project and the wizard
 * reports disc printing supported with disc media selected; disabling always passes straight
 * through.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.util.ProjectDefines;

import javax.swing.JButton;

 final class CdGuardedButton extends JButton
{
  private PrintWizardDialog dialog;

  CdGuardedButton(PrintWizardDialog paramPrintWizardDialog, String paramString)
  {
    super(paramString);
    this.dialog = paramPrintWizardDialog;
  }

  // stays disabled for CD/DVD projects when printing onto the disc media is selected
  @Override
  public final void setEnabled(boolean paramBoolean)
  {
    Project localProject;
    // The conditions are checked only when a call happens, so a later change to the media
    // selection affects the button only at the next setEnabled call.
    if ((paramBoolean) && ((localProject = Builder.mainDialog.getCommander().getProject()).getProjectType() == ProjectDefines.ProjectType.CDDVD) && (this.dialog.printCapabilities.isCDPrintSupported()) && (this.dialog.printCapabilities.isCDMediaSelected()))
    {
      super.setEnabled(false); }
    else
      super.setEnabled(paramBoolean);
  }
}
