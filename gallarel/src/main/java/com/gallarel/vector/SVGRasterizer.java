package com.gallarel.vector;

import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.transcoder.ErrorHandler;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.w3c.dom.svg.SVGDocument;

/**
 * Renders SVG into an in-memory ARGB BufferedImage via Batik. Input and hints persist between
 * calls, so every render uses whatever was last set.
 */
public class SVGRasterizer
{

	// Input properties ////////////////////////////////////////////////////

	/**
	 * The input of the transcoder.
	 */
	protected TranscoderInput input;

	/**
	 * The transcoder hints, shared by every rasterization.
	 */
	protected TranscodingHints hints = new TranscodingHints();
	
	/**
	 * Set by writeImage during transcode; holds the most recent render.
	 */
	protected BufferedImage img;

	/**
	 * Every severity is logged the same way; only fatal errors are rethrown.
	 */
	protected class RasterizerErrorHandler implements ErrorHandler
	{

		private String MSG_FORMAT = "Error Details:\n{0}";

		public void error(TranscoderException ex) throws TranscoderException
		{
			handleError(ex);
		}

		public void fatalError(TranscoderException ex) throws TranscoderException
		{
			handleError(ex);
			throw ex;
		}

		public void warning(TranscoderException ex) throws TranscoderException
		{
			handleError(ex);
		}

		public void handleError(TranscoderException ex)
		{
			String stackTrace = com.gallarel.util.ErrorHandler.getStackTrace(ex);
			com.gallarel.util.ErrorHandler.logMessage(MessageFormat.format(MSG_FORMAT, stackTrace));
		}
	}

	/**
	 * Creates the buffered image.
	 * 
	 * @return the rasterized buffered image
	 * @throws TranscoderException
	 *           if an error occured while transcoding
	 */
	public BufferedImage createBufferedImage() throws TranscoderException
	{
		// A fresh transcoder each call, sharing the one hints object.
		Rasterizer r = new Rasterizer();
		r.setTranscodingHints(hints);
		// No output is needed because writeImage keeps the image instead of writing it.
		r.transcode(input, null);
		return img;
	}

	/**
	 * Creates an input from the specified URI.
	 */
	public void setInput(String uri)
	{
		input = new TranscoderInput(uri);
	}

	/**
	 * Creates an input from the specified URL.
	 */
	public void setInput(URL url)
	{
		// The URL is passed in its string form, as a URI.
		input = new TranscoderInput(url.toString());
	}

	/**
	 * Creates an input from the specified input stream.
	 */
	public void setInput(InputStream istream)
	{
		input = new TranscoderInput(istream);
	}

	/**
	 * Creates an input from the specified reader.
	 */
	public void setInput(Reader reader)
	{
		input = new TranscoderInput(reader);
	}

	/**
	 * Creates an input from the specified document.
	 */
	public void setInput(SVGDocument document)
	{
		input = new TranscoderInput(document);
	}

	// Hint operations /////////////////////////////////////////////////////

	/**
	 * Sets the width of the output image and, implicitely, remove the specified height (if any) This
	 * size is in float formatup to the caller to round it up if needed.
	 * 
	 * @param width
	 *          the width in float format
	 */
	public void setImageWidth(float width)
	{
		// Width and height are exclusive: setting one removes the other, so the other follows from
		// the document's aspect ratio.
		hints.put(ImageTranscoder.KEY_WIDTH, new Float(width));
		hints.remove(ImageTranscoder.KEY_HEIGHT);
	}

	/**
	 * Sets the height of the output image and, implicitely, remove the specified width (if any) This
	 * size is in float formatup to the caller to round it up if needed.
	 * 
	 * @param height
	 *          the height in float format
	 */
	public void setImageHeight(float height)
	{
		hints.put(ImageTranscoder.KEY_HEIGHT, new Float(height));
		hints.remove(ImageTranscoder.KEY_WIDTH);
	}

	/**
	 * Sets the list of languages (separated by commas) for systemLanguage conditional processing
	 * (see <a href="http://www.w3.org/TR/SVG11/struct.html#SystemLanguageAttribute">systemLanguage</a>.
	 * 
	 * @param language
	 *          a comma separated list of languages, ordered by preference
	 */
	public void setLanguages(String language)
	{
		hints.put(ImageTranscoder.KEY_LANGUAGE, language);
	}

	/**
	 * Sets the pixel to millimeter conversion factor.
	 * 
	 * @param px2mm
	 *          the pixel to millimeter conversion factor
	 */
	public void setPixelToMMFactor(float px2mm)
	{
		hints.put(ImageTranscoder.KEY_PIXEL_TO_MM, new Float(px2mm));
	}

	/**
	 * Sets the user stylesheet URI (see http://www.w3.org/TR/SVG11/styling.html#UserStyleSheets)
	 * Note the URI is not checked for validness nor accessibility.
	 */
	public void setUserStyleSheetURI(String uri)
	{
		hints.put(ImageTranscoder.KEY_USER_STYLESHEET_URI, uri);
	}

	/**
	 * Specifies whether the source document must be XML validated
	 * 
	 * @param b
	 *          evaluates to true if the source XML document must be validated
	 */
	public void setXMLParserValidating(boolean b)
	{
		// Hints hold objects, so the flag is boxed.
		hints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, ((b) ? (Boolean.TRUE) : (Boolean.FALSE)));
	}

	/**
	 * Specifies the media used to render the document
	 * @param media the media
	 */
	public void setMedia(String media)
	{
		hints.put(ImageTranscoder.KEY_MEDIA, media);
	}
	
	/**
	 * Specifies the preferred CSS stylesheet title
	 * @param alternateStylesheet the alternate stylesheet
	 */
	public void setAlternateStylesheet(String alternateStylesheet)
	{
		hints.put(ImageTranscoder.KEY_ALTERNATE_STYLESHEET, alternateStylesheet);
	}
	
	/**
	 * Specifies the background color for images that do not support transparency.
	 * @param p the background color
	 */
	public void setBackgroundColor(Paint p)
	{
		hints.put(ImageTranscoder.KEY_BACKGROUND_COLOR, p);
	}
	/**
	 * The returned transcoder carries the error handler but not the shared hints.
	 */
	public Rasterizer getRasterizer()
	{
		return new Rasterizer();
	}

	protected class Rasterizer extends ImageTranscoder
	{

		protected Rasterizer()
		{
			setErrorHandler(new RasterizerErrorHandler());
		}

		/**
		 * Creates a new ARGB image with the specified dimension.
		 * 
		 * @param w
		 *          the image width in pixels
		 * @param h
		 *          the image height in pixels
		 */
		public BufferedImage createImage(int w, int h)
		{
			// ARGB keeps the transparent areas of the SVG.
			return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}

		/**
		 * Keeps the rendered image instead of writing it to the output.
		 * 
		 * @param img
		 *          the image to keep
		 * @param output
		 *          the TranscoderOutput (ignored here)
		 * @exception TranscoderException
		 *              if an error occured while storing the image
		 */
		public void writeImage(BufferedImage img, TranscoderOutput output) throws TranscoderException
		{
			// Stored on the outer instance so createBufferedImage can return it; output is
			// ignored.
			SVGRasterizer.this.img = img;
		}

		/**
		 * Exposes the bridge context creation.
		 * @param doc the document
		 */
		public BridgeContext createBridgeContext(SVGOMDocument doc) {
			// Public override so SVGUtility can build a graphics tree from a document.
			return super.createBridgeContext(doc);
		}
	}
}
