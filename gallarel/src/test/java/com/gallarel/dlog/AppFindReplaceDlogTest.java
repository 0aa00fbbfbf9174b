/*
 * Checks that Replace All in the find-and-replace dialog, followed by the find-and-replace action
 * over the whole project, rewrites the text of every text object while the saved object file keeps
 * its old text. The test builds a project in memory with one section of two pages, each holding a
 * text object whose rich text is written as XML into the project's object folder. It finds the
 * dialog's fields and buttons by walking the component tree. For the length of the test the main
 * dialog is a do-nothing proxy, and the real one is put back after each test.
 */
package com.gallarel.dlog;

import static com.gallarel.EditorSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.gallarel.PageEditing;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.RichTextToXML;
import com.gallarel.ui.actions.FindReplaceAction;
import com.gallarel.util.Res;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.text.DefaultStyledDocument;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppFindReplaceDlogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The main dialog the test replaces; it stays null until the test body stores it.
     */
    private MainDialog saved;

    /**
     * Runs after the test even when an assertion fails, so the proxy never outlives this test.
     */
    @After
    public void restoreMainDialog() {
        Builder.mainDialog = saved;
    }

    /**
     * Find and replace: Replace All in the dialog the dialog manager hands out changes the text of
     * every text object in the album, each into a new working copy, and leaves the saved object
     * file as it was.
     */
    @Test
    public void replaceAllChangesTheTextOfTheAlbumsTextObjects() throws Exception {
        // Taken before the proxy is assigned, or the proxy itself would be restored.
        saved = Builder.mainDialog;
        // The album job only marks the project dirty through the main window.
        Builder.mainDialog = (MainDialog) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MainDialog.class}, (proxy, method, args) -> null);

        // Only the project's folders are used; the project file itself is never written.
        Project project = new Project(new File(tmp.getRoot(), "Trip" + Res.get("project_ext")));
        Category section = new Category("Pages", project, true);
        project.addSubComponent(section);
        Page page1 = new Page("Page 1", section, true);
        Page page2 = new Page("Page 2", section, true);
        section.addSubComponent(page1);
        section.addSubComponent(page2);
        // The first text has one capitalised and one lower-case match; the expected result turns
        // both into "winter", so matching ignores case and the replacement goes in as typed.
        TextObject text1 = addText(project, page1, "Summer at the lake, summer at the sea");
        TextObject text2 = addText(project, page2, "Last summer");
        // Resolved before the replace, because afterwards the object's fileName names the new
        // working copy.
        File original = new File(project.projUtils.getProjectObjectFolder(), text1.getPropertyValue("fileName"));

        FindReplaceDlog dialog = new AppDialogManager().getFindReplaceDialog(null);
        // Fields come back in tree order, and the test relies on the first being the find text and
        // the second the replacement.
        List<JTextField> fields = components(dialog.getContentPane(), JTextField.class);
        type(fields.get(0), "summer");
        type(fields.get(1), "winter");
        for (AbstractButton button : components(dialog.getContentPane(), AbstractButton.class)) {
            if (Res.get("ReplaceAll").equals(button.getText()))
                button.doClick();
        }
        // Replace All must close the dialog without marking it canceled.
        assertFalse(dialog.canceled);

        // Runs the replace on the test thread with the dialog's entries.
        new FindReplaceAction().doTextObjsFindReplace(dialog, project);

        assertEquals("winter at the lake, winter at the sea", content(project, text1));
        assertEquals("Last winter", content(project, text2));
        // A changed object points at a new file rather than rewriting its old one.
        assertNotEquals(original.getName(), text1.getPropertyValue("fileName"));
        assertEquals("Summer at the lake, summer at the sea", PageEditing.text(original));
        dialog.dispose();
    }

    /**
     * Writes the text as XML to a file named after the page with ".srw", so the two pages get
     * separate files, then attaches a text object that refers to that file by name.
     */
    private static TextObject addText(Project project, Page page, String text) throws Exception {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        doc.insertString(0, text, null);
        File file = new File(project.projUtils.getProjectObjectFolder(), page.getName() + ".srw");
        new RichTextToXML().writeDocumentToXML(doc, file.getAbsolutePath());
        TextObject obj = new TextObject(page);
        obj.setPropertyValue("fileName", file.getName());
        page.addPageObject(obj);
        return obj;
    }

    /** The text of an object's current file: a changed object's working copy is in the temp folder. */
    private static String content(Project project, TextObject obj) throws Exception {
        // The modified flag decides the folder: temp folder for a changed object, object folder
        // otherwise.
        return PageEditing.text(new File(obj.modified ? project.projUtils.getProjectTempFolder()
                : project.projUtils.getProjectObjectFolder(), obj.getPropertyValue("fileName")));
    }

    /**
     * Depth-first search of the container's descendants (not the container itself), returning
     * matches in component order, with a parent ahead of its own children.
     */
    private static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(components((Container) component, type));
        }
        return found;
    }
}
