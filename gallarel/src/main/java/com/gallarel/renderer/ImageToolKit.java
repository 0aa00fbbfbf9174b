package com.gallarel.renderer;

import com.sixlegs.png.PngConfig;
import com.sixlegs.png.PngImage;
import com.gallarel.framework.Builder;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;
import com.gallarel.vector.SVGUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.graphics.GraphicsUtilities;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class ImageToolKit {

    static Logger logger = Logger.getLogger(ImageToolKit.class);

    /**
     * This exists only because MediaTracker needs a Component to attach to.
     */
    private final static JPanel component = new JPanel();

    /** The directory in which the cached thumbnails are stored */
    protected static File cacheDirectory = null;

    protected static MessageDigest md5;
    
    static {
    	try {
    		md5 = MessageDigest.getInstance("MD5");
		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
		}
    }
    
    /** The name of the cache directory under the user's home directory that will store cached thumbnails */
    private static final String THUMBNAIL_DIR = ".thumbnails";
    /** The name of the subdirectory with normal images (128x128) */
    private static final String THUMBNAIL_DIR_NORMAL = "normal";
    /** The name of the subdirectory with large images (256x256) */
    private static final String THUMBNAIL_DIR_LARGE = "large";

    /** The max dimension in pixels of a normal thumbnail */
    public static final int THUMBNAIL_SIZE_NORMAL = 128;
    /** The max dimension in pixels of a large thumbnail */
    public static final int THUMBNAIL_SIZE_LARGE = 256;

    /** The max dimension in pixels of an image */
    public final static int IMAGE_SIZE = 900;

    /**
     * Enumeration of supported image formats that can be used to compose a product
     */
    public enum IMAGE_FORMAT {
        JPG,
        JPEG,
        GIF,
        TIF,
        TIFF,
        PCT,
        PICT,
        PIC,
        PSD,
        BMP,
        PNG,
        JP2,
        QTIF,
        QTI,
        DIB,
        JPE,
        PNTG,
        PNT,
        MAC,
        TGA,
        TARGA,
        SVG,
        SVGZ
    };

    /**
     * Loads an image from a path.
     *
     * @param path      the path of the image
     * @param imageType the image type
     * @return the requested image
     */
    public synchronized static BufferedImage loadImage(String path, int imageType) throws Exception {
        return loadImage(path, imageType, false);
    }

    /**
     * Loads an image from a path, and scales it (using QuickTime)
     *
     * @param path      the path of the image
     * @param imageType the image type
     * @return the requested image
     */
    public synchronized static BufferedImage loadScaledImage(String path, int imageType, float scaleFactor) throws Exception {
       // This goes straight to QuickTime, with no ImageIO attempt, and returns null when QuickTime
       // is missing.
       return loadQTImage(new File(path), imageType, scaleFactor);
    }

    /**
     * Loads an image from a path, and optionally scales it
     *
     * @param path      the path of the image
     * @param imageType the image type
     * @param scaleImage boolean indicating if image should be scaled to a maximim size
     * @return the requested image
     */
    public synchronized static BufferedImage loadImage(String path, int imageType, boolean scaleImage) throws Exception {

        BufferedImage image = null;

        File file = new File(path);

        BufferedImage tmpImage = null;
        try {
            // get buffered image using the ImageIO classes
            tmpImage = loadImage( file );
        }
        catch ( Exception ioex ) {
        	ErrorHandler.logError(ioex);
        }

        if ( tmpImage != null ) {
            // ensure that the image is of the correct type
            if ( tmpImage.getType() == BufferedImage.TYPE_CUSTOM ) {
                // create a new BufferedImage of the correct type
                BufferedImage bi = new BufferedImage( tmpImage.getWidth(), tmpImage.getHeight(), imageType );
                Graphics2D g = bi.createGraphics();
                g.drawImage( tmpImage, 0, 0, tmpImage.getWidth(), tmpImage.getHeight(), null );
                g.dispose();
                tmpImage = bi;  // make bi the new tmpImage
            }
            else imageType = tmpImage.getType();
            // scale the image if requested
            if ( scaleImage ) image = scaleImage( tmpImage, imageType );
            else image = tmpImage;
        }
        else if ( image == null ) image = loadQTImage( file, imageType, scaleImage );

        return image;
    }

    /**
     * Loads an image from an URL using the ImageIO classes or with
     * QuickTime.
     *
     * @param url         the url of the image to load
     * @param imageType   the image type
     * @param scaleImage  boolean indicating if image should be scaled to a maximim size
     * @return the BufferedImage of the requested URL
     */
    public synchronized static BufferedImage loadImage(URL url, int imageType, boolean scaleImage) throws URISyntaxException, Exception {

        BufferedImage tmpImage = null;
        try {
            // get buffered image using the ImageIO classes
            tmpImage = loadImage( url );
        }
        catch ( Exception ioex ) {
        	ErrorHandler.logError(ioex);
        }

        if ( tmpImage != null ) {
            // ensure that the image is of the correct type
            if ( tmpImage.getType() == BufferedImage.TYPE_CUSTOM ) {
                // create a new BufferedImage of the correct type
                BufferedImage bi = new BufferedImage( tmpImage.getWidth(), tmpImage.getHeight(), imageType );
                Graphics2D g = bi.createGraphics();
                g.drawImage( tmpImage, 0, 0, tmpImage.getWidth(), tmpImage.getHeight(), null );
                g.dispose();
                tmpImage = bi;  // make bi the new tmpImage
            }
            else imageType = tmpImage.getType();
        }
        else tmpImage = loadQTImage( new File(new URI(url.toString())), imageType, false );
        
        BufferedImage image;
        // scale the image if requested
        if ( scaleImage ) image = scaleImage( tmpImage, imageType );
        else image = tmpImage;

        return image;
    }

    /**
     * Get a BufferedImage from a file.
     *
     * @param imgFile  the image file object to load
     * @return a BufferedImage for the requested file
     */
    public static BufferedImage loadImage( File imgFile )
        throws MalformedURLException, IOException {
    	
    	if ( !imgFile.exists() ) {
            String msg = MessageFormat.format(Res.get("ImageToolKit.loadImage.notExist"), imgFile.getPath());
            throw new IOException(msg);
        }
    	
    	URL url = imgFile.toURI().toURL();
        return loadImage( url );
    }

    /**
     * Get a BufferedImage from a URL
     *
     * @param url  the url of the image
     * @return a BufferedImage for the requested URL
     */
    public static BufferedImage loadImage( URL url ) throws IOException {
        BufferedImage image = null;
        // A name ending in ".thumb" is matched by the extension before it, so "photo.jpg.thumb"
        // uses a jpg reader. When no reader knows the suffix, null is returned without opening the
        // URL.
        String ext = FileUtils.getExtensionOnly(url.toString());
        if(ext.equals("thumb")) {
	       	String fName =  FileUtils.getFileNameExtensionRemoved(url.toString());
	       	ext = FileUtils.getExtensionOnly(fName);
        }
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix( ext );

        // if there are readers that can read this type then read the image
        if ( readers.hasNext() ) {
            if ( logger.isDebugEnabled() )
                logger.debug("Using image io to load image " + url.toExternalForm());
            ImageReader reader = readers.next();
            InputStream stream = null;
            ImageInputStream iis = null;
            IOException ioex = null;
            try {
                stream = url.openStream();
                iis = ImageIO.createImageInputStream( stream );
                // Only the first reader for the suffix is tried, and only the first image in the
                // stream is read. The reader is set to seek forward only.
                reader.setInput( iis, true );
                image = reader.read( 0 ); // read the first image in a stream
            }
            catch ( IOException ex ) {
                // for PNG files retry with the special PNG loader, otherwise rethrow after cleanup
            	if (ext.equalsIgnoreCase("png")) {
            		if ( stream != null ) stream.close(); // try to close stream
            		stream = url.openStream();
            		// For PNG files, an IOException from ImageIO is retried with the sixlegs
            		// loader on a fresh stream. The finally block still runs after this return and
            		// closes the reopened stream.
            		image = new PngImage().read(stream, true); // load alpha using special png loader
            		return image;
            	}
            	ioex  = ex;
            }
            finally {
                if ( iis != null ) {
                	iis.flush();
                	iis.close();
                }
                reader.reset();
                reader.dispose();
                if ( stream != null ) stream.close();
                // The saved exception is thrown only after the stream, input stream and reader
                // have been released.
                if (ioex != null) throw ioex;
            }
        }
        return image;
    }

    /**
     * Creates a compatible BufferedImage from an java.awt.Image
     *
     * @param url  the filename of the image
     * @return a BufferedImage the requested URL as a buffered image in
     * a format compatible with the current system
     */
    public static BufferedImage loadCompatibleImage(URL url) {

        BufferedImage image = null;

        if ( logger.isDebugEnabled() )
            logger.debug("Using Toolkit to load image " + url.toExternalForm());
        Image awtImage = Toolkit.getDefaultToolkit().createImage(url);

        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(awtImage, 0);
        try {
            // This waits until the toolkit has fully loaded the image, so the width and height
            // below are known. An interrupt is ignored, and the size check then catches an
            // unfinished load.
            tracker.waitForID(0);
        } catch (InterruptedException e) {}

        if (awtImage != null) {

            // get the size of the BufferedImage
            int w = awtImage.getWidth(null);
            int h = awtImage.getHeight(null);

            // Width and height are -1 when the toolkit could not load the URL. The retry strips
            // the first five characters, which turns "file:/tmp/a.png" into "/tmp/a.png".
            if ((w == -1) && (h == -1)) {
                // try again, using the URL string
                String str = url.toExternalForm();
                str = str.substring(5);  // strip the first five characters ("file:") from the beginning

                if (logger.isDebugEnabled()) {
                    logger.debug("\nloadImage() failed using URL: " + url +
                                 "\nTry using String: " + str);
                }
                // error in loaded file, try default toolkit
                awtImage = Toolkit.getDefaultToolkit().createImage(str);

                tracker.addImage(awtImage, 0);
                try {
                    tracker.waitForID(0);
                } catch (InterruptedException e) {}

                w = awtImage.getWidth(null);
                h = awtImage.getHeight(null);
                // On the retry, a single unknown dimension is enough to give up.
                if ((w == -1) || (h == -1)) return null;
            }

            // If we were successful in loading the Image create a
            // BufferedImage from the Image and return it.

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();

            String ext = FileUtils.getExtensionOnly( FileUtils.getFileNameFromPath(url.toExternalForm()) );
            if (logger.isDebugEnabled()) logger.debug("Checking if image format " + ext + " supports transparency...");
            // Transparency is decided only by the file extension. png, gif, tif and psd get a
            // translucent buffer, and every other extension gets an opaque one.
            if ( ext.compareToIgnoreCase( "png" ) == 0 || ext.compareToIgnoreCase( "gif" ) == 0 ||
                 ext.compareToIgnoreCase( "tif" ) == 0 || ext.compareToIgnoreCase( "psd" ) == 0 ) {
                if (logger.isDebugEnabled()) logger.debug("It does; creating bufferedimage with transparency...");
                image = gc.createCompatibleImage( w, h, Transparency.TRANSLUCENT );
            }
            else {
                if (logger.isDebugEnabled()) logger.debug("It does not; creating bufferedimage without transparency...");
                image = gc.createCompatibleImage( w, h );
            }

            // create a graphics context for the new BufferedImage
            Graphics2D g = image.createGraphics();
            g.drawImage(awtImage, 0, 0, w, h, null);
            g.dispose();

            tracker.removeImage(awtImage);
            awtImage.flush();
        }
        return image;
    }



    /**
     * Saves the BufferedImage to a JPEG file name.
     *
     * @param img       the BufferedImage to write (with an alpha layer)
     * @param filename  the filename to save the image to
     */
    public synchronized static void saveJPEGImage2(BufferedImage img, String filename) {
    	try {
	        // JPEG has no alpha channel, so the image is flattened onto a new RGB buffer first.
	        // That buffer starts black, so transparent pixels come out black.
	        BufferedImage convertToRGB = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
	        Graphics2D g2 = (Graphics2D) convertToRGB.getGraphics();
	        g2.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
	        g2.dispose();
	        ImageIO.write(convertToRGB, "jpg", new File(filename));
	        convertToRGB.flush();
	    } catch (IOException ioe) {
	    	ErrorHandler.handleError(ioe);
	    }
    }

    /**
     * Saves the BufferedImage to a JPEG file name.
     *
     * @param img       the BufferedImage to write (with an alpha layer)
     * @param filename  the filename to save the image to
     */
    public synchronized static void saveJPEGImage(BufferedImage img, String filename) {
        // This writes at quality 1.0, the highest setting.
        saveJPEGImage(img, filename, 1.0f);
    }

    /**
     * Saves the BufferedImage to a JPEG file name.
     *
     * @param img          the BufferedImage to write (with an alpha layer)
     * @param filename     the filename to save the image to
     * @param compression  the compression quality to use
     */
    public synchronized static void saveJPEGImage(BufferedImage img, String filename, float compression) {

        // Create a buffered image without alpha layer before saving the JPEG
        // using the ImageIO classes
        BufferedImage convertToRGB = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) convertToRGB.getGraphics();
        g2.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
        g2.dispose();

        try {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("jpg");
            ImageWriter writer = null;
            if (writers.hasNext()) {
                writer = writers.next();
            }
            else {
                throw new IllegalStateException("No writers for jpg");
            }
            ImageWriteParam imageWriteParam = writer.getDefaultWriteParam();
            // Explicit compression mode must be set before setCompressionQuality, or
            // ImageWriteParam throws IllegalStateException.
            imageWriteParam.setCompressionMode( javax.imageio.ImageWriteParam.MODE_EXPLICIT );
            imageWriteParam.setCompressionQuality( compression );

            IIOImage iioImage = new IIOImage( convertToRGB, null, null );

            ImageOutputStream out = ImageIO.createImageOutputStream(new File(filename));
            try {
                writer.setOutput(out);
                writer.write( null, iioImage, imageWriteParam );
            } finally {
                writer.dispose();
                out.close();
            }
        }
        catch (IOException e) {
        	// Write errors are reported through ErrorHandler and not thrown to the caller.
        	ErrorHandler.handleError(e);
        }
        convertToRGB.flush();
    }

    /**
     * Writes a BufferedImage to a file in JPEG format.
     *
     * @param bufferedImage the BufferedImage to write
     * @param filename      the name of the file to create
     * @param quality       the compression quality (between 0-1)
     * @param xDensity      pixel density in x direction
     * @param yDensity      pixel density in y direction
     * @throws IOException
     */
    public static synchronized void saveJPEGImage( BufferedImage bufferedImage, String filename,
                                                   float quality, int xDensity, int yDensity ) throws IOException {

        // Create new image buffer in RGB format
        BufferedImage converted = new BufferedImage( bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB );
        Graphics2D g2 = (Graphics2D) converted.getGraphics(); // create graphics
        g2.drawImage( bufferedImage, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null ); // convert colors
        g2.dispose();

        FileOutputStream fos = new FileOutputStream(new File(filename)); // create output stream

        try {
            // get classes and methods for creating JPEG data, encoder has to be obtained from
            // from _this_ color model

            Class JPEGCodecClass = Class.forName("com.sun.image.codec.jpeg.JPEGCodec");
            Method createJPEGEncoderMethod = JPEGCodecClass.getMethod("createJPEGEncoder",
                    new Class[] { OutputStream.class });

            // get encoder for _this_ color model
            Object encoder = createJPEGEncoderMethod.invoke( null, new Object[] { fos } );
            Class encoderClass = encoder.getClass();
            Method getDefaultJPEGEncodeParamMethod = encoderClass.getMethod( "getDefaultJPEGEncodeParam",
                    new Class[] { java.awt.image.BufferedImage.class } );

            // set desired quality and other parameters
            Object param = getDefaultJPEGEncodeParamMethod.invoke( encoder, new Object[] { converted } );
            Class paramClass = param.getClass();
            Method setQuality = paramClass.getMethod( "setQuality", new Class[] { Float.TYPE, Boolean.TYPE } );
            setQuality.invoke( param, new Object[] { new Float( quality ), Boolean.FALSE } );
            // A density unit of 1 means xDensity and yDensity are read as dots per inch.
            int DENSITY_UNIT_DOTS_INCH = 1; // this constant is also availible in the same class
            Method setDensity = paramClass.getMethod( "setDensityUnit", new Class[] { Integer.TYPE } );
            setDensity.invoke( param, new Object[] { new Integer( DENSITY_UNIT_DOTS_INCH ) } );
            Method setXDensity = paramClass.getMethod( "setXDensity", new Class[] { Integer.TYPE } );
            setXDensity.invoke( param, new Object[] { new Integer( xDensity ) } );
            Method setYDensity = paramClass.getMethod( "setYDensity", new Class[] { Integer.TYPE } );
            setYDensity.invoke( param, new Object[] { new Integer( yDensity ) } );

            // get encode method, encode image and finish up
            Class encodeParamClass = Class.forName( "com.sun.image.codec.jpeg.JPEGEncodeParam" );
            Method encodeMethod = encoderClass.getMethod( "encode", new Class[] { BufferedImage.class, encodeParamClass } );
            encodeMethod.invoke( encoder, new Object[] { converted, param } );
            fos.close();
        }
        catch( Exception ex ) {
        	fos.close();
        	// if the special convert fails try the default method
        	ErrorHandler.logError(ex);
        	// Any failure in the reflective path, including a missing codec class, falls back to
        	// the ImageIO writer at the same quality. That writer sets no density.
        	saveJPEGImage(bufferedImage, filename, quality);
        }
    }

    /**
     * Saves the BufferedImage to a PNG file name. The alpha layer will
     * be ignored during writing.
     *
     * @param img       the BufferedImage to write (with an alpha layer)
     * @param filename  the filename to save the image to
     */
    public synchronized static void savePngRGBImage(BufferedImage img, String filename) {
        // create a new RGB image from the current image
        BufferedImage convertToRGB = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Alpha is dropped the same way as for JPEG, so transparent pixels become black before the
        // PNG is written.
        Graphics2D g2 = (Graphics2D) convertToRGB.getGraphics();
        g2.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
        g2.dispose();

        savePngImage( convertToRGB, filename);
        convertToRGB.flush();
    }

    /**
     * Saves the BufferedImage as a PNG file name.
     *
     * @param img       the BufferedImage to write
     * @param filename  the filename to save the image to
     */
    public synchronized static void savePngImage(BufferedImage img, String filename) {
        try {
            File pngFile = new File(filename);
            ImageIO.write( img, "png", pngFile );
        } catch (Exception e) {
        	// Save errors are only reported, so callers cannot tell from the return whether the
        	// file was written.
        	ErrorHandler.handleError(e);
        }
    }

    /**
     * Creates a QTFile object.
     *
     * @param filename The required file name for the QTFile object.
     * @return The QTFile object.
     * @throws Exception  If error occurs.
     */
    private static Object getQTFile(File filename) throws Exception {
        // get QT classes needed for loading image
        Class qtFileClass = Class.forName( "quicktime.io.QTFile" );
        // QuickTime classes are only ever reached by reflection, so this class runs without them,
        // and every QuickTime path is gated by Utility.isQuickTimeInstalled.
        Constructor qtFileClassConstructor = qtFileClass.getConstructor( new Class[] { File.class } );
        return qtFileClassConstructor.newInstance( new Object[] { filename } );
    }

    /**
     * Creates a GraphicsImporter object from a QTFile object.
     *
     * @param qtFile The QTFile object.
     * @return GraphicsImporter object.
     * @throws Exception  If error occurs.
     */
    private static Object getQTGraphicsImporter(Object qtFile) throws Exception {
        Class graphicsImporterClass = Class.forName( "quicktime.std.image.GraphicsImporter" );
        // getConstructor needs the exact runtime class of the argument, so the constructor must
        // declare that class itself.
        Constructor graphicsImporterClassConst = graphicsImporterClass.getConstructor( new Class[] { qtFile.getClass() } );
        return graphicsImporterClassConst.newInstance( new Object[] { qtFile } );
    }

    /**
     * Creates a GraphicsImporterDrawer object from a GraphicsImporter object.
     *
     * @param graphicsImporter A GraphicsImporter object.
     * @return A GraphicsImporterDrawer object.
     * @throws Exception  If error occurs.
     */
    private static Object getQTGraphicsImporterDrawer(Object graphicsImporter) throws Exception {
        Class graphicsImporterDrawerClass = Class.forName( "quicktime.app.view.GraphicsImporterDrawer" );
        Constructor graphicsImporterDrawerClassConst = graphicsImporterDrawerClass.getConstructor( new Class[] { graphicsImporter.getClass() } );
        return graphicsImporterDrawerClassConst.newInstance( new Object[] { graphicsImporter } );
    }

    /**
     * Gets the size of a GraphicsImporterDrawer object.
     *
     * @param graphicsImporterDrawer The GraphicsImporterDrawer object to query.
     * @return Java Dimension object containt image width and height.
     * @throws Exception If error occurs.
     */
    private static Dimension getQTDrawerDisplayBounds(Object graphicsImporterDrawer) throws Exception {
        Class[] classArgs = new Class[] {};
        Object[] args = new Object[] {};
        Class graphicsImporterDrawerClass = graphicsImporterDrawer.getClass();
        Method getDisplayBounds = graphicsImporterDrawerClass.getMethod( "getDisplayBounds", classArgs );
        Object qdRect = getDisplayBounds.invoke( graphicsImporterDrawer, args );

        // get image width and height
        Class qdRectClass = Class.forName( "quicktime.qd.QDRect" );
        Method getWidth = qdRectClass.getMethod( "getWidth", classArgs );
        Method getHeight = qdRectClass.getMethod( "getHeight", classArgs );
        Object width = getWidth.invoke( qdRect, args );
        Object height = getHeight.invoke( qdRect, args );
        // The reflective call returns the int width and height boxed as Integer.
        return new Dimension( ((Integer)width).intValue(), ((Integer)height).intValue() );
    }

    /**
     * Creates a QTImageProducer object from a GraphicsImporterDrawer object.
     *
     * @param graphicsImporterDrawer The GraphicsImporterDrawer object.
     * @param dim  Used to get the width and height of the image.
     * @return A QTImageProducer
     * @throws Exception  If error occurs.
     */
    private static ImageProducer getQTImageProducer(Object graphicsImporterDrawer, Dimension dim) throws Exception {
        Class qtImageProducerClass = Class.forName( "quicktime.app.view.QTImageProducer" );
        Constructor constructor = qtImageProducerClass.getConstructor( new Class[] { graphicsImporterDrawer.getClass(), Dimension.class } );
        return (ImageProducer) constructor.newInstance( new Object[] { graphicsImporterDrawer, dim } );
    }

    /**
     * Disposes of a QT object.
     *
     * @param graphicsImporter
     * @throws Exception
     */
    private static void disposeQTObject(Object graphicsImporter) throws Exception {
        Class graphicsImporterClass = graphicsImporter.getClass();
        // Only the importer is disposed explicitly. Callers pass the GraphicsImporter, not the
        // drawer or the file.
        Method disposeQTObject = graphicsImporterClass.getMethod( "disposeQTObject", new Class[] {} );
        disposeQTObject.invoke( graphicsImporter, new Object[] {} );
    }


    /**
     * Loads an image applying Apple's QuickTime methods for loading the image.
     *
     * @param filename  the filename of the image
     * @param imageType the image type
     * @return the requested image
     */
    public static BufferedImage loadQTImage(File filename, int imageType, boolean scaleImage) throws Exception {
        BufferedImage image = null;

        // Without QuickTime this returns null and touches nothing else.
        if (Utility.isQuickTimeInstalled()) {
            // create QuickTime classes
            Object imageFile = getQTFile(filename);
            Object myGraphicsImporter = getQTGraphicsImporter(imageFile);
            Object myDrawer = getQTGraphicsImporterDrawer(myGraphicsImporter);

            // get size of QuickTime Image using the QuickTime SDK
            Dimension imageSize = getQTDrawerDisplayBounds(myDrawer);

            // Optionally scale the image to the maximum display
            // size given by the IMAGE_SIZE constant.
            if ( scaleImage ) {
                float imageScale = ImageToolKit.findImageScale(imageSize.width, imageSize.height);
                // Scaling here only shrinks. An 1800x1200 image gets a scale of 0.5 and becomes
                // 900x600.
                if ( imageScale < 1 ) {
                    imageSize.width = (int)(imageSize.width * imageScale);
                    imageSize.height = (int)(imageSize.height * imageScale);
                }
            }
            ImageProducer qtProducer = getQTImageProducer( myDrawer, imageSize);
            Image awtImage = Toolkit.getDefaultToolkit().createImage(qtProducer);

            if (awtImage != null) {
                image = new BufferedImage( awtImage.getWidth(null), awtImage.getHeight(null), imageType );

                Graphics2D g = image.createGraphics();
                g.drawImage(awtImage, 0, 0, imageSize.width, imageSize.height, null);
                g.dispose();
                awtImage.flush();
            }

            // Dispose of Quicktime objects
            disposeQTObject( myGraphicsImporter );
        }
        return image;
    }

    /**
     * Loads an image applying Apple's QuickTime methods for loading the image.
     *
     * @param filename  the filename of the image
     * @param imageType the image type
     * @return the requested image
     */
    public static BufferedImage loadQTImage(File filename, int imageType, float scaleFactor) throws Exception {
        BufferedImage image = null;

        if (Utility.isQuickTimeInstalled()) {
            // create QuickTime classes
            Object imageFile = getQTFile(filename);
            Object myGraphicsImporter = getQTGraphicsImporter(imageFile);
            Object myDrawer = getQTGraphicsImporterDrawer(myGraphicsImporter);

            // get size of QuickTime Image using the QuickTime SDK
            Dimension imageSize = getQTDrawerDisplayBounds(myDrawer);

            // Factors of 1 or more are ignored, so this loader never enlarges the image.
            if (scaleFactor < 1 ) {
                imageSize.width = (int)(imageSize.width * scaleFactor);
                imageSize.height = (int)(imageSize.height * scaleFactor);
            }
            ImageProducer qtProducer = getQTImageProducer( myDrawer, imageSize);
            Image awtImage = Toolkit.getDefaultToolkit().createImage(qtProducer);

            if (awtImage != null) {
                image = new BufferedImage( awtImage.getWidth(null), awtImage.getHeight(null), imageType );

                Graphics2D g = image.createGraphics();
                g.drawImage(awtImage, 0, 0, imageSize.width, imageSize.height, null);
                g.dispose();
                awtImage.flush();
            }

            // Dispose of Quicktime objects
            disposeQTObject( myGraphicsImporter );
        }
        return image;
    }
    
    /**
     * Find a scaling factor that will scale the image to the maximum
     * display size given by the IMAGE_SIZE constant.
     *
     * @param width the width of the image
     * @param height the height of the image
     *
     * @return the scaling factor
     */
    public static float findImageScale(int width, int height) {

        float xScale = 1, yScale = 1;
        // Each axis gets its own factor, and the smaller one wins. 1800x1200 gives 0.5 and 0.75,
        // so the result is 0.5. Anything 900 or smaller on both sides gives 1, and the comparisons
        // keep small or zero sizes from being divided.
        if ( width > IMAGE_SIZE ) xScale = (float) IMAGE_SIZE / width;
        if ( height > IMAGE_SIZE ) yScale = (float) IMAGE_SIZE / height;
        return Math.min( 1, Math.min( xScale, yScale ));

    }

    /**
     * Copies an existing image to a new image. This will scale
     * the image to 900 pixels on the longest edge, or leave it the same
     * if its smaller.
     *
     * @param originalImagePath the path of the image to copy from
     * @param newImagePath      the path to save the new image to
     * @return the name of the new file, or null if the image could not
     * be loaded
     */
    public static String copyImage(String originalImagePath, String newImagePath) throws IOException, Exception {
        return copyImage(originalImagePath, newImagePath, true);
    }

    /**
     * Copies an existing image to a new image. This will scale
     * the image to 900 pixels on the longest edge, or leave it the same
     * if its smaller.
     *
     * @param originalImagePath the path of the image to copy from
     * @param newImagePath      the path to save the new image to
     * @param scale             boolean indicating if image should be scaled to a maximim size
     * @return the name of the new file, or null if the image could not
     * be loaded
     */
    public static String copyImage(String originalImagePath, String newImagePath, boolean scale) throws IOException, Exception {

        // load the image
        BufferedImage img = ImageToolKit.loadImage(originalImagePath, BufferedImage.TYPE_INT_ARGB_PRE, scale);
        if (img == null) {
            return null;
        }

        // get the filename of the new image, which will be the unique index created for the details photo,
        // plus the extension for the original image
        String filename = FileUtils.getFileNameExtensionRemoved( newImagePath );
        // The copy is always PNG, whatever the extension of newImagePath. "dir/x.jpg" becomes
        // "dir/x.png", and only "x.png" is returned.
        String newFilename = filename + ".png";

        // save to to the local images directory
        ImageToolKit.savePngImage( img, newFilename);
        img.flush();

        // return the new filename of this image
        File localFile = new File( newFilename );
        return localFile.getName();
    }

    /**
     * Copies an existing image to a new image. This will scale
     * the image to 900 pixels on the longest edge, or leave it the same
     * if its smaller.
     *
     * @param original the path of the image to copy from
     * @param newPath      the path to save the new image to
     * @return the name of the new file, or null if the image could not
     * be loaded
     */
    public static String copyImageRotated(String original, String newPath, int direction, int times, boolean scale) throws Exception {
        // load the image
        BufferedImage img = ImageToolKit.loadImage(original, BufferedImage.TYPE_INT_ARGB, scale);
        if (img == null) {
            return null;
        }

        // rotate the image; direction 20 is clockwise, 21 counter-clockwise
        int rot = times % 4;
        if ((direction == 20 && rot == 1) || (direction == 21 && rot == 3)) {
            BufferedImage newImg = RotateImageFilter.processImage(img, 20);
            img.flush();
            img = newImg;
        } else if (rot == 2) {
            BufferedImage newImg = RotateImageFilter.processImage(img, 20);
            img.flush();
            img = RotateImageFilter.processImage(newImg, 20);
            newImg.flush();
        } else if ((direction == 20 && rot == 3) || (direction == 21 && rot == 1)) {
            BufferedImage newImg = RotateImageFilter.processImage(img, 21);
            img.flush();
            img = newImg;
        }

        // get the filename of the new image, which will be the unique index created for the details photo,
        // plus the extension for the original image
        String filename = FileUtils.getFileNameExtensionRemoved(newPath);
        String newFilename = filename + ".png";

        // save to to the local images directory
        ImageToolKit.savePngImage(img, newFilename);
        img.flush();

        // return the new filename of this image
        File localFile = new File(newFilename);
        return localFile.getName();
    }

    /**
     * Copies an existing image to a new image. This will scale
     * the image to 900 pixels on the longest edge, or leave it the same
     * if its smaller.
     *
     * @param original the path of the image to copy from
     * @param newPath      the path to save the new image to
     * @return the name of the new file, or null if the image could not
     * be loaded
     */
    public static String copyImageRotated(String original, String newPath, int direction, int times) throws IOException, Exception {
        return copyImageRotated(original, newPath, direction, times, true);
    }

    /**
     * Get image width and height dimensions from an image file
     *
     * @param filename the filename of the image
     * @return the image dimension of this image
     */
    public static Dimension getImageSize ( String filename ) throws Exception {

        Dimension imageSize = null;
        
        File file = new File( filename );
        filename = file.getPath();
        
        String ext = FileUtils.getExtensionOnly(filename);
        if(ext.equals("thumb")) {
	       	String fName =  FileUtils.getFileNameExtensionRemoved(filename);
	       	ext = FileUtils.getExtensionOnly(fName);
        }
        // A failed SVG parse returns null at once, without trying QuickTime.
        if (ext.toLowerCase().contentEquals("svg") || ext.toLowerCase().contentEquals("svgz")) {
        	SVGDocument svgDoc;
    		try {
    			svgDoc = SVGUtility.getSVGDocument(new File(filename).toURI().toString());
    			imageSize = SVGUtility.getPrimitiveBounds(svgDoc);
    		} catch (Exception e) {
    			ErrorHandler.logError(e);
    			return null;
    		}
    	} else {
	        // iterate through readers for this image file
	        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix( ext );
	        // if there are readers that can read this type then read the image
	        if ( readers.hasNext() ) {
	            ImageReader reader = readers.next();
	            ImageInputStream iis = null;
	            try {
	                iis = ImageIO.createImageInputStream( file );
	                reader.setInput( iis );
	                int imgW = reader.getWidth( 0 );
	                int imgH = reader.getHeight( 0 );
	                // A non-positive size from the reader counts as unknown and sends the lookup
	                // on to QuickTime below.
	                if ( imgW > 0 && imgH > 0 ) {
	                    imageSize = new Dimension( imgW, imgH );
	                }
	            }
	            catch ( IOException ex ) {
	                // Only IOException is handled here. Any other reader error reaches the caller.
	                logger.error("ImageIO failed, try QuickTime", ex);
	            }
	            finally {
	                if ( iis != null ) {
	                    iis.flush();
	                    iis.close();
	                }
	                reader.dispose();
	            }
	        }
    	}
        if (imageSize == null && Utility.isQuickTimeInstalled()) {
            // create QuickTime classes
            Object imageFile = getQTFile(new File(filename));
            Object myGraphicsImporter = getQTGraphicsImporter( imageFile );
            Object myDrawer = getQTGraphicsImporterDrawer( myGraphicsImporter );
            // get size of QuickTime Image using the QuickTime SDK
            imageSize = getQTDrawerDisplayBounds( myDrawer );
            disposeQTObject( myGraphicsImporter );
        }
        return imageSize;
    }

    /**
     * Gets a thumbnail for a given file name 128x128 or 256x256
     * @param filename  The filename used to load the thumb nail
     * @param pWidth The max width of the thumbnail
     * @param pHeight The max height of the thumbnail
     * @param bUseCache If true get image from thumbnail cache
     * @return The thumbnail as an image icon
     */
    public static ImageIcon getThumbnail(String filename, int pWidth, int pHeight, boolean bUseCache) throws IOException, Exception {
        ImageIcon imgIcon = null;
        BufferedImage scaledImage;

        if (bUseCache) {
            // check if a version of this image is already in the cache
            if (pWidth <= THUMBNAIL_SIZE_NORMAL && pHeight <= THUMBNAIL_SIZE_NORMAL )
                scaledImage = getThumbnailFromCache(filename, THUMBNAIL_SIZE_NORMAL);
            else
                scaledImage = getThumbnailFromCache(filename, THUMBNAIL_SIZE_LARGE);

            if (scaledImage != null && (scaledImage.getWidth() > pWidth || scaledImage.getHeight() > pHeight))
                scaledImage = scaleImage(scaledImage, pWidth, pHeight, true);
    	} else {
            // Without the cache the thumbnail is built from the file every time, and nothing is
            // written.
            scaledImage = getThumbnail(filename, pWidth, pHeight);
    	}
        if (scaledImage != null) imgIcon = new ImageIcon( scaledImage );
        return imgIcon;
    }

    /**
     * Gets a thumbnail for a given file name 128x128 or 256x256
     * @param filename  The filename used to load the thumb nail
     * @param pSize  The width or height of the generated thumbnail. The other is scaled accordingly. Should be either 128 or 256.
     * @return scaledImage The thumbnail as a buffered image
     */
    public static BufferedImage getThumbnailFromCache(String filename, int pSize) throws IOException, Exception {
        // filname is the absolute path
        File imgFile = new File(filename);
    	
    	// get the cached file
        File cacheDir;
        if (pSize == THUMBNAIL_SIZE_LARGE) cacheDir = new File(getCacheDirectory(), THUMBNAIL_DIR_LARGE);
        else cacheDir = new File(getCacheDirectory(), THUMBNAIL_DIR_NORMAL);

        // calculate MD5 digest
        md5.update(imgFile.toURI().toString().getBytes());
        byte[] bytes = md5.digest();
        String md5String = bytesToHexString(bytes) + ".png";
        File cacheFile = new File(cacheDir, md5String);
        
        // see if we have a valid cached image, if so load that instead
        if (Builder.mainDialog.isCacheEnabled()) {
        	try {
        		// A broken or unreadable cache file is only logged. The thumbnail is then rebuilt
        		// from the original and written over the cache entry.
        		if (isCacheValid(imgFile, cacheFile)) imgFile = cacheFile;
        	} catch (Exception e) {
        		ErrorHandler.logError(e);
        	}
        }
        
        BufferedImage thumbnailImage;
        
        // After the check above, imgFile points at the cache file only when the cache was valid.
        // Every later branch uses that equality as its "cache hit" flag.
        if (!imgFile.equals(cacheFile)) {
    		// Get the thumbnail from the original image file
            thumbnailImage = getThumbnail(imgFile.getAbsolutePath(), pSize, pSize);
        } else {
            thumbnailImage = ImageIO.read(imgFile);
        }

        // write a thumbnail file copy if needed
        if (Builder.mainDialog.isCacheEnabled() && !imgFile.equals(cacheFile) && thumbnailImage != null) {
        	try {
        		writeImageToCache(thumbnailImage, cacheFile, imgFile.lastModified(), imgFile.toURI().toString());
        	} catch (Exception ex) {
        		ErrorHandler.logError(ex);
        	}
        }
        
    	return thumbnailImage;
    }

    /**
     * Gets a thumbnail for a given URL 128x128 or 256x256
     * @param fileURL  The URL used to load the thumb nail
     * @param pSize  The width or height of the generated thumbnail. The other is scaled accordingly. Should be either 128 or 256.
     * @param revisionTag  The revision stored with the cached thumbnail
     * @return scaledImage The thumbnail as a buffered image
     */
    public static BufferedImage getThumbnailFromCache(URL fileURL, int pSize, long revisionTag) throws IOException, Exception {
        boolean isInCache = false;

    	// get the cached file
        File cacheDir;
        // The same sized subdirectories are used as for file thumbnails. Any pSize other than the
        // large size goes to the normal directory.
        if (pSize == THUMBNAIL_SIZE_LARGE) cacheDir = new File(getCacheDirectory(), THUMBNAIL_DIR_LARGE);
        else cacheDir = new File(getCacheDirectory(), THUMBNAIL_DIR_NORMAL);

        // calculate MD5 digest
        md5.update(fileURL.toString().getBytes());
        byte[] bytes = md5.digest();
        String md5String = bytesToHexString(bytes) + ".png";
        File cacheFile = new File(cacheDir, md5String);

        // see if we have a valid cached image, if so load that instead
        if (Builder.mainDialog.isCacheEnabled()) {
        	try {
        		if (isCacheValid(fileURL, cacheFile, revisionTag)) isInCache = true;
        	} catch (Exception e) {
        		ErrorHandler.logError(e);
        	}
        }

        BufferedImage thumbnailImage;
        
        if (!isInCache) {
    		// Get the thumbnail from the original URL
            thumbnailImage = loadImage(fileURL);
            // The full image is loaded over the URL, with no subsampling, before being fitted to
            // pSize.
            if (thumbnailImage != null && (thumbnailImage.getWidth() > pSize || thumbnailImage.getHeight() > pSize))
                thumbnailImage = scaleImage(thumbnailImage, pSize, pSize, true);
        } else {
            thumbnailImage = ImageIO.read(cacheFile);
        }

        // write a thumbnail file copy if needed
        if (Builder.mainDialog.isCacheEnabled() && !isInCache && thumbnailImage != null) {
        	try {
        		writeImageToCache(thumbnailImage, cacheFile, revisionTag, fileURL.toString());
        	} catch (Exception ex) {
        		ErrorHandler.logError(ex);
        	}
        }

    	return thumbnailImage;
    }

    /**
     * Scales a BufferedImage down to the maximum display size
     *
     * @param pImage  the BufferedImage to be scaled
     * @param imageType   the image type of the original image
     * @return the scaled image
     */
    public static BufferedImage scaleImage( BufferedImage pImage, int imageType ) {
        Dimension imageSize = new Dimension( pImage.getWidth(), pImage.getHeight() );
        float imageScale = ImageToolKit.findImageScale( imageSize.width, imageSize.height );

        BufferedImage image;
        // The same instance is returned when no scaling is needed. Otherwise a 1800x1200 image
        // becomes a 900x600 image of imageType.
        if ( imageScale < 1 ) {
            // scale the image to a maximum of 900x900
            imageSize.width = (int) (imageSize.width * imageScale);
            imageSize.height = (int) (imageSize.height * imageScale);
            // This method call is potentially time intensive for large images
            BufferedImage img = GraphicsUtilities.createThumbnail( pImage, imageSize.width, imageSize.height);
            image = new BufferedImage( imageSize.width, imageSize.height, imageType);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.drawImage( img, 0, 0, null);
            g.dispose();
        }
        else image = pImage;
        return image;
    }

    /**
     * Scales a BufferedImage down to fit into the requested dimension
     *
     * @param pImage  the BufferedImage to be scaled
     * @param pWidth   The width of the thumbnail
     * @param pHeight  The height of the thumbnail
     * @param pHonorAspect  If true honor the aspect ratio and don't strech the image
     * @return the scaled image
     */
        public static BufferedImage scaleImage(BufferedImage pImage, int pWidth, int pHeight, boolean pHonorAspect) {

        int imgH = pImage.getHeight();
        int imgW = pImage.getWidth();

        if (logger.isDebugEnabled()) {
            logger.debug("Image size: " + imgW +"x"+imgH+", requested size: "+pWidth+"x"+pHeight );
        }

        double aspect;
        int dW = pWidth;
        int dH = pHeight;

        BufferedImage scaledImage;
        if (pHonorAspect) {
            // The target is fitted inside pWidth x pHeight while keeping the aspect ratio. For
            // 1000x500 into 256x256, aspect is 0.5, giving 256x128. For 500x1000, aspect is 2 and
            // dH=512 is too tall, so the result becomes 128x256. Neither side goes below 5 pixels.
            aspect = (double)imgH / (double)imgW;
            dH = (int) (pWidth * aspect);
            // just in case
            if (dH < 5) dH = 5;
            if (dH > pHeight) {
                dW = (int) (pHeight / aspect);
                // just in case
                if (dW < 5) dW = 5;
                dH = pHeight;
            }
        }

        // The progressive thumbnail path is used only when both sides shrink. Otherwise the image
        // is drawn once at the target size, which can also enlarge it.
        if (dW < imgW && dH < imgH) {
            scaledImage = GraphicsUtilities.createThumbnail( pImage, dW, dH);
        }
        else {

            if ( pImage.getType() != BufferedImage.TYPE_CUSTOM ) {
                scaledImage = new BufferedImage( dW, dH, pImage.getType() );
            }
            else {
                // A BufferedImage cannot be constructed with TYPE_CUSTOM, so premultiplied ARGB is
                // used instead.
                scaledImage = new BufferedImage( dW, dH, BufferedImage.TYPE_INT_ARGB_PRE );
            }
            Graphics2D gScaledImage = scaledImage.createGraphics();
            gScaledImage.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED );
            gScaledImage.drawImage( pImage, 0, 0, dW, dH, null );
            gScaledImage.dispose();
        }
        return scaledImage;
    }
    
    /**
     * Create a smooth scaled image icon from the filename, trying a fast method (scaling the 256x256 thumbnail)
     * unless it can't be done, in which case the full image is scaled.
     * @param path  the path to a file with 256x256 thumbnail
     * @return  the image icon
     */
    public static ImageIcon getSmoothScaledImageIcon(String path) throws IOException, Exception {
    	return getSmoothScaledImageIcon(path,THUMBNAIL_SIZE_LARGE,THUMBNAIL_SIZE_LARGE);
    }

    /**
     * Create a smooth scaled image icon from the filename, trying a fast method (scaling the thumbnail)
     * unless it can't be done, in which case the full image is scaled.
     * @param path  the path to a file with 256x256 thumbnail
     * @param width  the image width
     * @param height  the image height
     * @return  the image icon
     */
    public static ImageIcon getSmoothScaledImageIcon(String path, int width, int height) throws IOException, Exception {
        ImageIcon imgIcon;

        // Get smooth scaled image of the correct size
        BufferedImage image; // the loaded, scaled image

        String fname = FileUtils.getFileNameFromPath(path);
        String ext = FileUtils.getExtension(fname);
    
        File thumb = new File( path );    	        
        
        // Check to see if there is 256x256 thumnail file for this image
        if ( !thumb.exists() ) {
            // create a thumbnail 256x256 for this image
        	
            File file = new File(path);
            BufferedImage img;
            // These comparisons include the leading dot, because getExtension is used here instead
            // of getExtensionOnly.
            if (ext.toLowerCase().contentEquals(".svg") || ext.toLowerCase().contentEquals(".svgz")) {
            	try {
            		img = ImageToolKit.getThumbnail(file.getAbsolutePath(), width, height);
            	} catch (Exception qtex) {
            		return null;
            	}
            } else {
                img = loadImage( file );
            }
            if ( img == null ) {
                return null;
            }

            float aspect = (img.getWidth() > img.getHeight()) ? (float)img.getWidth() / (float)img.getHeight() : (float)img.getHeight() / (float)img.getWidth();
            // if the image is bigger than 256x256 then scale to 256x256 otherwise keep the original size
            if (img.getWidth() > THUMBNAIL_SIZE_LARGE && img.getHeight() > THUMBNAIL_SIZE_LARGE) {
                img = GraphicsUtilities.createThumbnail( img, THUMBNAIL_SIZE_LARGE);
            }  else if (img.getHeight() <= THUMBNAIL_SIZE_LARGE && img.getWidth() > THUMBNAIL_SIZE_LARGE) {
            	// if the image is flat and skinny
            	if (aspect >= 8.5)
            		img = img.getSubimage( 0, 0, THUMBNAIL_SIZE_LARGE, img.getHeight());
            	else
            		img = ImageToolKit.scaleImage( img, THUMBNAIL_SIZE_LARGE, THUMBNAIL_SIZE_LARGE, true );
            } else if (img.getWidth() <= THUMBNAIL_SIZE_LARGE && img.getHeight() > THUMBNAIL_SIZE_LARGE) {
            	// if the image is small and very skinny
            	if (aspect >= 8.5)
            		img = img.getSubimage( 0, 0, img.getWidth(), THUMBNAIL_SIZE_LARGE);
            	else
            		img = ImageToolKit.scaleImage( img, THUMBNAIL_SIZE_LARGE, THUMBNAIL_SIZE_LARGE, true );
            }
            if ( img.getWidth() > img.getHeight() ) { // Landscape
                // if the thumbnail is landscape paint the thumbnail over a 256x256 blank buffered image
                BufferedImage thumbImage;
                if (img.getColorModel().hasAlpha()) {
                    thumbImage = GraphicsUtilities.createCompatibleTranslucentImage( THUMBNAIL_SIZE_LARGE, THUMBNAIL_SIZE_LARGE );
                } else {
                    thumbImage = GraphicsUtilities.createCompatibleImage( THUMBNAIL_SIZE_LARGE, THUMBNAIL_SIZE_LARGE );
                }
                Graphics2D g2d = thumbImage.createGraphics();
                g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                // fill the background with white if it has no alpha
                if ( !thumbImage.getColorModel().hasAlpha() ) {
                    g2d.setColor( Color.white );
                    g2d.fillRect( 0, 0, thumbImage.getWidth(), thumbImage.getHeight() );
                }
                g2d.drawImage( img, 0, (THUMBNAIL_SIZE_LARGE-img.getHeight())/2, null );
                g2d.dispose();
            } else if ( img.getHeight() > img.getWidth() ) { // Portrait
                // if the thumbnail is portrait paint the thumbnail over a 256x256 blank buffered image
                BufferedImage thumbImage;
                if (img.getColorModel().hasAlpha()) {
                    thumbImage = GraphicsUtilities.createCompatibleTranslucentImage( THUMBNAIL_SIZE_LARGE, THUMBNAIL_SIZE_LARGE );
                } else {
                    thumbImage = GraphicsUtilities.createCompatibleImage( THUMBNAIL_SIZE_LARGE, THUMBNAIL_SIZE_LARGE );
                }
                Graphics2D g2d = thumbImage.createGraphics();
                g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                // fill the background with white if it has no alpha
                if ( !thumbImage.getColorModel().hasAlpha() ) {
                    g2d.setColor( Color.white );
                    g2d.fillRect( 0, 0, thumbImage.getWidth(), thumbImage.getHeight() );
                }
                g2d.drawImage( img, (THUMBNAIL_SIZE_LARGE-img.getWidth())/2, 0, null );
                g2d.dispose();
            }
        }

        // Load the thumbnail for this image file - unless it is SVG
    	if (ext.toLowerCase().contentEquals(".svg") || ext.toLowerCase().contentEquals(".svgz")) {
        	try {
        		image = ImageToolKit.getThumbnail(thumb.getAbsolutePath(), width, height, null);
        	} catch (Exception qtex) {
        		return null;
        	}
        } else {
        	BufferedImage bi = ImageToolKit.loadImage(thumb);
        	image = ImageToolKit.scaleImage(bi, width, height, true);
        }
    	imgIcon = new ImageIcon( image );
    	image.flush();
    	
        return imgIcon;
    }

    /**
     * Gets a thumbnail for given file name
     * @param filename  The filename used to load the thumb nail
     * @param thumbnailWidth The max width of the thumbnail
     * @param thumbnailHeight The max height of the thumbnail
     * @return The thumbnail loaded from the file
     */
    public static BufferedImage getThumbnail(String filename, int thumbnailWidth, int thumbnailHeight) throws IOException, Exception {
        return getThumbnail( filename, thumbnailWidth, thumbnailHeight, null );
    }

    /**
     * Gets a thumbnail for given file name
     * @param filename  The filename used to load the thumb nail
     * @param thumbnailWidth The max width of the thumbnail
     * @param thumbnailHeight The max height of the thumbnail
     * @param subRegion  If not null, the sub region of the image to create the thumbnail from
     * @return The thumbnail loaded from the file
     */
    public static BufferedImage getThumbnail(String filename, int thumbnailWidth, int thumbnailHeight, Rectangle subRegion) throws Exception {
        BufferedImage scaledImage = null; // the thumbnail BufferedImage

        File imgFile = new File( filename );
        try {

            String ext = FileUtils.getExtensionOnly(imgFile.getName());
            if(ext.equals("thumb")) {
            	String fName =  FileUtils.getFileNameExtensionRemoved(imgFile.getName());
            	ext = FileUtils.getExtensionOnly(fName);
            }
            if (ext.toLowerCase().contentEquals("svg") || ext.toLowerCase().contentEquals("svgz")) {
	    		SVGDocument svgDoc;
	    		try {
	    			svgDoc = SVGUtility.getSVGDocument(imgFile.toURI().toString());
	    			Dimension svgSize = SVGUtility.getPrimitiveBounds(svgDoc);
	    			int w = thumbnailWidth;
	    			int h = thumbnailHeight;
	    			// The SVG is rasterized to fit the box while keeping its aspect ratio. A
	    			// 400x100 drawing into 256x256 gives 256x64. When the short side would be 1
	    			// pixel or less, a crop at the full requested size is used instead.
	    			if (svgSize.width > svgSize.height) {
	    				h = (int)(w / (svgSize.getWidth()/svgSize.getHeight()));
	    				if (h <= 1)
	    					scaledImage = SVGUtility.getSVGCrop(svgDoc, thumbnailWidth, thumbnailHeight);
	    			} else {
	    				w = (int)(h / (svgSize.getHeight()/svgSize.getWidth()));
	    				if (w <= 1)
	    					scaledImage = SVGUtility.getSVGCrop(svgDoc, thumbnailWidth, thumbnailHeight);
	    			}
	    			if (scaledImage == null) {
	    				scaledImage = SVGUtility.rasterizeSVG(svgDoc, w, h);
	    				// The sub region is taken from the rasterized image, so its coordinates
	    				// are in thumbnail pixels, not SVG units.
	    				if (subRegion != null) scaledImage =  scaledImage.getSubimage(subRegion.x, subRegion.y, subRegion.width, subRegion.height);
	    			}
	    		} catch (Exception e) {
	    			ErrorHandler.logError(e);
	    			return null;
	    		}
            } else {
	            Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(ext);
	            if ( readers.hasNext() ) {
	                ImageReader reader = readers.next();
	                ImageInputStream iis = ImageIO.createImageInputStream( imgFile );
	                reader.setInput( iis, true );
	
	                // Get the prescaled sized
	                int imgW = subRegion == null ? reader.getWidth( 0 ) : subRegion.width;
	                int imgH = subRegion == null ? reader.getHeight( 0 ) : subRegion.height;
	
	                //  just in case
	                int dH = imgH - thumbnailHeight;
	                int dW = imgW - thumbnailWidth;
	                if (dH <=0 && dW <= 0) {
	                    dW = imgW;
	                    dH = imgH;
	                } else {
	                    double aspect = (double)imgH/(double)imgW;
	                    dH = Math.max((int) (thumbnailWidth * aspect), 1);
	                    dW = thumbnailWidth;
	                    if (dH > thumbnailHeight) {
	                        dW = Math.max((int) (thumbnailHeight / aspect), 1);
	                        dH = thumbnailHeight;
	                    }
	                }
	
	                // Load the image get a sub sampling read parameter
	                int wScale = Math.round((float) imgW / (float) dW);
	                int hScale = Math.round((float) imgH / (float) dH);
	
	                // For a very wide image dH falls to 1, so the step would equal the full height
	                // and only one row would be read. Dividing by 8 keeps more rows, and Math.max
	                // keeps the step at least 1, which ImageReadParam requires.
	                if (hScale == imgH) {
	                    hScale = Math.max(hScale/8, 1);
	                }
	                // This is the same guard for a very tall image whose dW fell to 1. Here the
	                // width step is divided by 4.
	                if (wScale == imgW) {
	                    wScale = Math.max(wScale/4, 1);
	                }
	
	                if ( logger.isDebugEnabled() ) {
	                    logger.debug( "Image: " + reader.getWidth( 0 ) + "x" + reader.getHeight( 0 ) + ", Requested: " + thumbnailWidth + "x" + thumbnailHeight );
	                    logger.debug( "Sub region: " + subRegion + ", dW: " + dW + " dH: " + dH + ", wScale: " + wScale + " hScale: " + hScale );
	                }
	
	                ImageReadParam imageReadParam = new ImageReadParam();// Set source ImageReadParam
	                imageReadParam.setSourceSubsampling( wScale, hScale, 0, 0 );
	                imageReadParam.setSourceRegion( subRegion );
	
	                try {
	                    scaledImage = reader.read( 0, imageReadParam );
	                    iis.flush();
	                    iis.close();
	                }
	                catch ( Exception ex ) {
	                	// if loading PNG fails, try the specialized PNG loader
	                	if (ext.equalsIgnoreCase("png")) {
	                		iis.flush();
		                    iis.close();
	                		PngConfig.Builder pngBuilder = new PngConfig.Builder();
	                		pngBuilder.sourceSubsampling(wScale, hScale, 0, 0);
	                		pngBuilder.sourceRegion(subRegion);
		                    scaledImage = new PngImage(pngBuilder.build()).read(imgFile);
	                	}
	                	else {
	                		iis.close();
	                		throw ex;
	                	}
	                }
	
	                // Subsampled reads can come back as TYPE_CUSTOM, which is slow to draw, so the
	                // result is copied into premultiplied ARGB.
	                if ( scaledImage.getType() == BufferedImage.TYPE_CUSTOM ) {
	                    BufferedImage tmp = new BufferedImage( scaledImage.getWidth(), scaledImage.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE );
	                    Graphics2D gScaledImage = tmp.createGraphics();
	                    gScaledImage.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED );
	                    gScaledImage.drawImage( scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null );
	                    gScaledImage.dispose();
	                    scaledImage = tmp;  // make tmp the new scaledImage
	                }
	            }
    		}
        }
        catch ( Exception ioex ) {
        	ErrorHandler.logError(ioex);
        }

        // if stil no thumbnail, use special QuickTime methods to load it
        if (scaledImage == null) {
            Dimension dim = getImageSize( filename );
            if (dim == null) return null;
            // The QuickTime ratio compares the larger requested side with the larger image side. A
            // 4000x3000 image for a 256 thumbnail gives 0.064.
            float ratio = (float) Math.max(thumbnailHeight, thumbnailWidth) / (float) Math.max(dim.height, dim.width);
            
            logger.debug("Getting thumbnail with QT: " + imgFile.getName() + ", at: " + ratio);
            
            scaledImage = loadQTImage( imgFile, BufferedImage.TYPE_INT_RGB, ratio );
        }

        // If the image is still bigger than needed, do a fast scale
        if (scaledImage != null &&
                (scaledImage.getWidth() > thumbnailWidth || scaledImage.getHeight() > thumbnailHeight)) {
            scaledImage = scaleImage(scaledImage, thumbnailWidth, thumbnailHeight, true);
        }
        
        return scaledImage;
    }  
    
     /**
     * Gets a thumbnail for given file name for a print view and if needed a prescaled image sub region.
     * This method will use ImageIO to get the scaled file and do a very small additional scaling of the image.
     * @param filename  The filename used to load the thumb nail
     * @param thumbnailWidth The max width of the thumbnail
     * @param thumbnailHeight The max height of the thumbnail
     * @param subRegion  If not null, the sub region of the image to create the thumbnail from
     * @return The thumbnail loaded from the file
     */
    public static BufferedImage getThumbnailForPrintPreview(String filename, int thumbnailWidth, int thumbnailHeight, Rectangle subRegion) throws Exception {
        BufferedImage scaledImage = null; // the thumbnail BufferedImage

        File imgFile = new File( filename );
        try {

            String ext = FileUtils.getExtensionOnly(imgFile.getName());
            if(ext.equals("thumb")) {
            	String fName =  FileUtils.getFileNameExtensionRemoved(imgFile.getName());
            	ext = FileUtils.getExtensionOnly(fName);
            }
            Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix( ext );
            if ( readers.hasNext() ) {
                ImageReader reader = readers.next();
                ImageInputStream iis = ImageIO.createImageInputStream( imgFile );
                reader.setInput( iis, true );

                // Get the prescaled sized
                int imgW = subRegion == null ? reader.getWidth( 0 ) : subRegion.width;
                int imgH = subRegion == null ? reader.getHeight( 0 ) : subRegion.height;

                //  just in case
                int dH = imgH - thumbnailHeight;
                int dW = imgW - thumbnailWidth;
                if (dH <=0 && dW <= 0) {
                    dW = imgW;
                    dH = imgH;
                } else {
                    double aspect = (double)imgH/(double)imgW;
                    dH = Math.max((int) (thumbnailWidth * aspect), 1);
                    dW = thumbnailWidth;
                    if (dH > thumbnailHeight) {
                        dW = Math.max((int) (thumbnailHeight / aspect), 1);
                        dH = thumbnailHeight;
                    }
                }

                int wScale;
                int hScale;
                // The same step is used on both axes, taken from the larger target side. It is
                // truncated, not rounded, so the decoded image is never smaller than the target.
                // For 4000 wide into 256, 15.625 becomes 15, which reads about 267 pixels, and the
                // final scale shrinks that only slightly.
                if (dH >= dW) {
                    hScale = (int) ((float) imgH / (float) dH);
                    wScale = hScale;
                } else {
                    wScale = (int) ((float) imgW / (float) dW);
                    hScale = wScale;
                }

                // Unlike getThumbnail, these divisions can reach 0. The clamps below bring both
                // steps back to 1.
                if (hScale == imgH) hScale /= 8;
                if (wScale == imgW) wScale /= 4;

                if (hScale <= 0) hScale = 1;
                if (wScale <= 0) wScale = 1;

                if ( logger.isDebugEnabled() ) {
                    logger.debug( "Image: " + reader.getWidth( 0 ) + "x" + reader.getHeight( 0 ) + ", Requested: " + thumbnailWidth + "x" + thumbnailHeight );
                    logger.debug( "Sub region: " + subRegion + ", dW: " + dW + " dH: " + dH + ", wScale: " + wScale + " hScale: " + hScale );
                }

                ImageReadParam imageReadParam = new ImageReadParam();        // Set source ImageReadParam
                imageReadParam.setSourceSubsampling( wScale, hScale, 0, 0 );
                imageReadParam.setSourceRegion( subRegion );

                try {
                    scaledImage = reader.read( 0, imageReadParam );
                    iis.flush();
                    iis.close();
                }
                catch ( IOException ex ) {
                	// if loading PNG fails, try the specialized PNG loader
                	if (ext.equalsIgnoreCase("png")) {
                		iis.flush();
	                    iis.close();
                		PngConfig.Builder pngBuilder = new PngConfig.Builder();
                		pngBuilder.sourceSubsampling(wScale, hScale, 0, 0);
                		pngBuilder.sourceRegion(subRegion);
	                    scaledImage = new PngImage(pngBuilder.build()).read(imgFile);
                	}
                	else {
                		iis.close();
                		throw ex;
                	}
                }

                if ( scaledImage.getType() == BufferedImage.TYPE_CUSTOM ) {
                    BufferedImage tmp = new BufferedImage( scaledImage.getWidth(), scaledImage.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE );
                    Graphics2D gScaledImage = tmp.createGraphics();
                    gScaledImage.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED );
                    gScaledImage.drawImage( scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null );
                    gScaledImage.dispose();
                    scaledImage = tmp;  // make tmp the new scaledImage
                }
            }
        }
        catch ( IOException ioex ) {
        	ErrorHandler.logError(ioex);
        }

        // if stil no thumbnail, use special QuickTime methods to load it
        if (scaledImage == null) {
            Dimension dim = getImageSize( filename );
            if (dim == null) return null;
            float ratio = (float) Math.max(thumbnailHeight, thumbnailWidth)/ (float) Math.max( dim.height, dim.width );
            
            logger.debug("Getting thumbnail with QT: " + imgFile.getName() + ", at: " + ratio);
            
            scaledImage = loadQTImage( imgFile, BufferedImage.TYPE_INT_RGB, ratio );
        }

        // If the image is still bigger than needed, do a fast scale
        if (scaledImage != null &&
                (scaledImage.getWidth() > thumbnailWidth || scaledImage.getHeight() > thumbnailHeight)) {
            scaledImage = scaleImage(scaledImage, thumbnailWidth, thumbnailHeight, true);
        }

        return scaledImage;
    }
    
    

    /**
     * Saves a thumbnail for an image
     * @param filename  The filename to save this thumb nail to
     * @param image  The BufferedImage of the thumbnail
     */
    public static void saveThumbnail(String filename, BufferedImage image) throws IOException {

        String ext;
        File thumbFile;
        // A name that already ends in ".thumb" is written as it is. Otherwise ".thumb" is
        // appended, so "a.jpg" writes "a.jpg.thumb" as a JPEG.
        if (filename.endsWith(".thumb") ) {
            String name = filename.substring(0, filename.lastIndexOf('.'));
            ext = FileUtils.getExtensionOnly(FileUtils.getFileNameFromPath(name));
            thumbFile = new File( filename );
        } else {
            ext = FileUtils.getExtensionOnly(FileUtils.getFileNameFromPath( filename ));
            thumbFile = new File( filename + ".thumb" );
        }

        // The format follows the original extension. Extensions other than jpg, jpeg, png and gif
        // write nothing, and no error is raised.
        if (ext.compareToIgnoreCase("jpg") == 0 || ext.compareToIgnoreCase("jpeg") == 0) {
            ImageIO.write(image, "jpg", thumbFile );
        } else if (ext.compareToIgnoreCase("png") == 0) {
            ImageIO.write(image, "png", thumbFile );
		} else if (ext.compareToIgnoreCase("gif") == 0) {
			ImageIO.write(image, "gif", thumbFile );
		}
    }
    
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is written as two digits with zero padding, so 0x0A becomes "0A". An empty
            // array gives "".
            if ((bytes[i] & 0xFF) < 0x10) buf.append("0");
            buf.append(Integer.toString(bytes[i] & 0xFF, 16));
        }
        return buf.toString().toUpperCase();
    }
    
	private static boolean isCacheValid(File file, File cacheFile) throws IOException {
		boolean valid = false;
		if (!cacheFile.exists()) return valid;
		// read png metadata
		ImageInputStream iis = ImageIO.createImageInputStream(cacheFile);
		// check metadata
		String cacheMTime = null;
		String cacheURI = null;
		try {
		Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix("png");
		ImageReader reader = readers.next();
		reader.setInput(iis, true);
		IIOMetadata metadata = reader.getImageMetadata(0);
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
		NodeList nodeList = root.getElementsByTagName("tEXtEntry");
		for (int i=0; i < nodeList.getLength(); i++) {
			IIOMetadataNode node = (IIOMetadataNode) nodeList.item(i);
			// A cache entry counts as valid only when both text chunks are present and match
			// exactly. Thumb::MTime must equal the source's lastModified as a decimal string, and
			// Thumb::URI must equal its file URI.
			if (node.getAttribute("keyword").equals("Thumb::MTime")) cacheMTime = node.getAttribute("value");
			if (node.getAttribute("keyword").equals("Thumb::URI")) cacheURI = node.getAttribute("value");
		}
		} finally {
			iis.close();
		}
		if (cacheMTime == null || cacheURI == null) return valid;
		String mTime = Long.toString(file.lastModified());
		String uri = file.toURI().toString();
		if (cacheURI.equals(uri) && cacheMTime.equals(mTime)) valid = true;
		return valid;
	}
	
	private static boolean isCacheValid(URL url, File cacheFile, long revision) throws IOException {
		boolean valid = false;
		if (!cacheFile.exists()) return valid;
		// read png metadata
		ImageInputStream iis = ImageIO.createImageInputStream(cacheFile);
		// check metadata
		String cacheMTime = null;
		String cacheURL = null;
		try {
		Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix("png");
		ImageReader reader = readers.next();
		reader.setInput(iis, true);
		IIOMetadata metadata = reader.getImageMetadata(0);
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
		NodeList nodeList = root.getElementsByTagName("tEXtEntry");
		for (int i=0; i < nodeList.getLength(); i++) {
			IIOMetadataNode node = (IIOMetadataNode) nodeList.item(i);
			if (node.getAttribute("keyword").equals("Thumb::MTime")) cacheMTime = node.getAttribute("value");
			if (node.getAttribute("keyword").equals("Thumb::URI")) cacheURL = node.getAttribute("value");
		}
		} finally {
			iis.close();
		}
		if (cacheMTime == null || cacheURL == null) return valid;
		String rev = Long.toString(revision);
		String sUrl = url.toString();
		// For URL sources the Thumb::MTime chunk holds the caller's revision tag instead of a
		// modification time. A new revision therefore invalidates the cached thumbnail.
		if (cacheURL.equals(sUrl) && cacheMTime.equals(rev)) valid = true;
		return valid;
	}

	private static void writeImageToCache(BufferedImage bi, File cacheFile, long lastModified, String uri) throws IOException {
		// add meta data to the image: software, modification time and URI of the source
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
		ImageWriter writer = writers.next();
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), null);
		Node node = metadata.getAsTree(metadata.getNativeMetadataFormatName());
		// Three tEXt chunks are added: Software, Thumb::MTime and Thumb::URI. isCacheValid reads
		// the last two.
		Node tEXtNode = new IIOMetadataNode("tEXt");
		node.appendChild(tEXtNode);
		Element entryElt = new IIOMetadataNode("tEXtEntry");
		entryElt.setAttribute("keyword", "Software");
		entryElt.setAttribute("value", Res.get("AppName"));
		tEXtNode.appendChild(entryElt);
		entryElt = new IIOMetadataNode("tEXtEntry");
		entryElt.setAttribute("keyword", "Thumb::MTime");
		entryElt.setAttribute("value", Long.toString(lastModified));
		tEXtNode.appendChild(entryElt);
		entryElt = new IIOMetadataNode("tEXtEntry");
		entryElt.setAttribute("keyword", "Thumb::URI");
		entryElt.setAttribute("value", uri);
		tEXtNode.appendChild(entryElt);
		metadata.mergeTree(metadata.getNativeMetadataFormatName(), node);
		// write temp file to ensure image is complete, 
		// use runtime hash code to ensure same the file name is returned for the VM running in the same session
		File parentFile = cacheFile.getParentFile();
		// The thumbnail is written to a temporary file first and then renamed, so a reader never
		// sees a half-written cache entry. The name depends only on the identity hash of the
		// single Runtime object, so it stays the same for the whole run.
		File tmpFile = new File(parentFile, "temp"+Runtime.getRuntime().hashCode()+".png");
		ImageOutputStream ios = ImageIO.createImageOutputStream(tmpFile);
		try {
			writer.setOutput(ios);
			IIOImage iioImage = new IIOImage(bi, null, metadata);
			writer.write(null, iioImage, null);
		} finally {
			ios.close();
			writer.dispose();
		}
		// rename temporary file to cache file
		if (!tmpFile.renameTo(cacheFile)) {
			cacheFile.delete();
			tmpFile.renameTo(cacheFile);
		}
	}
    
    /**
     * Returns the directory used to cache thumbnails.
     */
    public static File getCacheDirectory() {
        // The cache directory is resolved once, from the CacheDir preference or ~/.thumbnails.
        // setCacheDirectory also writes the result back to that preference.
        if ( cacheDirectory == null ) {
            String cacheDir = null;
            if (Prefs.getInstance() != null) {
                cacheDir = Prefs.getInstance().getProperty("CacheDir");
            }
            if (cacheDir == null)
                cacheDir = System.getProperty("user.home") + File.separator + THUMBNAIL_DIR;
            setCacheDirectory(cacheDir);
        }
        return cacheDirectory;
    }

    /**
     * Sets the directory used to cache thumbnails. It will create the main thumbnail
     * directory and subfolders that are needed to cache different sizes of thumbnails
     * if they do not exist yet.
     * @param pCacheDir
     */
    public static void setCacheDirectory(String pCacheDir) {

        cacheDirectory = new File(pCacheDir);
        // mkdir creates only the last path element, so a missing parent also triggers the fallback
        // to ~/.thumbnails.
        if (!cacheDirectory.exists() && !cacheDirectory.mkdir()) {
            // could not create the requested directory; fall back to the default in user home
            cacheDirectory = new File(System.getProperty("user.home"), THUMBNAIL_DIR);
            // try to create it
            if (!cacheDirectory.exists()) cacheDirectory.mkdir();
        }
        if (logger.isDebugEnabled())
            logger.debug("Cache directory: " + cacheDirectory.getAbsolutePath());
        // The directory actually in use, including a fallback, is saved, so later runs start from
        // it.
        if (Prefs.getInstance() != null)
            Prefs.getInstance().setProperty("CacheDir", cacheDirectory.getAbsolutePath());

        // make sure the sub cache directories for the different image sizes exist
        File normalCache = new File(cacheDirectory, THUMBNAIL_DIR_NORMAL);
        if (!normalCache.exists()) {
            normalCache.mkdir();
        }
        File largeCache = new File(cacheDirectory, THUMBNAIL_DIR_LARGE);
        if (!largeCache.exists()) {
            largeCache.mkdir();
        }
    }
    
    /**
     * Get the best fit of an image (in one of the orthogonal directions) to a
     * view (if the image width is less than the view width, and the image
     * height is less than the view height then the image is returned to be
     * centered inside the view).
     *
     * @param view    the component to fill
     * @param img     the image to fill the view with
     */
    public static Rectangle getBestFit(Rectangle view, Dimension img) {
        return getBestFit(view, img, true);
    }

    /**
     * Get the best fit of an image (in one of the orthogonal directions) to a
     * view (if the image width is less than the view width, and the image
     * height is less than the view height then the image is returned to be
     * centered inside the view).
     *
     * @param view    the component to fill
     * @param img     the image to fill the view with
     * @param center  boolean indicating if the clipped rectangle should be centered
     */
    public static Rectangle getBestFit(Rectangle view, Dimension img, boolean center) {
        Rectangle rect = new Rectangle();

        float viewAspect = (float)view.height / (float)view.width;
        float imgAspect = (float)img.height / (float)img.width;
        // By default the height is clipped to the view's aspect ratio, never below zero. A
        // 1000x1000 image in a 400x300 view gives clipH = 1000 - 750 = 250, and with centering the
        // result is (0,125,1000,750).
        int clipW = 0, clipH = Math.max(0, img.height - Math.round(img.width * viewAspect));

        if (logger.isDebugEnabled()) {
            logger.debug("View width:" + view.width + ", View height:" + view.height );
            logger.debug("imgage width:" + img.width + ", imgage height:" + img.height + ",image aspect=" + imgAspect );
        }

        // Special case if the image is smaller than the panel in either dimension,
        // simply return the dimension and position for that image - centered in the panel
        if (img.width < view.width && img.height < view.height) {
            rect.x = (view.width - img.width) / 2;
            rect.y = (view.height - img.height) / 2;
            rect.width = img.width;
            rect.height = img.height;
            return rect;
        }
        // if the image is relatively wider than the view, clip the width instead of the height
        else if ( Math.round(imgAspect * view.width)  < view.height ) {
            clipH = 0;
            clipW = img.width - Math.round(img.height / viewAspect);
        }
        // if there is no clipping - return the full image
        if (clipH == 0 && clipW == 0) {
            rect.x = 0;
            rect.y = 0;
            rect.width = img.width;
            rect.height = img.height;
        } else { // if there is clipping calculate an appropriate best fit rectangle
            if (center) {
                rect.x = clipW / 2;
                rect.y = clipH / 2;
            } else {
                rect.x = 0;
                rect.y = 0;
            }
            rect.width = img.width - clipW;
            rect.height = img.height - clipH;
        }
        logger.debug("Best fit rectangle:" + rect );
        return rect;
    }
}
