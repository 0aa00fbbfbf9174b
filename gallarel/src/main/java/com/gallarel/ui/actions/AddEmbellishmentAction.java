/*
 * Shows an embellishments dialog and adds image or SVG embellishments to the page selected in the
 * project tree. addEmbellishObject copies each chosen file into the project's object folder and
 * then creates pQuantity EmbellishObjects per file. The first copy is sized from the image or SVG
 * bounds, and each later copy is shifted 10 right and 10 down. All additions from one call go into
 * a single CompoundEdit that is posted to the undo support. Afterwards the last completed object
 * is selected and an EMBELLISHMENT_ADDED project event is fired with the folder of the last path.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.EmbellishmentsDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.vector.SVGUtility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.undo.CompoundEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.w3c.dom.svg.SVGDocument;

public class AddEmbellishmentAction extends ApplicationAction
{
	@InjectedResource(key="TB_addEmbellishment")
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_addEmbellishmentPressed")
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_addEmbellishmentRollover")
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_addEmbellishment")
	private ImageIcon smallIcon;
	@InjectedResource(key="CP_addEmbellishment")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addEmbellishmentPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addEmbellishmentRollover")
	private ImageIcon extraLargeIconRollover;

	/**
	 * Created on the first doAction and reused by later calls; disposeDialog releases it, and the
	 * next doAction builds a new one.
	 */
	private EmbellishmentsDialog embellishDialog;

    public AddEmbellishmentAction() {
		super(Res.get("Item_AddEmbellishment"));
		
		injectResources();
		
		putValue("ShortDescription", Res.get("TT_addEmbellishment"));
		putValue("SwingLargeIconKey",largeIcon);
		putValue("PressedIconKey",largeIconPressed);
		putValue("RolloverIconKey",largeIconRollover);
		putValue("SmallIcon",smallIcon);
		putValue("ExtraLargeIconKey",extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed",extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover",extraLargeIconRollover);
	}

	private void injectResources()
	{
		ResourceInjector.get("images").inject(true,this);
	}

	@Override
	public int doAction()
	{
		if(embellishDialog==null) {
			embellishDialog = new EmbellishmentsDialog(Builder.mainDialog.getFrame(),Res.get("AppName"),false);
		}

		embellishDialog.setVisible(true);
		return 0;
	}

	public void disposeDialog() {
		if(embellishDialog!=null) {
			embellishDialog.dispose();
			embellishDialog = null;
		}
	}
	
	/**
	 * With no drop point, objects are placed centered in the canvas view.
	 */
	public void addEmbellishObject(String[] pPath, int pQuantity) {
		addEmbellishObject(pPath, pQuantity, null);
	}

    public void addEmbellishObject(String[] pPath, int pQuantity, Point pt) {
		MainDialog app = Builder.mainDialog;
		AppCommander	commander  = app.getCommander();
		// The target comes from the project tree selection, not from the canvas. A Category node
		// is mapped to its slide-show page, and nothing happens when there is no selection, no
		// page or the page is locked.
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		
		if(nodeInfo != null) {
			ProjectComponent page = nodeInfo.getNodeComponent();
			if(page instanceof Category) {
				page = app.getCanvas().getSlideShowPage((Category)page);
			}
			if (page != null && !page.isLocked()) {
				// Gathers one Undo_AddEdit per file, so the whole call undoes as one step.
				CompoundEdit	multiUndo = new CompoundEdit();
				EmbellishObject finalObj=null;

				// Declared outside the loop so that, afterwards, the last path's parent folder can
				// be passed with the project event.
				File		origFile=null;

				for(String path:pPath) {
					origFile = new File(path);
					// Each source gets a generated name in the project object folder that keeps
					// the original extension.
					File		localFile = new File(FileUtils.generateFilename(commander.project.projUtils.getProjectObjectFolder(),FileUtils.getExtension(path)));
					String filename = null;

					String ext = FileUtils.getExtensionOnly(path);
					boolean bSvg=false;
					// The extension check ignores case. SVG files are copied as files, and other
					// images go through ImageToolKit.copyImage, whose returned name is used.
					if(ext.toLowerCase().contentEquals("svg") || ext.toLowerCase().contentEquals("svgz"))
						bSvg=true;
					
					try {
						if(bSvg) {
							FileUtils.copyFile(origFile, localFile);
							filename = localFile.getName();
						} else {
							filename = ImageToolKit.copyImage(origFile.getAbsolutePath(),localFile.getAbsolutePath());
						}
					} catch (Exception t) {
						// On a copy failure filename stays null, so this file is skipped and the
						// loop moves on to the next path.
						ErrorHandler.handleError(t,"Unable to copy "+Res.get("Common.embellishment")+" to "+Res.get("Common.project")+" objects folder.");
					}
					if (filename != null) {
						Rectangle		 boundary=null;
						Undo_AddEdit     add=null;
						boolean bOK=true;
						// boundary and add are declared per file, so sizing and undo grouping
						// start fresh for each path.
						for (int i = 0; i < pQuantity; i++) {
							EmbellishObject eObj = new EmbellishObject(page);
							eObj.setPropertyValue("fileName", filename);
							eObj.setPropertyValue("originalFile", path);
							if(!bSvg)
								eObj.copyHiresFile(origFile);

							// Only the first copy is sized; each later copy moves the stored
							// boundary 10 right and 10 down, so copies cascade diagonally.
							if(boundary==null) {
								try {
									Dimension eBounds;
									int w;
									int h;

									if(!bSvg) {
										eBounds = ImageToolKit.getImageSize(origFile.getAbsolutePath());
										// Both sides use the X-axis scale factor, so the raster's
										// aspect ratio is kept.
										w = (int) (eBounds.width * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
										h = (int) (eBounds.height * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
									} else {
										SVGDocument doc = SVGUtility.getSVGDocument(origFile.toURI().toString());
										eBounds = SVGUtility.getPrimitiveBounds(doc);

										// Example: a 1000 by 400 SVG on a canvas 800 wide gives
										// xScale 790/1000 = 0.79 and yScale 1.0, so the object is
										// 790 by 316. A height over 600 is scaled down to 590.
										float xScale = (eBounds.width > ProjectDefines.CanvasWidth) ? ((float)(ProjectDefines.CanvasWidth-10) / (float)eBounds.width) : 1.0f;
										float yScale = (eBounds.height > 600) ? ((float)590 / (float)eBounds.height) : 1.0f;
										float scale = Math.min(1.0f, Math.min(xScale, yScale)); // can only scale once since x,y are linked
										
										w = Math.round(scale *(float)eBounds.width);
										h = Math.round(scale *(float)eBounds.height);
									}

									if(logger.isDebugEnabled()) {
										logger.debug(Res.get("Common.Embellishment")+" original size: " + eBounds);
										logger.debug(Res.get("Common.Embellishment")+" scaled size: " + new Dimension(w, h));
									}

									Rectangle bounds;
									if(pt == null) {
										bounds = app.getCanvas().getCenteredViewBounds(new Dimension(w,h));
										// Without a point, the first copy of a later file keeps
										// the centered y but is placed 10 right of the previous
										// file's final copy.
										bounds.x = (finalObj != null) ? (finalObj.getBoundary().x+10) : bounds.x;
									} else {
										// Centers the object on the drop point: point (400,300)
										// with w=200 and h=100 gives a box at (300,250).
										bounds = new Rectangle(pt.x-(w/2),pt.y-(h/2),w,h);
									}
											
									eObj.setBoundary(bounds);
									boundary = eObj.getBoundary();
								} catch(Exception qte) {
									ErrorHandler.handleError(qte,"An error was encountered adding "+Res.get("Common.embellishment")+Res.get("Common.embellishmentSuffix")+" to the page.");
									bOK=false;
									break;
								}
							} else {
								boundary.x += 10;
								boundary.y += 10;
								eObj.setBoundary(boundary);
							}
							
							// The object joins the page before init. If init fails, it is still
							// recorded in the undo edit together with the earlier copies, and the
							// remaining copies are skipped.
							page.addPageObject(eObj);
							try {
								eObj.init(app.getCanvas());
							} catch (Exception t) {
								ErrorHandler.handleError(t,"Error initializing "+Res.get("Common.embellishment")+" object. Could not add "+Res.get("Common.embellishment")+" image.");
								if(add==null)
									add = new Undo_AddEdit(page, eObj);
								else
									add.addElement(eObj);
								multiUndo.addEdit(add);
								bOK=false;
								break;
							}

							// All copies of one file share one Undo_AddEdit, which grows with each
							// copy.
							if(add==null)
								add = new Undo_AddEdit(page, eObj);
							else
								add.addElement(eObj);

							// Post the undo-redo record only when all copies have been added
							if(i == pQuantity-1) {
								multiUndo.addEdit(add);
								finalObj = eObj;
							}
						}
					}
				}

				// The compound edit is closed before it is posted, so it can no longer take edits.
				multiUndo.end();
				app.getUndoSupport().postEdit(multiUndo);
				// finalObj is the last copy of the most recent file whose copies all completed.
				app.getCanvas().setSelectedObject(finalObj);
				app.setToolbarsForSelection();
				page.redraw = true;
				app.setProjectDirty();
				app.getCanvas().render(page);

				// origFile is non-null whenever pPath had at least one entry.
				if(origFile != null) {
					((AppFrame)app).fireProjectEvent(ProjectEvent.EVENT.EMBELLISHMENT_ADDED,origFile.getParentFile().getAbsolutePath(),null);
				}
			}
		}
    }

	
}
