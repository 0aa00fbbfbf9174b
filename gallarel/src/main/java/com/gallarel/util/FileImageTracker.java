/*
 * Tracks one image file by its path along with its view state: loaded icon, selection, portrait
 * and bad flags, a rotation count and an arbitrary attached object. Trackers sort by file name
 * alone, ignoring folder, extension and letter case.
 */
package com.gallarel.util;

import javax.swing.ImageIcon;

public class FileImageTracker implements Comparable
{
    private String path;
    private ImageIcon image;
    private boolean selected;
    private Object other;
    private int rotate;
    private boolean isPortrait;
    private boolean isBad;

    public FileImageTracker(String path)
    {
        this.path = path;
        this.selected = false;
        this.rotate = 0;
        this.isPortrait = false;
        this.isBad = false;
    }

    public String getPath()
    {
        return path;
    }

    public void setImage(ImageIcon image)
    {
        this.image = image;
    }

    public ImageIcon getImage()
    {
        return image;
    }

    public void setSelected(boolean value)
    {
        this.selected = value;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setOther(Object other)
    {
        this.other = other;
    }

    public Object getOther()
    {
        return other;
    }

    public void rotate()
    {
        // The count only ever grows; getRotation reduces it.
        this.rotate++;
    }

    public int getRotation()
    {
        // Taken modulo 4, so five calls to rotate give 1.
        return rotate % 4;
    }

    public void setPortrait(boolean val)
    {
        isPortrait = val;
    }

    public boolean isPortrait()
    {
        return isPortrait;
    }

    public void setAsBad(boolean val)
    {
        this.isBad = val;
    }

    public boolean isBad()
    {
        return isBad;
    }

    public int compareTo(Object pObject)
    {
        // Comparing with anything other than a FileImageTracker throws ClassCastException.
        FileImageTracker tracker = (FileImageTracker)pObject;
        String file1 = FileUtils.getFileNameExtensionRemoved(FileUtils.getFileNameFromPath(path));
        String file2 = FileUtils.getFileNameExtensionRemoved(FileUtils.getFileNameFromPath(tracker.getPath()));
        // Both names are lowercased first, so names differing only in case, folder or extension
        // pass identical bytes to NameComparator.
        return NameComparator.compare(file1.toLowerCase().getBytes(), file1.length(), file2.toLowerCase().getBytes(), file2.length());
    }
}
