/*
 * Stand-in for the blogofbug library's com.blogofbug.swing.components.EffectsPanel: a panel to
 * lay effects over the components beneath it, transparent unless made opaque.
 */
package com.blogofbug.swing.components;

import javax.swing.JPanel;

public class EffectsPanel extends JPanel {

    public EffectsPanel(boolean opaque) {
        setOpaque(opaque);
    }
}
