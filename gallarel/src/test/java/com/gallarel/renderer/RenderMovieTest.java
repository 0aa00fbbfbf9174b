/*
 * Builds a three-page project in a temporary folder, each page a solid 800 by 600 PNG, with
 * two-second slides and a page transition on the section. The editor is replaced by a dynamic
 * proxy that answers every call with a neutral value, and the progress dialog gets the same
 * treatment. RenderMovie then builds and exports the movie. The test checks the output file, the
 * reported length, and the frame count that ffprobe reads back.
 */
package com.gallarel.renderer;

import static org.junit.Assert.assertEquals;

import com.gallarel.dlog.ProgressDialogInterface;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ProjTreeInterface;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.ui.actions.MovieWizardAction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RenderMovieTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The movie job: three pages of two seconds with a dissolve between them make one second of
     * each page and a second for each transition, at twenty frames a second. The tools come from
     * the program's tools folder; ffprobe reads the frames of the exported movie.
     */
    @Test(timeout = 300000)
    public void exportedMovieHoldsThePagesAndTransitions() throws Exception {
        Project project = new Project(new File(folder.newFolder("Trip"), "Trip.mba"));
        Category section = new Category(project);
        project.addSubComponent(section);
        String objects = project.projUtils.getProjectObjectFolder();
        // Each colour becomes a PNG in the project's object folder, named b0.png to b2.png, and a
        // page refers to it through its pageimage property.
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; ++i) {
            BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 800, 600);
            g.dispose();
            ImageIO.write(image, "png", new File(objects, "b" + i + ".png"));
            Page page = new Page(section);
            page.setPropertyValue("pageimage", "b" + i + ".png");
            section.addSubComponent(page);
        }
        // The slide duration is in milliseconds, so each page lasts two seconds.
        project.setPropertyValueInt("preview.SlideDuration", 2000);
        section.setPropertyValue("pageTransition", "1");

        // The editor's part: nothing selected in the tree, Control not held.
        InvocationHandler none = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getProjTree"))
                    return proxy;
                if (method.getReturnType() == boolean.class)
                    return false;
                if (method.getReturnType() == int.class)
                    return method.getName().endsWith("Maximum") ? 100 : 0;
                return null;
            }
        };
        // Builder.mainDialog is static, so the renderer reaches the proxy through it; the proxy
        // stays there after the test.
        Builder.mainDialog = (MainDialog)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MainDialog.class, ProjTreeInterface.class}, none);
        ProgressDialogInterface progress = (ProgressDialogInterface)Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ProgressDialogInterface.class}, none);

        RenderMovie renderer = new RenderMovie(project, progress);
        renderer.buildProjectMovie(50, 75);
        File out = new File(folder.getRoot(), "Trip_computer.mov");
        File movie = renderer.exportMovie(renderer.getMovieFile(), out.getAbsolutePath(),
                MovieWizardAction.MOVIE_TYPE.COMPUTER, 100);

        assertEquals(out, movie);
        // Three pages of one second plus two transitions of one second give 5 seconds.
        assertEquals(5, renderer.getMovieLength());
        // The arguments make ffprobe count the decoded frames of the first video stream and print
        // only that number.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames",
                "-select_streams", "v:0", "-show_entries", "stream=nb_read_frames",
                "-of", "csv=p=0", movie.getAbsolutePath()).start();
        // The line is read before waitFor, so ffprobe can finish writing its output.
        String frames = new BufferedReader(new InputStreamReader(ffprobe.getInputStream())).readLine();
        assertEquals(0, ffprobe.waitFor());
        // 5 seconds at 20 frames a second gives 100 frames.
        assertEquals("100", frames.trim());
    }
}
