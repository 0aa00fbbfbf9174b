/*
 * Builds a slideshow movie from a project's pages by driving ffmpeg from the tools folder, and
 * re-encodes a given movie file into other formats. buildProjectMovie writes each page, and a
 * one-second dissolve to the next page, as PNG pictures into a movieframes folder. It then
 * assembles one ffmpeg command whose inputs are those pictures and the pages' background sounds,
 * and whose filter graph joins them into slideshow.mov. getMovieFile and getMovieLength report a
 * result only after that command succeeds. All times are counted in VIDEOSCALE units per second,
 * and a cancel request only sets a flag that the loops check between steps.
 */
package com.gallarel.renderer;

import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.ProgressDialogInterface;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ProjTreeInterface;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.MovieWizardAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.ShellUtil;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;

public class RenderMovie implements CancelListener{

	/**
	 * Tool executable names, one Windows form and one for other systems; the static fields below
	 * pick between them once, when the class loads.
	 */
	public static final String BBDMUX = "BBDMUX.EXE";
	public static final String BBDMUX_MAC = "bbdmux";
	public static final String FFMPEG = "ffmpeg.exe";
	public static final String FFMPEG_MAC = "ffmpeg";
	public static final String DVDAUTHOR = "dvdauthor.exe";
	public static final String DVDAUTHOR_MAC = "dvdauthor";
	public static final String MKISOFS_MAC = "mkisofs";

	public static String ffmpeg = Utility.isWindowsOS() ? FFMPEG : FFMPEG_MAC;
	public static String bbdmux = Utility.isWindowsOS() ? BBDMUX : BBDMUX_MAC;
	public static String dvdauthor = Utility.isWindowsOS() ? DVDAUTHOR : DVDAUTHOR_MAC;
	public static String mkisofs = MKISOFS_MAC;
    	
	/** project to be exported */
	private Project project;
	
	/** will contain the final movie */
	private File finalMovieFile;

	/**
	 * Set from the cancel dialog and polled between steps of the build; it is volatile so that a
	 * write from another thread is seen by the loops that poll it.
	 */
	private volatile boolean bCanceled=false;
     
	private ProgressDialogInterface progressInterface;

	private QTProgress qtProgress = new QTProgress();

	/**
	 * Frames per dissolve, and also the frame rate given to ffmpeg, so a dissolve lasts exactly
	 * one second.
	 */
	private final int TRANSFRAMES = 20;
	/**
	 * Time units per second for every duration in the build (3000 units is 5 seconds), and also
	 * the height in pixels of every frame.
	 */
	private final int VIDEOSCALE = 600;

	/**
	 * Position, in VIDEOSCALE units, where the next background sound piece starts; it moves to
	 * each piece's end.
	 */
	private int audioInLoc = 0;
	private int audioPriorSec = 0;
	/**
	 * Movie length in whole seconds, set only after ffmpeg has written the movie.
	 */
	private int totalSeconds=0;

	private int transitionType;

	private static final String LABEL_CURRENT = "Current Operation: ";

	/** The one sound format the slideshow's sound pieces are joined in. */
	private static final String AUDIO_FORMAT = "aformat=sample_fmts=s16:sample_rates=44100:channel_layouts=stereo";

	static Logger logger = Logger.getLogger(RenderMovie.class);
	
	/**
	 * constructor
	 * 
	 * @param proj project object sending the build request
	 */
	public RenderMovie(Project proj, ProgressDialogInterface pProgressInterface) {
		project = proj;
		progressInterface = pProgressInterface;
		// Registering as a cancel listener lets the dialog's cancel button set bCanceled.
		if (progressInterface != null) progressInterface.addCancelListener(this);

	}
	
	/**
	 * True only when both bbdmux and ffmpeg exist in the tools folder; dvdauthor and mkisofs are
	 * not checked.
	 */
	public static boolean haveExternalCodeFiles() {
		boolean ok = false;
		File executable = new File(Utility.getToolsDir(), bbdmux);
		if(executable.exists()) {
			executable = new File(Utility.getToolsDir(), ffmpeg);
			if(executable.exists()) {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Null until buildProjectMovie has run ffmpeg successfully.
	 */
	public File getMovieFile() {
		return finalMovieFile;
	}
	public int getMovieLength() {
		return totalSeconds ;
	}

	/**
	 * builds the project as a movie
	 * 
	 * @param buildPercent the percentage to show for the given operation
	 * @param flattenPercent percentage of work done
	 * @throws Exception 
	 */
	public void buildProjectMovie(int buildPercent, int flattenPercent) throws Exception {
		/* only draw the selected category */
		Category category = (Category)project.getSubComponents().get(0);
                
                // Check if there is a selection before we render
                ProjTreeInterface tree = Builder.mainDialog.getProjTree(); 
                ProjTreeNode nodeInfo = tree.getSelectedNode();
		// With a node selected, a page stands for its parent category, and a selected category
		// replaces the default first one; anything else keeps the default.
		if (nodeInfo!=null) {
			ProjectComponent pc = (nodeInfo!=null?nodeInfo.getNodeComponent():null);
			if (pc instanceof Page)
				pc=pc.getParent();
			if (pc instanceof Category) {
				category=(Category)pc;
			}
			// A pending redraw on the selected component is pushed down to all its children and
			// cleared. The page table then redraws the changed page images of the chosen category
			// before they are read below.
			if (pc.redraw) {
				pc.setAllSubComponentsToRedraw();
				pc.redraw=false;
			}
			Builder.mainDialog.getPageTable().redrawAllChangedPageImages(category);
		}
		List<ProjectComponent> list = category.getSubComponents();
		int pagesCount = list.size();

		int duration = 3000;
                // Use the project's slide duration if set
                if(project.getPropertyValue("preview.SlideDuration") != null) {
                    // The property is divided by 1000 in integers before scaling, so 4500 gives 4
                    // × 600 = 2400 units, and any fraction of a second is dropped.
                    duration = project.getPropertyValueInt("preview.SlideDuration")/1000*VIDEOSCALE;
                }
                logger.debug(duration + " duration for each slide.");

		String path = project.projUtils.getProjectObjectFolder();

		transitionType = 0;
		String tranType = category.getTransitionType();
		if(tranType != null) {
			// Integer.parseInt throws NumberFormatException on a non-numeric value; later steps
			// treat any positive value as a dissolve.
			transitionType = Integer.parseInt(tranType);
		}

		/* the transition is going to show up between the two pages
		 * so we need to shorten each page to ensure     
		 * we have the right amount of time from transition-to-transition 
		 */
		if (transitionType != 0) {
			// The expression reduces to VIDEOSCALE, so each page loses one second. 3000 units (5
			// s) become 2400 (4 s), and with the one-second dissolve the pages still start 5 s
			// apart.
			duration -= (VIDEOSCALE * TRANSFRAMES) / TRANSFRAMES;	
		}
		// One step per page plus TRANSFRAMES per dissolve: 3 pages with transitions give 3 + 2 ×
		// 20 = 43.
		if (progressInterface!=null) 
			progressInterface.setCurrentMaximum(pagesCount+(transitionType > 0 ? ((pagesCount-1)*TRANSFRAMES) : 0));

		// The pages and the transition frames are written as pictures into a folder of the
		// project, and ffmpeg joins them, TRANSFRAMES frames a second, into the slideshow movie.
		File framesDir = new File(path, "movieframes");
		// Clearing the folder first keeps frames from an earlier build out of the new movie, since
		// ffmpeg reads the dissolve frames by a file name pattern.
		if (framesDir.exists()) FileUtils.deleteDirectoryStructure(framesDir);
		framesDir.mkdirs();
		String frameRate = Integer.toString(TRANSFRAMES);
		// A dissolve takes one second of the timeline, or nothing when there are no transitions.
		int transitionLength = (transitionType > 0 ? VIDEOSCALE : 0);
		ArrayList<String> cmdArray = new ArrayList<String>();
		// ffmpeg is run from the tools folder; each input below appends its options and -i to this
		// one command.
		cmdArray.add(Utility.getToolsDir().getAbsolutePath() + File.separator + ffmpeg); // program name
		StringBuffer videoStreams = new StringBuffer();
		StringBuffer audioFilter = new StringBuffer();
		// inputs counts every -i added, video and audio alike, so a stream label such as [3:v]
		// matches the input's position; audioPieces numbers the [aN] labels.
		int inputs = 0;
		int audioPieces = 0;

		// One shared canvas and graphics receive every dissolve frame. Each frame redraws the
		// whole current page first, so nothing from the previous frame remains.
		BufferedImage transImage = new BufferedImage(ProjectDefines.CanvasWidth, VIDEOSCALE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = transImage.createGraphics();

		// first page image
		Page page = (Page) list.get(0);
		String pName = page.getPropertyValue("pageimage");
		
		// render each page and the transition frames to the next one
		int index = 1;
		for (int i = 0; i < pagesCount && !bCanceled; ++i) {
			if (progressInterface!=null) {
				progressInterface.setCurrentLabel("Rendering Page " + (i+1));
				progressInterface.echoOutput("Rendering Page " + (i+1)+"\n");
				progressInterface.setCurrentValue(index++);
				// index has already been incremented, so with a maximum of 43 and buildPercent 50
				// the first page shows (2/43) × 50 = 2, capped at buildPercent.
				int currAll=(int)(((float)index/(float)progressInterface.getCurrentMaximum())*(float)buildPercent);
				progressInterface.setOverallValue(Math.min(currAll, buildPercent)); // never exceed buildPercent
			}
			page = (Page) list.get(i);
			pName = page.getPropertyValue("pageimage");
			BufferedImage pageFrame = getPageFrame(new File(path, pName));
			File frameFile = new File(framesDir, "page" + i + ".png");
			ImageIO.write(pageFrame, "png", frameFile);
			// -loop 1 repeats the single picture for -t seconds at TRANSFRAMES frames per second;
			// for example, 2400 units give "4.0" seconds.
			cmdArray.addAll(Arrays.asList("-loop", "1", "-framerate", frameRate,
					"-t", toSeconds(duration), "-i", frameFile.getAbsolutePath()));
			videoStreams.append("[" + inputs++ + ":v]");

                        // The last page has no next page, so it gets no dissolve.
                        if(transitionType > 0 && i < pagesCount-1) {
				Page nextPage = (Page) list.get(i+1);
				pName = nextPage.getPropertyValue("pageimage");
				BufferedImage nextFrame = getPageFrame(new File(path, pName));
				
				progressInterface.echoOutput("Rendering Transition to " + nextPage.getName()+"\n");

				for (int fade = 1; fade <= TRANSFRAMES && !bCanceled; ++fade) {
					// Opacity rises from 1/20 = 0.05 to 20/20 = 1, so the last frame shows the
					// next page fully; frame 5 is at 0.25.
					float progress = (float)fade/(float)TRANSFRAMES;
					// The next page dissolves in over the current one.
					g.drawImage(pageFrame, 0, 0, null);
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
					g.drawImage(nextFrame, 0, 0, null);
					// Resetting the composite makes the next frame's base drawing opaque again.
					g.setComposite(AlphaComposite.SrcOver);
				
					Shape clip = g.getClip();
					g.setClip(clip);
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try {
						// Each frame is encoded as PNG and written to the frames folder. A failure
						// is logged and ends the build.
						ImageIO.write(transImage, "png", bos);
						FileOutputStream out = new FileOutputStream(new File(framesDir,
								"trans" + i + "_" + String.format("%02d", fade) + ".png"));
						try {
							bos.writeTo(out);
						} finally {
							// The file stream is closed even when writing to it fails.
							out.close();
						}
					} catch(Exception e) {
						ErrorHandler.logError(e);
						throw e;
					}

					if (progressInterface!=null) {
						progressInterface.setCurrentLabel("Rendering Transition to "+nextPage.getName()); 
						progressInterface.setCurrentValue(index++);
						int currAll=(int)(((float)index/(float)progressInterface.getCurrentMaximum())*buildPercent);
						progressInterface.setOverallValue(Math.min(currAll, buildPercent));
					}

				}
				if (bCanceled) return;
				// The %02d pattern matches the two-digit names written above, trans0_01.png to
				// trans0_20.png for the first dissolve, read at 20 frames a second for one second.
				cmdArray.addAll(Arrays.asList("-framerate", frameRate, "-i",
						new File(framesDir, "trans" + i + "_%02d.png").getAbsolutePath()));
				videoStreams.append("[" + inputs++ + ":v]");
			}

                        if (bCanceled) return;

		}

		if (bCanceled) return;

		if (transitionType == 0) {
		}
                logger.debug("inserted media into video track");

		// look backwards for linked movies whose audio is muted
		for (int i = pagesCount - 1; i >= 0 && !bCanceled; --i) {
			page = (Page) list.get(i);
			if (page.countObjectsOfType(LinkObject.class) > 0) {
				List<PageObject> pObjs = page.getPageObjects();
				if (pObjs != null) {
					Iterator<PageObject> iter = pObjs.iterator();
					while (iter.hasNext() && !bCanceled) {
						PageObject obj = iter.next();
						if (LinkObject.class.isInstance(obj)) {
							int type = obj.getPropertyValueInt("type");
							if (type == 5 && obj.getPropertyValueBoolean("muteMovieAudio")) {
								obj.getPropertyValue("fileName");
							}
						}
					}
				}
			}
		}

        audioInLoc = 0;
        audioPriorSec = 0;

        // background sounds
        for (int i = 0; i < pagesCount && !bCanceled; ++i) {

                page = (Page) list.get(i);

                Page pageNext = null; 
                if(i == pagesCount-1) { pageNext = page; }
                else 	              { pageNext = (Page) list.get(i+1); }

                // The next page's backgroundSound property decides whether a piece is cut here,
                // except on the last page, which uses its own sound. When it is null, no piece is
                // added and audioInLoc stays put, so the following piece covers this stretch too.
                String sndName = pageNext.getPropertyValue("backgroundSound");

                if(i == pagesCount-1) { sndName = page.getBackgroundSound(); }
                if (sndName!=null) {

                        // The sound runs from where the last one ended to the end of this page and
                        // its transition: looped or played once, then silence.
                        int pageEnd = i * (duration + transitionLength) + duration
                                + (i < pagesCount-1 ? transitionLength : 0);
                        // With duration 2400, dissolves of 600 and 3 pages, page 0 ends at 3000
                        // and the last page at 2 × 3000 + 2400 = 8400. The piece runs from
                        // audioInLoc to that end.
                        String soundLength = toSeconds(pageEnd - audioInLoc);
                        boolean loop = page.getBackgroundSoundLoop();
                        String sound = page.getBackgroundSound();
                        // The piece plays this page's own sound; when the page has none, a silent
                        // piece of the same length fills the gap.
                        if (sound != null) {
                                File sndfile = new File(path, sound);

                                if (progressInterface!=null) {
                                        progressInterface.setCurrentLabel("Adding sound: " + page.getBackgroundSoundName()); 
                                        progressInterface.echoOutput("Adding sound: " + page.getBackgroundSoundName()+"\n");
                                }
                                File wavFile = new File(framesDir, "sound" + i + ".wav");
                                convertAudio(sndfile, wavFile);
                                // -stream_loop -1 repeats the input without end, and the atrim
                                // below bounds it.
                                if (loop) cmdArray.addAll(Arrays.asList("-stream_loop", "-1"));
                                cmdArray.addAll(Arrays.asList("-i", wavFile.getAbsolutePath()));
                                // Each piece is converted to the common format, padded with
                                // silence by apad, then cut by atrim to exactly its span, so a
                                // short sound played once is followed by silence.
                                audioFilter.append("[" + inputs++ + ":a]" + AUDIO_FORMAT
                                        + ",apad,atrim=duration=" + soundLength + "[a" + audioPieces++ + "];");
                        } else {
							logger.debug("No audio: " + audioInLoc + ", " + audioPriorSec + ", page: " + i);
                                audioFilter.append("anullsrc,"  + AUDIO_FORMAT
                                        + ",atrim=duration=" + soundLength + "[a" + audioPieces++ + "];");
                        }
                        audioInLoc = pageEnd;
                }

        }

        // look backwards for linked movies whose audio is not muted
		for (int i = pagesCount - 1; i >= 0 && !bCanceled; --i) {
                        page = (Page) list.get(i);
                        if (page.countObjectsOfType(LinkObject.class) > 0) {
                                List<PageObject> pObjs = page.getPageObjects();
                                if (pObjs != null) {
                                        Iterator<PageObject> iter = pObjs.iterator();
                                        while (iter.hasNext() && !bCanceled) {
                                                PageObject obj = iter.next();
                                                if (LinkObject.class.isInstance(obj)) {
                                                        int type = obj.getPropertyValueInt("type");
                                                        if (type == 5 && 
                                                        		!obj.getPropertyValueBoolean("muteMovieAudio")) {
                                                                String name = obj.getPropertyValue("fileName");
                                                                new File(path, name);
                                                        }
                                                }
                                        }
                                }
                        }
		}

		if (bCanceled) return;

		// insert the narrations
		for (int i = 0; i < pagesCount && !bCanceled; ++i) {
			page = (Page)list.get(i);

			String narrName = page.getPropertyValue("pageNarration");

			if (bCanceled) return;
		}

		if (bCanceled) return;

		if (bCanceled) return;

		if (progressInterface!=null) { 
			progressInterface.setCurrentMaximum(100);
			if (Utility.isMacOS()) { 
				progressInterface.setCurrentLabel("Saving slideshow..."); 
				progressInterface.echoOutput("Saving slideshow...");
				progressInterface.setOverallValue(buildPercent);
			} else { 
                            progressInterface.setCurrentLabel("Saving slideshow. This can take a long time. Please be patient..."); 
                            progressInterface.echoOutput("Saving slideshow. This can take a long time. Please be patient...");
                            progressInterface.setIndeterminate(true); 
			}	
		}
		
                qtProgress.allEndVal = flattenPercent;
                if(Utility.isMacOS()) { }
                if(bCanceled) return;

                // Total timeline in units: 3 pages of 2400 with two dissolves of 600 give 8400,
                // which is 14 seconds.
                int movieLength = pagesCount * duration + (pagesCount - 1) * transitionLength;
                // This must equal the number of video inputs added above, pages plus one dissolve
                // between each pair; for example, 5 for 3 pages.
                int videoInputs = pagesCount + (transitionType > 0 ? pagesCount - 1 : 0);
                // The video labels are chained into one concat, for example
                // [0:v][1:v][2:v][3:v][4:v]concat=n=5:v=1:a=0[v].
                StringBuffer filter = new StringBuffer(videoStreams + "concat=n=" + videoInputs + ":v=1:a=0[v]");
                if (audioPieces > 0) {
                        filter.append(";" + audioFilter);
                        for (int i = 0; i < audioPieces; ++i) filter.append("[a" + i + "]");
                        // The audio pieces are joined in order, and apad with whole_dur pads the
                        // result with silence to at least the movie's length.
                        filter.append("concat=n=" + audioPieces + ":v=0:a=1,apad=whole_dur=" + toSeconds(movieLength) + "[a]");
                }
                cmdArray.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[v]"));
                if (audioPieces > 0) cmdArray.addAll(Arrays.asList("-map", "[a]"));
                // QuickTime Animation keeps the pictures as they are until the export.
                File movieFile = new File(path, "slideshow.mov");
                // An old slideshow.mov is removed first, because ffmpeg asks before overwriting an
                // existing file unless it is given -y.
                if (movieFile.exists()) movieFile.delete();
                cmdArray.addAll(Arrays.asList("-c:v", "qtrle", "-c:a", "pcm_s16le", movieFile.getAbsolutePath()));
                // A non-zero exit code becomes an IOException below; a cancel during the run
                // returns without recording a movie.
                int result = ShellUtil.execCommand(cmdArray.toArray(new String[cmdArray.size()]),
                		new StringBuffer(), progressInterface, null, 0, false);
                if (bCanceled) return;
                if (result != 0) {
                        throw new IOException(ffmpeg + " could not save the slideshow (exit code " + result + ")");
                }
                finalMovieFile = movieFile;
                // Integer division drops any fraction: 8400 units give 14 seconds.
                totalSeconds = movieLength / VIDEOSCALE;

                progressInterface.echoOutput("Done.\n");

                if (progressInterface!=null) {
                  progressInterface.setCurrentLabel("Scouring movie files");
                  progressInterface.echoOutput("Scouring movie files...");
                  if(Utility.isWindowsOS()) {
                    progressInterface.setIndeterminate(false); 
                  }
                }
                // The frame pictures and converted sounds are removed once the movie is written.
                FileUtils.deleteDirectoryStructure(framesDir);
                framesDir.delete();

                if (progressInterface!=null) {
                    progressInterface.setOverallValue(flattenPercent);
                }
                progressInterface.echoOutput("Done.\n");
                logger.debug("Done building movie");
                progressInterface.echoOutput("Done building movie\n");

	}

	/**
	 * Exports the movie into the specified format.
	 * 
	 * @param file the source movie; nothing is exported if it does not exist.
	 * @param outPath Path to the file to save the exported file as.
	 * @param fType Type of the file to be exported.
	 * @param percent overall progress value to reach when done.
	 */
	public File exportMovie(File file, String outPath, 
		MovieWizardAction.MOVIE_TYPE fType,
		int percent) {
		// Null is also returned when no output path is given.
		if (!file.exists() || outPath==null) return null;

		try { Thread.sleep(100); } catch (InterruptedException ie) {}
             
		logger.debug("Export to type: " + fType + ", to: " + outPath);

		File mp4File =  null;
		String extension = ".mov";
		String settings = "Mpeg4Settings.vfp";
		String movieType = "MPEG4";
		// The ffmpeg options of each type: pictures at their size (made even, as the encoders
		// need), HD at 720 lines, web at 240, the iPod's H.264 baseline at 480, NTSC DV.
		String[] options = {"-c:v", "mpeg4", "-q:v", "3", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2"};

		if(fType == MovieWizardAction.MOVIE_TYPE.DV) {
			extension = ".dv";
			settings = "DVSettings.vfp";
			movieType = "DV";
			options = new String[] {"-target", "ntsc-dv", "-aspect", "4:3"};
		}else if(fType == MovieWizardAction.MOVIE_TYPE.HD) {
			settings = "HDSettings.vfp";
			movieType = "HD";
			// scale=-2:720 fixes the height and picks the width that keeps the aspect ratio,
			// rounded to an even number.
			options = new String[] {"-c:v", "libx264", "-vf", "scale=-2:720"};
		}else if(fType == MovieWizardAction.MOVIE_TYPE.WEB) {
			settings = "WebSettings.vfp";
			options = new String[] {"-c:v", "libx264", "-crf", "28", "-vf", "scale=-2:240", "-b:a", "96k"};
		}else if(fType == MovieWizardAction.MOVIE_TYPE.IPOD) {
			extension = ".mov";
			settings = "iPodSettings.vfp";
			movieType = "iPod Movie";
			options = new String[] {"-c:v", "libx264", "-profile:v", "baseline", "-level", "3.0",
					"-vf", "scale=-2:480"};
		}

		if (progressInterface!=null) progressInterface.setCurrentMaximum(100);	
		/* setup progress vars */
		qtProgress.allEndVal = percent;

		if(Utility.isMacOS()) {
			if (progressInterface!=null) {
				progressInterface.setCurrentLabel("Converting to " + movieType);
				progressInterface.echoOutput("Converting to " + movieType + "\n");
			}
		} else {
			if (progressInterface!=null) {
				progressInterface.setCurrentLabel("Preprocessing movie. This will take a long time. Please be patient..."); 
				progressInterface.echoOutput("Preprocessing movie. This will take a long time. Please be patient...");
				progressInterface.setCurrentValue(0);
				progressInterface.setIndeterminate(true); 
			}
		}

		// The encoder writes to a name built from the current time in the output's folder, and
		// that file is renamed to the output path at the end.
		String tempFile = Long.toString(System.currentTimeMillis()) + extension;
		File outFile = new File(outPath);
		mp4File = new File(outFile.getParentFile(), tempFile);
		// With the control key held, the method returns null before anything is encoded.
		boolean showUserDlg = Builder.mainDialog.isControlPressed();
		if (showUserDlg) {
			return null;
		}
		ArrayList<String> cmdArray = new ArrayList<String>();
		cmdArray.add(Utility.getToolsDir().getAbsolutePath() + File.separator + ffmpeg); // program name
		cmdArray.addAll(Arrays.asList("-i", file.getAbsolutePath()));
		cmdArray.addAll(Arrays.asList(options));
		// DV takes its formats from -target, so only the other types are given yuv420p pixels and
		// AAC sound.
		if (fType != MovieWizardAction.MOVIE_TYPE.DV)
			cmdArray.addAll(Arrays.asList("-pix_fmt", "yuv420p", "-c:a", "aac"));
		cmdArray.add(mp4File.getAbsolutePath());
		int result = ShellUtil.execCommand(cmdArray.toArray(new String[cmdArray.size()]),
				new StringBuffer(), progressInterface, null, 0, false);
		// On failure the temporary file is deleted and null is returned; no exception reaches the
		// caller.
		if (result != 0) {
			logger.error(ffmpeg + " could not export the " + movieType + " movie (exit code " + result + ")");
			mp4File.delete();
			return null;
		}
		if(Utility.isWindowsOS() && progressInterface!=null) {
			progressInterface.setIndeterminate(false); 
		}
		progressInterface.echoOutput("Done.\n");

		// When the rename fails, the file under its temporary name is returned instead, so callers
		// should use the returned file rather than outPath.
		if (mp4File.renameTo(outFile)) {
			return outFile;
		}
		return mp4File;

	}
	/**
	 * called by cancel dialog when cancel-clicked
	 */
	@Override
	public void cancelRequest(CancelEvent ce) {
		// This only sets the flag; the build stops at its next check.
		bCanceled = true;
	}

	/**
	 * The page's picture drawn at the movie's size.
	 */
	private BufferedImage getPageFrame(File pageImage) throws IOException {
		// Every frame is CanvasWidth by 600 pixels, RGB without alpha, and the page picture is
		// stretched to fill it with bilinear filtering whatever its own size.
		BufferedImage frame = new BufferedImage(ProjectDefines.CanvasWidth, VIDEOSCALE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(ImageIO.read(pageImage), 0, 0, ProjectDefines.CanvasWidth, VIDEOSCALE, null);
		g.dispose();
		return frame;
	}

	/**
	 * A time in VIDEOSCALE units as ffmpeg's seconds.
	 */
	private String toSeconds(int units) {
		// 2400 units give "4.0" and 900 give "1.5".
		return Float.toString((float)units / VIDEOSCALE);
	}

	private int convertAudio(File inFile, File outFile) throws UnsupportedAudioFileException
	{
		// An old output file is removed first, since ffmpeg asks before overwriting unless it is
		// given -y.
		if(outFile.exists()) {
			outFile.delete();
		}

		ArrayList<String> cmdArray = new ArrayList<String>();

		// ffmpeg picks the output format from the output file's extension, which is .wav as called
		// from the build.
		cmdArray.add(Utility.getToolsDir().getAbsolutePath() + File.separator + ffmpeg); // program name
		cmdArray.add("-i"); // input flag
		cmdArray.add(inFile.getAbsolutePath()); // input file
		cmdArray.add(outFile.getAbsolutePath()); // output file

		StringBuffer output = new StringBuffer();
		int result = ShellUtil.execCommand(
			cmdArray.toArray(new String[cmdArray.size()]),
			output,
			progressInterface,
			null,
			0,
			false);

		// With no captured output, the exit code is returned as is. Otherwise each line is checked
		// for two ffmpeg error endings, which become UnsupportedAudioFileException.
		if(output == null || output.length() <= 0) { return result; }

		BufferedReader reader = new BufferedReader(new StringReader(output.toString()));
		String line = null;
		try {

			while ( (line = reader.readLine()) != null) {
				if(line.endsWith("could not find codec parameters")) {
					throw new UnsupportedAudioFileException(inFile.getAbsolutePath() + " contains an unsupported audio stream.");
				} else if(line.endsWith("Unknown format")) {
					throw new UnsupportedAudioFileException(inFile.getAbsolutePath() + " contains an unknown audio format.");
				}
			}

		} catch (IOException ex) {
			ErrorHandler.logError(ex);
		}

		return result;
	}

	/**
	 * Runs bbdmux on the file and returns the id of its audio stream.
	 */
	private String getMuxedAudioStreamID(File file) throws UnsupportedAudioFileException
	{
		String id = null;

		String[] cmdArray = new String[2];

		cmdArray[0] = Utility.getToolsDir().getAbsolutePath() + File.separator + bbdmux; // program name
		cmdArray[1] = file.getAbsolutePath(); // input file

		StringBuffer output = new StringBuffer();
		ShellUtil.execCommand(cmdArray, output, null, null, 0, false);

		if(output != null && output.length() > 0) {
			BufferedReader reader = new BufferedReader(new StringReader(output.toString()));
			String line = null;
			try {

				while ( (line = reader.readLine()) != null) {
					// The fourth space-separated word of a line that starts with Found and
					// mentions Audio Stream is taken as the id; a later matching line replaces an
					// earlier one.
					if(line.startsWith("Found") && line.contains("Audio Stream")) {
						String[] split = line.split(" ");
						id = split[3].trim();
					}
				}

				reader.close();

			} catch (IOException ex) {
				logger.error(ex);
			}
		}

		// No matching line means no id, which is reported as UnsupportedAudioFileException.
		if(id == null) {
			throw new UnsupportedAudioFileException("Unable to locate audio stream id in " + file.getAbsolutePath());
		}

		return id;
	}

	/**
	 * Extracts the given audio stream from the muxed file with bbdmux.
	 */
	private int demuxAudioStream(File muxedFile, String streamID, File audioOutFile)
	{
		if(audioOutFile.exists()) {
			audioOutFile.delete();
		}

		String[] cmdArray = new String[4];

		cmdArray[0] = Utility.getToolsDir().getAbsolutePath() + File.separator + bbdmux; // program name
		cmdArray[1] = muxedFile.getAbsolutePath(); // input file
		cmdArray[2] = streamID; // audio stream id
		cmdArray[3] = audioOutFile.getAbsolutePath(); // output file

		StringBuffer output = new StringBuffer();
		// The exit code of bbdmux is returned; its captured output is not examined.
		return ShellUtil.execCommand(cmdArray, output, null, null, 0, false);
	}

	private class QTProgress {
		private int allStartVal = 0;
		protected int allEndVal = 0;
	}

}
