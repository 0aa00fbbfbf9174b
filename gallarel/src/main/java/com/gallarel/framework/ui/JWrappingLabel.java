/*
 * A JLabel whose preferred height grows with how many times the width given to setWidth fits into
 * its text, so a layout leaves it room to wrap.
 */
package com.gallarel.framework.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class JWrappingLabel extends JLabel{
    public static Logger logger = Logger.getLogger(JWrappingLabel.class);
    private int preferredWidth;

    public JWrappingLabel(String text) {
        super(text);
    }

    public void setWidth(int w){
        preferredWidth=w;
    }

    @Override
    public Dimension getPreferredSize() {
        // Until setWidth is called the width is 0, so the label asks for no width and the height
        // of one line.
        if(preferredWidth==0){
            return new Dimension(0, super.getPreferredSize().height);
        }

        Font font = this.getFont();
        int fontHeight = this.getFontMetrics(font).getHeight();
        int stringWidth = this.getFontMetrics(font).stringWidth(this.getText());

        // Integer division already floors, and two lines are added: text 250 pixels wide at width
        // 100 gives 2 + 2 = 4 lines, a height of 4 times the font height.
        int linesCount=(int) Math.floor(stringWidth/preferredWidth);
        linesCount=Math.max(1,linesCount+2);

        if (logger.isDebugEnabled()) {
            logger.debug("preferredWidth: "+preferredWidth);
            logger.debug("font height: "+fontHeight);
            logger.debug("string width: "+stringWidth);
            logger.debug("lines count: "+linesCount);

            logger.debug("height: "+fontHeight*linesCount);
        }

        return new Dimension(preferredWidth, fontHeight*linesCount);

    }
}
