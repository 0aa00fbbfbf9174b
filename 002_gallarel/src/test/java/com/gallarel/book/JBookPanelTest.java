package com.gallarel.book;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JBookPanelTest {

    /**
     * The previews open the book closed (-1) and turn it a spread at a time: the left page and the
     * one after it are loaded, and no page outside the book is asked for.
     */
    @Test
    public void turningLoadsTheNextSpread() {
        final List<Integer> loaded = new ArrayList<Integer>();
        JBookPanel book = new JBookPanel() {
            @Override
            protected Image loadPage(int index) {
                loaded.add(index);
                return null;
            }
        };
        book.setPages(null, "", "png", 3, 20, 30);
        book.setLeftPageIndex(-1);
        loaded.clear();
        book.nextPage();
        assertEquals(1, book.getLeftPageIndex());
        assertEquals("[1, 2]", loaded.toString());
        loaded.clear();
        book.nextPage();
        assertEquals(3, book.getLeftPageIndex());
        assertEquals("[3]", loaded.toString());
    }
}
