/*
 * Wraps a native printing library loaded through JNI and mirrors its printer settings in Swing
 * controls: page size and media combos, a borderless checkbox and a copies field. The native
 * methods that take a JniCallback receive the one built in the constructor. Its setters fill the
 * name-to-value maps, printer type, selection indices, paper size and borderless capability, and
 * updateComponents rebuilds the controls from that state. User edits go through actionPerformed or
 * the copies listener to the matching native setter and then notify registered PicEventListeners.
 * Printing sends the queued image paths through one native document, one page per image.
 */
package com.gallarel.printing;

import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Utility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

import org.apache.log4j.Logger;

public class PicWrapper implements PicSdkErrorDef, PicConstants, ActionListener
{
    /**
     * Static, so every instance shares it. It is set around updateComponents so that
     * actionPerformed ignores the action events fired while the controls are refilled and
     * reselected.
     */
    private static boolean isAdjusting = false;
    /**
     * Set only by the static initializer when the native library loads. When false, the
     * constructor skips native init, so callback stays null and isOk returns false.
     */
    private static boolean libraryLoaded = false;

    private boolean inited = false;

    /**
     * Maps display name to native value. Insertion order is the order updateComponents lists the
     * names in the combo, which getPageValueForIndex and setToCDPrint rely on.
     */
    private final LinkedHashMap<String, Integer> pageSizesMap;
    private final LinkedHashMap<String, Integer> mediaTypesMap;

    private int printerType = PIC_PRINTERTYPE_OTHER;
    private int printerTypeCD = PIC_PRINTERTYPE_NONCDPRINTABLE;
    private boolean canDoBorderless = false;
    /**
     * Holds a combo index reported through the callback, not a native value. updateComponents
     * selects it, and actionPerformed reads the value at it as the previous choice.
     */
    private int selectedPageSizeValue = 0;
    private int selectedMediaTypeValue = 0;
    /**
     * Last count accepted by the native side; it starts at 1, the formatter's minimum.
     */
    private int copies = 1;
    private ArrayList<String> imagePathList;

    private JniCallback callback;

    private double paperWidth;
    private double paperHeight;

    private ArrayList<PicEventListener> listenerList;
    /**
     * Last checkbox state seen by actionPerformed, used so listeners hear borderlessChanged only
     * when the state flips.
     */
    private boolean printBorderless = false;

    /**
     * Offset handed to prepareToPrint when a job starts; set through setImagePosition.
     */
    private float imageX = 0;
    private float imageY = 0;

    private final JComboBox pageSizesCombo;
    private final JComboBox mediaTypesCombo;
    private final JCheckBox borderlessCheck;
    private JFormattedTextField copiesField;

    public static final Logger logger = Logger.getLogger(PicWrapper.class);

    public PicWrapper()
    {
        pageSizesMap = new LinkedHashMap<>();
        mediaTypesMap = new LinkedHashMap<>();

        borderlessCheck = new JCheckBox("Borderless");
        borderlessCheck.addActionListener(this);
        borderlessCheck.setEnabled(false);

        pageSizesCombo = new JComboBox();
        pageSizesCombo.addActionListener(this);

        mediaTypesCombo = new JComboBox();
        mediaTypesCombo.addActionListener(this);

        // Only whole numbers from 1 to 9999 become the field's value, so the value listener below
        // never sees zero, negatives or five digits.
        NumberFormatter intFormatter = new NumberFormatter();
        NumberFormat intFormat = NumberFormat.getIntegerInstance();
        intFormat.setMinimumIntegerDigits(1);
        intFormat.setMaximumIntegerDigits(4); // Only 4 digits are allowed.
        intFormatter.setFormat(intFormat);
        intFormatter.setMinimum(1);
        intFormatter.setMaximum(9999);    // Limit the number of copies.

        this.copiesField = new JFormattedTextField(intFormatter);
        this.copiesField.setValue(this.copies);
        this.copiesField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Runs whenever the committed value changes, including setValue from
                // updateComponents. A value equal to copies sends nothing to the native side.
                // Example: typing 12 while copies is 1 calls SetNumberOfCopies(12). On
                // PICERROR_NOERROR copies becomes 12 and listeners hear numberOfCopiesChanged;
                // otherwise copies stays 1 while the field still shows 12.
                int value = (Integer) copiesField.getValue();

                if (value != copies)
                {
                    int ret = SetNumberOfCopies(value, callback);
                    logger.debug(MessageFormat.format("Setting number of copies to {0}. Native SetNumberOfCopies return code: {1}", value, ret));
                    if (ret == PICERROR_NOERROR)
                    {
                        copies = value;

                        if (listenerList != null)
                        {
                            for (PicEventListener listener : listenerList)
                            {
                                listener.numberOfCopiesChanged();
                            }
                        }
                    }
                }
            }
        });

        // Without the native library no callback is created and inited stays false.
        if (libraryLoaded)
        {
            callback = new JniCallback();
            inited = init(callback);
        }
    }

    public boolean isOk()
    {
        return inited;
    }

    /**
     * Asks the native side to switch printers, then refreshes the controls from the callback state
     * with action events suppressed. The method returns 0 whatever the native result.
     */
    public int printerChanged(String printerName)
    {
        int ret = _printerChanged(printerName, callback);

        isAdjusting = true;
        callback.updateComponents();
        isAdjusting = false;

        // A nonzero native result drops the cached printer type, the borderless flag and both
        // maps. The controls are then refreshed again to match.
        if (ret != PICERROR_NOERROR)
        {
            callback.resetPrinterType();
            callback.resetBorderless();
            callback.clearMediaTypes();
            callback.clearPageSizes();

            isAdjusting = true;
            callback.updateComponents();
            isAdjusting = false;
        }
        else
        {
            // On success, a CD/DVD project on a CD-capable printer gets the CD media type
            // preselected.
            Project project = Builder.mainDialog.getCommander().getProject();
            if (project.getProjectType() == ProjectDefines.ProjectType.CDDVD && isCDPrintSupported())
            {
                this.setToCDPrint();
            }
        }

        return 0;
    }

    public boolean isSupportedPrinter()
    {
        if (!inited)
        {
            return false;
        }

        // resetPrinterType sets printerType back to PIC_PRINTERTYPE_OTHER, so after a failed
        // printerChanged this returns false.
        return printerType != PIC_PRINTERTYPE_OTHER;
    }

    public boolean isCDPrintSupported()
    {
        return (this.printerTypeCD == PIC_PRINTERTYPE_CDPRINTABLE);
    }

    public JComboBox getPageSizesCombo()
    {
        return pageSizesCombo;
    }

    public JComboBox getMediaTypesCombo()
    {
        return mediaTypesCombo;
    }

    /**
     * A null text keeps the current label. Every call returns the same checkbox instance.
     */
    public JCheckBox getBorderlessCheck(String text)
    {
        if (text != null)
        {
            borderlessCheck.setText(text);
        }

        return borderlessCheck;
    }

    public JFormattedTextField getCopiesField()
    {
        return copiesField;
    }

    /**
     * The list is created on first use and keeps paths until print removes them or close clears
     * them.
     */
    public void addImagePath(String pathToImage)
    {
        if (this.imagePathList == null)
        {
            this.imagePathList = new ArrayList<>();
        }

        this.imagePathList.add(pathToImage);
    }

    public void print(String jobName, boolean isLandscape, int resolution) throws PrinterException
    {
        // Failures of orientation or preparation throw before startDoc, so no document is open to
        // end. Failures after startDoc call endDoc before throwing.
        int ret = SetOrientation(isLandscape, callback);

        if (ret != PICERROR_NOERROR)
        {
            throw new PrinterException("Failed to set the page orientation.");
        }

        ret = prepareToPrint(resolution, this.imageX, this.imageY);

        if (ret != PICERROR_NOERROR)
        {
            throw new PrinterException("Failed to prepare the print job.");
        }

        ret = startDoc(jobName);

        if (ret != PICERROR_NOERROR)
        {
            throw new PrinterException("Failed to create print document.");
        }

        // Pages go out in the order the paths were added. Each fully printed page has its file
        // deleted and its path removed, so a failure leaves only unprinted paths. Example: with
        // three images and printPage failing on the second, the first file is gone, the list holds
        // two paths, and endDoc runs before the exception.
        ListIterator<String> images = this.imagePathList.listIterator(0);

        while (images.hasNext())
        {
            String path = images.next();

            ret = startPage();

            if (ret != PICERROR_NOERROR)
            {
                endDoc();
                throw new PrinterException("Failed to start new page.");
            }

            ret = printPage(path);

            if (ret != PICERROR_NOERROR)
            {
                endDoc();
                throw new PrinterException("Failed to print page.");
            }

            ret = endPage();

            if (ret != PICERROR_NOERROR)
            {
                endDoc();
                throw new PrinterException("Failed to end page.");
            }

            File tmpImg = new File(path);
            tmpImg.delete();

            images.remove();
        }

        endDoc();
    }

    public void setToCDPrint()
    {
        int idx = -1;
        int count = 0;

        // Walks the values in insertion order, which matches the combo order built by
        // updateComponents, so count is the combo index. Example: values [A, CD, B] give idx 1.
        for (Iterator<Integer> mediaValues = mediaTypesMap.values().iterator(); mediaValues.hasNext(); )
        {
            // The native CD media type value differs between macOS and other systems.
            int CDMediaType = PIC_MEDIA_CDR;
            if (Utility.isMacOS())
            {
                CDMediaType = PIC_MEDIA_CDR_Mac;
            }

            if (mediaValues.next() == CDMediaType)
            {
                idx = count;
                break;
            }
            count++;
        }

        // Without a CD type the selection stays as it was. setSelectedIndex fires an action event
        // and isAdjusting is not set here, so actionPerformed sends the new media type to the
        // native side and notifies listeners if the value differs.
        if (idx >= 0)
        {
            this.mediaTypesCombo.setSelectedIndex(idx);
        }
    }

    /**
     * Pending image paths are dropped before the native side is closed.
     */
    public int close()
    {
        if (this.imagePathList != null && !this.imagePathList.isEmpty())
        {
            this.imagePathList.clear();
        }

        return _close();
    }

    public double getPaperWidth()
    {
        return paperWidth;
    }

    public double getPaperHeight()
    {
        return paperHeight;
    }

    public void addPicEventListener(PicEventListener listener)
    {
        if (listenerList == null)
        {
            listenerList = new ArrayList<>();
        }

        listenerList.add(listener);
    }

    /**
     * Looks up the native value of the selected name, so the combo must hold a name present in
     * mediaTypesMap.
     */
    public int getMediaType()
    {
        return mediaTypesMap.get((String) mediaTypesCombo.getSelectedItem());
    }

    public void setImagePosition(float x, float y)
    {
        this.imageX = x;
        this.imageY = y;
    }

    /**
     * Windows checks one pair of CD media values and every other system checks the Mac pair.
     * setToCDPrint instead chooses by isMacOS.
     */
    public boolean isCDMediaSelected()
    {
        int mediaType = getMediaType();
        boolean cdMedia = false;

        if (Utility.isWindowsOS())
        {
            if (mediaType == PIC_MEDIA_CDR || mediaType == PIC_MEDIA_CDR_HIGHQUALITY)
            {
                cdMedia = true;
            }
        }
        else
        {
            if (mediaType == PIC_MEDIA_CDR_Mac || mediaType == PIC_MEDIA_CDR_HIGHQUALITY_Mac)
            {
                cdMedia = true;
            }
        }

        return cdMedia;
    }

    static
    {
        // The native library is only attempted on 32-bit architectures. A load failure is logged
        // and leaves libraryLoaded false.
        String arch = System.getProperty("os.arch");

        // libraryLoaded will not be set to true for x64 application.
        if (arch.contentEquals("i386") || arch.contentEquals("x86"))
        {
            try
            {
                System.loadLibrary("PICWrapper");
                libraryLoaded = true;
            }
            catch (java.lang.UnsatisfiedLinkError ex)
            {
                logger.error(ex);
            }
        }
    }

    private native boolean init(JniCallback callback);

    private native int setMediaType(long mediaType, JniCallback callback);

    private native int setPaperSize(long paperSize, JniCallback callback);

    private native int SetBorderless(boolean borderless, JniCallback callback);

    private native int SetNumberOfCopies(int copies, JniCallback callback);

    private native int SetOrientation(boolean landscape, JniCallback callback);

    private native int prepareToPrint(int resolution, float x, float y);

    private native int startDoc(String jobName);

    private native int startPage();

    private native int printPage(String path);

    private native int endPage();

    private native int endDoc();

    private native int _close();

    private native int _printerChanged(String printerName, PicWrapper.JniCallback callback);

    private String[] getPageSizes()
    {
        return this.pageSizesMap.keySet().toArray(new String[this.pageSizesMap.size()]);
    }

    private String[] getMediaTypes()
    {
        return this.mediaTypesMap.keySet().toArray(new String[this.mediaTypesMap.size()]);
    }

    /**
     * Maps a combo index back to its native value through the displayed name.
     */
    private int getMediaValueForIndex(int index)
    {
        ComboBoxModel model = this.mediaTypesCombo.getModel();
        String mediaName = (String) model.getElementAt(index);
        return this.mediaTypesMap.get(mediaName);
    }

    private int getPageValueForIndex(int index)
    {
        ComboBoxModel model = this.pageSizesCombo.getModel();
        String pageName = (String) model.getElementAt(index);
        return this.pageSizesMap.get(pageName);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Skipped while isAdjusting so programmatic refreshes don't echo back into native calls.
        if (!isAdjusting)
        {
            if (e.getSource().equals(borderlessCheck))
            {
                // The native result is not checked, and printBorderless follows the checkbox
                // either way.
                SetBorderless(borderlessCheck.isSelected(), callback);

                if (printBorderless != borderlessCheck.isSelected() && listenerList != null)
                {
                    for (PicEventListener listener : listenerList)
                    {
                        listener.borderlessChanged();
                    }
                }

                printBorderless = borderlessCheck.isSelected();
            }

            if (e.getSource().equals(pageSizesCombo))
            {
                // The previous choice is the value at the index last reported through
                // setSelectedPageSize. It is compared with the value of the newly selected name,
                // and only a difference notifies listeners, whatever setPaperSize returns.
                // Example: reported index 0 holds A4 and the user picks Letter, so pageSizeChanged
                // fires.
                int oldValue = getPageValueForIndex(selectedPageSizeValue);
                String pageSize = (String) pageSizesCombo.getSelectedItem();
                Integer pageValue = pageSizesMap.get(pageSize);

                int ret = setPaperSize(pageValue.longValue(), callback);
                logger.debug("setPaperSize return: " + ret);

                if (oldValue != pageValue)
                {
                    if (listenerList != null)
                    {
                        for (PicEventListener listener : listenerList)
                        {
                            listener.pageSizeChanged();
                        }
                    }
                }

            }

            if (e.getSource().equals(mediaTypesCombo))
            {
                // Same pattern as page size, using the index last reported through
                // setSelectedMediaType.
                int oldValue = getMediaValueForIndex(selectedMediaTypeValue);
                String media = (String) mediaTypesCombo.getSelectedItem();
                Integer value = mediaTypesMap.get(media);

                int ret = setMediaType(value.longValue(), callback);
                logger.debug("setMediaType return: " + ret);

                if (oldValue != value)
                {
                    if (listenerList != null)
                    {
                        for (PicEventListener listener : listenerList)
                        {
                            listener.mediaTypeChanged();
                        }
                    }
                }

            }

            // After this event finishes, the controls are rebuilt from whatever the native setters
            // reported through the callback. isAdjusting keeps that rebuild from re-entering this
            // method.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    isAdjusting = true;
                    callback.updateComponents();
                    isAdjusting = false;
                }
            });
        }
    }

    /**
     * Inner class, so every setter writes straight into the enclosing wrapper's fields.
     * printerChanged also calls the reset and clear methods directly after a native failure.
     */
    protected class JniCallback
    {
        public void clearPageSizes()
        {
            pageSizesMap.clear();
        }

        public void resetPrinterType()
        {
            printerType = PIC_PRINTERTYPE_OTHER;
            printerTypeCD = PIC_PRINTERTYPE_NONCDPRINTABLE;
        }

        public void resetBorderless()
        {
            canDoBorderless = false;
        }

        public void setPrinterType(int pPrinterType)
        {
            printerType = pPrinterType;
        }

        public void setPrinterTypeCD(int pPrinterTypeCD)
        {
            printerTypeCD = pPrinterTypeCD;
        }

        public void putPageSize(String text, int value)
        {
            pageSizesMap.put(text, value);
        }

        public void clearMediaTypes()
        {
            mediaTypesMap.clear();
        }

        public void putMediaType(String text, int value)
        {
            mediaTypesMap.put(text, value);
        }

        public void setSelectedMediaType(int value)
        {
            selectedMediaTypeValue = value;
        }

        public void setSelectedPageSize(int value)
        {
            selectedPageSizeValue = value;
        }

        public void setCanDoBorderless(boolean borderless)
        {
            canDoBorderless = borderless;
        }

        public void setPaperSize(double pWidth, double pHeight)
        {
            paperWidth = pWidth;
            paperHeight = pHeight;
        }

        /**
         * A printer of type PIC_PRINTERTYPE_OTHER empties and disables every control. Otherwise
         * the combos are rebuilt from the maps' key order, the copies field is reset to the
         * accepted count, and borderless is enabled only if the printer reported it can do it.
         */
        public void updateComponents()
        {
            if (printerType == PIC_PRINTERTYPE_OTHER)
            {
                pageSizesCombo.removeAllItems();
                pageSizesCombo.setEnabled(false);

                mediaTypesCombo.removeAllItems();
                mediaTypesCombo.setEnabled(false);

                borderlessCheck.setSelected(false);
                borderlessCheck.setEnabled(false);
            }
            else
            {
                // Update page list.
                String[] pageSizes = getPageSizes();

                pageSizesCombo.setModel(new DefaultComboBoxModel(pageSizes));

                // selectedPageSizeValue is used as an index here, so it must fall inside the
                // rebuilt list for JComboBox to accept it.
                pageSizesCombo.setSelectedIndex(selectedPageSizeValue);
                pageSizesCombo.setEnabled(true);

                // Update media list.
                String[] mediaTypes = getMediaTypes();

                mediaTypesCombo.setModel(new DefaultComboBoxModel(mediaTypes));

                // Same index rule as for page sizes, applied to selectedMediaTypeValue.
                mediaTypesCombo.setSelectedIndex(selectedMediaTypeValue);
                mediaTypesCombo.setEnabled(true);

                // Borderless.
                borderlessCheck.setEnabled(canDoBorderless);

                // Number of copies.
                copiesField.setValue(copies);
            }
        }
    }
}
