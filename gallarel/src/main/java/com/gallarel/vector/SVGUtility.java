package com.gallarel.vector;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

public class SVGUtility 
{
	/**
	 * One shared rasterizer; every method using it is static synchronized so one call's input and
	 * hints cannot mix with another's.
	 */
	private static SVGRasterizer svgRasterizer = new SVGRasterizer();
	
	/**
	 * Parse an SVG XML document and return the representing SVGDocument.
	 * @param uri the document
	 * @return the represented XML document
	 * @throws IOException thrown during error
	 */
	public static SVGDocument getSVGDocument(String uri) throws IOException {
		return getSVGDocument(uri, null);
	}

	/**
	 * Parse an SVG XML document and return the representing SVGDocument.
	 * @param uri the document
	 * @param inStream the document content, or null to read it from the uri
	 * @return the represented XML document
	 * @throws IOException thrown during error
	 */
	public static SVGDocument getSVGDocument(String uri, InputStream inStream) throws IOException {
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
		// With a stream, the uri still serves as the document URI for resolving relative
		// references.
		if (inStream != null)
			return f.createSVGDocument(uri, inStream);
		else
			return f.createSVGDocument(uri);
	}

	/**
	 * Rasterize an SVG XML document producing a BufferedImage of the proper dimension
	 * maintaining the proper color model characteristics.
	 * @param doc the document
	 * @param width the requested width
	 * @param height the requested height
	 * @return the rasterized image
	 * @throws TranscoderException thrown if an error occurs during transcoding
	 */
	public static synchronized BufferedImage rasterizeSVG(SVGDocument doc, int width, int height) 
		throws TranscoderException
	{
		svgRasterizer.setInput(doc);
		// setImageWidth then removes this height, so only the width reaches the transcoder and the
		// height follows from the aspect ratio.
		svgRasterizer.setImageHeight(height);
		svgRasterizer.setImageWidth(width);
		return svgRasterizer.createBufferedImage();
	}

	/**
	 * Rasterize an SVG XML document producing a BufferedImage of the proper dimension
	 * maintaining the proper color model characteristics.
	 * @param file the document input
	 * @param width the requested width
	 * @param height the requested height
	 * @return the rasterized image
	 * @throws TranscoderException thrown during error
	 */
	public static synchronized BufferedImage rasterizeSVG(File file, int width, int height) 
		throws TranscoderException
	{
		svgRasterizer.setInput(file.toURI().toString());
		svgRasterizer.setImageHeight(height);
		svgRasterizer.setImageWidth(width);
		return svgRasterizer.createBufferedImage();
	}

	/**
	 * Get the actual bounds of the graphic of the SVGDocument.
	 * @param doc the document
	 * @return the actual bounds of the graphic
	 */
	public static synchronized Dimension getPrimitiveBounds(SVGDocument doc) {
		svgRasterizer.setInput(doc);
		// Used only to create the bridge context; its missing hints do not matter here.
		SVGRasterizer.Rasterizer rasterizer = svgRasterizer.getRasterizer();
		// Derive image width and height from image bounds
		BridgeContext ctx = rasterizer.createBridgeContext((SVGOMDocument)doc);	
		GVTBuilder builder = new GVTBuilder();
		GraphicsNode gvtRoot = builder.build(ctx, (SVGOMDocument)doc);
		Rectangle2D rect = gvtRoot.getPrimitiveBounds();
		Dimension dim = new Dimension();
		// Dimension.setSize with doubles rounds up, so a width of 10.2 becomes 11.
		dim.setSize(rect.getWidth(), rect.getHeight());
		return dim;
	}

	/**
	 * Return a small representative rasterized icon of the SVGDocument.
	 * @param doc the document
	 * @param width the width
	 * @param height the height
	 * @return the small representative rasterized of the image
	 * @throws TranscoderException thrown if an exception occurs while attempting 
	 * to rasterize the image
	 */
	public static synchronized BufferedImage getSVGCrop(SVGDocument doc, int width, int height) 
		throws TranscoderException
	{
		// Get required crop.
    	Dimension svgSize = getPrimitiveBounds(doc);
		svgRasterizer.setInput(doc);
    	// The crop must fit inside the render or getSubimage throws. Example: doc 400x100, request
    	// 64x64 renders 64x16 from height hint 16, then crops 64x16 at (0,0).
    	if (svgSize.height < svgSize.width) {
			svgRasterizer.setImageHeight((float)height/4.0f);
			height = Math.round((float)height/4.0f);
    	} else {
			svgRasterizer.setImageWidth((float)width/4.0f);
			width = Math.round((float)width/4.0f);
    	}
		
		BufferedImage render = svgRasterizer.createBufferedImage();
	    	
		// Produce crop matching the icon format.
		width = Math.min(width, render.getWidth());
		height = Math.min(height, render.getHeight());
		render = render.getSubimage((render.getWidth() - width)/2, (render.getHeight() - height)/2, width, height);
		return render;
	}
}
