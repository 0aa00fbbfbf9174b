/*
 * Shows HTML text, titled as an error log, in a read-only pane with Print and Close buttons and an
 * optional Continue Anyway button. Print stays disabled until setHtmlText supplies content.
 * printReport wraps the dialog as a Printable in a Vista sized from the pane, shows the printer
 * dialog and prints, and print paints the pane onto the page. Continue Anyway asks for
 * confirmation through a message box and, if confirmed, makes canContinueAnyway return true.
 */
package com.gallarel.dlog;

import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;
import com.gallarel.util.Vista;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class PrintHtmlDialog extends JDialog implements Printable {
    private final JButton printBtn = new JButton();
    private final JButton okBtn = new JButton();
    private final JButton continueBtn = new JButton();
    private final JTextPane htmlPane = new JTextPane();
    private boolean continueAnyway = false;
    private Box jBtnBar;

    
 
    /**
     * Constructor
     * 
     * @param parent
     *          Parent Frame from which this one originated.
     */
    public PrintHtmlDialog(Frame parent) {
        super(parent);
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Center the Dialog.
     */
    public void centerScreen() {
        // Centers the dialog, then lifts it by an eighth of the spare vertical space, dropping the
        // lift when it is under 10 pixels. A 1080-pixel screen and a 500-pixel dialog give a lift
        // of 72 and y = 290-72 = 218. It then shows the dialog.
        Dimension dim = getToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        int slop = (dim.height - abounds.height) / 8;
        slop = slop < 10 ? 0 : slop;
        setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2 - slop);
        super.setVisible(true);
    }

    
    private void printReport() {
      PrinterJob printerJob = PrinterJob.getPrinterJob();
      // The size given to Vista is the pane's current on-screen size plus 130 pixels of height.
      int extra = 130;
      Rectangle bounds = htmlPane.getBounds();
      Vista vista = new Vista(bounds.width, bounds.height+extra,this,new PageFormat());
      printerJob.setPageable(vista);
      // printDialog returns false when the user cancels, and then nothing is printed.
      boolean doPrint = printerJob.printDialog();
      if (doPrint) {
          try {
              printerJob.print();
          } catch (PrinterException exception) {
              System.err.println("Printing error: " + exception);
              JOptionPane.showMessageDialog(this, "Printing error: " + exception.getMessage(),
                  Res.get("Warning"), JOptionPane.ERROR_MESSAGE);
          }
      }
    }

   
     /** Paints the HTML pane onto the printed page.
     * 
 	   *	@see java.awt.print.Printable
	   *	@see java.awt.print.PrinterJob
  	 */
   
	@Override
	public int print(Graphics g, PageFormat pf, int x) {
    // g2 is the same object as g, so both translations below also apply to htmlPane.paint(g). The
    // font is set only to measure its ascent; no text is drawn here.
    Graphics2D g2 = (Graphics2D)g;

    g2.translate(pf.getImageableX(), pf.getImageableY());

    // get vertical positioning
    g2.setFont(new Font("Serif",Font.BOLD | Font.ITALIC,36));
    g2.setPaint(Color.black);
    FontMetrics fm = g2.getFontMetrics();
    int yPos = fm.getAscent(); //set y coord for top of printed string
    g2.translate(0, yPos);
    
    htmlPane.paint(g);

    // tell caller what we did
      return Printable.PAGE_EXISTS;
  }


/**
   * Fill the main area with HTML text.
   * @param   text - error messages are HTML text.
   */
  public void setHtmlText(String text) {
	  htmlPane.setText(text);
    // Collapses the selection to the start of the document, putting the caret at offset 0.
    htmlPane.setSelectionStart(0);
    htmlPane.setSelectionEnd(0);
    printBtn.setEnabled(true);
	} 
    
    
 	private void jbInit() throws Exception {    
    this.setTitle(Res.get("PrintHtmlDialog.ErrorLog"));
  	this.setSize(new Dimension(430,500));

    printBtn.setText(Res.get("PrintHtmlDialog.Print"));
    printBtn.setEnabled(false);
    printBtn.addActionListener(new java.awt.event.ActionListener () {
      public void actionPerformed(ActionEvent e) {
          printBtn_actionPerformed(e);
      }
    });
		
		okBtn.setText(Res.get("Close"));
    okBtn.addActionListener(new java.awt.event.ActionListener () {
      public void actionPerformed(ActionEvent e) {
          setVisible(false);
      }
    });

    // This button is not in the button bar until showContinueAnywayOption adds it.
    continueBtn.setText("Continue Anyway");
    continueBtn.addActionListener(new java.awt.event.ActionListener () {
      public void actionPerformed(ActionEvent e) {
        String msg = Res.get("ContinuingMayCauseErrors.msg");
        MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(PrintHtmlDialog.this,msg,Res.get("Warning"),"ContinueWithErrorsKey",true,450);
        // The flag is set only when the user confirms; the dialog closes either way.
        if (mBox.ok)
          continueAnyway=true;
        setVisible(false);
      }
    });

    Utility.equalSizes(new JButton[]{printBtn,okBtn});

		
		// Set default button
		new SetDialogDefault(this);

		htmlPane.setEditable(false);
    // With the HTML content type, setHtmlText parses its argument as markup.
    htmlPane.setContentType("text/html");
    
    JScrollPane jScrollPane1 = new JScrollPane();
    jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		jScrollPane1.getViewport().add(htmlPane, null);
		
    jBtnBar = Box.createHorizontalBox();
		jBtnBar.add(Box.createHorizontalGlue(), null);
		jBtnBar.add(printBtn, null);
		jBtnBar.add(Box.createHorizontalStrut(10), null);
		jBtnBar.add(okBtn, null);
		jBtnBar.add(Box.createHorizontalStrut(10));
		
    Box vBox = Box.createVerticalBox();
    vBox.add(Box.createVerticalStrut(2));
    vBox.add(jBtnBar);
    vBox.add(Box.createVerticalStrut(4));

    this.getContentPane().add(vBox, BorderLayout.SOUTH);
		this.getContentPane().add(jScrollPane1, BorderLayout.CENTER);
  }
 
  public void showContinueAnywayOption() {
    // Appends after the Close button's trailing strut, so it needs jbInit to have built jBtnBar
    // first.
    jBtnBar.add(continueBtn,null);
    jBtnBar.add(Box.createHorizontalStrut(10));
  }
  
  public boolean canContinueAnyway() {
    return continueAnyway;
  }
 	
	public void printBtn_actionPerformed(ActionEvent e) {
    printReport();
	} 

}
