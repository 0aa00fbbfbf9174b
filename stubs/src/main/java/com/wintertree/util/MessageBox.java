/*
 * Stand-in for Wintertree's com.wintertree.util.MessageBox: shows a message to the user.
 */
package com.wintertree.util;

import javax.swing.JOptionPane;

public class MessageBox {

    public static void createMessageBox(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
