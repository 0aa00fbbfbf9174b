package com.gallarel.model;

import javax.swing.text.AbstractDocument;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Styled editor kit for the text editor on the canvas. Its root view is a ScaledView, so the text
 * is laid out in page units and drawn, measured and hit-tested at the canvas zoom.
 */
@SuppressWarnings("serial")
public class ScaledEditorKit extends StyledEditorKit {

	private static final ViewFactory factory = new ScaledViewFactory();

	@Override
	public ViewFactory getViewFactory() {
		return factory;
	}

	/**
	 * The views of StyledEditorKit, with the section (root) view replaced by a ScaledView.
	 */
	private static class ScaledViewFactory implements ViewFactory {
		public View create(Element elem) {
			String kind = elem.getName();
			if (kind != null) {
				if (kind.equals(AbstractDocument.ContentElementName)) {
					return new LabelView(elem);
				} else if (kind.equals(AbstractDocument.ParagraphElementName)) {
					return new ParagraphView(elem);
				} else if (kind.equals(AbstractDocument.SectionElementName)) {
					return new ScaledView(elem, View.Y_AXIS);
				} else if (kind.equals(StyleConstants.ComponentElementName)) {
					return new ComponentView(elem);
				} else if (kind.equals(StyleConstants.IconElementName)) {
					return new IconView(elem);
				}
			}
			return new LabelView(elem);
		}
	}
}
