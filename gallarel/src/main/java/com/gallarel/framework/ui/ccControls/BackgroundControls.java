/*
 * Abstract Swing panel of background controls for the page currently shown on the canvas;
 * subclasses create and lay out the widgets in jbInit. setCurrentPage enables each control from
 * the page's lock state, its type and whether its background has an image, and loads the page's
 * opacity into the slider and field. Flip, recolor and effect actions change the current page's
 * background properties, posting an undo edit before each change and then redrawing. Recolor and
 * effect work runs inside a callable handed to a WaitProgressDlg, and that callable reports
 * progress through the shared progressDlg field.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.BackgroundEffectDlg;
import com.gallarel.dlog.BackgroundsDialog;
import com.gallarel.dlog.ImageRecolorDlg;
import com.gallarel.dlog.WaitProgressDlg;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.image.ColorFilter;
import com.gallarel.model.image.ImageEffects;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.BackgroundAction;
import com.gallarel.ui.actions.BackgroundColorAction;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * setCurrentPage dereferences toAllBtn and opacitySlider, which are never created here, so a
 * subclass's jbInit must assign both.
 */
public abstract class BackgroundControls extends JPanel implements BackgroundEditInterface, FocusListener, ActionListener
{
	protected JButton colorButton=new JButton();
	protected JButton textureBtn=new JButton();
	protected JButton paperBtn=new JButton();
	protected JButton quickMixBtn=new JButton();
	protected JButton storeBtn=new JButton();
	protected JButton pictureBtn=new JButton();
	protected AbstractButton toAllBtn;
	protected JLabel opacityLbl=new JLabel();
	protected JSlider opacitySlider;
	/**
	 * Parses whole numbers only; doOpacity reads the committed value back as a Number.
	 */
	protected JFormattedTextField opacityFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
	protected JButton flipHorizBtn=new JButton();
	protected JButton flipVertBtn=new JButton();
	protected JButton colorizeBtn=new JButton();
	protected JButton effectBtn=new JButton();
	protected JButton removeBtn=new JButton();

	/**
	 * True only while setCurrentPage pushes the stored opacity into the slider and field, marking
	 * that change as coming from the model rather than from the user.
	 */
	protected boolean inProcess=false;
	/**
	 * Dialog of the recolor or effect run started most recently; colorizeImage and applyEffect
	 * report their steps through it.
	 */
	private WaitProgressDlg progressDlg;

	@InjectedResource(key="CCBackground.panelTextColor")
	protected Color panelTextColor;
	@InjectedResource(key="CCBackground.labelFont")
	protected Font labelFont;
	@InjectedResource(key="controlPanel.fieldColor")
	protected Color panelFieldColor;
	@InjectedResource (key="controlPanel.fieldBorder")
	protected Color panelFieldBorder;

	static Logger logger=Logger.getLogger(BackgroundControls.class);


	public BackgroundControls() {
		// Resources are injected before jbInit runs, so a subclass's jbInit can already use the
		// injected fonts and colors.
		ResourceInjector.get().inject(true, new Object[] {this});
		try {
			// A failure while building the widgets is reported and the constructor still returns
			// normally.
			jbInit();
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	protected abstract void jbInit();


	@Override
	public void bkgndBtn_actionPerformed(ActionEvent e, String folder) {
		// The chooser's results are read only after setVisible returns. The add-as-photo choice
		// applies the selection even when succeeded() is false.
		BackgroundsDialog chooser=new BackgroundsDialog(Builder.mainDialog.getFrame(), folder, e.getActionCommand());
		chooser.setVisible(true);
		if (chooser.succeeded() || chooser.addAsPhoto()) {
			BackgroundAction bkgndAction=(BackgroundAction) ActionFactory.getAction(BackgroundAction.class);
			bkgndAction.setBackground(chooser.getSelectedBackground(), chooser.addAsPhoto(), null);
		}
		chooser.dispose();
	}


	public void toAllBtn_actionPerformed(ActionEvent e) {
		//Copy background paper from current page to all pages
		int result=JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(), Res.get("BackgroundToAll"), Res.get("BackgroundToAllTitle"),JOptionPane.YES_NO_OPTION);
		if(result==JOptionPane.YES_OPTION) {
			ProjectComponent page=Builder.mainDialog.getCanvas().getCurrentRendering();
			BackgroundObject bkgnd=page.getBackgroundObject();
			ProjectComponent section=page.getParent();
			ProjectComponent project = section.getParent();
			BackgroundObject projBkgnd = project.getBackgroundObject();
			// The project-level background mirrors the page: it is removed when the page has none,
			// and overwritten otherwise.
			if (projBkgnd != null) {
				if (bkgnd == null)
					project.removePageObject(project.getPageObjects().indexOf(projBkgnd));
				else
					bkgnd.copyPropertiesTo(projBkgnd);
			}
			// Only pages in the current page's own section are changed. Locked pages and the
			// source page itself are skipped.
			for(ProjectComponent child:section.getSubComponents()) {
				if(!child.isLocked()) {
					if(child==page) continue;
					if(bkgnd==null) {
						BackgroundObject obj = child.getBackgroundObject();
						if (obj != null)
							child.removePageObject(child.getPageObjects().indexOf(obj));
					}
					else {
						BackgroundObject obj = child.getBackgroundObject();
						if (obj == null) {
							obj = new BackgroundObject(child);
							child.addPageObject(obj);
						}
						// The fill, image, opacity and tiling properties are cleared before
						// copying, so a target keeps none of these from its old background unless
						// the source supplies it.
						obj.removeProperty("fillColor");
						obj.removeProperty("fileName");
						obj.removeProperty("originalFile");
						obj.removeProperty("hiresFileName");
						obj.removeProperty("imageopacity");
						obj.removeProperty("tileBackground");
						bkgnd.copyPropertiesTo(obj);
					}
				}
			}
			// Slide thumbnails and open frames are repainted because every page in the section may
			// have changed.
			Builder.mainDialog.getPageTable().repaintAllSlides();
			Builder.mainDialog.getDesktopPane().repaintAllFrames();
			Builder.mainDialog.setProjectDirty();
		}
	}

	@Override
	public void setCurrentPage(ProjectComponent pc) {
		//mirror current page state
		boolean enable=true;
		boolean isPage = true;
		boolean isImage = false;
		// A null or locked component disables everything. isPage stays true for null, which does
		// not matter because enable is already false.
		if(pc==null || (pc!=null && pc.isLocked())) enable=false;
		if (pc != null) {
			if (!(pc instanceof Page))
				isPage = false;
			BackgroundObject obj = pc.getBackgroundObject();
			if (obj != null) {
				// Opacity is stored as a fraction and shown as a percentage. A missing property
				// counts as 1, giving 100. For a stored 0.355, the product 35.5 is truncated by
				// the int cast to 35.
				float val = (float) obj.getPropertyValueDouble("imageopacity");
				if (obj.getPropertyValue("imageopacity") == null)
					val = 1;
				inProcess = true;
				opacitySlider.setValue((int) (val * 100));
				opacityFld.setText(String.valueOf(opacitySlider.getValue()));
				inProcess = false;
				String fileName = obj.getPropertyValue("fileName");
				// The flip, colorize and effect buttons need an image background, meaning a
				// non-empty fileName.
				if (fileName != null && fileName.length() > 0)
					isImage = true;
			}
		}
		colorButton.setEnabled(enable && isPage);
		textureBtn.setEnabled(enable && isPage);
		quickMixBtn.setEnabled(enable && isPage);
		paperBtn.setEnabled(enable && isPage);
		pictureBtn.setEnabled(enable && isPage);
		toAllBtn.setEnabled(enable && isPage);
		opacitySlider.setEnabled(enable && isPage);
		// The text field follows the slider's enabled state.
		opacityFld.setEnabled(opacitySlider.isEnabled());
		flipHorizBtn.setEnabled(enable && isPage && isImage);
		flipVertBtn.setEnabled(enable && isPage && isImage);
		colorizeBtn.setEnabled(enable && isPage && isImage);
		effectBtn.setEnabled(enable && isPage && isImage);
		removeBtn.setEnabled(enable && isPage);
	}



	@Override
	public void setOpacity(int pValue) {
		opacitySlider.setValue(pValue);
	}


	private void doOpacity() {
		// setOpacity is called only when the committed field value differs from the slider, which
		// avoids a redundant slider change.
		final Number value = (Number) opacityFld.getValue();
		if(opacitySlider.getValue()!=value.intValue())
			setOpacity(value.intValue());
	}


	@Override
	public void focusGained(final FocusEvent pEvent) {
		// Selecting the text is deferred until after the current focus event has been processed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((JFormattedTextField)pEvent.getSource()).selectAll();
			}
		});
	}


	@Override
	public void focusLost(FocusEvent pEvent) {
		// A committed number is applied to the slider. Text that fails to parse is dropped
		// silently and the slider keeps its value. Focus returns to the main frame in both cases.
		JFormattedTextField jftf=(JFormattedTextField) pEvent.getSource();
		try {
			jftf.commitEdit();
			logger.debug("Opacity field focus lost");
			doOpacity();
		} catch (ParseException e) {
		}
		logger.debug("Main frame requesting focus.");
		Builder.mainDialog.getFrame().requestFocus();
	}


	@Override
	public void actionPerformed(ActionEvent pEvent) {
		Object source=pEvent.getSource();
		// The field and the flip buttons are matched by source, and recolor and effect are matched
		// by action command.
		if(source==opacityFld) {
			doOpacity();
		}
		else if(source==flipHorizBtn) {
			ProjectComponent page=Builder.mainDialog.getCanvas().getCurrentRendering();
			BackgroundObject bkgnd=page.getBackgroundObject();
			// The undo edit stores the old flag before it is toggled. The flip buttons are enabled
			// only while the shown page has an image background, so bkgnd is expected to be
			// present here.
			boolean mirror=bkgnd.getPropertyValueBoolean("mirror");
			Undo_PropertyEdit undo=new Undo_PropertyEdit(bkgnd,"Horizontal Flip","mirror",mirror);
			Builder.mainDialog.getUndo().postEdit(undo);
			bkgnd.setPropertyValueBoolean("mirror",!mirror);
			page.redraw=true;
			Builder.mainDialog.setProjectDirty();
			Builder.mainDialog.getCanvas().render();
		}
		else if(source==flipVertBtn) {
			ProjectComponent page=Builder.mainDialog.getCanvas().getCurrentRendering();
			BackgroundObject bkgnd=page.getBackgroundObject();
			boolean flip=bkgnd.getPropertyValueBoolean("flip");
			Undo_PropertyEdit undo=new Undo_PropertyEdit(bkgnd,"Vertical Flip","flip",flip);
			Builder.mainDialog.getUndo().postEdit(undo);
			bkgnd.setPropertyValueBoolean("flip",!flip);
			page.redraw=true;
			Builder.mainDialog.setProjectDirty();
			Builder.mainDialog.getCanvas().render();
		}
		else if("Colorize".equals(pEvent.getActionCommand())) {
			ProjectComponent page=Builder.mainDialog.getCanvas().getCurrentRendering();
			BackgroundObject bkgnd=page.getBackgroundObject();
			if (bkgnd != null)
				chooseColor(bkgnd);
		}
		else if("Choose Effect".equals(pEvent.getActionCommand())) {
			ProjectComponent page=Builder.mainDialog.getCanvas().getCurrentRendering();
			BackgroundObject bkgnd=page.getBackgroundObject();
			if (bkgnd != null) {
				String fileName = bkgnd.getPropertyValue("fileName");
				if (fileName != null)
					chooseEffect(bkgnd);
			}
		}
	}


	private void chooseColor(final BackgroundObject bkgnd) {
		String fileName = bkgnd.getPropertyValue("fileName");
		// A background without an image gets the plain color action. An image background opens the
		// recolor dialog instead.
		if (fileName == null || fileName.length() == 0)
		{
			BackgroundColorAction colorAction = (BackgroundColorAction) ActionFactory.getAction(BackgroundColorAction.class);
			colorAction.doAction();
		} else {
			Callable<Boolean> callable = new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					colorizeImage();
					return Boolean.TRUE;
				}
				
			};
			// The old tint is read before the dialog runs, so the undo edit can restore it.
			int rgb = bkgnd.getPropertyValueInt("Colorization");
			ImageRecolorDlg dialog = new ImageRecolorDlg(Builder.mainDialog.getFrame(), bkgnd);
			dialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
			dialog.setVisible(true);
			if (dialog.success) {
				Color color = dialog.getChosenColor();
				// Recoloring rewrites both image files, so the undo edit records the old low-res
				// and hi-res file names together with the old tint.
				Undo_PropertyEdit undoProp = new Undo_PropertyEdit(bkgnd, "Recolor",
						"fileName", bkgnd.getPropertyValue("fileName"));
				undoProp.addElement("hiresFileName", bkgnd.getPropertyValue("hiresFileName"));
				undoProp.addElement("Colorization", rgb);
				Builder.mainDialog.getUndo().postEdit(undoProp);
				bkgnd.setPropertyValueInt("Colorization", color.getRGB());
				// The new tint is stored first, because colorizeImage reads it back from the
				// property instead of taking the dialog's color.
				progressDlg = new WaitProgressDlg(Builder.mainDialog.getFrame(), "Applying Color", callable);
				progressDlg.centerScreen();
			}
		}
	}


	private void colorizeImage()
	{
		// Works on the background of the page shown at run time, not on the object that was passed
		// to chooseColor. Progress runs from 1 to 4: low-res update, hi-res load, hi-res filtered
		// and saved, redraw.
		ProjectComponent page=Builder.mainDialog.getCanvas().getCurrentRendering();
		BackgroundObject bkgnd=page.getBackgroundObject();
		int rgb = bkgnd.getPropertyValueInt("Colorization");
		ColorFilter filter = new ColorFilter(rgb);
		BufferedImage drawImage = filter.processImage(bkgnd.image);
		bkgnd.image = drawImage;
		try
		{
			progressDlg.setCurrentMaximum(4);
			progressDlg.setCurrentValue(1);
			bkgnd.updateLoResFile();
	
			progressDlg.setCurrentValue(2);
			BufferedImage img = bkgnd.getPrintImage(
					bkgnd.getPropertyValue("hiresFileName"));
			logger.debug("Hires background size: " + img.getWidth() + "x" + img.getHeight());

			logger.debug("Applying recolor effect");
			img = filter.processImage(img);

			progressDlg.setCurrentValue(3);
			String name = bkgnd.saveAsPrintImage(img);
			logger.debug("Recolor effect applied and saved: " + name);

			progressDlg.setCurrentValue(4);
			page.redraw=true;
			Builder.mainDialog.setProjectDirty();
			Builder.mainDialog.getCanvas().render();		
		} catch (Exception t) {
			ErrorHandler.logError(t);
		}
	}


	private void chooseEffect(final BackgroundObject bkgnd)
	{
		// Without a loaded image there is nothing to apply an effect to.
		if (bkgnd.image == null)
			return;

		MainDialog app=Builder.mainDialog;
		final BackgroundEffectDlg dialog = new BackgroundEffectDlg(app.getFrame(), bkgnd);
		dialog.setLocationRelativeTo(app.getFrame());
		dialog.setVisible(true);

		final int newEffect = dialog.getEffect();
		// An effect of -1 or less means no choice was made, and only the dialog is disposed.
		if (newEffect > -1) {
			final int variation = dialog.getVariation();
			Callable<Boolean> callable = new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					applyEffect(bkgnd, newEffect, variation);
					return Boolean.TRUE;
				}
				
			};
			// Unlike recolor, this undo edit records only the two file names.
			Undo_PropertyEdit undoProp = new Undo_PropertyEdit(bkgnd, "Effect",
					"fileName", bkgnd.getPropertyValue("fileName"));
			undoProp.addElement("hiresFileName", bkgnd.getPropertyValue("hiresFileName"));
			app.getUndo().postEdit(undoProp);
			progressDlg = new WaitProgressDlg(app.getFrame(), "Applying Effect", callable);
			progressDlg.centerScreen();
		}
		dialog.dispose();
	}


	private void applyEffect(BackgroundObject bkgnd, int effect, int variation)
	{
		// Uses the same four progress steps as colorizeImage, but on the given background, and
		// redraws that background's parent component.
		BufferedImage drawImage = ImageEffects.applyEffect(bkgnd.image, effect, variation);
		bkgnd.image = drawImage;
		try
		{
			progressDlg.setCurrentMaximum(4);
			progressDlg.setCurrentValue(1);
			bkgnd.updateLoResFile();
	
			progressDlg.setCurrentValue(2);
			BufferedImage img = bkgnd.getPrintImage(
					bkgnd.getPropertyValue("hiresFileName"));
			logger.debug("Hires background size: " + img.getWidth() + "x" + img.getHeight());

			logger.debug("Applying effect");
			img = ImageEffects.applyEffect(img, effect, variation);

			progressDlg.setCurrentValue(3);
			String name = bkgnd.saveAsPrintImage(img);
			logger.debug("Effect applied and saved: " + name);

			progressDlg.setCurrentValue(4);
			bkgnd.getParentComponent().redraw=true;
			Builder.mainDialog.setProjectDirty();
			Builder.mainDialog.getCanvas().render();		
		} catch (Exception t) {
			ErrorHandler.logError(t);
		}
	}


	/**
	 * Tab moves focus to the main frame; on the opacity field this fires focusLost, which commits
	 * and applies the value.
	 */
	public class TabKeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent pEvent)
		{
			if (pEvent.getKeyCode() == KeyEvent.VK_TAB)
			{
				logger.debug("Tab key pressed");
				Builder.mainDialog.getFrame().requestFocus();
			}
		}
	}

}
