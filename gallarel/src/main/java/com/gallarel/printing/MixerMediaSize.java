/*
 * Adds extra named page sizes to the standard print MediaSizeName enumeration by supplying its own
 * name and instance tables for EnumSyntax to look values up in. The static initializer first
 * copies every built-in name and instance into two parallel lists. Each public constructor call
 * then appends its name, takes the resulting index as its integer value and appends itself, so a
 * custom size's value equals its position in both lists. The overridden table getters return these
 * lists, so lookups by value resolve built-in and custom sizes alike.
 */
package com.gallarel.printing;

import java.util.ArrayList;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaSizeName;

/**
 * MixerMediaSize -- a way for the print mixer to provide additional page sizes beyond the
 * standard Java ones 
 */
public class MixerMediaSize extends MediaSizeName {

    /**
     * Index i of both lists describes the same value: its name and its instance.
     */
    private static ArrayList<String> mixerStringTable = new ArrayList<String>();
    private static ArrayList<Object> mixerEnumTable = new ArrayList<Object>();
    
    static {

        // create and add all built-in MediaSizeName values to the appropriate tables
        MixerMediaSize mixerMedia = new MixerMediaSize(-1);
        // Calls the superclass table getter explicitly, because the overridden getter would return
        // the still-empty mixer list.
        MediaSizeName[] enumMedia = mixerMedia.getSuperEnumTable();
        if (enumMedia != null) {
            
            mixerEnumTable.ensureCapacity(enumMedia.length);
            mixerStringTable.ensureCapacity(enumMedia.length);
            
            // This block sits above the constants, so it runs before them and the built-ins take
            // the low indices; the custom sizes are numbered after them.
            for (int i = 0;  i < enumMedia.length;  i++) {
                mixerStringTable.add(i, enumMedia[i].toString());
                mixerEnumTable.add(i, enumMedia[i]);
            }
        }
    }
         
    // Print Mixer custom page size choices
    public static final MixerMediaSize NA_4x6           = new MixerMediaSize("4x6");
    public static final MixerMediaSize NA_3x5           = new MixerMediaSize("3x5");
    public static final MixerMediaSize NA_5x7           = new MixerMediaSize("5x7");
    public static final MixerMediaSize NA_5x8           = new MixerMediaSize("5x8");
    public static final MixerMediaSize SB_12x12         = new MixerMediaSize("sb-12");
    public static final MixerMediaSize SB_10x10         = new MixerMediaSize("sb-10");
    public static final MixerMediaSize SB_8x8           = new MixerMediaSize("sb-8");
    public static final MixerMediaSize SB_6x6           = new MixerMediaSize("sb-6");
    public static final MixerMediaSize SB_5x5           = new MixerMediaSize("sb-5");
    public static final MixerMediaSize SB_4x4           = new MixerMediaSize("sb-4");
    public static final MixerMediaSize SB_3x3           = new MixerMediaSize("sb-3");
    public static final MixerMediaSize NA_4_25x5_5      = new MixerMediaSize("4.25x5.5");
    public static final MixerMediaSize NA_5_5x8_5       = new MixerMediaSize("5.5x8.5");
    
    /**
     * Does not register the instance in either list; it only gives the static initializer a way to
     * reach the superclass table.
     */
    private MixerMediaSize(int x) {
        super(x);
    }
    
    /**
     * Registers a new size: with N built-in sizes, "4x6" gets value N, "3x5" gets N+1, and so on
     * in declaration order.
     */
    public MixerMediaSize(String name) {
        super(nextValue(name));
        mixerEnumTable.add(this);
    }
    
    /**
     * The name's position in the list becomes the instance's integer value, so names must be added
     * in the same order as the instances.
     */
    private static synchronized int nextValue(String name) {
        mixerStringTable.add(name);
        return mixerStringTable.size() - 1;
    }
    
    private MediaSizeName[] getSuperEnumTable() {
        return (MediaSizeName[]) super.getEnumValueTable();
    }
    
    /**
     * Returns a fresh array copy of the current names, including any sizes created after class
     * loading.
     */
    protected String[] getStringTable()
    {
        String[] nameTable = new String[mixerStringTable.size()];
        return mixerStringTable.toArray(nameTable);
    }
    
    /**
     * Returns a fresh array copy of the current instances, in the same order as the names.
     */
    protected EnumSyntax[] getEnumValueTable()
    {
        MediaSizeName[] enumTable = new MediaSizeName[mixerEnumTable.size()];
        return mixerEnumTable.toArray(enumTable);
    }
   
}
