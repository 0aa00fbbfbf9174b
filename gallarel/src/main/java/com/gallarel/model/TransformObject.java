/*
 * A page object that keeps an AffineTransform both in tx and as an "affineTransform" property of
 * six space-separated matrix values, so it survives XML export. The constructor rebuilds tx only
 * when that property already exists; otherwise tx stays null until setAffineTransform stores both
 * forms.
 */
package com.gallarel.model;

import java.awt.geom.AffineTransform;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class TransformObject extends PageObject
{
	protected AffineTransform tx;

	public TransformObject(ProjectComponent parentComponent)
	{
		super(parentComponent);
		if (properties.get("affineTransform") != null)
		{
			tx = new AffineTransform();
			updateAffineTransformFromProperty();
		}
	}
	
	public void setAffineTransform(AffineTransform tx)
	{
		this.tx = tx;
		setAffineTransformProperty(tx);
	}
	
	protected void setAffineTransformProperty(AffineTransform tx)
	{
		double[] txMatrix = new double[6];
		tx.getMatrix(txMatrix);
		StringBuffer sb = new StringBuffer();
		// getMatrix fills m00, m10, m01, m11, m02, m12. Five are written with a trailing space and
		// the last without one.
		for (int i = 0; i < 5; i++)
		{
			sb.append(txMatrix[i]);
			sb.append(" ");
		}
		sb.append(txMatrix[5]);

		properties.put("affineTransform", sb.toString());
	}
	
	public AffineTransform getAffineTransform()
	{
		return tx;
	}
	
	//This method reads back the transformation matrix from the properties object,
	//where it is stored as six space-separated values.
	 
	protected AffineTransform updateAffineTransformFromProperty()
	{
		String txStr = properties.get("affineTransform"); 
		// An absent or empty property leaves tx unchanged.
		if (txStr != null && txStr.length() != 0)
		{
			StringTokenizer st = new StringTokenizer(txStr);
			double[] d = new double[6];
			int i = 0;
			while (st.hasMoreTokens())
			{
				d[i] = Double.parseDouble(st.nextToken());
				i++;
			}			
			tx.setTransform(d[0], d[1], d[2], d[3], d[4], d[5]);
			return tx;
		}
		return tx;
	}
	
	public Element exportToXML(String type) throws JDOMException
	{
		// A missing or identity transform is dropped from the properties before export.
		if (tx == null || tx.isIdentity())
		{
			properties.remove("affineTransform");
		}	
		return super.exportToXML(type);
	}
}
