/*
 * Exports album pages on a background worker, either as one image file per page (JPG or PNG) or as
 * a single PDF, optionally preceded by JPEG thumbnails. The map constructor takes its settings
 * from a key/value map: output directory, page order, resolution, compression, image type and crop
 * margins. doNonUILogic builds the page list, writes thumbnails for every export type except JPEG,
 * then renders each page into one reused white buffer, crops it and saves it. Progress goes to an
 * optional monitor and RenderEvents go to registered listeners. doUIUpdateLogic then runs
 * post-processing unless canceled, and always runs cleanup; cancelRequest sets the volatile flag
 * that both page loops check.
 */
package com.gallarel.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.ProgressDialogInterface;
import com.gallarel.event.RenderEvent;
import com.gallarel.event.RenderImageInterface;
import com.gallarel.event.RenderListener;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.graphics.GraphicsUtilities;

/**
 * Worker class for exporting album pages as images.  Runs in a
 * separate thread so it does not block the UI.
 */
public class ExportImagesWorker extends SwingWorkerVariant implements RenderImageInterface, CancelListener {
	/**
	 * Decides whether thumbnails are made, the thumbnail size for BOARDBOOK, and which naming
	 * scheme createFileName follows.
	 */
	public ExportJpegImagesWorker.ExportType exportType;
	// By default, we will output the JPG, can handle PNG and PDF too
	public ExportJpegImagesWorker.ImageType imageType = ExportJpegImagesWorker.ImageType.JPG;
	/**
	 * Thumbnails, page images and the PDF are all written into this directory.
	 */
	protected File outputDir;
	protected ProgressDialogInterface pMonitor = null;
	/**
	 * Page order from the "PageOrder" key; when null, buildPageList uses the commander's album
	 * pages unchanged.
	 */
	private int[] pageNums;
	/**
	 * Output dots per inch, defaulting to 300; it scales the render size in doNonUILogic and is
	 * also written into JPEG files.
	 */
	protected int resolution;
	/**
	 * JPEG quality passed to the JPEG saver; the map constructor defaults it to 0.80, while the
	 * convenience constructor leaves it at 0.
	 */
	protected float compression;
	protected MainDialog app;
	protected AppCommander commander;
	protected Map<?,?> map;
	// These are the "adjustments" to the outside edge of the picture the user has made before rendering
	protected int topCropMargin = 0;
	protected int leftCropMargin = 0;
	protected int bottomCropMargin = 0;
	protected int rightCropMargin = 0;
	/**
	 * Volatile because cancelRequest sets it from another thread while the page loops read it on
	 * the worker thread.
	 */
	protected volatile boolean canceled = false;
	/**
	 * Reset to true at the start of renderHiRes and cleared by any render error or by
	 * cancelRequest.
	 */
	protected boolean successful; 
	/**
	 * Created on the first PDF page and shared by all later pages, then closed either at the end
	 * of renderHiRes or on a PDF failure.
	 */
	private Document pdfDocument = null;
	private PdfWriter pdfWriter = null;
	protected EventListenerList listenerList = new EventListenerList();	
	/**
	 * Filled by the resource injector call in the constructor.
	 */
	@InjectedResource(key="Header_jpegSucess")
	protected ImageIcon jpegSuccess;
	
	protected static final Logger logger = Logger.getLogger(ExportImagesWorker.class);
	
	/**
	 * Convenience constructor for subclasses
	 * 
	 * @param parent
	 */
	public ExportImagesWorker(Component parent, File pOutputDir, ExportJpegImagesWorker.ExportType pExportType) {
		// Builder.mainDialog must already exist, because its commander is read here and the canvas
		// is used later.
		super(parent);
		getThread().setName("Render worker");
		outputDir = pOutputDir;
		resolution = 300;
		exportType = pExportType;
		app = Builder.mainDialog;
		commander = Builder.mainDialog.getCommander();
		
		// Populates the @InjectedResource fields of this instance from the "images" resources.
		ResourceInjector.get("images").inject(true, new Object[]{this});
	}
	
	/**
	 * "OutputDir", "ExportType" and "Resolution" are cast directly, so a missing "Resolution"
	 * fails with a NullPointerException when it is unboxed.
	 */
	public ExportImagesWorker(Component parent, Map<?, ?> pMap) {
		this(parent, (File) pMap.get("OutputDir"), (ExportJpegImagesWorker.ExportType) pMap.get("ExportType"));
		pageNums = (int[]) pMap.get("PageOrder");
		resolution = (Integer)pMap.get("Resolution");
		if (pMap.get("Compression") != null)
			compression = (Float)pMap.get("Compression");
		else
			compression = 0.80f; // default JPEG compression
		Boolean value = (Boolean)pMap.get("JpegRadioButton");
		// JPG is chosen when "JpegRadioButton" is absent or true and PNG otherwise; a true
		// "PDFRadioButton" overrides both.
		imageType = (value == null || value.equals(Boolean.TRUE)) ? ExportJpegImagesWorker.ImageType.JPG : ExportJpegImagesWorker.ImageType.PNG;
		Boolean pdf = (Boolean)pMap.get("PDFRadioButton");
		if (pdf != null && pdf.equals(Boolean.TRUE))
			imageType = ExportJpegImagesWorker.ImageType.PDF;	
		// Get the crop adjustment settings the user made, scaled to pixels at 300 dpi
		Object mapValue = pMap.get("topCropMargin");
		// The instanceof test already rejects null; for example, 0.25 inch gives (int)(0.25 * 300)
		// = 75 pixels.
		if (mapValue != null && mapValue instanceof Float)
			topCropMargin = (int)((float)(Float)mapValue * 300); 
		mapValue = pMap.get("leftCropMargin");
		if (mapValue != null && mapValue instanceof Float)
			leftCropMargin = (int)((float)(Float)mapValue * 300);
		mapValue = pMap.get("bottomCropMargin");
		if (mapValue != null && mapValue instanceof Float)
			bottomCropMargin = (int)((float)(Float)mapValue * 300);
		mapValue = pMap.get("rightCropMargin");
		if (mapValue != null && mapValue instanceof Float)
			rightCropMargin = (int)((float)(Float)mapValue * 300);
		// Kept for later lookups of "ProjectName", "PhotoRadioButton" and "Calendar_2PageOption".
		map = pMap;
	}
	
	/**
	 * Null listeners are ignored here and in removeRenderListener.
	 */
	public void addRenderListener(RenderListener listener) {
		if ( listener != null )
			listenerList.add(RenderListener.class, listener);
	}

	public void removeRenderListener(RenderListener listener) {
		if ( listener != null )
			listenerList.remove(RenderListener.class, listener);
	}
	
	/**
	 * Listeners run on the calling thread, which is the worker thread for every event except
	 * CANCELLED; getListeners returns a snapshot array, so removing a listener during dispatch
	 * does not affect the current event.
	 */
	public void fireRenderEvent(Object source, RenderEvent.EVENT type, List<File> thumbs) {
		Object[] listeners = listenerList.getListeners(RenderListener.class);
		RenderEvent e = new RenderEvent(source, type, thumbs);
		for (int i = 0; i < listeners.length; ++i) {
			((RenderListener)listeners[i]).renderAction(e);
		}
	}
	
	public void fireRenderEvent(Object source, RenderEvent.EVENT type, File file) {
		Object[] listeners = listenerList.getListeners(RenderListener.class);
		RenderEvent e = new RenderEvent(source, type, file);
		for (int i = 0; i < listeners.length; ++i) {
			((RenderListener)listeners[i]).renderAction(e);
		}
	}
	
	public void fireRenderEvent(Object source, RenderEvent.EVENT type) {
		Object[] listeners = listenerList.getListeners(RenderListener.class);
		RenderEvent e = new RenderEvent(source, type);
		for (int i = 0; i < listeners.length; ++i) {
			((RenderListener)listeners[i]).renderAction(e);
		}
	}
	
	/**
	 * May be left null; every monitor call in this class is guarded by a null check.
	 */
	public void setProgressDialogInterface(ProgressDialogInterface monitor) {
		pMonitor = monitor;
	}
	
	/**
	 * When "ProjectName" is missing or empty, the project file name without its extension is used
	 * as the base of all output names.
	 */
	protected String getProjectName() {
		String albumName = (String) map.get("ProjectName");
		if(albumName == null || albumName.length() == 0) {
			albumName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
		}
		return albumName;
	}
	
	protected void doNonUILogic() {
		// Set width/height for hi-res rendering
		Dimension maxSize = ProjectDefines.getMaxPrintSize();
		// Scales the 300 dpi maximum print size to the chosen resolution; for example, a width of
		// 3000 at 150 dpi gives round(10 * 150) = 1500.
		int width = Math.round((maxSize.width / 300.0f) * resolution);
		int height = Math.round((maxSize.height / 300.0f) * resolution);
		// set width/height for thumb rendering
		int thumbWidth = 175;
		int thumbHeight = 225;
		double aspect = ProjectDefines.getAspectRatio();
		if(aspect > 1.0) {
			// landscape
			thumbWidth = 225;
			thumbHeight = 175;
		} else if(aspect == 1.0) {
			// square
			thumbWidth = 200;
			thumbHeight = 200;
		}
		if(exportType == ExportJpegImagesWorker.ExportType.BOARDBOOK) { 
			thumbWidth = 350;
			thumbHeight = 175;
		}
		List<?> pageList = buildPageList();
		// Setting canceled makes doUIUpdateLogic skip post-processing while still running cleanup.
		if(pageList == null) {
			canceled = true;
			return;
		}
		String albumName = getProjectName();
		// monitor may be null
		if(pMonitor != null) {
			// Shown through invokeLater so the dialog is touched on the event thread and not on
			// this worker.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					pMonitor.setVisible(true);
				}
			});
		}
		fireRenderEvent(this, RenderEvent.EVENT.PROJECT_STARTED);
		// all exports except plain JPEG need the thumbnails
		if (exportType != ExportJpegImagesWorker.ExportType.JPEG) {
			if(pMonitor != null) {
				// One extra overall step covers the thumbnail phase, which doThumbnails adds when
				// it completes.
				pMonitor.setOverallMaximum(pageList.size() + 1);
			}
			boolean ok = doThumbnails(pageList, thumbWidth, thumbHeight, albumName);
			// A thumbnail failure or cancel returns before hi-res rendering, so PROJECT_FINISHED
			// is never fired.
			if(!ok) {
				return;
			}
		} else {
			if(pMonitor != null) {
				pMonitor.setOverallMaximum(pageList.size());
			}
		}
		// create hi-res images
		logger.debug("Starting hi-res rendering process...");
		renderHiRes(pageList, width, height, albumName);
		// let outside know we're done
		if(!canceled)
			fireRenderEvent(this, RenderEvent.EVENT.PROJECT_FINISHED);
	}

	/**
	 * Cleanup runs whether or not the export was canceled.
	 */
	protected void doUIUpdateLogic() {
		if(!canceled) {
			doPostProcessing();
		}
		cleanupProcess();
	}
	
	/**
	 * Empty hook that subclasses override; it runs only when the export was not canceled.
	 */
	protected void doPostProcessing() {
		// This is designed to be overridden
	}
	
	/**
	 * pageNums holds 1-based page numbers, with -1 meaning a blank page kept as an Integer.
	 * Callers treat any non-Page entry as blank. If an exception is caught, null is returned.
	 */
	protected List<?> buildPageList() {
		List pageList = null;
		try {
			if(pageNums == null) {
				pageList = commander.getAlbumPages();
			} else {
				// We need to create array of properly ordered pages - actual pages and blank pages
				pageList = new ArrayList<Object>();
				for (int i=0; i < pageNums.length; i++) {
					if (pageNums[i] != -1) {
						// pageNums holds 1-based numbers while the canvas takes 0-based indexes;
						// for example, {3, -1} gives the page at index 2 followed by Integer -1.
						Page page = app.getCanvas().getSlideShowPage(pageNums[i]-1);
						pageList.add(page);
					} else { // this is blank page
						pageList.add(Integer.valueOf(pageNums[i]));
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as an out-of-range page number, is reported, and the null return
			// makes doNonUILogic mark the export canceled.
			ErrorHandler.handleError(e);
			pageList = null;
		}
		return pageList;
	}
	
	private boolean doThumbnails(List<?> pageList, int thumbWidth, int thumbHeight, String albumName) {
		logger.debug("Starting thumbnail creation/upload...");
		if (pMonitor != null) {
			pMonitor.setCurrentLabel("Creating page thumbnails...");
			pMonitor.echoOutput("Preparing page thumbnails print services website...\n");
			pMonitor.setCurrentMaximum(pageList.size());
			pMonitor.setCurrentValue(0);
		}
		
		ArrayList<File> exportedFiles = new ArrayList<File>();
        ProjectUtils projUtils = Builder.mainDialog.getCommander().project.projUtils;
		
		// Cancellation is checked only before each page, so the current thumbnail still completes.
		for(int i = 0; i < pageList.size() && !canceled; i++) {
			// create thumbnail
			Object next = pageList.get(i);
			BufferedImage thumbImg;
			if(next instanceof Page) {
				Page page = (Page) next;
				// The page's rendered image lives in the project object folder under the name held
				// in its "pageimage" property.
				File pageImageFile = new File(projUtils.getProjectObjectFolder(), page.getPropertyValue("pageimage"));
				try {
					thumbImg = ImageToolKit.getThumbnail(pageImageFile .getAbsolutePath(), thumbWidth, thumbHeight);
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
					if(pMonitor != null)
						pMonitor.cancel();
					return false;
				}
			}
			else { // This one is not an actual page - it is number (-1) for blank page
				   // Render needs to create thumbnail if it will be exported
				thumbImg = createBlankImage(thumbWidth, thumbHeight);
			}
			if(thumbImg != null) {
				// save thumbnail				
				String thumbFileName = createFileName(albumName, i, true);
				// The second entry takes the fixed cover name for JOURNAL exports or photo-cover
				// books, replacing the name createFileName gave it.
				if(i == 1) {
					boolean photoCover = false;
					Object val = map.get("PhotoRadioButton");
					if(val != null)
						photoCover = (Boolean) val;
					if(exportType == ExportJpegImagesWorker.ExportType.JOURNAL || photoCover) {
						// front cover for journal is always a photo
						// and for photo cover photobook, 2nd photo page is always the cover
						thumbFileName = albumName + "-Cover_thumb.jpg";
					}
				}
				File thumbFile = new File(outputDir, thumbFileName);
				logger.debug("Writing out thumbnail: " + thumbFile.getAbsolutePath());
				if(pMonitor != null) {
					pMonitor.echoOutput("Writing out thumbnail: " + thumbFile.getName() + "\n");
				}
				// Thumbnails are always written as JPEG, whatever imageType is.
				ImageToolKit.saveJPEGImage2(thumbImg, thumbFile.getAbsolutePath());
				exportedFiles.add(thumbFile);
				thumbImg.flush();
			}
			if(pMonitor != null)
				pMonitor.setCurrentValue(i+1);
		} // END Thumbnails for loop
		if(!canceled) {
			if(pMonitor != null) {
				pMonitor.setCurrentValue(pageList.size());
				pMonitor.echoOutput("Thumbnail creation...Done\n");
				pMonitor.setOverallValue(pMonitor.getOverallValue() + 1);
			}
			logger.debug("Finished thumbnail creation");
			// Listeners receive the list of thumbnail files that were actually written.
			fireRenderEvent(this, RenderEvent.EVENT.THUMBNAILS_READY, exportedFiles);
		} else {
			return false;
		}
		return true;	
	}
	
	protected void renderHiRes(List<?> pageList, int width, int height, String albumName) {
		successful=true;
		BufferedImage hiResImg = null;
		int i = 0;
		// i advances only after a page is saved; any render error breaks out of the loop instead.
		while(i < pageList.size() && !canceled) {
			// Garbage collection per page
			MemoryUtil.gc();
			boolean bError = false;
			// One full-size buffer is allocated on the first pass and wiped to white on each later
			// pass, so page memory is not reallocated.
			if(hiResImg == null)
				hiResImg  = createBlankImage(width, height);
			else
				clearBlankImage(hiResImg);
			
			Graphics2D tmpGraphics = hiResImg.createGraphics();
			tmpGraphics.setClip(0, 0, hiResImg.getWidth(), hiResImg.getHeight());
			String fileName = null;
			Object next = pageList.get(i);
			
			// Non-Page entries are not rendered, so they are saved as the plain white buffer.
			if(next instanceof Page) {
				Page page = (Page) next;
				// render the hi-res image
				try {
					// The numbered name is computed before rendering so PAGE_STARTED can report
					// the target; for JPEG exports it is replaced afterwards by the page-name
					// form, so PAGE_FINISHED may report a different file.
					fileName = createFileName(albumName, i, false);
					File file = new File(outputDir, fileName);
					fireRenderEvent(this, RenderEvent.EVENT.PAGE_STARTED, file );
					app.getCanvas().renderPageForPrint(tmpGraphics, page, pMonitor);
					if (exportType == ExportJpegImagesWorker.ExportType.JPEG) {
						// JPEG exports name the file after the page
						fileName = createFileName(albumName, i, page);
					}
				} catch (RenderException pe) {
					successful=false;
					// don't report the error if it was an intentional cancel
					if(!pe.getMessage().equals("canceled")) {
						ErrorHandler.handleError(pe, "Render page error", app.getFrame());
					}
					bError = true;
				} catch (OutOfMemoryError oome) {
					successful=false;
					ErrorHandler.handleError(oome, Res.get("MsgExportMemoryLow"), app.getFrame());
					bError = true;
				} catch (Throwable t) {
					successful=false;
					ErrorHandler.handleError(t, "Exporting pages as images error", app.getFrame());
					bError = true;
				}
			}
			if(!bError) {
				// render completed successfully
				tmpGraphics.dispose();
				File file;
				// Blank pages arrive here with no name yet and receive the numbered name.
				if(fileName == null)
					fileName = createFileName(albumName, i, false);
				file = new File(outputDir, fileName);
				BufferedImage imageToSave = hiResImg;
				// getSubimage shares the buffer's pixels; for example, a 2400-pixel width with
				// left and right margins of 75 gives a 2250-pixel-wide image starting at x = 75.
				if (topCropMargin > 0f || leftCropMargin > 0f || bottomCropMargin > 0f || rightCropMargin > 0f)
					imageToSave = hiResImg.getSubimage(leftCropMargin, topCropMargin, hiResImg.getWidth() - (leftCropMargin + rightCropMargin), hiResImg.getHeight() - (topCropMargin + bottomCropMargin));
				logger.debug("Writing out image: " + file.getAbsolutePath());
				switch (imageType) {
					case PNG:
						ImageToolKit.savePngImage(imageToSave, file.getAbsolutePath());
						break;
					// A JPEG write error is reported, but the loop continues and PAGE_FINISHED
					// still fires for that page.
					case JPG:
						try {
							ImageToolKit.saveJPEGImage(imageToSave, file.getAbsolutePath(), compression, resolution, resolution);
						} catch (Exception ex) {
							ErrorHandler.handleError(ex);
						}
						break;
					// All pages go into the one PDF opened at the first page's file name, and that
					// page's size sets the page size for the whole document.
					case PDF:
						try {
							// Use the imageToSave and add it to the end of the PDF
							int expW = Math.round((imageToSave.getWidth() / 300.0f) * 72);
							int expH = Math.round((imageToSave.getHeight() / 300.0f) * 72);
							if (pdfDocument == null) {
								Rectangle paperRect = new Rectangle(0.0f, 0.0f, expW, expH);
								pdfDocument = new Document(paperRect);
								pdfWriter = PdfWriter.getInstance(pdfDocument, new FileOutputStream(file));
								pdfDocument.open();
							}
							// Save to a temporary file and use that file for adding to the PDF
							File tmpImgFile = new File(FileUtils.generateFilename(FileUtils.getTempDir(), ".jpg"));
							ImageToolKit.saveJPEGImage(imageToSave, tmpImgFile.getAbsolutePath(), compression);
							Image pdfImg = Image.getInstance(tmpImgFile.toURI().toURL());
							
							// Scale the image down to fit the PDF page size
							float scaleFactor = 0.24f;
							// 0.24 equals 72/300, so a 300 dpi image shrinks exactly to the page
							// size and the centering offsets below come out as 0.
							pdfImg.scalePercent(scaleFactor * 100);
							// Calculate the correct center position
							float x = (expW - pdfImg.getScaledWidth()) / 2;
							float y = (expH - pdfImg.getScaledHeight()) / 2;
							// Set the calculated position
							pdfImg.setAbsolutePosition(x, y);
							
							if (pdfWriter != null) {
								// The document opens with one empty page, so a new page is started
								// for every image except the first.
								if (i > 0) { 
									pdfDocument.newPage();
								}
								pdfWriter.getDirectContent().addImage(pdfImg);	
							}
							// Delete this temp file
							tmpImgFile.delete();
						} catch (Exception e) {
							// A PDF failure closes the partial document and leaves renderHiRes at
							// once, so no later pages are processed.
							ErrorHandler.handleError(e, "Unable to create PDF. The export process cannot continue.");
							if (pdfDocument != null) {
								pdfDocument.close();
								pdfDocument = null;
							}
							return;
						}
						break;
					default:
						// Only the three handled types can reach this point.
						throw new RuntimeException("ImageType " + imageType + " not yet supported");
				}
				fireRenderEvent(this, RenderEvent.EVENT.PAGE_FINISHED, file );
				imageToSave.flush();
				if(pMonitor != null) {
					int value = pMonitor.getOverallValue();
					// Each saved page advances the overall progress by one step, matching the
					// maximum set in doNonUILogic.
					pMonitor.setOverallValue(++value);
					pMonitor.echoOutput("Rendered Page " + (i + 1) + "\n");	
				}

				i++;
			} else {
				// After an error the monitor is canceled unless it already was, the buffer is
				// released, and rendering stops.
				if(pMonitor != null && !pMonitor.isCanceled())
					pMonitor.cancel();
				tmpGraphics.dispose();
				hiResImg.flush();
				hiResImg = null;
				break;
			}
		}
		// Finished this project; release PDF document if one was created
		if (pdfDocument != null) {
			pdfDocument.close();
			pdfDocument = null;
		}
		if (hiResImg != null) {
			hiResImg.flush();
		}
	}
	
	/**
	 * For book types, photoCover thumbnails shift the index down by one, so index 0 becomes
	 * "-Back", index 1 "-Front" and index 2 "-001". Full-size photoCover images keep the index, so
	 * index 0 is "-Front". Without a photo cover the index is shifted up by one, so index 0 is
	 * "-001".
	 */
	protected String createFileName(String albumName, int i, boolean thumb) {
		// String filename = album.name-[pagenum]_thumb.jpg
		// where:
		//   album.name = name of the album (same as project name)
		//   pagenum = "-0" prepended to two digit page numbers, "-00" to one digit page numbers
		String fileName = albumName;
		
		if(exportType == ExportJpegImagesWorker.ExportType.PHOTOBOOK || 
		   exportType == ExportJpegImagesWorker.ExportType.CALENDAR ||
		   exportType == ExportJpegImagesWorker.ExportType.JOURNAL  ||
		   exportType == ExportJpegImagesWorker.ExportType.BOARDBOOK) {
			Boolean photoCover;
			// JOURNAL always counts as a photo cover, while CALENDAR and BOARDBOOK read
			// "Calendar_2PageOption"; a missing value counts as false.
			if(exportType == ExportJpegImagesWorker.ExportType.PHOTOBOOK) {
				photoCover = (Boolean) map.get("PhotoRadioButton");
			} else if(exportType == ExportJpegImagesWorker.ExportType.JOURNAL) {
				photoCover = true;
			} else {
				photoCover = (Boolean) map.get("Calendar_2PageOption");
			}
			if(photoCover == null) {
				photoCover = false;
			}
			// we need to pretend there is a leading blank page in this case
			if(photoCover && thumb) {
				i--;
			} else if(!photoCover) {
				// without a photo cover, page numbering starts at 1
				i++;
			}
			// adjust where cover/back pages will go
			if(exportType == ExportJpegImagesWorker.ExportType.BOARDBOOK) {
				// BOARDBOOK shifts the index down once more, so without a photo cover index 0
				// becomes 0 again and is named "-Cover", and it never takes the "-Back" branch.
				i--;
				if(i == 0) {
					fileName = fileName.concat("-Cover");
					if(thumb)
						fileName = fileName.concat("_thumb.jpg");
					else
						fileName = fileName.concat("." + imageType.name().toLowerCase());
					return fileName;
				}
			} else if (i == -1 && photoCover) {
				fileName = fileName.concat("-Back");
				if(thumb)
					fileName = fileName.concat("_thumb.jpg");
				else
					fileName = fileName.concat("." + imageType.name().toLowerCase());
				return fileName;
			}
			if(i == 0 && photoCover) {
				fileName = fileName.concat("-Front");
				if(thumb)
					fileName = fileName.concat("_thumb.jpg");
				else
					fileName = fileName.concat("." + imageType.name().toLowerCase());
				return(fileName);
			}
			// Pads the page number to three digits, so 7 becomes "-007" and 42 becomes "-042"; 100
			// and above get only "-".
			if(i >= 1 && i <= 9)
				fileName = fileName.concat("-00");
			else if(i >= 10 && i <= 99)
				fileName = fileName.concat("-0");
			else
				fileName = fileName.concat("-");
			fileName = fileName.concat(String.valueOf(i));
		} else {
			// all others start page numbering at 1
			if(i >= 0 && i <= 8)
				fileName = fileName.concat("-00");
			else if(i >= 9 && i <= 98)
				fileName = fileName.concat("-0");
			else
				fileName = fileName.concat("-");
			fileName = fileName.concat(String.valueOf(i + 1));
		}
		if(thumb)
			fileName = fileName.concat("_thumb.jpg");
		else {
			fileName = fileName.concat(".");
			fileName = fileName.concat(imageType.name().toLowerCase());
		}
		return fileName;
	}
    
    protected String createFileName(String albumName, int i, Page page) {
		// String filename = album.name-[pagenum].ext
		// where:
		//  pagenum = the page name with its "Page" prefix removed
		String pageName = albumName;
        // A PDF has a single output file, so the page plays no part in its name.
        if (imageType == ExportJpegImagesWorker.ImageType.PDF)
        	return pageName.concat('.' + imageType.name().toLowerCase());
		String pageNumber = page.getName();
		if (pageNumber.startsWith("Page")) {
			// A name such as "Page 12" becomes "12" and pads by its own number to "-012"; a
			// non-numeric remainder keeps the caller's index for padding, and names without the
			// prefix are used whole.
			pageNumber = pageNumber.substring(5); // chop off the "Page " prefix
			// Use the page number from the name for the padding, if it is a number
			try {
				int num = Integer.parseInt(pageNumber);
				i = num;
			}
			catch (NumberFormatException nfex) {}
		}
		// Unlike the numbered scheme, 0 through 9 here get "-00".
		if(i >= 0 && i <= 9)
			pageName = pageName.concat("-00");
		else if(i >= 10 && i <= 99)
			pageName = pageName.concat("-0");
		else
			pageName = pageName.concat("-");
		pageName = pageName.concat(pageNumber + '.' + imageType.name().toLowerCase());
		return pageName;
	}
	
	protected BufferedImage createBlankImage(int width, int height) {
		// The image is filled white because a compatible image may start out transparent, and both
		// blank pages and the reused buffer rely on white.
		BufferedImage img = GraphicsUtilities.createCompatibleImage(width, height);
		Graphics2D g2 = img.createGraphics();
		g2.setPaint(Color.WHITE);
		g2.fillRect(0,0,width,height);
		g2.dispose();
		return img;
	}
	
	protected void clearBlankImage(BufferedImage img) {
		Graphics2D g2 = img.createGraphics();
		// SrcOver with opaque white covers every earlier pixel, which resets the buffer before the
		// next page.
		g2.setComposite(AlphaComposite.SrcOver);
		g2.setPaint(Color.WHITE);
		g2.fillRect(0,0, img.getWidth(),img.getHeight());
		g2.dispose();
	}
	
	protected void cleanupProcess() {
		if(pMonitor != null) {
			pMonitor.setVisible(false);
			pMonitor.dispose();
		}
		// Restores the toolbars and redraws the canvas after the print rendering used it.
		app.setToolbarsForSelection();
		app.getCanvas().render();
	}
	
	/**
	 * Called by the cancel source; CANCELLED fires on the caller's thread, and the interrupt
	 * reaches the worker, whose loops stop at their next check of canceled.
	 */
	public void cancelRequest(CancelEvent ce) {
		canceled = true;
		successful = false;
		fireRenderEvent(this, RenderEvent.EVENT.CANCELLED);
		Thread worker = getThread();
		if(worker != null && worker.isAlive()) {
			worker.interrupt();
		}
	}

}
