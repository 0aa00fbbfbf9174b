package com.gallarel.printing;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.qoppa.pdf.PDFException;
import com.qoppa.pdf.PrintSettings;
import com.qoppa.pdfPrint.PDFPrint;
import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.PageSelectionPanel;
import com.gallarel.dlog.PrinterSelectionDialog;
import com.gallarel.dlog.ProgressDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.geometry.Dimension2D;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.RenderException;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AlterPrintAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.util.CursorUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * This class performs the work of printing the jpeg images
 * on the canvas.
 */
public class PrintWorker extends SwingWorkerVariant {
    static Logger logger = Logger.getLogger( PrintWorker.class );

    // Minimum default print margin in points
    private static final double DEFAULT_MIN_PRINT_MARGIN = 40.32;
    /**
     * This is the fallback convertToFloat returns when the built string does not parse.
     */
    public static final Float ZERO = new Float(0.0f);

    private boolean previewMode = false;
    private boolean useExistingPDF = false;
    private MainDialog app;
    private ProjectCanvas canvas;
    /**
     * Settings are read by key with unchecked casts: Integer for resolution, imagesPerRow,
     * imagesPerPage, numRows and lastRowCount; Float for margins, spacing and compression; Boolean
     * for the layout, crop and span flags; and float[] {width, height} in inches for imageSize. A
     * missing key fails when it is read.
     */
    private Map<String, Object> settings; // processor settings
    private int pagesProcessed = 0;
    private Document pdfDocument; // for storing printed document
    private PdfWriter pdfWriter; // also for storing printed document
    private File pdfTempFile; // maintained for preview so that don't need to recreate
    private ProgressDialog printMonitorDialog;
    private static boolean newProject = false;
    private boolean bOkToPrint = false;
    /**
     * These are static, so every worker and dialog shares one job and page format.
     */
    private static PrinterJob printJob;
    private static PageFormat pageFormat;
    private BufferedImage picContainerPage;
    private Graphics2D picContainerGraphics;
    @InjectedResource(key = "Header_printer") private ImageIcon printerIcon;

    /**
     * Constructor
     *
     * @param pComponent Parent component 
     * @param pSettings Map of settings
     * @param pPreviewMode true for preview mode, false for printing
     */
    public PrintWorker( Component pComponent, Map<String, Object> pSettings, boolean pPreviewMode ) {
        super( pComponent );
        previewMode = pPreviewMode;
        settings = pSettings;
        // Without a main dialog bOkToPrint stays false, and doNonUILogic renders nothing.
        if( Builder.mainDialog != null ) {
            app = Builder.mainDialog;
            canvas = app.getCanvas();
            bOkToPrint = true;
        }
        injectResources();
    }

    private void injectResources() {
        ResourceInjector.get( "images" ).inject( this );
    }

    /**
     * Helper method to convert our page format to a Rectangle format
     *
     * @return  a Rectangle with size of page format, offsets set to 0
     */
    public Rectangle calculatePdfSize() {
        // The page format's width and height already reflect orientation, so landscape gives a
        // wider rectangle.
        Rectangle pageRect = new Rectangle( 0f, 0f, ( float )pageFormat.getWidth(), ( float )pageFormat.getHeight() );
        logger.debug( "Pdf page size: " + pageRect );
        return pageRect;
    }


    /**
     * Get handle to printjob
     *
     * @return a PrinterJob object
     */
    public static PrinterJob getPrintJob() {
        // This initializes lazily and refreshes the job name on each call.
        initPrintService();
        return printJob;
    }

    /**
     * Get handle to pageformat
     *
     * @return a PageFormat object
     */
    public static PageFormat getPageFormat() {
        initPrintService();
        return pageFormat;
    }

    /**
     * Allow for setting the page format externally
     *
     * @param pPageFormat - PageFormat
     */
    public static void setPageFormat( PageFormat pPageFormat ) {
        pageFormat = pPageFormat;
    }

    /**
     * Initialize printing service for Java
     */
    public static void initPrintService() {
        // init printJob if it hasn't been init'd before, or if it's new project
        if( newProject || printJob == null ) {
            printJob = PrinterJob.getPrinterJob();

            // set default page layout
            pageFormat = printJob.defaultPage();

            // The printer's default imageable area is replaced by an equal margin on all sides.
            // Example: 612 x 792 paper gives a 531.36 x 711.36 area at 40.32, 40.32.
            if( FeatureMap.getInstance().get( "UseMinDefaultPrintMargins" )) {
                Paper paper = pageFormat.getPaper();
                double iw = paper.getWidth() - (DEFAULT_MIN_PRINT_MARGIN * 2);
                double ih = paper.getHeight() - (DEFAULT_MIN_PRINT_MARGIN * 2);
                paper.setImageableArea( DEFAULT_MIN_PRINT_MARGIN, DEFAULT_MIN_PRINT_MARGIN, iw, ih );
                pageFormat.setPaper( paper );
            }

            // customize paper and orientation
            initPageFormat( pageFormat );

            try {
                // retrieve the last used printer name from project
                String printerName= null;
                if( Builder.mainDialog != null ) {
                    printerName = Builder.mainDialog.getCommander().project.getPropertyValue( "printerName" );
                }

                // assign the printer to the job
                if( printerName != null ) {
                    PrintService[] printServices = PrinterJob.lookupPrintServices();
                    for( PrintService printer : printServices ) {
                        if( printer.getName().compareTo( printerName ) == 0 ) {
                            printJob.setPrintService( printer );

                            // validate the page format for the chosen printer
                            pageFormat = printJob.validatePage( pageFormat );
                            break;
                        }
                    }
                }
            } catch( PrinterException ex ) {
                ErrorHandler.logError( ex );
            }

            // The flag is cleared only after a full rebuild, so later calls reuse the job.
            newProject = false;
        }

        // Set dialog title
        String albumName = FileUtils.getFileNameExtensionRemoved( Builder.mainDialog.getCommander().projectFile.getName());
        // A name that still ends with the bundle extension after one strip is stripped once more.
        if( albumName.endsWith( Res.get( "supported.bundle_ext" ))) {   // NON-NLS
            albumName = FileUtils.getFileNameExtensionRemoved( albumName );
        }
        printJob.setJobName( Res.get( "AppName" ) + " - " + albumName ); // NON-NLS
    }

    /**
     * Customize paper and orientation
     *
     * @param pPageFormat PageFormat object to init
     */
    private static void initPageFormat( PageFormat pPageFormat ) {
        AppCommander commander = Builder.mainDialog.getCommander();
        Project project = commander.project;
        Paper paper = pPageFormat.getPaper();

        // retrieve the last orientation used
        if( project.getPropertyValue( "printOrientation" ) != null ) {
            int orientation = project.getPropertyValueInt( "printOrientation" );
            if( pPageFormat.getOrientation() != orientation ) {
                pPageFormat.setOrientation( orientation );
            }
        }
        else {  // default from the project definition
            // Only a project orientation of 0 switches to landscape; any other value keeps the
            // default.
            if( ProjectDefines.getOrientation() == ProjectDefines.LANDSCAPE ) {
                pPageFormat.setOrientation( PageFormat.LANDSCAPE );
            }
        }

        // set size of page paper
        double w;
        // Stored values must parse as doubles, or NumberFormatException leaves initPageFormat.
        String paperWidth = project.getPropertyValue( "paperWidth" );
        if( paperWidth != null ) {
            w = Double.parseDouble( paperWidth );
        }
        else {
            w = paper.getWidth();
        }
        double h;
        String paperHeight = project.getPropertyValue( "paperHeight" );
        if( paperHeight != null ) {
            h = Double.parseDouble( paperHeight );
        }
        else {
            h = paper.getHeight();
        }

        // set printable area offsets on Paper
        double pX;
        String printableX = project.getPropertyValue( "printableX" );
        if( printableX != null ) {
            pX = Double.parseDouble( printableX );
        }
        else {
            pX = paper.getImageableX();
        }
        double pY;
        String printableY = project.getPropertyValue( "printableY" );
        if( printableY != null ) {
            pY = Double.parseDouble( printableY );
        }
        else {
            pY = paper.getImageableY();
        }

        // set printable area size on Paper
        double pW;
        String printableW = project.getPropertyValue( "printableWidth" );
        if( printableW != null ) {
            pW = Double.parseDouble( printableW );
        }
        else {
            pW = paper.getImageableWidth();
        }
        double pH;
        String printableH = project.getPropertyValue( "printableHeight" );
        if( printableH != null ) {
            pH = Double.parseDouble( printableH );
        }
        else {
            pH = paper.getImageableHeight();
        }

        // paper size smaller than the printable area is taken to be in inches
        if( w < pW ) {
            w *= 72.0;
        }
        if( h < pH ) {
            h *= 72.0;
        }

        // and set it up
        paper.setSize( w, h );
        paper.setImageableArea( pX, pY, pW, pH );
        pPageFormat.setPaper( paper );
        if( logger.isDebugEnabled() ) {
            logger.debug( "Paper width: " + paper.getWidth() ); // NON-NLS
            logger.debug( "Paper height: " + paper.getHeight() ); // NON-NLS
            logger.debug( "Paper imageable x: " + paper.getImageableX() ); // NON-NLS
            logger.debug( "Paper imageable y: " + paper.getImageableY() ); // NON-NLS
            logger.debug( "Paper imageable width: " + paper.getImageableWidth() ); // NON-NLS
            logger.debug( "Paper imageable height: " + paper.getImageableHeight() ); // NON-NLS
            logger.debug( "Paper orientation: " + pPageFormat.getOrientation() ); // NON-NLS
        }
    }

    /**
     * Save the current print properties out to the project. Don't need
     * to call this method after pageSetup or vistaPrinterSetup methods because
     * they make this call.
     */
    public static void savePrintProperties() {
        AppCommander commander = Builder.mainDialog.getCommander();
        Project project = commander.project;

        // Save printer name
        PrintService service = printJob.getPrintService();
        if( service != null ) {
           project.setPropertyValue( "printerName", service.getName());
        }

        // Save orientation
        project.setPropertyValueInt( "printOrientation", pageFormat.getOrientation());

        // Save paper size and imageable area in Paper - these are measured in pixels
        Paper paper = pageFormat.getPaper();
        project.setPropertyValueDouble( "paperWidth", paper.getWidth()); // NON-NLS
        project.setPropertyValueDouble( "paperHeight", paper.getHeight()); // NON-NLS
        project.setPropertyValueDouble( "printableX", paper.getImageableX()); // NON-NLS
        project.setPropertyValueDouble( "printableY", paper.getImageableY()); // NON-NLS
        project.setPropertyValueDouble( "printableWidth", paper.getImageableWidth()); // NON-NLS
        project.setPropertyValueDouble( "printableHeight", paper.getImageableHeight()); // NON-NLS

        // Save the project right away unless it has unsaved changes
        if( !commander.projectDirty ) {
            SaveAlbumAction action = ( SaveAlbumAction )ActionFactory.getAction( SaveAlbumAction.class );
            action.doAction();
        }
    }

    /**
     * Launches page setup dialog.
     *
     * @return true if user made a change
     */
    public static boolean pageSetup() {
        if( newProject || printJob == null ) {
            initPrintService();
        }

        // if user updates value, then validate it and keep it
        PageFormat newPage = printJob.pageDialog( pageFormat );
        // pageDialog returns the same object when the user cancels, so an identity check separates
        // a cancel from a change.
        if( newPage != pageFormat ) {
            newPage = printJob.validatePage( newPage );
            pageFormat = newPage;
            
            // Save print properties
            savePrintProperties();
            return true;
        }

        return false;
    }

    /**
     * Launches printer setup dialog.
     *
     * @param owner - a JDialog (if appropriate) - if null, then the parent
     * frame is used as owner.
     */
    public static void vistaPrinterSetup( JDialog owner ) {
        if( newProject || printJob == null ) {
            initPrintService();
        }

        PrinterSelectionDialog dialog;
        if( owner == null ) {
            dialog = new PrinterSelectionDialog( Builder.mainDialog.getFrame(), true );
        }
        else {
            dialog = new PrinterSelectionDialog( owner, true );
        }
        // With a null owner the dialog is centered on the screen.
        dialog.setLocationRelativeTo( owner );
        dialog.setPrintService( printJob.getPrintService());
        dialog.setVisible( true );
        if( dialog.OPTION == JOptionPane.OK_OPTION ) {
            PrintService printer = dialog.getPrintService();
            // Only a different printer triggers re-validation and a save. A cancel, no printer or
            // the same printer leaves everything untouched.
            if( printer != null && !printer.equals( printJob.getPrintService())) {

                // update printer
                try {
                    printJob.setPrintService( printer );
                    pageFormat = printJob.validatePage( pageFormat );

                    // Save print properties
                    savePrintProperties();
                }
                catch( PrinterException ex ) {
                    ErrorHandler.logError( ex );
                }
            }
        }
        dialog.dispose();
    }

    /**
     * A new project was loaded and so the printer job needs to be re-init'd
     *
     * @param pNewProject true if project is new
     */
    public static void setNewProject( boolean pNewProject ) {
        newProject = pNewProject;
    }

    /**
     * Convert print area from printable pixels to MediaPrintableArea format.
     *
     * @param borderless - if true, return area for borderless
     * @return a MediaPrintableArea
     */
    public static MediaPrintableArea getPrintableArea( boolean borderless ) {
        MediaPrintableArea ma;
        Paper paper = pageFormat.getPaper();
        if( !borderless ) {
            // Example: an imageable area of 36, 36, 540, 720 points becomes 0.5, 0.5, 7.5 and 10
            // inches. Borderless uses the whole sheet from 0, 0.
            ma = new MediaPrintableArea(
                    convertToInches(( float )paper.getImageableX()),
                    convertToInches(( float )paper.getImageableY()),
                    convertToInches( ( float )paper.getImageableWidth()),
                    convertToInches( ( float )paper.getImageableHeight()),
                    Size2DSyntax.INCH
            );
        }
        else {
            ma = new MediaPrintableArea(
                    0, 0,
                    convertToInches(( float )paper.getWidth()),
                    convertToInches(( float )paper.getHeight()),
                    Size2DSyntax.INCH
            );
        }

        if( logger.isDebugEnabled() ) {
            logger.debug( "Printable area " + ma.toString( Size2DSyntax.INCH, "in." ));
        }
        return ma;
    }

    /**
     * Determine what media size should be used.
     *
     * @return a MediaSize object containing the MediaSizeName
     */
    public static MediaSize getSelectedMediaSize() {

        // Paper sizes are in points, media lookup is in inches
        Paper paper = pageFormat.getPaper();
        float width = convertToInches(( float )paper.getWidth());
        float height = convertToInches(( float )paper.getHeight());
        logger.debug( "Paper width: " + ( float )pageFormat.getPaper().getWidth() + " height: " + ( float )pageFormat.getPaper().getHeight() );
        // Example: 612 x 792 points becomes 8.5 x 11 inches before the lookup. The method returns
        // null when no standard size matches.
        MediaSizeName name = MediaSize.findMedia( width, height, Size2DSyntax.INCH );

        // and return null if can't find media size
        return name != null ? MediaSize.getMediaSizeForName( name ) : null;
    }

    /**
     * Convert inches to pixels.
     *
     * @param val - measurement in inches
     * @return  pixels
     */
    public static float convertToPixels( float val ) {
        // 72 units per inch matches both Paper and PDF points.
        return val * 72f;
    }

    /**
     * Convert pixels to inches
     *
     * @param val - measurement in pixels (1/72nds)
     * @return  inches
     */
    public static float convertToInches( float val ) {
        return val / 72f;
    }

    /**
     * Convert an Integer that stores thousandths of a unit to a Float.
     * <p/>
     * e.g., this converts 720 to 0.720
     *
     * @param val  - Integer value
     *
     * @return a Float number, or ZERO if the value can't be converted
     */
    public static Float convertToFloat( Integer val ) {

        // whole part is integer divide by 1000
        String whole = String.valueOf( val.intValue() / 1000 );
        // remainder part is the remainder
        int rem = val.intValue() % 1000;
        String fraction = String.valueOf( rem );

        // need to pad the fraction with zeros
        if( rem < 10 ) {
            fraction = "00".concat( fraction ); // NON-NLS
        }
        else if( rem < 100 ) {
            fraction = "0".concat( fraction ); // NON-NLS
        }
        String num = whole + "." + fraction;  // NON-NLS

        if( logger.isDebugEnabled() ) {
            logger.debug( "Converting " + val + " to float " + num ); // NON-NLS
        }
        Float f;

        // and return the Float - guard against malformed number
        try {
            f = Float.valueOf( num );
        } catch( NumberFormatException nfe ) {
            f = ZERO;
        }
        return f;
    }

    /**
     * Convert a float to an Integer
     *
     * @param val - float value
     * @return an Integer
     * @see #convertToFloat
     */
    public static Integer convertToInteger( float val ) {
        // This is the inverse of convertToFloat with rounding: 0.7204f becomes 720.
        Integer num = new Integer( Math.round( val * 1000 ));

        if( logger.isDebugEnabled() ) {
            logger.debug( "Converting float " + val + " to Integer " + num ); // NON-NLS
        }
        return num;
    }

    /**
     * Get the left shift of the images in a row.
     *
     * @param paperRect page format rectangle
     * @return x value
     */
    private float getXShift( Rectangle paperRect ) {
        // This must only be called while pdfDocument is open, since it reads the document margin.
        int imagesPerRow = ( Integer )settings.get( "imagesPerRow" );
        logger.debug( "Images per row: " + imagesPerRow ); // NON-NLS
        float[] iSize = ( float[] )settings.get( "imageSize" );
        logger.debug( "image width " + iSize[0] ); // NON-NLS
        float rowWidth = convertToPixels( iSize[0] ) * imagesPerRow
                + convertToPixels(( Float )settings.get( "horizontalSpace" ) * ( imagesPerRow - 1 ));
        logger.debug( "row width " + rowWidth ); // NON-NLS
        // Example: three 2-inch images with 0.25-inch spacing make a 468-point row, leaving 72
        // points on each side of 612-point paper. The document's left margin is subtracted because
        // x already starts there.
        float xShift = ( paperRect.getWidth() - rowWidth ) / 2f
                - pdfDocument.leftMargin();
        logger.debug( "x shift for row " + xShift ); // NON-NLS
        return xShift;
    }

    /**
     * Get the y shift of the entire page.
     *
     * @param paperRect page format rectangle
     * @return y value
     */
    private float getYShift( Rectangle paperRect ) {
        int numRows = ( Integer )settings.get( "numRows" );
        logger.debug( "Number of rows: " + numRows ); // NON-NLS
        float[] iSize = ( float[] )settings.get( "imageSize" );
        logger.debug( "image height " + iSize[1] ); // NON-NLS
        float rowHeight = convertToPixels( iSize[1] ) * numRows
                + convertToPixels(( Float )settings.get( "verticalSpace" ) * ( numRows - 1 ));
        logger.debug( "row height " + rowHeight ); // NON-NLS
        // Example: two 2.5-inch rows with 0.5 inch between them make 396 points, leaving 198 above
        // and below on 792-point paper, minus the document's top margin.
        float yShift = ( paperRect.getHeight() - rowHeight ) / 2f
                - pdfDocument.topMargin();
        logger.debug( "y shift " + yShift ); // NON-NLS
        return yShift;
    }
    /**
     * Perform the non UI aspects of the printing operation here.
     *
     * @throws RuntimeException - to be handled elsewhere
     */
    protected void doNonUILogic() throws RuntimeException {

        if( useExistingPDF ) {
            try {
                printPdf( pdfTempFile );
            } catch( Throwable t ) {
                ErrorHandler.handleError(
                        Res.get( "PrintWizardDialog.UnableToSendPDF" ) + pdfTempFile.getAbsolutePath() // NON-NLS
                                + Res.get( "PrintWizardDialog.PrintJobFailed" ) + t.getMessage()); // NON-NLS
            }
        }
        else {
            pagesProcessed = 0;

            // only print when the main dialog is available
            if( bOkToPrint ) {
                logger.debug( "Creating print progress dialog..." ); // NON-NLS

                // Setup album name
                String albumName = FileUtils.getFileNameExtensionRemoved( app.getCommander().projectFile.getName());
                if( albumName.endsWith( Res.get( "supported.bundle_ext" ))) {   // NON-NLS
                    albumName = FileUtils.getFileNameExtensionRemoved( albumName );
                }

                // Create title of dialog using album or project name
                String title = Res.format( "PrintWizardDialog.Rendering", Res.get( "Common.Project" ) + " - " + albumName );

                new DialogHeaderPanel(
                        title,
                        Res.get( "PrintWizardDialog.LengthyProcessBePatient" ), // NON-NLS
                        printerIcon
                );

                printMonitorDialog = new ProgressDialog( app.getFrame(), title, null, true );
                printMonitorDialog.setResizable( false );

                // if they click cancel, destroy the print process
                printMonitorDialog.addCancelListener( new CancelListener() {
                    // Cancel destroys the process the dialog tracks, if there is one. The render
                    // loops also poll isCanceled() separately.
                    public void cancelRequest( CancelEvent pEvent ) {
                        Process p = printMonitorDialog.getProcess();
                        if( p != null ) {
                            p.destroy();
                        }
                    }
                });
                // The dialog is queued onto the Swing event thread, and rendering below continues
                // without waiting for it to appear.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        printMonitorDialog.setVisible( true );
                    }
                });

                // clear out any current undo edits
                app.getUndoManager().discardAllEdits();
                app.refreshUndoRedo();
                canvas.setSelectedObject( null );

                // update toolbars for the cleared selection
                app.setToolbarsForSelection();

                printMonitorDialog.setCurrentLabel(
                        Res.format( "PrintWizardDialog.Preparing", // NON-NLS
                                Res.get( "Common.project" ), Res.get( "PrintWizardDialog.PagesToRender" )),
                                Res.get( "PrintWizardDialog.RenderStr" )
                );

                // Do we have a special page set for printing?
                int[] pageOrder = null; // by default
                // When present, pageOrder replaces the selection panel's pages entirely.
                // pageSelectionPanel is still needed below for the flip and mirror lookups.
                Object obj = settings.get( "pageOrder" );
                if( obj != null ) {
                    pageOrder = (int[])obj;
                }

                // Retrieve list of pages from selection panel
                int objCount = 0; // total object count over all pages
                PageSelectionPanel pageSelectionPanel = ( PageSelectionPanel )settings.get( "pageSelectionPanel" );// NON-NLS

                // determine actual pages to print
                int[] pageNumbers = ( pageOrder == null )
                        ? pageSelectionPanel.getSelectedPageNumbers() // Get them based on page selection
                        : pageOrder;  // Getting them based on special order of pages

                logger.debug( "Number of selected pages " + pageNumbers.length ); // NON-NLS
                // This first pass only counts page objects, so the progress maximum is known
                // before any rendering starts.
                for( int i = 0; i < pageNumbers.length; i++ ) {

                    // show which page is being rendered so they know it's still alive
                    printMonitorDialog.setCurrentLabel( Res.format(
                            "PrintWizardDialog.PreparingPage", new Object[]{ Integer.valueOf( pageNumbers[i] )} ), // NON-NLS
                            Res.get( "PrintWizardDialog.RenderStr" )
                    );

                    // determine object count on page
                    Page page = canvas.getSlideShowPage( pageNumbers[i] - 1 );
                    List<PageObject> objList = page.getPageObjects();
                    objCount += objList.size();
                }
                logger.debug( "Total object count: " + objCount ); // NON-NLS
                printMonitorDialog.setCurrentMaximum( objCount );
                printMonitorDialog.setOverallMaximum( pageNumbers.length );

                // resolution forms the basis of the entire layout we determine
                // it's assumed that all values have been normalized for the resolution

                float[] imageSize = ( ( float[] )settings.get( "imageSize" ) ).clone();
                int resolution = ( Integer )settings.get( "resolution" );
                if( logger.isDebugEnabled() ) {
                    logger.debug( "Image size: " + imageSize[0] + " height: " + imageSize[1] + ", Resolution: " + resolution );
                }
                // scale the image size to the print resolution
                imageSize[0] = imageSize[0] * resolution; // in resolution
                imageSize[1] = imageSize[1] * resolution; // in resolution

                if( logger.isDebugEnabled() ) {
                    logger.debug( "Image area width: " + imageSize[0] + " height: " + imageSize[1] );
                }

                // page image size is in pixels at specified resolution
                Dimension2D.Double pageImageSize = getPageImageSize( imageSize );
                logger.debug( "Page image width: " + pageImageSize.getWidth() ); // NON-NLS
                logger.debug( "Page image height: " + pageImageSize.getHeight() ); // NON-NLS
                int numImagesPerPage = ( Integer )settings.get( "imagesPerPage" );

                // determine how many pages will be rendered - pages != permanent slideshow pages
                int containerPagesToPrint = ( int )Math.ceil( pageNumbers.length / ( float )numImagesPerPage );
                logger.debug( "Total printed pages: " + containerPagesToPrint ); // NON-NLS

                // Size pdf doc, etc.
                Rectangle paperRect = calculatePdfSize();
                float left = convertToPixels(( Float )settings.get( "marginLeft" ));
                float right = convertToPixels(( Float )settings.get( "marginRight" ));
                float top = convertToPixels(( Float )settings.get( "marginTop" ));
                float bottom = convertToPixels(( Float )settings.get( "marginBottom" ));
                pdfDocument = new Document( paperRect, left, right, top, bottom );
                // The temporary PDF is kept in pdfTempFile after printing, so a run with
                // useExistingPDF set can print it again without rendering.
                pdfTempFile = new File( FileUtils.generateFilename( FileUtils.getTempDir(), ".pdf" )); // NON-NLS
                pdfTempFile.deleteOnExit();
                try {
                    pdfWriter = PdfWriter.getInstance( pdfDocument, new FileOutputStream( pdfTempFile ));// NON-NLS
                } catch( Throwable t ) {
                    ErrorHandler.handleError( t, Res.get( "PrintWizardDialog.UnableToPrint" ) ); // NON-NLS
                    return;
                }
                // The document must be open before processPage adds the first image.
                pdfDocument.open();

                int imagesPerRow = ( Integer )settings.get( "imagesPerRow" );
                logger.debug( "Images per row: " + imagesPerRow ); // NON-NLS

                // handle x-shift for last row
                float xShiftLastRow = 0f;
                // The last row gets its own centering shift only when it is short and the layout
                // is centered or horizontal. Example: one 2-inch image on 612-point paper gives
                // (612 - 144) / 2 = 234 points.
                if( ( ( Integer )settings.get( "lastRowCount" )).intValue() < imagesPerRow
                                && ( ( Boolean )settings.get( "layoutCentered" )
                                    || ( ( Boolean )settings.get( "layoutHorizontal" ) ) ) ) {
                    int lastRowCount = ( Integer )settings.get( "lastRowCount" );
                    float[] iSize = ( float[] )settings.get( "imageSize" );
                    logger.debug( "image width " + iSize[0] ); // NON-NLS
                    float lastRowWidth =  convertToPixels( iSize[0] ) * lastRowCount
                            + convertToPixels(( Float )settings.get( "horizontalSpace" ) * ( lastRowCount - 1 ));
                    logger.debug( "last row width " + lastRowWidth ); // NON-NLS
                    xShiftLastRow = ( paperRect.getWidth() - lastRowWidth ) / 2f;
                }
                logger.debug( "x shift for last row " + xShiftLastRow ); // NON-NLS

                // for each page to be rendered...
                int pageIndexStart, pageIndexEnd;
                for( int i = 0; i < containerPagesToPrint; i++ ) {

                    // If they cancel via the cancel button the dialog, get out
                    if( printMonitorDialog.isCanceled() ) {
                        break;
                    }

                    // Set beginning and ending image per page
                    pageIndexStart = i * numImagesPerPage;
                    pageIndexEnd = pageIndexStart + numImagesPerPage;

                    // for each image on page
                    int p;
                    for( p = pageIndexStart; p < pageIndexEnd && p < pageNumbers.length && pdfDocument != null; p++ ) {

                        // If they cancel via the cancel button the dialog, get out
                        if( printMonitorDialog.isCanceled() ) {
                            break;
                        }

                        BufferedImage pageImage;
                        Graphics2D pageGraphics;
                        double imageWidth = pageImageSize.getWidth(); // Assume no crop & no span (i.e., native res)
                        double imageHeight = pageImageSize.getHeight();

                        // If spanning or cropping, recreate the pageimage at print resolution
                        if( ( ( Boolean )settings.get( "isSpanning" ) ) || ( ( Boolean )settings.get( "isCropped" ) ) ) {
                            // Spanning and cropping render at the project's maximum print size,
                            // read as pixels at 300 dpi and rescaled to the print resolution.
                            // Example: a 3000-pixel width becomes 1500 at 150 dpi.
                            Dimension maxSize = ProjectDefines.getMaxPrintSize();
                            imageWidth = ( ( maxSize.width / 300d ) * resolution );
                            imageHeight = ( ( maxSize.height / 300d ) * resolution );
                        }

                        // The page image is rounded to whole pixels, and every getSubimage below
                        // must stay within these rounded bounds.
                        pageImage = new BufferedImage( Math.round(( float )imageWidth ), Math.round(( float )imageHeight ), BufferedImage.TYPE_INT_RGB );
                        pageGraphics = pageImage.createGraphics();

                        // set the background
                        pageGraphics.setColor( Color.WHITE );
                        pageGraphics.fillRect( 0, 0, Math.round(( float )imageWidth ), Math.round(( float )imageHeight ) );
                        pageGraphics.setClip( 0, 0, Math.round(( float )imageWidth ), Math.round(( float )imageHeight ) );
                        boolean bError = false;

                        // Render image for printing from Project's canvas
                        Page page = canvas.getSlideShowPage( pageNumbers[p] - 1 );
                        printMonitorDialog.echoOutput( Res.format( "PrintWizardDialog.Rendering", // NON-NLS
                                new Object[]{ page.getName() + "..." }  ));

                        // render actual image
                        try {
                            AlterPrintAction action = ( AlterPrintAction )ActionFactory.getAction( AlterPrintAction.class );
                            action.doPreAction( page );

                            // rather than drawing directly to the
                            // canvas graphics, we draw to an offscreen the size of the
                            // actual photo album image
                            canvas.renderPageForPrint( pageGraphics, page, printMonitorDialog );
                            action.doPostAction( pageImage );
                        } catch( RenderException pe ) {
                            // A RenderException with the exact message "canceled" ends this
                            // sheet's loop without a report. Any other render failure is reported
                            // and sets bError, so this page is skipped but the loop goes on.
                            // getMessage() must not be null here.
                            if( pe.getMessage().equals( "canceled" )) { // NON-NLS
                                pageGraphics.dispose();
                                pageImage.flush();
                                break;
                            }
                            ErrorHandler.handleError( pe, Res.get( "PrintWizardDialog.RenderError" )); // NON-NLS
                            bError = true;
                        } catch( OutOfMemoryError oome ) {
                            // Out of memory or any other failure releases the page image and ends
                            // the loop for the current sheet.
                            ErrorHandler.handleError( oome, Res.get( "MsgPrintMemoryLow" )); // NON-NLS
                            pageGraphics.dispose();
                            pageImage.flush();
                            break;
                        } catch( Throwable t ) {
                            ErrorHandler.handleError( t, Res.get( "PrintWizardDialog.RenderError" )); // NON-NLS
                            pageGraphics.dispose();
                            pageImage.flush();
                            break;
                        }
                        pageGraphics.dispose();

                        // If they cancel via the cancel button the dialog, get out
                        if( printMonitorDialog.isCanceled() ) {
                            pageImage.flush();
                            break;
                        }
                        logger.debug( " - Done rendering page " + page.getName() );
                        printMonitorDialog.echoOutput( Res.get( "PrintWizardDialog.Done" ));
                        int value = printMonitorDialog.getOverallValue();
                        printMonitorDialog.setOverallValue( ++value );

                        // save jpeg into a temporary file
                        printMonitorDialog.echoOutput( Res.format( "PrintWizardDialog.Saving", // NON-NLS
                                page.getName(), Res.get( "PrintWizardDialog.TempJPEG" ) ));

                        // Create the final page that we'll draw into
                        if( !bError ) {
                            BufferedImage imgToDraw = new BufferedImage(( int )imageSize[0], ( int )imageSize[1], BufferedImage.TYPE_INT_RGB );
                            Graphics2D g2 = imgToDraw.createGraphics();
                            g2.setColor( Color.WHITE );
                            g2.fillRect( 0, 0, imgToDraw.getWidth(), imgToDraw.getHeight());

                            // flip page if setup for flipping
                            boolean flip = pageSelectionPanel.isPageFlipped( pageNumbers[p] - 1 );
                            boolean mirror = pageSelectionPanel.isPageMirrored( pageNumbers[p] - 1 );
                            if( flip || mirror ) {
                                // Scaling by -1 and then translating by minus the size maps x to
                                // width - x and y to height - y. The mirrored drawing therefore
                                // stays inside 0..size instead of landing off the image.
                                AffineTransform trans = new AffineTransform();
                                trans.scale( mirror ? -1 : 1.0, flip ? -1 : 1.0 );
                                trans.translate( mirror ? -imageSize[0] : 0.0, flip ? -imageSize[1] : 0.0 );
                                g2.transform( trans );
                            }

                            // Get image print bounds for positioning
                            Rectangle2D.Double imgPrintBounds = getImagePrintBounds( pageImageSize, imageSize );

                            logger.debug( "Checking if cropping is enabled..." );

                            // if cropping enabled, we only print the overlap of the images - 
                            // creates maximum image possible
                            if( ( Boolean )settings.get( "isCropped" ) ) {
                                logger.debug( "Image is cropped..." );
                                logger.debug( "sub rect: " + imgPrintBounds );

                                // these are safeguards in case image is smaller than paper
                                if( imgPrintBounds.x+imgPrintBounds.width > pageImage.getWidth() ) {
                                    imgPrintBounds.x = 0;
                                    imgPrintBounds.width = pageImage.getWidth();
                                }
                                if( imgPrintBounds.y+imgPrintBounds.height > pageImage.getHeight() ) {
                                    imgPrintBounds.y = 0;
                                    imgPrintBounds.height = pageImage.getHeight();
                                }
                                // center smaller image
                                if( imgPrintBounds.width < pageImage.getWidth() ) {
                                    imgPrintBounds.x = ( pageImage.getWidth() - imgPrintBounds.width ) / 2d;
                                }
                                if( imgPrintBounds.height < pageImage.getHeight() ) {
                                    imgPrintBounds.y = ( pageImage.getHeight() - imgPrintBounds.height ) / 2d;
                                }
                                g2.drawImage(
                                        pageImage.getSubimage(
                                                Math.round(( float )imgPrintBounds.x ),
                                                Math.round(( float )imgPrintBounds.y ),
                                                Math.round(( float )imgPrintBounds.width ),
                                                Math.round(( float )imgPrintBounds.height ) ),
                                        null,
                                        null
                                );
                            }

                            // if spanning, print each sub rect of the page image
                            else if( ( Boolean )settings.get( "isSpanning" ) ) {
                                logger.debug( "Image is spanning..." );
                                int pageWidth = pageImage.getWidth();
                                int pageHeight = pageImage.getHeight();
                                // The compound assignment truncates the step to int, so tile width
                                // and height must be at least one pixel or x and y never advance.
                                // Example: a 3000 x 2000 page image in 1200 x 1500 tiles gives x =
                                // 0, 1200, 2400 and y = 0, 1500. That is six tiles, with a
                                // 600-wide last column and a 500-high last row.
                                for( int y = 0; y < pageImage.getHeight() && pdfDocument != null; y+=imgPrintBounds.height ) {
                                    for( int x = 0; x < pageImage.getWidth() && pdfDocument != null; x+=imgPrintBounds.width ) {
                                        double width = imgPrintBounds.width;
                                        double height = imgPrintBounds.height;

                                        // these are safeguards in case image is smaller than paper
                                        if( x+width > pageWidth ) {
                                            width = pageWidth - x;
                                        }
                                        if( y+height > pageHeight ) {
                                            height = pageHeight - y;
                                        }
                                        Rectangle2D.Double rect = new Rectangle2D.Double( x, y, width, height );
                                        logger.debug( "sub rect: " + rect );

                                        // every sub rect after the first one goes on a new page
                                        boolean needNewPage = ( x > 0 || y > 0 );
                                        if( needNewPage ) {
                                            printMonitorDialog.setOverallMaximum( printMonitorDialog.getOverallMaximum()+1);
                                            printMonitorDialog.setOverallValue( ++value );
                                            g2.setColor( Color.WHITE );
                                            g2.fillRect( 0, 0, imgToDraw.getWidth(), imgToDraw.getHeight() );
                                        }
                                        g2.drawImage(
                                                pageImage.getSubimage(
                                                        x,
                                                        y,
                                                        Math.round(( float )width ),
                                                        Math.round(( float )height )),
                                                null, null
                                        );
                                        processPage( imgToDraw, page, numImagesPerPage, paperRect, imagesPerRow, xShiftLastRow, p, i );
                                    }
                                }
                            }
                            else {
                                logger.debug( "Image is not cropped..." );
                                logger.debug( "Image print bounds: " + imgPrintBounds );
                                g2.drawImage( pageImage, Math.round(( float )imgPrintBounds.x ), Math.round(( float )imgPrintBounds.y ), null );
                            }
                            pageImage.flush();
                            g2.dispose();
                            // With spanning, processPage already ran once per tile inside the
                            // loop, so it is skipped here to avoid adding the last tile twice.
                            if( !( Boolean )settings.get( "isSpanning" ) ) {
                                processPage( imgToDraw, page, numImagesPerPage, paperRect, imagesPerRow, xShiftLastRow, p, i );
                            }
                        }
                    }
                    if( pdfDocument == null ) {
                        return;
                    }
                    // A cancel between sheets closes the document and returns without printing and
                    // without queuing the last container page.
                    if( printMonitorDialog.isCanceled() ) {
                        pdfDocument.close();
                        pdfDocument = null;
                        return;
                    }
                }
                // The document must be closed before printPdf opens the file, because the PDF
                // writer completes the file on close.
                pdfDocument.close();
                pdfDocument = null;

                //  finish off last container page
                if( picContainerPage != null ) {
                    addPicContainerPageToWrapper();
                }

                printMonitorDialog.setCurrentLabel( Res.get( "PrintWizardDialog.SendingDocToPrinter" ), "" );
                printMonitorDialog.setIndeterminate( true );
                try {
                    printPdf( pdfTempFile );
                } catch( Throwable t ) {
                    ErrorHandler.logError( t );
                    ErrorHandler.handleError(
                            Res.get( "PrintWizardDialog.UnableToSendPDF" ) + pdfTempFile.getAbsolutePath() // NON-NLS
                                    + Res.get( "PrintWizardDialog.PrintJobFailed" ) + t.getMessage() // NON-NLS
                    );
                }

                // clean up dialog
                printMonitorDialog.setIndeterminate( false );
                printMonitorDialog.setCurrentValue( printMonitorDialog.getCurrentMaximum());
            }
        }
    }

    /**
     * Perform any UI updates to clean up.
     *
     * @throws RuntimeException - to be handled elsewhere
     */
    protected void doUIUpdateLogic() throws RuntimeException {
        // This assumes doNonUILogic created printMonitorDialog.
        printMonitorDialog.dispose();
        printMonitorDialog = null;

        // redraw the canvas after printing
        if( app != null ) {
            app.getCanvas().render();
        }
    }

    /**
     * Get the rectangle representing the image area to print.
     *
     * @param pageImgSize - page image size
     * @param imageSize - image cell size
     * @return - a Rectangle2D (NonUniform) representing the area to print
     */
    private Rectangle2D.Double getImagePrintBounds( Dimension2D.Double pageImgSize, float[] imageSize ) {

        // When we say "landscape" or "portrait" here, we refer to the 
        // shape of the image, not Java's orientation - this we handle
        // elsewhere.
        double imageAspect = ( double )imageSize[0] / ( double )imageSize[1];

        // Setup the Print Rectangle - this is the rectangle to actually print
        Rectangle2D.Double rect = new Rectangle2D.Double();

        // if neither crop or span, then width and height depend on paper aspect
        // They (w & h) will be the same value for both portrait and landscape
        if( !( Boolean )settings.get( "isCropped" ) && !( Boolean )settings.get( "isSpanning" )) {
            rect.width = pageImgSize.getWidth();
            rect.height = pageImgSize.getHeight();

            // need to always center image along the larger axis
            if( imageAspect <= ProjectDefines.getAspectRatio()) {
                // need to center along y axis (i.e., "vertically")
                rect.x = 0.0f;
                // Example: a 1200 x 800 page image in a 1200 x 1500 cell is drawn (1500 - 800) / 2
                // = 350 pixels down, centered.
                rect.y = ( imageSize[1] - pageImgSize.getHeight() )/2d;
            }
            else {
                // need to center along x axis (i.e., "horizontally")
                rect.x = ( imageSize[0] - pageImgSize.getWidth() )/2d;
                rect.y = 0.0f;
            }
        }
        else {
            rect.width = imageSize[0];
            rect.height = imageSize[1];
            if( imageAspect <= ProjectDefines.getAspectRatio()) {
                // portrait:
                rect.x = ( pageImgSize.getWidth() - imageSize[0] )/2d;
                rect.y = 0.0f;
            }
            else {
                // landscape
                rect.x = 0.0f;
                rect.y = ( pageImgSize.getHeight() - imageSize[1] )/2d;
            }
        }
        return rect;
    }

    /**
     * This our "final" print method
     *
     * @param pdfTempFile - file to print
     * @throws PDFException - if can't find page or something else went wrong
     * @throws PrinterException - if engine reports problem
     */
    private void printPdf( File pdfTempFile ) throws PDFException, PrinterException {
        PDFPrint pdfPrint = new PDFPrint( pdfTempFile.getAbsolutePath(), null );

        // if they don't want centered on the page, we don't want the Qoppa
        // library's changes
        boolean isLayoutCentered = ( Boolean )settings.get( "layoutCentered" );
        PrintSettings printSettings = new PrintSettings( true, false, false, isLayoutCentered );  // enable "page-fit"
        if( logger.isDebugEnabled() ) {
            logger.debug( "jPDFPrint version: " + PDFPrint.getVersion() );
        }

        // Depending on the version of jPDFPrint, extra settings are made
        // by reflection; if a needed setting is not available, fail.
        if( PDFPrint.getVersion().contains( "1.70" )) {
            try {
                Method forceMargins = printSettings.getClass().getMethod( "setForceUserMargins", new Class[] {Boolean.TYPE});
                forceMargins.invoke( printSettings, new Object[] {Boolean.TRUE});
            } catch( Throwable t ) {
                // Failing to set this option aborts printing with a PDFException instead of
                // printing with other margins.
                throw new PDFException( Res.get( "PrintWizardDialog.UnableToSetPDFMargins" )); // NON-NLS
            }
        }

        if( PDFPrint.getVersion().contains( "2.10" )) {
            try {
                Method forcePageFormat = printSettings.getClass().getMethod( "setForceUserPageFormat", new Class[] {Boolean.TYPE});
                forcePageFormat.invoke( printSettings, new Object[] {Boolean.TRUE});
            } catch( Throwable t ) {
                throw new PDFException( Res.get( "PrintWizardDialog.UnableToSetPDFFormat" )); // NON-NLS
            }
        }

        pdfPrint.setPrintSettings( printSettings );

        // Windows prints via the pageable, other platforms via the printable
        if( Utility.isWindowsOS()) {
            printJob.setPageable( pdfPrint.getPageable( printJob ));
        }
        else {
            printJob.setPrintable( pdfPrint, pageFormat );
        }

        // Without a copies key, the job keeps its own copy count.
        if( settings.containsKey( "copies" )) {
            printJob.setCopies(( Integer )settings.get( "copies" ));
        }

        // if preview mode, just display Preview window
        if( previewMode ) {
            // The progress dialog is hidden before the modal preview opens, and printPdf returns
            // only after the preview closes.
            PrintPreview printPreview = new PrintPreview( pdfPrint.getPageable( printJob ));
            if( printMonitorDialog.isVisible()) {
                printMonitorDialog.setVisible( false );
            }
            printPreview.setVisible( true );
        }

        // otherwise send to the printer
        else {
            PicWrapper picWrapper = ( PicWrapper )settings.get( "picWrapper" );
            // Unsupported printers print the PDF job directly. Supported pic printers print the
            // queued container bitmaps through picWrapper, using the job name, orientation and
            // resolution.
            if( !picWrapper.isSupportedPrinter()) {
                printJob.print();
            }
            else {
                int resolution = ( Integer )settings.get( "resolution" );
                picWrapper.print( printJob.getJobName(), pageFormat.getOrientation() == PageFormat.LANDSCAPE, resolution );
            }
        }
    }

    /**
     * Add the rendered image to the pdf document and, for a supported pic
     * printer, to the pic container page
     */
    private void processPage( BufferedImage imgToDraw, Page page, int numImagesPerPage, Rectangle paperRect, int imagesPerRow, float xShiftLastRow, int p, int i ) {

        int resolution = ( Integer )settings.get( "resolution" );

        // Write jpeg to temporary file
        File tmpImgFile = new File( FileUtils.generateFilename( FileUtils.getTempDir(), ".jpg" ));
        ImageToolKit.saveJPEGImage( imgToDraw, tmpImgFile.getAbsolutePath(), ( Float )settings.get( "compression" ));
        PicWrapper picWrapper = ( PicWrapper )settings.get( "picWrapper" );

        // Create container page if a supported pic printer
        if( picWrapper.isSupportedPrinter() && picContainerPage == null ) {
            createPicContainerPage( paperRect );
        }

        // also add to the pdf document
        printMonitorDialog.echoOutput( Res.format( "PrintWizardDialog.Adding", // NON-NLS
                new Object[]{ page.getName(), Res.get( "PrintWizardDialog.AsNewPageInDoc" ) }) );

        try {
            Image pdfImg = Image.getInstance( tmpImgFile.toURI().toURL());

            // PDF uses 72 DPI
            float scaleFactor = 72f / ( float )resolution;

            // Scale the image accordingly
            logger.debug( "Scale factor: " + scaleFactor );
            pdfImg.scalePercent( scaleFactor * 100 );
            logger.debug( "pdfImage scaled width: " + pdfImg.getScaledWidth() );
            logger.debug( "pdfImage scaled height: " + pdfImg.getScaledHeight() );
            float x, y; // the coordinates for one image

            // positioning for one image per page
            if( numImagesPerPage == 1 ) {
                x = pdfDocument.leftMargin(); // pdf and image top coordinate system differs
                // Example: for the bottom-left origin, a 720-point image under a 36-point top
                // margin on 792-point paper sits at y = 792 - 36 - 720 = 36.
                y = paperRect.getHeight()
                        - ( pdfDocument.topMargin() + pdfImg.getScaledHeight() );  // want bottom coordinate
                if( ( Boolean )settings.get( "layoutCentered" )) {

                    // need to center along both axes
                    x = ( paperRect.getWidth() - pdfImg.getScaledWidth() ) / 2f;
                    y = ( paperRect.getHeight() - pdfImg.getScaledHeight() ) / 2f;
                }
                else if( ( Boolean )settings.get( "layoutVertical" )) {

                    // Center vertically, left-justify
                    y = ( paperRect.getHeight() - pdfImg.getScaledHeight() ) / 2f;
                    x = convertToPixels(( Float )settings.get( "marginLeft" ));
                }
                else if( ( Boolean )settings.get( "layoutHorizontal" )) {
                    x = ( paperRect.getWidth() - pdfImg.getScaledWidth() ) / 2f;
                    y = paperRect.getHeight()
                            - ( convertToPixels(( Float )settings.get( "marginTop" )) + pdfImg.getScaledHeight() );  // want bottom coordinate
                }
                logger.debug( "pdf image x = " + x + " y = " + y ); // NON-NLS
                pdfImg.setAbsolutePosition( x, y );
            }

            // presumably all multiple images per page configurations
            else {

                // determine the position of the image on the page
                int idx = p - numImagesPerPage * i;
                logger.debug( "idx = " + idx ); // NON-NLS
                int row = idx / imagesPerRow;   // zero-based
                logger.debug( "row = " + row ); // NON-NLS
                int col = idx - row * imagesPerRow;  // zero-based
                logger.debug( "col = " + col ); // NON-NLS
                x = ( ( Boolean )settings.get( "layoutVertical" )) ?
                        convertToPixels(( Float )settings.get( "marginLeft" ))
                        : pdfDocument.leftMargin(); // pdf uses bottom-left for origin, we use top-left
                if( col > 0 ) {
                    x += pdfImg.getScaledWidth() * col
                            + convertToPixels(( Float )settings.get( "horizontalSpace" ) * col );
                }

                // Handle honoring center for last row (if necessary)
                if(( row + 1 ) == ( ( Integer )settings.get( "numRows" )).intValue()
                        && xShiftLastRow > 0 ) {
                    // x started at the PDF left margin, so the margin is taken back out before
                    // adding the last-row shift, which is measured from the paper edge.
                    x += xShiftLastRow - pdfDocument.leftMargin();
                }
                else if( ( Boolean )settings.get( "layoutCentered" )
                        || ( ( Boolean )settings.get( "layoutHorizontal" ) ) ) {
                    x += getXShift( paperRect );
                }
                // This is the bottom edge of the first row, measured up from the page bottom. The
                // top margin comes from settings for a horizontal layout and from the document
                // otherwise.
                y = paperRect.getHeight() - ( pdfImg.getScaledHeight()
                        + ( ( ( Boolean )settings.get( "layoutHorizontal" ) ) ?
                        convertToPixels(( Float )settings.get( "marginTop" ))
                        : pdfDocument.topMargin() ) );
                if( row > 0 ) {
                    y -= pdfImg.getScaledHeight() * row
                            + convertToPixels(( Float )settings.get( "verticalSpace" ) * row );
                }
                if( ( Boolean )settings.get( "layoutCentered" )
                        || ( Boolean )settings.get( "layoutVertical" ) ) {
                    y -= getYShift( paperRect );
                }
                logger.debug( "x = " + x + " y = " + y ); // NON-NLS
                pdfImg.setAbsolutePosition( x, y );
            }            
            
            // Need to start a new page whether rendering file in document format or data stream in pic format
            pagesProcessed++;
            // pagesProcessed counts images, not PDF pages. The first image goes on the page opened
            // by pdfDocument.open(). After that, a new sheet starts with every image at one per
            // page, or with images 1 + k*n otherwise: with 4 per page, the 5th, 9th and 13th.
            if( pagesProcessed > 1 && ( numImagesPerPage == 1 || ( pagesProcessed % numImagesPerPage ) == 1 ) ) {
                pdfDocument.newPage();
                if( picWrapper.isSupportedPrinter() ) {
                    addPicContainerPageToWrapper();
                    // The filled container is queued and a fresh one started together with the new
                    // PDF page, so both outputs break sheets at the same images.
                    createPicContainerPage( paperRect );
                }                
            }
            // This is added after any page break, so the image lands on the new page rather than
            // the previous one.
            pdfWriter.getDirectContent().addImage( pdfImg );
            
            // Adjust the y offset to correctly target Y bitmap layout
            if( picContainerPage != null ) {
                // Here y is a PDF coordinate with a bottom-left origin. Subtracting the first
                // row's bottom edge and taking the absolute value gives the downward offset from
                // the top row. Example: row 1 of 2-inch images with 0.25-inch spacing is 162
                // points down, which is 675 pixels at 300 dpi.
                y = Math.abs( y - ( paperRect.getHeight() - ( pdfImg.getScaledHeight()
                        + ( ( ( Boolean )settings.get( "layoutHorizontal" ) ) ?
                        convertToPixels(( Float )settings.get( "marginTop" ))
                        : pdfDocument.topMargin() ) ) ) );
                // The x value still includes the margin and any shift, so the container bitmap
                // gets the same horizontal placement as the PDF page. Example: 72 points at 300
                // dpi becomes 300 pixels.
                float xi = convertToInches( x ) * resolution;
                float yi = convertToInches( y ) * resolution;
                picContainerGraphics.drawImage( imgToDraw, Math.round( xi ), Math.round( yi ), null );
            }

        } catch( Throwable t ) {
            // After a failure the PDF is closed and pdfDocument cleared. imgToDraw is flushed on
            // both the success and failure paths.
            ErrorHandler.handleError( t );
            imgToDraw.flush();
            pdfDocument.close();
            pdfDocument = null;
            return;
        } finally {
            // Delete temp file
            tmpImgFile.delete();
        }
        imgToDraw.flush();
    }

    /**
     * Create a new bitmap container page for a pic page
     * 
     * @param paperRect - paper rectangle of the pdf, used for the page size
     */
    private void createPicContainerPage( Rectangle paperRect ) {
        int resolution = ( Integer )settings.get( "resolution" );
        // Example: 612 x 792 points at 300 dpi gives a 2550 x 3300 pixel bitmap, with the size
        // truncated to int.
        float paperWidth = convertToInches( paperRect.getWidth()) * resolution;
        float paperHeight = convertToInches( paperRect.getHeight()) * resolution;
        picContainerPage = new BufferedImage((int)paperWidth, (int)paperHeight, BufferedImage.TYPE_INT_RGB);
        picContainerGraphics = picContainerPage.createGraphics();

        // set the background
        picContainerGraphics.setColor( Color.WHITE );
        picContainerGraphics.fillRect( 0, 0, Math.round( paperWidth ), Math.round( paperHeight ));
    }

    /**
     * Add bitmap page to the PICWrapper
     */
    private void addPicContainerPageToWrapper() {
        // The graphics are disposed here, so createPicContainerPage must run before anything more
        // is drawn into the container.
        picContainerPage.flush();
        picContainerGraphics.dispose();
        File tmpPicFile = new File( FileUtils.generateFilename( FileUtils.getTempDir(), ".jpg" ));
        ImageToolKit.saveJPEGImage( picContainerPage, tmpPicFile.getAbsolutePath(), ( Float )settings.get( "compression" ));
        PicWrapper picWrapper = ( PicWrapper )settings.get( "picWrapper" );
        picWrapper.addImagePath( tmpPicFile.getAbsolutePath() );
    }

    /**
     * Determine the size that the page needs to be that the image will
     * be printed on. The purpose here is to send as MUCH data to the
     * printer as possible, so we align with the most valuable axis (max length),
     * rather than the style format.
     *
     * @param imageSize - float array of size [width, height]
     * @return Dimension2D.Double representing the width and height of the image represented in pixels
     */
    private Dimension2D.Double getPageImageSize( float[] imageSize ) {
        // imageSize[1] must be non-zero for the aspect to be meaningful.
        double imageAspect = ( double )imageSize[0] / ( double )imageSize[1];
        Dimension2D.Double pageImageSize = new Dimension2D.Double();
        boolean isSpanning = ( ( Boolean )settings.get( "isSpanning" ) ).booleanValue();
        boolean isCropped = ( ( Boolean )settings.get( "isCropped" ) ).booleanValue();
        double projectAspect = ProjectDefines.getAspectRatio();
        // For a square project, the page image is a square on the image's shorter side without
        // crop or span, and on its longer side with either.
        if( projectAspect == 1.0 ) {
            if( imageAspect <= projectAspect ) {

                // portrait here is the same as landscape (just square)
                if( !isCropped && !isSpanning ) {
                    pageImageSize.setSize( imageSize[0], imageSize[0] );
                }
                else {
                    pageImageSize.setSize( imageSize[1], imageSize[1] );
                }
            }
            else {
                if( !isCropped && !isSpanning ) {
                    pageImageSize.setSize( imageSize[1], imageSize[1] );
                }
                else {
                    pageImageSize.setSize( imageSize[0], imageSize[0] );
                }
            }
        }
        else if( imageAspect <= projectAspect ) {

            // portrait
            if( !isCropped && !isSpanning ) {
                // Example: a 1200 x 1500 image in a 1.5 project keeps its width and becomes 1200 x
                // 800 without crop or span. With crop or span it keeps its height: 2250 x 1500.
                pageImageSize.setSize( imageSize[0], imageSize[0] / projectAspect );
            }
            else {
                pageImageSize.setSize( imageSize[1] * projectAspect, imageSize[1] );
            }
        }
        else {
            // landscape
            if( !isCropped && !isSpanning ) {
                // Example: a 2000 x 1000 image in a 1.5 project becomes 1500 x 1000 without crop
                // or span, and 2000 x 1333.3 with either.
                pageImageSize.setSize( imageSize[1] * projectAspect, imageSize[1] );
            }
            else {
                pageImageSize.setSize( imageSize[0], imageSize[0] / projectAspect );
            }
        }
        return pageImageSize;
    }

    /**
     * The print preview screen.
     */
    private class PrintPreview extends JDialog implements java.awt.event.ActionListener,
            java.awt.event.MouseListener {

        // Cursors
        private final Cursor ZOOM_IN_CURSOR = CursorUtils.getCursor( "zoomIn" );
        private final Cursor ZOOM_OUT_CURSOR = CursorUtils.getCursor( "zoomOut" );

        private int pageIndex = 0;  // index of the page being displayed
        private int pageWidth;
        private int pageHeight;
        private boolean fullSize = false;

        private JPanel mainPanel;   // Main panel.
        private PreviewComponent previewComponent = new PreviewComponent();
        private JLabel pageLabel;   // text description of the page
        private JButton closeButton;
        private JButton nextButton;
        private JButton previousButton;
        private JButton printButton;    // Send preview info to the printer

        private Pageable pageable;

        /**
         * The dialog is modal and owned by the main frame, so setVisible(true) blocks its caller
         * until it closes.
         */
        public PrintPreview( Pageable pPageable ) {
            super( Builder.mainDialog.getFrame(), Res.get( "Item_PrintPreview" ), true );
            pageLabel = new JLabel( Res.get( "PrintWizardDialog.Page1" )); // NON-NLS
            closeButton = new JButton( Res.get( "Close" ));
            nextButton = new JButton( Res.get( "Next" ));
            previousButton = new JButton( Res.get( "PrintWizardDialog.Previous" ));
            printButton = new JButton( Res.get( "PrintWizardDialog.Print" ));
            pageable = pPageable;

            previewComponent.addMouseListener( this );
            previewComponent.setCursor( ZOOM_IN_CURSOR );
            // The preview uses one pixel per point of the page format, so a 612 x 792 page renders
            // as 612 x 792 pixels.
            pageWidth = ( int )PrintWorker.pageFormat.getWidth();
            pageHeight = ( int )PrintWorker.pageFormat.getHeight();

            setResizable( false );

            previewComponent.setBorder( new LineBorder( Color.BLACK ));

            closeButton.addActionListener( this );
            nextButton.addActionListener( this );
            previousButton.addActionListener( this );
            printButton.addActionListener( this );
            Utility.equalSizes( new JButton[]{ closeButton, nextButton, previousButton, printButton } );

            // Build buttons panel
            JPanel pButtons = new JPanel();
            pButtons.setBorder( new EmptyBorder( 10, 10, 10, 10 ));
            pButtons.setLayout( new BoxLayout( pButtons, BoxLayout.X_AXIS ));
            pButtons.add( closeButton );
            pButtons.add( Box.createHorizontalGlue() );
            pButtons.add( pageLabel );
            pButtons.add( Box.createHorizontalGlue() );
            pButtons.add( previousButton );
            pButtons.add( Box.createHorizontalStrut( 5 ));
            pButtons.add( nextButton );
            pButtons.add( Box.createHorizontalStrut( 10 ));
            pButtons.add( printButton );

            // Use GridBagLayout for application frame
            setLayout( new GridBagLayout());

            // Preview panel
            mainPanel = new JPanel( new BorderLayout());
            mainPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ));
            mainPanel.add( previewComponent, BorderLayout.CENTER );
            add(
                    mainPanel,
                    new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 )
            );

            // Buttons panel - no buffer on top left right bottom
            add(
                    pButtons,
                    new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets( 0, 0, 0, 0 ), 0, 0 )
            );

            // display the first page
            showPage();

            // set the size of the preview panel
            setPreviewSize();

            // center this on the parent
            setLocationRelativeTo( getOwner() );
        }

        /**
         * Show the current page, update buttons as needed
         */
        private void showPage() {

            // get a handle to current page
            Printable printable = pageable.getPrintable( pageIndex );

            // render the page to an offscreen image
            java.awt.Image image = new BufferedImage( pageWidth, pageHeight, BufferedImage.TYPE_4BYTE_ABGR );
            Graphics graphics = image.getGraphics();

            try {

                // set the background color for the image
                graphics.setColor( Color.WHITE );
                // The white fill is needed because a new ABGR image starts fully transparent.
                graphics.fillRect( 0, 0, pageWidth, pageHeight );

                // render into the image
                printable.print( graphics, PrintWorker.pageFormat, pageIndex );

                // let the preview component render the image
                previewComponent.setImage( image );
                previewComponent.repaint();
            } catch( Throwable t ) {
                ErrorHandler.logError( t );
                previewComponent.setImage( image );
            }

            // update the page label and enable/disable navigation buttons
            int pageCount = pageable.getNumberOfPages();
            pageLabel.setText( Utility.formatRes( "PrintWizardDialog.Page", pageIndex + 1, pageCount )); // NON-NLS
            previousButton.setEnabled( pageIndex > 0 );
            nextButton.setEnabled( pageIndex < pageCount - 1 );
        }

        /**
         * Set preview size so it can be bigger than the normal rendering images - size
         * is based on the size of the full image from Pageable and will fill up as much
         * of the available screen as possible.
         */
        private void setPreviewSize() {

            int imageWidth = previewComponent.fullImage.getWidth( null );
            int imageHeight = previewComponent.fullImage.getHeight( null );
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // use at most three quarters of the screen
            int maxWidth = ( int )( screenSize.width * 0.75 );
            int maxHeight = ( int )( screenSize.height * 0.75 );
            Dimension previewSize = new Dimension();
            if( imageWidth <= maxWidth && imageHeight <= maxHeight ) {
                previewSize.width = imageWidth;
                previewSize.height = imageHeight;
            }

            // Figure out how much larger or smaller it needs to be depending on image's
            // orientation. Adjust the height accordingly.
            else if( imageWidth > maxWidth ) {
                double ratio = ( double )maxWidth / imageWidth;
                previewSize.width = maxWidth;
                previewSize.height = ( int )( imageHeight * ratio );
            }
            else if( imageHeight > maxHeight ) {
                double ratio = ( double )maxHeight / imageHeight;
                previewSize.width = ( int )( imageWidth * ratio );
                previewSize.height = maxHeight;
            }

            // otherwise scale along the axis with more room
            else {
                int deltaX = ( maxWidth - imageWidth );
                int deltaY = ( maxHeight - imageHeight );
                if( deltaX > deltaY ) {
                    double ratio = ( double )maxWidth / imageWidth;
                    previewSize.width = maxWidth;
                    previewSize.height = ( int )( imageHeight * ratio );
                }
                else {
                    double ratio = ( double )maxHeight / imageHeight;
                    previewSize.width = ( int )( imageWidth * ratio );
                    previewSize.height = maxHeight;
                }
            }
            setSize( previewSize );

            // flag that canceling this dialog means the pdfTempFile should be kept
            useExistingPDF = true;
        }

        /**
         * Listener for the buttons on the preview frame.
         * Redisplay page with next page.
         */
        public void actionPerformed( java.awt.event.ActionEvent actionEvent ) {
            if( actionEvent.getSource() == nextButton ) {
                if( pageIndex < pageable.getNumberOfPages() - 1 ) {
                    pageIndex++;
                    showPage();
                }
            }
            else if( actionEvent.getSource() == previousButton ) {
                if( pageIndex > 0 ) {
                    pageIndex--;
                    showPage();
                }
            }
            else if( actionEvent.getSource() == closeButton ) {
                setVisible( false );
                dispose();
            }
            else if( actionEvent.getSource() == printButton ) {
                // Printing from the preview sends the already built PDF to the printer:
                // previewMode is cleared and useExistingPDF skips rendering. The call runs on the
                // event dispatch thread.
                PrintWorker.this.previewMode = false;
                setVisible( false );
                dispose();
                PrintWorker.this.doNonUILogic();
            }
        }

        /**
         * Part of mouse listener. Sets page image to original size.
         */
        public void mouseClicked( java.awt.event.MouseEvent mouseEvent ) {
            // Each click toggles between fit-to-window and actual size. At actual size the
            // component is fixed to the image size and wrapped in a scroll pane.
            fullSize = !fullSize;
            previewComponent.setCursor( fullSize ? ZOOM_OUT_CURSOR : ZOOM_IN_CURSOR );
            mainPanel.removeAll();
            if( fullSize ) {
                previewComponent.setFullSize();
                JScrollPane scrollPane = new JScrollPane( previewComponent );
                mainPanel.add( scrollPane, BorderLayout.CENTER );
            }
            else {
                mainPanel.add( previewComponent, BorderLayout.CENTER );
            }
            mainPanel.invalidate();
            mainPanel.revalidate();
        }

        /**
         * Create a JLabel to display the preview image.
         */
        private class PreviewComponent extends JLabel {
            private java.awt.Image fullImage;   // original image of paper size

            /**
             * Paint the component.
             */
            public void paintComponent( Graphics graphics ) {
                if( fullSize ) {
                    graphics.drawImage( fullImage, 0, 0, fullImage.getWidth( null ), fullImage.getHeight( null ), null );
                }
                else {
                    // In fit mode the page image is stretched to the component's current size.
                    graphics.drawImage( fullImage, 0, 0, getWidth(), getHeight(), null );
                }
            }

            /**
             * Store the image to display.
             */
            public void setImage( java.awt.Image image ) {
                fullImage = image;
            }

            /**
             * Set the component size to the size of the full image.
             */
            public void setFullSize() {
                Dimension size = new Dimension( fullImage.getWidth( null ), fullImage.getHeight( null ) );
                setSize( size );
                setMinimumSize( size );
                setMaximumSize( size );
                setPreferredSize( size );
            }
        }

        public void mouseEntered( java.awt.event.MouseEvent mouseEvent ) {
        }

        public void mouseExited( java.awt.event.MouseEvent mouseEvent ) {
        }

        public void mousePressed( java.awt.event.MouseEvent mouseEvent ) {
        }

        public void mouseReleased( java.awt.event.MouseEvent mouseEvent ) {
        }
    }
}
