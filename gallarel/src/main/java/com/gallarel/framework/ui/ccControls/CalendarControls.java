/*
 * Builds the Swing side panel for calendar page objects and keeps its controls in step with the
 * canvas selection. The add buttons, month and year combos, three toggle boxes and the edit and
 * remove buttons send action commands to the shared CalendarEditor.INSTANCE, while Apply to All is
 * handled here. Selection calls run setSelectedObjects, which collects calendars (also from inside
 * groups), hands them to the editor with setEdit and enables controls from the rendering's lock
 * state. setEditObjects then loads the first edited calendar's properties into the controls, and
 * Apply to All copies the selected calendar's properties to matching calendars across its section.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.framework.CalendarEditor;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class CalendarControls extends JPanel implements CalendarEditInterface
{
    protected static Logger logger = Logger.getLogger(CalendarControls.class);

    // objects

    protected JButton addCalendarBtn;
    protected JButton addYearBtn;
    protected JComboBox monthCombo;
    protected JComboBox yearCombo;
    protected JCheckBox headerCB;
    protected JCheckBox gridCB;
    protected JCheckBox datesCB;
    protected AbstractButton toAllBtn;
    protected JButton settingsBtn;
    protected JButton removeBtn;

    // properties

    @InjectedResource (key = "TextArtControls.labelColor")
    protected Color labelColor;
    /**
     * Both styling fields are filled from the TextArtControls resource keys by the constructor's
     * ResourceInjector call and stay null until then.
     */
    @InjectedResource (key = "TextArtControls.labelFont")
    protected Font labelFont;


    public CalendarControls()
    {
        // Injection has to run before initComponents, because that method copies labelFont and
        // labelColor onto the labels, buttons and combos once; later changes to these fields are
        // not reapplied.
        ResourceInjector.get().inject(true, this);

        // A failure while building is handed to ErrorHandler instead of being thrown, so
        // construction still finishes, possibly with an empty panel and null control fields.
        try {
            this.initComponents();
        }
        catch (Exception ex) {
            ErrorHandler.handleError(ex);
        }
    }

    protected void initComponents() throws Exception
    {
        setLayout(new BorderLayout());
        setOpaque(false);

        this.add(getContentsPanel(), BorderLayout.CENTER);
    }

    protected JPanel getContentsPanel() throws Exception
    {
        JPanel contents = new JPanel(new GridBagLayout());
        contents.setOpaque(false);
        contents.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addCalendarBtn = new JButton("<html><center>Add Month<br>Calendar</center></html>");
        // On Windows only the content area fill is turned off; elsewhere the button is made
        // non-opaque and borderless, so in both cases the icon and text show without the usual
        // button body.
        if (Utility.isWindowsOS())
            addCalendarBtn.setContentAreaFilled(false);
        else {
            addCalendarBtn.setOpaque(false);
            addCalendarBtn.setBorderPainted(false);
        }
        addCalendarBtn.setIcon(Utility.injectIcon("CP_addCalendar"));
        addCalendarBtn.setRolloverIcon(Utility.injectIcon("CP_addCalendarOver"));
        addCalendarBtn.setPressedIcon(Utility.injectIcon("CP_addCalendarPressed"));
        addCalendarBtn.setIconTextGap(2);
        addCalendarBtn.setFont(labelFont);
        addCalendarBtn.setForeground(labelColor);
        addCalendarBtn.setVerticalTextPosition(SwingConstants.TOP);
        addCalendarBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        addCalendarBtn.setFocusPainted(false);
        addCalendarBtn.setActionCommand(CalendarEditor.ADDCALENDAR);
        addCalendarBtn.addActionListener(CalendarEditor.INSTANCE);
        // These constraints serve both add buttons: with default RELATIVE gridx and gridy the year
        // button lands right of the month button, and gridheight 2 makes each span rows 0 and 1,
        // which is why the combos start at gridy 2.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridheight = 2;
        gbc.insets = new Insets(0, 0, 10, 0);
        contents.add(addCalendarBtn, gbc);

        addYearBtn = new JButton("<html><center>Add Year<br>Calendar</center></html>");
        if (Utility.isWindowsOS())
            addYearBtn.setContentAreaFilled(false);
        else {
            addYearBtn.setOpaque(false);
            addYearBtn.setBorderPainted(false);
        }
        addYearBtn.setIcon(Utility.injectIcon("CP_addYear"));
        addYearBtn.setRolloverIcon(Utility.injectIcon("CP_addYearOver"));
        addYearBtn.setPressedIcon(Utility.injectIcon("CP_addYearPressed"));
        addYearBtn.setIconTextGap(2);
        addYearBtn.setFont(labelFont);
        addYearBtn.setForeground(labelColor);
        addYearBtn.setVerticalTextPosition(SwingConstants.TOP);
        addYearBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        addYearBtn.setFocusPainted(false);
        addYearBtn.setActionCommand(CalendarEditor.ADDYEARCAL);
        addYearBtn.addActionListener(CalendarEditor.INSTANCE);
        contents.add(addYearBtn, gbc);

        // month combo

        JLabel monthLbl = new JLabel("Month");
        monthLbl.setFont(labelFont);
        monthLbl.setForeground(labelColor);
        Box monthTitle = Box.createHorizontalBox();
        monthTitle.add(monthLbl);

        // getMonths returns thirteen entries for a Gregorian calendar, the last one empty, so the
        // loop keeps only the first twelve; the combo index therefore equals the zero-based month
        // that setEditObjects passes to setSelectedIndex.
        String[] months = (new DateFormatSymbols()).getMonths();
        monthCombo = new JComboBox();
        for (int i = 0; i < 12; i++) {
            monthCombo.addItem(months[i]);
        }
        monthCombo.setOpaque(false);
        monthCombo.setFocusable(false);
        monthCombo.setActionCommand(CalendarEditor.CHANGEMONTH);
        monthCombo.addActionListener(CalendarEditor.INSTANCE);
        monthCombo.setFont(labelFont);
        monthCombo.setForeground(labelColor);

        Box sizeBox = Box.createVerticalBox();
        sizeBox.add(monthTitle);
        sizeBox.add(Box.createVerticalStrut(2));
        sizeBox.add(monthCombo);

        gbc = new GridBagConstraints();
        gbc.gridy = 2;
        gbc.gridx = 0;
        gbc.insets = new Insets(0,0,13,0);
        contents.add(sizeBox, gbc);

        // year combo

        JLabel yearLbl = new JLabel("Year");
        yearLbl.setFont(labelFont);
        yearLbl.setForeground(labelColor);
        Box yearTitle = Box.createHorizontalBox();
        yearTitle.add(yearLbl);

        // The list starts one year before the clock's year and holds twelve consecutive years as
        // strings, so a clock year Y gives items Y-1 through Y+10; setEditObjects selects by
        // string, and on this non-editable combo a year outside that range leaves the selection
        // unchanged.
        int currentYear = (new GregorianCalendar()).get(GregorianCalendar.YEAR) - 1;
        yearCombo = new JComboBox();
        for (int i = 0; i < 12; i++) {
            yearCombo.addItem(String.valueOf(currentYear + i));
        }
        yearCombo.setOpaque(false);
        yearCombo.setFocusable(false);
        yearCombo.setActionCommand(CalendarEditor.CHANGEYEAR);
        yearCombo.addActionListener(CalendarEditor.INSTANCE);
        yearCombo.setFont(labelFont);
        yearCombo.setForeground(labelColor);

        sizeBox = Box.createVerticalBox();
        sizeBox.add(yearTitle);
        sizeBox.add(Box.createVerticalStrut(2));
        sizeBox.add(yearCombo);

        gbc = new GridBagConstraints();
        gbc.gridy = 2;
        gbc.gridx = 1;
        gbc.insets = new Insets(0,0,13,0);
        contents.add(sizeBox, gbc);

        // header checkbox

        headerCB = new JCheckBox("Header");
        headerCB.setFocusable(false);
        headerCB.setFont(labelFont);
        headerCB.setForeground(labelColor);
        headerCB.setOpaque(false);
        // All three toggles start checked; setEditObjects overwrites them from the calendar's
        // properties once a calendar is edited.
        headerCB.setSelected(true);
        headerCB.setActionCommand(CalendarEditor.HEADERTOGGLE);
        headerCB.addActionListener(CalendarEditor.INSTANCE);

        // grid checkbox

        gridCB = new JCheckBox("Lines");
        gridCB.setFocusable(false);
        gridCB.setFont(labelFont);
        gridCB.setForeground(labelColor);
        gridCB.setOpaque(false);
        gridCB.setSelected(true);
        gridCB.setActionCommand(CalendarEditor.GRIDTOGGLE);
        gridCB.addActionListener(CalendarEditor.INSTANCE);

        // dates checkbox

        datesCB = new JCheckBox("Numbers");
        datesCB.setFocusable(false);
        datesCB.setFont(labelFont);
        datesCB.setForeground(labelColor);
        datesCB.setOpaque(false);
        datesCB.setSelected(true);
        datesCB.setActionCommand(CalendarEditor.DATESTOGGLE);
        datesCB.addActionListener(CalendarEditor.INSTANCE);

        Box settingsBox = Box.createHorizontalBox();
        settingsBox.add(headerCB);
        settingsBox.add(Box.createHorizontalStrut(8));
        settingsBox.add(gridCB);
        settingsBox.add(Box.createHorizontalStrut(8));
        settingsBox.add(datesCB);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0,0,13,0);
        contents.add(settingsBox, gbc);

        // settings button

        JLabel editLbl = new JLabel("Edit");
        editLbl.setHorizontalAlignment(SwingConstants.CENTER);
        editLbl.setVerticalAlignment(SwingConstants.BOTTOM);
        editLbl.setFont(labelFont);
        editLbl.setForeground(labelColor);

        settingsBtn = new JButton();
        settingsBtn.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/edit1.png")));
        settingsBtn.setRolloverIcon(new ImageIcon(getClass().getResource("/images/ccControls/edit2.png")));
        settingsBtn.setPressedIcon(new ImageIcon(getClass().getResource("/images/ccControls/edit3.png")));
        settingsBtn.setPreferredSize(new Dimension(48, 40));
        settingsBtn.setOpaque(false);
        settingsBtn.setFocusable(false);
        settingsBtn.setBorderPainted(false);
        settingsBtn.setActionCommand(CalendarEditor.HEADERSETTINGS);
        settingsBtn.addActionListener(CalendarEditor.INSTANCE);
        settingsBtn.setContentAreaFilled(false);

        JLabel removeLbl = new JLabel("Remove");
        removeLbl.setHorizontalAlignment(SwingConstants.CENTER);
        removeLbl.setVerticalAlignment(SwingConstants.BOTTOM);
        removeLbl.setFont(labelFont);
        removeLbl.setForeground(labelColor);

        removeBtn = new JButton();
        removeBtn.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/remove1.png")));
        removeBtn.setRolloverIcon(new ImageIcon(getClass().getResource("/images/ccControls/remove2.png")));
        removeBtn.setPressedIcon(new ImageIcon(getClass().getResource("/images/ccControls/remove3.png")));
        removeBtn.setPreferredSize(new Dimension(48, 40));
        removeBtn.setOpaque(false);
        removeBtn.setFocusable(false);
        removeBtn.setBorderPainted(false);
        // The listener reads the action command only when an event fires, so setting it after
        // registering the listener works the same as the other controls.
        removeBtn.addActionListener(CalendarEditor.INSTANCE);
        removeBtn.setActionCommand(CalendarEditor.REMOVE);
        removeBtn.setContentAreaFilled(false);

        // apply to all button

        toAllBtn = new JButton("Apply to All");
        toAllBtn.setFont(labelFont);
        toAllBtn.setFocusable(false);
        // Apply to All is the one control not sent to CalendarEditor; it runs
        // toAllBtn_actionPerformed in this class.
        toAllBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toAllBtn_actionPerformed(e);
            }
        });

        // The two labels are added with default constraints and so share row 0, the edit and
        // remove buttons go in row 1 below them, and Apply to All spans both columns in row 2.
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setOpaque(false);
        buttonPanel.add(editLbl);
        buttonPanel.add(removeLbl);
        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        buttonPanel.add(settingsBtn, gbc);
        buttonPanel.add(removeBtn, gbc);
        gbc = new GridBagConstraints();
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(6, 0, 0, 0);
        buttonPanel.add(toAllBtn, gbc);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 0, 10, 0);
        contents.add(buttonPanel, gbc);

        return contents;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //  Events

    public void toAllBtn_actionPerformed(ActionEvent e)
    {
        // Runs only when Apply to All is enabled, which setSelectedObjects allows for exactly one
        // directly selected calendar on an unlocked rendering, so the canvas selection here is
        // that calendar.
        int result = JOptionPane.showConfirmDialog(
            Builder.mainDialog.getFrame(), Res.get("CalendarToAll"), Res.get("CalendarToAllTitle"), JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            PageObject obj = Builder.mainDialog.getCanvas().getSelectedObject();
            // Only calendars of the same kind receive the copy: a year calendar updates other year
            // calendars, a month calendar other month calendars.
            boolean isYearCalendar = obj.getPropertyValueBoolean("yearCalendar");
            // copy value to all calendars in the section
            ProjectComponent page = obj.getParentComponent();
            ProjectComponent section = page.getParent();
            Iterator i = section.getSubComponents().iterator();
            // Declared outside the loops; it is assigned and written back only for month
            // calendars, so year calendars never touch calendarMonth.
            int month = 0;
            while (i.hasNext()) {
                page = (ProjectComponent)i.next();
                // Pages that are locked, locked calendars and the source calendar itself are
                // skipped.
                if (!page.isLocked()) {
                    List<PageObject> list = page.getPageObjects();
                    Iterator<PageObject> p = list.iterator();
                    while (p.hasNext()) {
                        PageObject po = p.next();
                        if (po instanceof CalendarObject && po != obj && !po.isLocked()) {
                            if (po.getPropertyValueBoolean("yearCalendar") == isYearCalendar) {
                                // Position, year and month are saved before clearProperties and
                                // restored after copyPropertiesTo, so each target takes the
                                // source's settings but keeps its own place and date; a January
                                // calendar copied from a March one stays January of its own year.
                                Rectangle r = po.getBoundary();
                                int year = po.getPropertyValueInt("calendarYear");
                                if (!isYearCalendar)
                                    month = po.getPropertyValueInt("calendarMonth");
                                po.clearProperties();
                                obj.copyPropertiesTo(po);
                                po.setBoundary(r);
                                po.setPropertyValueInt("calendarYear", year);
                                if (!isYearCalendar)
                                    po.setPropertyValueInt("calendarMonth", month);
                                // The flag marks the page so redrawAllChangedPageImages re-renders
                                // its thumbnail for this section.
                                page.redraw = true;
                            }
                        }
                    }
                }
            }
            Builder.mainDialog.getPageTable().redrawAllChangedPageImages(section);
            Builder.mainDialog.getDesktopPane().repaintAllFrames();
            // The project is marked dirty only when the user confirmed; choosing No changes
            // nothing.
            Builder.mainDialog.setProjectDirty();
        }
    }

    /** --------------------------------------------------
     * The current page has changed; clears the selection
     */

    public void setCurrentPage(ProjectComponent pc)
    {
        // Passing null empties the calendar list, which disables every editing control; the add
        // buttons still follow the rendering's lock state.
        setSelectedObject(null);
    }

    /**
     * Wraps a single calendar in a list; null or a non-calendar object becomes a null list, which
     * setSelectedObjects treats as no calendars selected.
     */
    public boolean setSelectedObject(PageObject object)
    {
        List<PageObject> list = null;
        if (object != null && object instanceof CalendarObject) {
            list = new ArrayList<PageObject>();
            list.add(object);
        }
        return setSelectedObjects(list);
    }

    /**
     * Collects the calendars from the selection, hands them to the editor and enables the
     * controls; returns true only when at least one calendar was found and the current rendering
     * is unlocked.
     */
    public boolean setSelectedObjects(List<PageObject> objs)
    {
        // With no current rendering the panel counts as locked, so even the add buttons are
        // disabled.
        boolean locked = true;
        boolean multiObj = false;
        if (Builder.mainDialog.getCanvas().getCurrentRendering() != null)
            locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
        List<PageObject> list = new ArrayList<PageObject>();
        if (objs != null) {
            Iterator<PageObject> i = objs.iterator();
            while (i.hasNext()) {
                PageObject obj = i.next();
                if (obj instanceof CalendarObject)
                    list.add(obj);
                else if (obj instanceof GroupObject) {
                    // Any group in the selection sets multiObj, even one holding a single calendar
                    // or none; its calendars are appended after the directly selected ones, and
                    // clearing groupList afterwards leaves the copied entries in list.
                    List groupList = new ArrayList();
                    ((GroupObject)obj).getObjectsOfType(CalendarObject.class, groupList);
                    if (groupList != null) {
                        list.addAll(groupList);
                        multiObj = true;
                        groupList.clear();
                    }
                }
            }
        }
        // An empty result is passed as null rather than an empty list.
        CalendarEditor.INSTANCE.setEdit(list.isEmpty() ? null : list);
        boolean isOK = !list.isEmpty() && !locked;
        // Example: a selection of calendar A plus a group holding B and C gives list A, B, C with
        // multiObj true, so on an unlocked rendering every editing control except Apply to All and
        // Remove is enabled.
        if (!multiObj && list.size() > 1)
            multiObj = true;
        // Adding a calendar depends only on the lock, not on having a calendar selected.
        addCalendarBtn.setEnabled(!locked);
        addYearBtn.setEnabled(!locked);
        monthCombo.setEnabled(isOK);
        yearCombo.setEnabled(isOK);
        headerCB.setEnabled(isOK);
        gridCB.setEnabled(isOK);
        datesCB.setEnabled(isOK);
        toAllBtn.setEnabled(isOK && !multiObj);
        settingsBtn.setEnabled(isOK);
        removeBtn.setEnabled(isOK && !multiObj);
        
        return isOK;
    }


    /**
     * Wraps the object in a one-element list; a null or non-calendar object is filtered out by
     * setSelectedObjects, which then leaves the controls disabled.
     */
    public void setEditObject(PageObject object)
    {
        List<PageObject> editList = new ArrayList<PageObject>();
        editList.add(object);
        setEditObjects(editList);
    }
    
    public void setEditObjects(List<PageObject> objs)
    {
        // Nothing is loaded when there is no editable calendar, so the controls keep the values
        // they last showed.
        if (!setSelectedObjects(objs))
            return;
        
        // setSelectedIndex and setSelectedItem below fire action events to
        // CalendarEditor.INSTANCE; they run between setProcessingEvent(true) and
        // setProcessingEvent(false).
        CalendarEditor.INSTANCE.setProcessingEvent(true);
        List list = CalendarEditor.INSTANCE.getEdit();
        if (list != null && !list.isEmpty()) {
            // With several calendars selected, the controls show only the first one's values.
            PageObject object = (PageObject)list.get(0);
            int month = object.getPropertyValueInt("calendarMonth");
            monthCombo.setSelectedIndex(month);
            String year = object.getPropertyValue("calendarYear");
            yearCombo.setSelectedItem(year);
            // This overrides the enabling done in setSelectedObjects: a year calendar has no month
            // to choose.
            monthCombo.setEnabled(!object.getPropertyValueBoolean("yearCalendar"));
            // A header counts as shown when its size is above zero; a hidden-dates flag of true
            // clears the Numbers box.
            headerCB.setSelected(object.getPropertyValueInt("headerSize") > 0);
            gridCB.setSelected(object.getPropertyValueBoolean("showGridLines"));
            datesCB.setSelected(!object.getPropertyValueBoolean("hideDates"));
        }
        CalendarEditor.INSTANCE.setProcessingEvent(false);        
    }
}
