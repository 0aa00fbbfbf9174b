/*
 * Groups byte arrays by a one-byte type key. Every array added under a type is kept in insertion
 * order, so each one can be fetched later by its type and a zero-based occurrence index.
 */
package com.gallarel.image.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("serial")
public class JpegSegmentData implements Serializable {

    static final long serialVersionUID = 7110175216435025451L;

    /**
     * Maps each Byte type to a List of byte[] arrays. The raw types mean getSegment must cast on
     * the way out.
     */
    private final HashMap segments = new HashMap(10);

    public void addSegment(byte segmentType, byte[] segmentBytes)
    {
        Byte key = new Byte(segmentType);
        List list;
        if (segments.containsKey(key)) {
            list = (List) segments.get(key);
        } else {
            list = new ArrayList();
            segments.put(key, list);
        }
        // Arrays are stored as passed, not copied, and duplicates are kept as separate
        // occurrences.
        list.add(segmentBytes);
    }

    
    public byte[] getSegment(byte type, int occurrence)
    {
        List list = (List) segments.get(new Byte(type));
        // Returns null both for an unseen type and for an occurrence past the end. For example,
        // asking for occurrence 2 when two arrays are stored returns null.
        if (list != null && list.size()>occurrence)
            return (byte[]) list.get(occurrence);
        return null;
    }

}
