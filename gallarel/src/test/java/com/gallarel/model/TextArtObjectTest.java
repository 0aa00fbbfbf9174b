package com.gallarel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.PageEditing;
import com.gallarel.util.Res;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextArtObjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void arcShapeBendsStraightEdges() {
        TextArtObject art = new TextArtObject(null);
        art.setPropertyValueBoolean("shapeEnabled", true);
        art.setPropertyValue("shapeType", TextArtObject.SHAPE_TYPE.ARC.name());
        art.setPropertyValueDouble("shapeArcAngle", Math.PI);

        // A bar like the stroke of an "I" or "-": only long straight edges.
        Shape warped = art.warpShape(new Rectangle(0, 0, 200, 20));
        Rectangle b = warped.getBounds();
        // Bent over half a circle the bar rises to about a third of its width.
        assertTrue("not bent: " + b, b.height > 60);
    }

    /**
     * Saving the text: a one-letter run of a character that XML can't hold (a control character
     * pasted in, styled on its own) is left out, and the rest of the text is saved.
     */
    @Test
    public void savingLeavesOutALetterXmlCannotHold() throws Exception {
        Project project = new Project(new File(tmp.getRoot(), "Trip" + Res.get("project_ext")));
        Category section = new Category("Pages", project, true);
        project.addSubComponent(section);
        Page page = new Page("Page 1", section, true);
        section.addSubComponent(page);
        TextArtObject art = new TextArtObject(page);

        DefaultStyledDocument doc = new DefaultStyledDocument();
        doc.insertString(0, "Lake", null);
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        doc.insertString(doc.getLength(), "\u0001", bold);
        art.saveDefaultDocument(doc);

        assertEquals("Lake", PageEditing.text(new File(project.projUtils.getProjectTempFolder(),
                art.getPropertyValue("fileName"))));
    }
}
