/*
 * Base wizard page that, when given a background colour, paints the wizard's surrounding panel
 * with it and clears the opaque flag on nested Swing components so the colour shows through. Text
 * components and any component registered through the static keepOpaque set keep their opacity.
 * renderingPage does the styling in one pass over the parent container. hideNavigationBar lets
 * subclasses hide or restore the wizard's button row by searching the component tree for a
 * component named "cancel".
 */
package com.gallarel.dlog.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.netbeans.spi.wizard.WizardPage;

public class SRWizardPage extends WizardPage {

    /**
     * Shared by every page instance, and the shown code only ever adds to it, so a component
     * registered here stays opaque in every later transparency pass.
     */
    private static final Set<JComponent> KEEP_OPAQUE = new HashSet<JComponent>();
    /**
     * Both flags are set once by the constructor and decide whether renderingPage clears opacity
     * below the parent and on the NORTH title component.
     */
    private boolean makeChildrenTransparent;
    private boolean makeTitleTransparent;
    /**
     * While this is null, renderingPage leaves the page's appearance unchanged.
     */
    private Color wizardPageBackgroundColor;
    protected static Logger logger = Logger.getLogger(SRWizardPage.class);
    /**
     * Filled by the resource injector call in the constructor and null before it.
     */
    @InjectedResource(key = "WizardPage.headerFont")
    protected Font headerFont;

    public SRWizardPage() {
        // By default both the content children and the title are made transparent.
        this(true, true);
    }

    public SRWizardPage(boolean pMakeChildrenTransparent, boolean pMakeTitleTransparent) {
        makeChildrenTransparent = pMakeChildrenTransparent;
        makeTitleTransparent = pMakeTitleTransparent;
        ResourceInjector.get().inject(true, SRWizardPage.this);
    }

    public void setWizardPageBackgroundColor(Color color) {
        wizardPageBackgroundColor = color;
    }

    public static void keepOpaque(JComponent component) {
        KEEP_OPAQUE.add(component);
    }

    /**
     * The parent must be a JComponent or the cast fails. The parent gets the background colour and
     * this page becomes non-opaque so that colour shows through. The title is the NORTH slot of
     * the parent's BorderLayout; it is made opaque only when makeTitleTransparent is false, and
     * its own subtree is cleared when that flag is true.
     */
    protected void renderingPage() {
        if (wizardPageBackgroundColor != null) {
            setOpaque(false);
            JComponent parent = (JComponent) getParent();
            parent.setBackground(wizardPageBackgroundColor);
            if (makeChildrenTransparent) {
                makeChildrenTransparent(parent);
            }
            if (parent.getLayout() instanceof BorderLayout) {
                JComponent title = (JComponent) ((BorderLayout) parent.getLayout()).getLayoutComponent("North");
                if (title != null) {
                    title.setOpaque(!makeTitleTransparent);
                    if (makeTitleTransparent) {
                        makeChildrenTransparent(title);
                    }
                }
            }
        }
    }

    /**
     * Walks the whole subtree depth-first. Text components stay opaque but their children are
     * still visited. A component whose class name is sun.swing.FilePane has its own flag cleared,
     * but its children are not visited.
     */
    private void makeChildrenTransparent(JComponent parent) {
        Component[] children = parent.getComponents();
        for (Component child : children) {
            if (child instanceof JComponent) {
                JComponent component = (JComponent) child;
                if ((!KEEP_OPAQUE.contains(component)) && (!(component instanceof JTextComponent))) {
                    component.setOpaque(false);
                }
                if (!component.getClass().getName().equals("sun.swing.FilePane")) {
                    makeChildrenTransparent(component);
                }
            }
        }
    }

    /**
     * Returns true once a component named "cancel" is found anywhere below container, and the loop
     * at each level stops there. The found component's parent, not the button itself, gets
     * visibility !hide, so the whole row holding it appears or disappears.
     */
    protected boolean hideNavigationBar(Container container, boolean hide) {
    	
    	boolean end = false;

    	int count = container.getComponentCount();
    	Component[] comps = container.getComponents();
    	for (int i = 0; i < count && !end; i++) {
    		Component comp = comps[i];
    		if (comp.getName() != null && comp.getName().equals("cancel")) {
				end = true;
				comp.getParent().setVisible(!hide);
    		} else if (comp instanceof Container) {
    			end = hideNavigationBar ((Container) comp, hide);
    		}
    	}
    	
    	return end;
    }	
}
