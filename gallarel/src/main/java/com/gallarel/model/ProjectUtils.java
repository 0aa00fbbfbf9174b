/*
 * Manages the on-disk side of a project: it finds and lazily creates the folder tree beside the
 * project file, loads and saves project XML as plain files or inside zip archives, moves the files
 * that page objects refer to between projects, and packages a project for runtime use. Instance
 * methods work on the folders of the Project given to the constructor, while static methods work
 * on files and archives directly. A compile goes through compileRuntime, which shows the modal
 * CompileDlg while its worker thread saves the runtime XML, copies the needed files and sizes the
 * result, polling the static cCanceled flag that the dialog's Cancel button raises. Zipping whole
 * folders goes through CopySVObjectsStatusDlg, which streams files into a ZipOutputStream owned by
 * the caller while its modal progress box blocks that caller. The used-backgrounds map, the filler
 * image, the compile dialog and the cancel flag are static, so every instance shares them.
 */
package com.gallarel.model;

import com.install4j.api.unix.UnixFileSystem;
import com.gallarel.framework.Builder;
import com.gallarel.framework.OSXAdapter;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.security.EncryptProjectFile;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.OutputStreamCallback;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorker;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Utility class for performing common functions for projects
 */
public class ProjectUtils implements ModelDefines {
    /**
     * Project whose folders every instance method resolves; its project file name anchors the main
     * folder, so whatever that name is when a folder is first requested decides where folders land
     * for this instance.
     */
    private Project _project;

    /**
     * Absolute folder paths, each filled on first request by its getter and then kept for the life
     * of this instance; renaming the project file later does not move them, which is why the
     * compile builds a fresh ProjectUtils after switching the file name.
     */
    private String projectMainFolder;
    private String projectTempFolder;
    private String projectObjectFolder;
    private String projectNavigationFolder;
    private String projectPortraitFolder;
    private String projectBackgroundsFolder;

    /**
     * Maps a background's original path to the string "lowResName,hiResName"; created on the first
     * put, shared by all instances, and keeps the first pair stored for each path.
     */
    private static HashMap<String, String> usedBackgrounds;

    /**
     * Chooses the compile branch in CompileDlg.run; compileRuntime sets it to true before each
     * compile.
     */
    private static boolean svCompile = false;

    /**
     * Shared placeholder image loaded by setFillerImage; null after a failed load.
     */
    private static BufferedImage fillerImage;

    /**
     * Keys that getProjectData handles specially; any other requested key is looked up as a child
     * element of the project root.
     */
    public static final String PAGE_COUNT = "pageCount";
    public static final String IMAGE_COUNT = "imageCount";

    /**
     * Incremented by countActivePagesInProject and read once when a CompileDlg builds its progress
     * bar, whose maximum becomes 3 plus this count.
     */
    public static int activePagesInProject = 0;       // used to calculate the compile progress

    /**
     * Every construction reloads the shared filler image from the DefaultFillerImage resource
     * name, so the image seen by all instances is whatever the latest construction loaded.
     */
    public ProjectUtils(Project project) {
        _project = project;

        setFillerImage(Res.get("DefaultFillerImage"));
    }

    /**
     * Builds the resource path images/model/Holder-<fileName>.jpg on the system class path and
     * loads it as ARGB. With the UseTextPhotoTemplates feature on, nothing is loaded and the
     * previous image stays. Any exception, including a missing resource, leaves the filler null.
     */
    public static void setFillerImage(String fileName) {
        try {
            // do not load fillers for templates
            if(!FeatureMap.getInstance().get("UseTextPhotoTemplates")){
                URL url = ClassLoader.getSystemResource("images/model/Holder-" + fileName + ".jpg");
                fillerImage = ImageToolKit.loadImage(url, BufferedImage.TYPE_INT_ARGB, false);
            }
        } catch(Exception ex) {
            fillerImage = null;
        }
    }

    public static BufferedImage getFillerImage() {
        return fillerImage;
    }

    /**
     * Climbs parent links until a Project or a component without a parent is reached. If that top
     * component is not a Project the cast throws ClassCastException, and a null argument throws
     * NullPointerException.
     */
    public static Project getCurrentProject(ProjectComponent pc) {
        ProjectComponent root = pc;
        while (!(root instanceof Project) && root.getParent() != null) {
            root = root.getParent();
        }
        return (Project)root;
    }

    /**
     * Empties the _tmp folder, which the getter creates first if absent. Subfolders are cleared
     * with deleteDirectoryStructure before delete() runs, because File.delete does not remove a
     * directory that still has content.
     */
    public void deleteTempFiles() {
        File tmpFolder = new File(getProjectTempFolder());
        File[] tmpFiles = tmpFolder.listFiles();
        if (tmpFiles != null) {
            for (File tmpFile : tmpFiles) {
                if (tmpFile.isDirectory()) {
                    FileUtils.deleteDirectoryStructure(tmpFile);
                }
                tmpFile.delete();
            }
        }
    }

    /**
     * Same as passing null: only files the project itself references survive.
     */
    public void deleteUnusedPageObjectFiles() {
        deleteUnusedPageObjectFiles(null);
    }

    /**
     * Deletes each file in the objects folder whose name is not referenced. Referenced names come
     * from the project plus, for each kept object, fileName, displayFile and hiresFileName for
     * images, and hiresFileName for embellishments. Matching uses indexOf with the lower-cased
     * disk name against the collected names as they stand, so only lower-case collected names
     * protect a file. Example: disk file "a1.png" survives only if the list holds exactly
     * "a1.png"; a listed "A1.png" would not keep it.
     */
    public void deleteUnusedPageObjectFiles(List<PageObject> keep) {
        // get list of used file names
        List<String> fileNames = new ArrayList<String>();
        _project.getAllPageObjectFileNames(fileNames);

        // also keep the files of the given objects
        if (keep != null) {
            for(PageObject obj : keep) {
                String fName = obj.getPropertyValue("fileName");
                if (fName != null && !fName.contentEquals("")) {
                    fileNames.add(fName);
                }
                if (obj instanceof ImageObject) {
                    fName = obj.getPropertyValue("displayFile");
                    if (fName != null && !fName.contentEquals("")) {
                        fileNames.add(fName);
                    }
                    fName = obj.getPropertyValue("hiresFileName");
                    if (fName != null && !fName.contentEquals("")) {
                        fileNames.add(fName);
                    }
                }
                if (obj instanceof EmbellishObject) {
                    fName = obj.getPropertyValue("hiresFileName");
                    if (fName != null && !fName.contentEquals("")) {
                        fileNames.add(fName);
                    }
                }
            }
        }

        // get list of files in the objects subfolder
        File objectDir = new File(getProjectObjectFolder());
        // The getter has just created the folder, so listFiles returns an array; subfolders found
        // here are removed only if they are empty, since File.delete fails on non-empty
        // directories.
        File[] objectDirFiles = objectDir.listFiles();
        for (File objectDirFile : objectDirFiles) {
            String name = objectDirFile.getName().toLowerCase();
            if (fileNames.indexOf(name) == -1) {
                // not used remove it
                objectDirFile.delete();
            }
        }
    }

    /**
     * Resolves the folder holding the project file, creates that single level with mkdir when
     * missing (parent folders are not created), and caches its absolute path. Every sub-folder
     * getter goes through here.
     */
    public String getProjectMainFolder() {
        if (projectMainFolder == null) {
            File mainFolder = new File(_project.getProjectFileName()).getParentFile();
            mainFolder.mkdir();
            projectMainFolder = mainFolder.getAbsolutePath();
        }
        return projectMainFolder;
    }

    /**
     * Looks at the disk only while the main folder is uncached; once getProjectMainFolder has run
     * this reports true without checking, even if the folder has been removed since.
     */
    public boolean checkMainProjectFolderExists() {
        boolean exists = true;
        if (projectMainFolder == null) {
            File mainFolder = new File(_project.getProjectFileName()).getParentFile();
            if (!mainFolder.exists() || !mainFolder.isDirectory()) {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Lazily creates <main>/_tmp and caches the path after the first mkdir; the other sub-folder
     * getters below follow the same pattern.
     */
    public String getProjectTempFolder() {
        if (projectTempFolder == null) {
            projectTempFolder = makeProjectSubFolder("_tmp");
        }
        return projectTempFolder;
    }

    public String getProjectObjectFolder() {
        if (projectObjectFolder == null) {
            projectObjectFolder = makeProjectSubFolder("objects");
        }
        return projectObjectFolder;
    }

    /**
     * Same lazy pattern for the Navigation folder; a compile copies this whole tree into the
     * runtime project's own Navigation folder.
     */
    public String getProjectNavigationFolder() {
        if (projectNavigationFolder == null) {
            projectNavigationFolder = makeProjectSubFolder("Navigation");
        }
        return projectNavigationFolder;
    }

    /**
     * Same lazy pattern, for a folder spelled in lower case as portraits, unlike Navigation and
     * Backgrounds; the spelling matters on case-sensitive file systems.
     */
    public String getProjectPortraitsFolder() {
        if (projectPortraitFolder == null) {
            projectPortraitFolder = makeProjectSubFolder("portraits");
        }
        return projectPortraitFolder;
    }

    /**
     * Besides creating <main>/Backgrounds on first call, mirrors every subfolder name found under
     * the components' background directory as an empty folder here, and adds the user backgrounds
     * folder. Later calls return the cached path without syncing again, so component folders added
     * afterwards only appear for a new instance.
     */
    public String getProjectBackgroundsFolder() {
        if (projectBackgroundsFolder == null) {
            projectBackgroundsFolder = makeProjectSubFolder("Backgrounds");
            File topDir = new File(Res.get("ComponentsDir") + File.separatorChar + Res.get("BackgroundDir"));
            if (topDir.exists() && topDir.isDirectory()) {
                File[] dirs = topDir.listFiles();
                for (File dir : dirs) {
                    if (dir.isDirectory()) {
                        String newDir = dir.getName();
                        File subBackDir = new File(projectBackgroundsFolder + File.separatorChar + newDir);
                        if (!subBackDir.exists()) {
                            subBackDir.mkdir();
                        }
                    }
                }
            }

            // my Backgrounds folder
            File myBack = new File(projectBackgroundsFolder, Res.get("UserBkgndDir"));
            if (!myBack.exists()) {
                myBack.mkdir();
            }
        }
        return projectBackgroundsFolder;
    }

    /**
     * Creates one folder under the main folder, ignoring mkdir's result, and returns its absolute
     * path whether or not the folder now exists.
     */
    private String makeProjectSubFolder(String folderName) {
        String tmpFolder = getProjectMainFolder();
        File tmpFilePath = new File(tmpFolder, folderName);
        tmpFilePath.mkdir();
        return tmpFilePath.getAbsolutePath();
    }

    /**
     * A directory counts as a project folder when its name ends with the bundle extension, or when
     * it holds a file named after itself plus project_ext. Example: folder Trip containing
     * Trip<project_ext> qualifies. Plain files always give false.
     */
    public static boolean isProjectFolder(File f) {
        boolean bProjectFolder = false;
        if (f.isDirectory()) {
            if (f.getName().endsWith(Res.get("supported.bundle_ext"))) {
                bProjectFolder = true;
            } else {
                String extension = Res.get("project_ext");
                String projFileName = f.getName().concat(extension);
                File projectFile = new File(f, projFileName);
                if (projectFile.exists()) {
                    bProjectFolder = true;
                }
            }
        }
        return bProjectFolder;
    }

    /**
     * Same test as isProjectFolder, but tries each whitespace-separated extension from
     * supported.project_ext and stops at the first file that exists. Example: with two listed
     * extensions, folder Trip is checked for Trip plus the first, then Trip plus the second.
     */
    public static boolean isSupportedProjectFolder(File f) {
        boolean bProjectFolder = false;
        if (f.isDirectory()) {
            if (f.getName().endsWith(Res.get("supported.bundle_ext"))) {
                bProjectFolder = true;
            } else {
                String supportedExt = Res.get("supported.project_ext");
                String[] extensions = supportedExt.split("\\s");
                for( String extension : extensions) {
                    String projFileName = f.getName().concat(extension);
                    File projectFile = new File(f, projFileName);
                    if (projectFile.exists()) {
                        bProjectFolder = true;
                        break;
                    }
                }
            }
        }
        return bProjectFolder;
    }

    /**
     * Locates the project file for a folder. A bundle folder first looks for <name><project_ext>;
     * failing that, the first listed candidate ending in project_ext is renamed to that expected
     * name and the expected File is returned. For other folders, and bundles without any
     * candidate, each supported extension is tried as <name><ext>; the result is null when none of
     * these is a regular file.
     */
    public static File getProjectPath(File dir) {
        if (dir.isDirectory() && dir.getName().endsWith(Res.get("supported.bundle_ext"))) {
            File file = new File(dir, dir.getName() + Res.get("project_ext"));
            if (file.exists()) {
                return file;
            }
            // look for another project file and rename it to the expected name
            File[] files = dir.listFiles(new UsableFileFilter(Res.get("proj_nodot_ext")));
            for (File f : files) {
                if (f.getName().endsWith(Res.get("project_ext"))) {
                    f.renameTo(file);
                    return file;
                }
            }

        }
        String supportedExt = Res.get("supported.project_ext");
        String[] extensions = supportedExt.split("\\s");
        for( String extension : extensions) {
            File proj = new File(dir, dir.getName()+extension);
            if(proj.exists() && proj.isFile()){
                return proj;
            }
        }
        return null;
    }

    /**
     * Reports locked when the lock file's first 8 bytes, decoded in the platform charset, differ
     * from machineId; a missing lock file means unlocked. Only those 8 bytes are compared, so a
     * machineId longer than 8 bytes never equals the stored value. An empty lock file makes read
     * return -1, the String constructor then throws, and like any other read failure that is
     * reported as locked.
     */
    public boolean isProjectLocked(String machineId) {
        try {
            File lockFile = new File(getProjectMainFolder(), Res.get("ProjLockFile"));
            if (!lockFile.exists()) {
                return false;
            }

            FileInputStream fis = new FileInputStream(lockFile);
            byte[] buf = new byte[8];
            int len = fis.read(buf);
            fis.close();
            String lockedId = new String(buf, 0, len);
            if (!lockedId.equals(machineId)) {
                return true;
            }
        } catch (Exception e) {
            // get here if cant open lock file
            return true;
        }
        return false;
    }

    public void lockProject(String machineId) {
    }

    /**
     * Deletes the lock file only when its first 8 bytes equal machineId, so another machine's lock
     * stays in place; read failures are logged rather than thrown.
     */
    public void removeProjectLock(String machineId) {
        try {
            File lockFile = new File(getProjectMainFolder(), Res.get("ProjLockFile"));
            if (!lockFile.exists()) {
                return;
            }

            FileInputStream fis = new FileInputStream(lockFile);
            byte[] buf = new byte[8];
            int len = fis.read(buf);
            fis.close();
            String lockedId = new String(buf, 0, len);
            if (lockedId.equals(machineId)) {
                lockFile.delete();
            }
        } catch (Exception e) {
            ErrorHandler.logError(e);
        }
    }

    // SAX builder that does not resolve external entities
    private static SAXBuilder createSAXBuilder() {
        // Every parser in this class comes from here, so all XML loading shares these two entity
        // feature settings.
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return saxBuilder;
    }

    /**
     * A missing file is not an error here: it yields a fresh project from createEmptyProject.
     * Otherwise the XML root and the file go to Project.parseProject, and parse errors propagate
     * as JDOMException.
     */
    public static Project createProjectFromFile(File xmlFile) throws IOException, JDOMException {
        if (!xmlFile.exists()) {
            return createEmptyProject();
        }
        SAXBuilder saxBuilder = createSAXBuilder();
        Document doc = saxBuilder.build(xmlFile);

        Project project = Project.parseProject(doc.getRootElement(), xmlFile);

        return project;
    }

    /**
     * Writes the project's XML with two-space indentation and new lines, passing exportRuntime on
     * to exportToXML unchanged.
     */
    public static void saveProjectToFile(Project project, File outFile, boolean exportRuntime) throws IOException, JDOMException {
        FileOutputStream out = new FileOutputStream(outFile);

        Element root = project.exportToXML(exportRuntime);

        Document outDoc = new Document(root);
        XMLOutputter outputter = new XMLOutputter("  ", true);
        outputter.output(outDoc, out);

        out.close();
    }

    /**
     * Builds the default new project: a book-type project with its own ProjectUtils, enabled and
     * with overlay, stamped with the builder version, holding one Category named Pages.
     */
    public static Project createEmptyProject() {
        Project project = new Project();
        project.projUtils = new ProjectUtils(project);
        project.setName("Scrapbook " + Res.get("Common.Project"));
        project.setEnabled(true);
        project.setProjectType(ProjectDefines.ProjectType.BOOK);
        project.setPropertyValue("version", Res.get("BuilderVersion"));
        project.setHasOverlay(true);

        Category category = new Category("Pages", project, true);
        category.setHasOverlay(true);
        project.addSubComponent(category);
        return project;
    }

    // Parses the first entry of the zipped XML file, and closes the file.
    private static Document readFirstEntry(File zipXmlFile) throws IOException, JDOMException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipXmlFile));
        try {
            zis.getNextEntry();
            return createSAXBuilder().build(zis);
        } finally {
            zis.close();
        }
    }

    /**
     * Zipped counterpart of createProjectFromFile; here a missing file throws, because opening the
     * FileInputStream fails, instead of yielding an empty project. Only the archive's first entry
     * is parsed.
     */
    public static Project createProjectFromZipFile(File zipXmlFile) throws IOException, JDOMException {
        Document doc = readFirstEntry(zipXmlFile);

        Project project = Project.parseProject(doc.getRootElement(), zipXmlFile);

        return project;
    }

    /**
     * Parses the zip's first XML entry as a page object for page, attaches it to the page and then
     * calls clean on it; the object's own files are extracted separately, for example by
     * importZippedFilesToObject.
     */
    public static PageObject createObjectFromZipFile(ProjectComponent page, File zipXmlFile) throws IOException, JDOMException {
        Document doc = readFirstEntry(zipXmlFile);

        PageObject pageObject = PageObject.parsePageObject(page, doc.getRootElement());
        page.addPageObject(pageObject);
        pageObject.clean();

        return pageObject;
    }

    /**
     * Reads a theme archive whose .st1 entry is itself a zip: the first .st1 entry found is opened
     * as an inner ZipInputStream, and that inner zip's first entry is parsed as project XML, with
     * the theme archive passed to parseProject as the project's file. Returns null when the
     * archive has no .st1 entry.
     */
    public static Project createProjectFromZippedThemeFile(File themeZip) throws IOException, JDOMException {
        ZipFile zip = new ZipFile(themeZip);
        try {
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                String name = ze.getName();

                if (name.endsWith(".st1")) {
                    InputStream input = zip.getInputStream(ze);
                    ZipInputStream innerZis = new ZipInputStream(input);
                    innerZis.getNextEntry();
                    SAXBuilder saxBuilder = createSAXBuilder();
                    Document doc = saxBuilder.build(innerZis);

                    Project project = Project.parseProject(doc.getRootElement(), themeZip);

                    innerZis.close();
                    input.close();
                    zip.close();
                    return project;
                }
            }
        } finally {
            zip.close();
        }
        return null;
    }

    /**
     * Takes the pageimage of the first page of the first category in the zipped project XML and
     * resolves it against an objects folder beside the zip. Returns null when the category, page
     * or pageimage is missing or that objects folder does not exist; the returned file itself may
     * still be absent.
     */
    public static File getProjectTitlePageFile(File zipXMLFile) throws IOException, JDOMException {
        SAXBuilder saxBuilder = createSAXBuilder();

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipXMLFile));
        zis.getNextEntry();
        Document doc = saxBuilder.build(zis);
        zis.close();
        File imgFile = null;

        Element project = doc.getRootElement();
        Element category = project.getChild("category");
        if (category != null) {
            Element page = category.getChild("page");
            if (page != null) {
                String pageImage = page.getChildText("pageimage");
                File objFolder = new File(zipXMLFile.getParentFile(), "objects");
                if (objFolder.exists() && pageImage != null) {
                    imgFile = new File(objFolder, pageImage);
                }
            }
        }
        return imgFile;
    }

    /**
     * Lists objects<sep><pageimage> for every page of the first category. The outer zip's first
     * entry is copied to the temp folder first and that copy is read as a zip in turn, so the
     * entry must itself be a zipped project XML. Pages without pageimage are skipped, and a
     * missing category gives an empty array.
     */
    public static String[] getZippedProjectPagePaths(File projZipFile) throws IOException, JDOMException {
        File zipXMLFile = getProjectFileFromZippedProject(projZipFile);

        SAXBuilder saxBuilder = createSAXBuilder();

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipXMLFile));
        zis.getNextEntry();
        Document doc = saxBuilder.build(zis);
        zis.close();

        ArrayList<String> files = new ArrayList<String>();
        Element project = doc.getRootElement();
        Element category = project.getChild("category");
        if (category != null) {
            List pages = category.getChildren("page");
            if (pages != null && pages.size() > 0) {
                Element[] elements = (Element[]) pages.toArray(new Element[pages.size()]);
                for (Element page : elements) {
                    String pageImage = page.getChildText("pageimage");
                    if (pageImage != null) {
                        files.add("objects".concat(File.separator.concat(pageImage)));
                    }
                }
            }
        }

        return files.toArray(new String[files.size()]);
    }

    /**
     * Like getZippedProjectPagePaths, but reads the given zipped XML directly and returns absolute
     * Files under an objects folder next to it; when that folder is absent every page is skipped
     * and the array is empty.
     */
    public static File[] getProjectPageFiles(File zipXMLFile) throws IOException, JDOMException {
        SAXBuilder saxBuilder = createSAXBuilder();

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipXMLFile));
        zis.getNextEntry();
        Document doc = saxBuilder.build(zis);
        zis.close();

        ArrayList<File> files = new ArrayList<File>();
        Element project = doc.getRootElement();
        Element category = project.getChild("category");
        if (category != null) {
            List pages = category.getChildren("page");
            if (pages != null && pages.size() > 0) {
                Element[] elements = (Element[]) pages.toArray(new Element[pages.size()]);
                for (Element page : elements) {
                    String pageImage = page.getChildText("pageimage");
                    File objFolder = new File(zipXMLFile.getParentFile(), "objects");
                    if (objFolder.exists() && pageImage != null) {
                        files.add(new File(objFolder, pageImage));
                    }
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }

    /**
     * Copies the archive's first entry into java.io.tmpdir under the entry's own name, 2048 bytes
     * at a time, replacing any file of that name, and returns it. resolveEntryInDir refuses names
     * that would land outside the temp folder. The caller owns the temp file; getZippedProjectData
     * deletes it after reading.
     */
    public static File getProjectFileFromZippedProject(File projZipFile) throws IOException {
        // extract the first entry of the zip to the temp folder
        ZipInputStream zis = new ZipInputStream(new FileInputStream(projZipFile));
        ZipEntry ze = zis.getNextEntry();

        String tmpDir = System.getProperty("java.io.tmpdir");
        File tmpFile = resolveEntryInDir(tmpDir, ze.getName());
        BufferedOutputStream bos;
        int BUFFER_SIZE = 2048;
        bos = new BufferedOutputStream(
                new FileOutputStream(tmpFile), BUFFER_SIZE);

        int count;
        byte[] zipData = new byte[BUFFER_SIZE];
        while ((count = zis.read(zipData, 0, BUFFER_SIZE)) != -1) {
            bos.write(zipData, 0, count);
        }

        bos.flush();
        bos.close();
        zis.close();

        return tmpFile;
    }

    /**
     * Looks for the entry objects<sep>filename; any failure opening the archive yields false, the
     * same answer as a missing entry. The name uses File.separator, matching the entry names the
     * writers in this class produce on the same system.
     */
    public static boolean objectExistsInZippedTemplate(File projZipFile, String filename) {
        ZipEntry ze = null;
        try {
            ZipFile zip = new ZipFile(projZipFile);
            String path = "objects".concat(File.separator.concat(filename));
            ze = zip.getEntry(path);
            zip.close();
        } catch (Exception ex) {
        }
        return ze != null;
    }

    /**
     * Extracts one entry, found by its exact path, to toDir joined with the entry name, creating
     * one missing parent level, and returns null without writing anything when the entry is
     * absent. Example: path objects<sep>a.png with toDir set to the main folder writes
     * <main>/objects/a.png, which is how the zip importers land files in the objects folder under
     * their stored names.
     */
    public static File extractZippedFileTo(File zipFile, String path, String toDir) throws IOException, JDOMException {
        File file = null;
        ZipFile zip = new ZipFile(zipFile);
        ZipEntry ze = zip.getEntry(path);
        if (ze != null) {
            BufferedOutputStream bos;
            int BUFFER_SIZE = 2048;
            FileOutputStream fOutStream;
            byte[] zipData = new byte[BUFFER_SIZE];

            file = resolveEntryInDir(toDir, ze.getName());
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            fOutStream = new FileOutputStream(file);
            bos = new BufferedOutputStream(fOutStream, BUFFER_SIZE);

            InputStream input = zip.getInputStream(ze);

            int count;
            while ((count = input.read(zipData, 0, BUFFER_SIZE)) != -1) {
                bos.write(zipData, 0, count);
            }

            bos.flush();
            bos.close();
            input.close();
            fOutStream.flush();
            fOutStream.close();
        }
        zip.close();
        return file;
    }

    /**
     * Joins entryName to dir and throws IOException unless the canonical result starts with dir's
     * canonical path plus a separator. The added separator matters: with dir /tmp, the entry
     * ../tmpx/f resolves to /tmpx/f, which starts with "/tmp" but not "/tmp/", so it is refused,
     * as is ../etc/f. A null or empty dir is compared against the file system root.
     */
    private static File resolveEntryInDir(String dir, String entryName) throws IOException {
        File file = new File(dir, entryName);
        File base = (dir == null || dir.length() == 0) ? new File(File.separator) : new File(dir);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return file;
    }

    /**
     * get the data from a zipped project
     *
     * @param projZipFile the path of the zipFile to get the data from
     * @param requestedData the list of data to get
     * @return a map of the data
     */
    public static Map<String, Object> getZippedProjectData(File projZipFile, List<String> requestedData) throws IOException, JDOMException {
        // The extracted first entry is itself a zipped XML, which getProjectData then opens as a
        // zip.
        File tmpFile = getProjectFileFromZippedProject(projZipFile);
        Map<String, Object> projData = getProjectData(tmpFile, requestedData);
        tmpFile.delete();
        return projData;
    }

    /**
     * Get data from an unzipped project xml file
     *
     * @param zipXMLFile the path of the xml file to get the data from
     * @param requestedData the list of data to get
     * @return a map of the data
     */
    public static Map<String, Object> getProjectData(File zipXMLFile, List<String> requestedData) throws IOException, JDOMException {
        Map<String, Object> data = new HashMap<String, Object>();

        SAXBuilder saxBuilder = createSAXBuilder();
        // parse from xml file
        ZipInputStream zis = null;
        ZipFile zip = null;

        // A .stz archive stores the project as an inner .st1 zip: the first .st1 entry is opened
        // as a nested ZipInputStream and the loop stops as soon as zis is set. Any other file name
        // is opened directly as a zip whose first entry is the XML.
        if(zipXMLFile.getName().endsWith(".stz")){
            //we have to extract the project file from the stz file
            zip = new ZipFile(zipXMLFile);

            Enumeration entries = zip.entries();
            while ((entries.hasMoreElements()) && (zis == null) ) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                String name = ze.getName();
                if (name.endsWith(".st1")) {
                    InputStream input = zip.getInputStream(ze);
                    zis = new ZipInputStream(input);
                }//end if ends with .st1
            }//end while has more entries
        }//end if it ends with .stz
        else{
           zis = new ZipInputStream(new FileInputStream(zipXMLFile));
        }

        Document doc;
        try {
            zis.getNextEntry();
            doc = saxBuilder.build(zis);
            zis.close();
        } finally {
            // The outer ZipFile is closed only after parsing, because the nested stream reads its
            // data through it.
            if (zip != null) {
                zip.close();
            }
        }

        // pull out the data
        Element project = doc.getRootElement();
        // Each requested key adds zero or more map entries. Example: asking for imageCount on two
        // pages holding objects typed image, text and Image stores pageCount=2 and imageCount=2,
        // since types are compared ignoring case. Either count key also stores pageCount, and both
        // counts are absent when the root has no category. Counts are Integers; every other value
        // is element text as a String.
        for (String key : requestedData) {
            if (key.contentEquals(PAGE_COUNT) || key.contentEquals(IMAGE_COUNT)) {
                Element category = project.getChild("category");
                if (category != null) {
                    List<Element> pages = category.getChildren("page");
                    Integer count = pages.size();
                    data.put(PAGE_COUNT, count);
                    if (key.contentEquals(IMAGE_COUNT)) {
                        int images = 0;
                        for (Element page : pages) {
                            List<Element> objs = page.getChildren("pageObject");
                            for (Element obj : objs) {
                                String type = obj.getAttributeValue("type");
                                if (type.equalsIgnoreCase("image")) {
                                    images++;
                                }
                            }
                        }
                        data.put(IMAGE_COUNT, images);
                    }
                }
            } else if (key.contentEquals("projectSize")) {
                // projectSize always yields both maxOutputWidth and maxOutputHeight: the explicit
                // elements win only when both exist; otherwise a square element gives 3600 by
                // 3600, a portrait element 2550 by 3300, and anything else 3300 by 2550. Example:
                // a file with only maxOutputWidth falls through to the square and portrait tests.
                Element width = project.getChild("maxOutputWidth");
                Element height = project.getChild("maxOutputHeight");
                if (width != null && height != null) {
                    data.put("maxOutputWidth", width.getText());
                    data.put("maxOutputHeight", height.getText());
                } else {
                    Element square = project.getChild("square");
                    if (square != null) {
                        data.put("maxOutputWidth", String.valueOf(3600));
                        data.put("maxOutputHeight", String.valueOf(3600));
                    } else {
                        Element portrait = project.getChild("portrait");
                        if (portrait != null) {
                            data.put("maxOutputWidth", String.valueOf(2550));
                            data.put("maxOutputHeight", String.valueOf(3300));
                        } else {
                            data.put("maxOutputWidth", String.valueOf(3300));
                            data.put("maxOutputHeight", String.valueOf(2550));
                        }
                    }
                }
            } else {
                // Any other key reads the root's child of that name; a missing element adds no
                // entry, so callers must cope with absent keys.
                Element element = project.getChild(key);
                if (element != null) {
                    data.put(key, element.getText());
                }
            }
        }
        return data;
    }

    /**
     * Takes a page index and returns the index of the associated subComponent
     */
    public static int pageIndexToSubComponentIndex(ProjectComponent section, int pageIndex) {
        List<ProjectComponent> list = section.getSubComponents();
        int subComponentIndex = -1;
        int n = 0;
        // Counts only Page entries while scanning and stops at the first match. Example:
        // subcomponents [Page, Category, Page, Page] with pageIndex 1 return 2, while pageIndex 3
        // or higher returns -1.
        for(int index = 0; index < list.size() && subComponentIndex < 0; index++) {
            Object obj = list.get(index);
            if(obj instanceof Page) {
                if(n == pageIndex) {
                    subComponentIndex = index;
                }
                n++;
            }
        }
        return subComponentIndex;
    }

    /**
     * Takes a page's subComponent index and returns the associated page index
     * !! This returns the index into the list of pages that was traversed NOT into the 
     * section.getSubComponents() list !!
     */
    public static int subComponentIndexToPageIndex(ProjectComponent section, int subComponentIndex) {
        List<ProjectComponent> list = section.getSubComponents();
        int pageIndex = -1;
        int n = 0;
        // Reverse mapping over the same scan: with [Page, Category, Page, Page], index 2 returns
        // 1, while index 1 (the Category) or any index past the list returns -1, because only Page
        // positions can match.
        for(int index = 0; index < list.size() && pageIndex < 0; index++) {
            Object obj = list.get(index);
            if(obj instanceof Page) {
                if(index == subComponentIndex) {
                    pageIndex = n;
                }
                n++;
            }
        }
        return pageIndex;
    }
    
    /**
     * Writes the project XML as the only entry, named after the output file with its extension
     * replaced by .xml; example: output run.abc gets the entry run.xml. exportToXML runs first,
     * and if a compile was cancelled meanwhile the entry is left empty but the archive is still
     * closed.
     */
    public static void saveProjectToZipFile(Project project, File outZipFile, boolean exportRuntime) throws IOException, JDOMException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outZipFile));

        String entryName = FileUtils.getFileNameExtensionRemoved(outZipFile.getName()) + ".xml";

        ZipEntry zipEntry = new ZipEntry(entryName);
        zos.putNextEntry(zipEntry);

        Element root = project.exportToXML(exportRuntime);
        if(!cCanceled) {
            Document outDoc = new Document(root);
            XMLOutputter outputter = new XMLOutputter("  ", true);
            outputter.output(outDoc, zos);
        }

        zos.close();
    }

    /**
     * Saves one page's XML with the non-runtime export, using the same indentation as
     * saveProjectToFile.
     */
    public static void savePageToFile(Page page, File outFile) throws IOException, JDOMException {
        FileOutputStream out = new FileOutputStream(outFile);
        Element root = page.exportToXML(false);

        Document outDoc = new Document(root);
        XMLOutputter outputter = new XMLOutputter("  ", true);
        outputter.output(outDoc, out);

        out.close();
    }

    /**
     * On Windows uses the Personal special folder from Prefs; elsewhere asks OSXAdapter for the
     * documents folder and falls back to Prefs with the resource-named folder when that returns
     * null. The ProjectsDir subfolder is created with all missing parents, and its absolute path
     * is returned even if creation failed.
     */
    public static String getDefaultProjectLocation() {
        File defaultDir;
        if (Utility.isWindowsOS()) {
            // get the Windows "My Documents" folder
            String path = Prefs.getWindowsSpecialFolder("Personal"); // see Win reg entry "Personal"
            defaultDir = new File(path);
        } else {
            int kDocumentsFolderType = 0x646f6373;  // this is the MAC FolderType number for Documents
            String path = OSXAdapter.findFolder(kDocumentsFolderType);      // tries to query the MAC to get the localized Documents folder
            if(path == null) {
                path = Prefs.getMacSpecialFolder(Res.get("MacDocFolderName"));
                defaultDir = new File(path);
            } else {            // queried it correctly, use it
                defaultDir = new File(path);
            }
        }
        File projDir = new File(defaultDir, Res.get("ProjectsDir"));
        if (!projDir.exists()) {
            projDir.mkdirs();
        }

        return projDir.getAbsolutePath();
    }

    /**
     * Returns the parent of the absolute CompiledProjDir path, not that folder itself. Example: a
     * resource value of out/run resolved from /home/u gives /home/u/out.
     */
    public static String getDefaultCompileLocation() {
        File runtimeDir = new File(Res.get("CompiledProjDir"));

        return runtimeDir.getAbsoluteFile().getParent();
    }

    /**
     * Creates the backup folder one level below the user's application folder when missing, and
     * returns null only if it still does not exist afterwards.
     */
    public static String getBackupLocation() {
        File backupDir = new File(FileUtils.getUserHomeYBIFolder(), Res.get("BackupDir"));
        if (!backupDir.exists()) {
            backupDir.mkdir();
        }
        if (backupDir.exists()) {
            return backupDir.getAbsolutePath();
        }

        return null;
    }

    /**
     * A group is handled only through its members, recursively; the group object itself gets no
     * extraction here, unlike in importZippedFilesToProject.
     */
    public void importZippedFilesToObject(PageObject obj, File zipFile) {
        if (obj instanceof GroupObject) {
            importGroupFilesFromZip((GroupObject) obj, zipFile);
        } else {
            importFilesFromZip(obj, zipFile);
        }
    }

    /**
     * Extracts every file a page needs from the zipped project into this project's objects folder:
     * each page object's files (groups also through their members), the background sound, the
     * narration and, for a locked page, its page image. Unlocked pages lose their pageimage
     * property instead. Entries keep their stored names, so the page's properties stay unchanged;
     * failures for the page-level files are logged.
     */
    public void importZippedFilesToProject(ProjectComponent page, File zipProject) {
        Iterator<PageObject> i = page.getPageObjects().iterator();
        while (i.hasNext()) {
            PageObject po = i.next();
            importFilesFromZip(po, zipProject);
            if (po instanceof GroupObject) {
                importGroupFilesFromZip((GroupObject) po, zipProject);
               }
        }

        try {
            String bgSound = page.getPropertyValue("backgroundSound");
            if (bgSound != null && !bgSound.contentEquals("")) {
                extractZippedFileTo(zipProject, "objects".concat(File.separator.concat(bgSound)), getProjectMainFolder());
            }
            bgSound = page.getPropertyValue("pageNarration");
            if (bgSound != null && !bgSound.contentEquals("")) {
                extractZippedFileTo(zipProject, "objects".concat(File.separator.concat(bgSound)), getProjectMainFolder());
            }

            if (page.isLocked()) {
                String dispFile = page.getPropertyValue("pageimage");
                if (dispFile != null) {
                    extractZippedFileTo(zipProject, "objects".concat(File.separator.concat(dispFile)), getProjectMainFolder());
                }
            } else {
                page.removeProperty("pageimage");
            }
        } catch (JDOMException ex) {
            ErrorHandler.logError(ex);
        } catch (IOException ex) {
            ErrorHandler.logError(ex);
        }

    }

    /**
     * Copies the files a page needs from another project into this project's objects folder.
     * Unlike the zip import, page-level files get freshly generated names and the page properties
     * are rewritten to them, so files of the same name already here are not overwritten. Unlocked
     * pages drop pageimage, as in the zip import.
     */
    public void importPageObjectFilesToProject(ProjectComponent page, Project fromProject) {
        String fromProjObjPath = fromProject.projUtils.getProjectObjectFolder();
        Iterator<PageObject> i = page.getPageObjects().iterator();
        while (i.hasNext()) {
            PageObject po = i.next();
            importFiles(po, fromProject);
            if (po instanceof GroupObject) {
                importGroupFiles((GroupObject) po, fromProject);
               }
        }

        String bgSound = page.getPropertyValue("backgroundSound");
        if (bgSound != null && !bgSound.contentEquals("")) {
            File fromFile = new File(fromProjObjPath, bgSound);
            // generateFilename picks a new name in this project's objects folder with the same
            // extension as the source file.
            File toFile = new File(FileUtils.generateFilename(getProjectObjectFolder(), FileUtils.getExtension(bgSound)));
            FileUtils.copyFile(fromFile, toFile);
            page.setPropertyValue("backgroundSound", toFile.getName());
        }
        bgSound = page.getPropertyValue("pageNarration");
        if (bgSound != null && !bgSound.contentEquals("")) {
            File fromFile = new File(fromProjObjPath, bgSound);
            File toFile = new File(FileUtils.generateFilename(getProjectObjectFolder(), FileUtils.getExtension(bgSound)));
            FileUtils.copyFile(fromFile, toFile);
            page.setPropertyValue("pageNarration", toFile.getName());
        }

        if (page.isLocked()) {
            String dispFile = page.getPropertyValue("pageimage");
            if (dispFile != null) {
                File fromFile = new File(fromProjObjPath, dispFile);
                File toFile = new File(FileUtils.generateFilename(getProjectObjectFolder(), FileUtils.getExtension(dispFile)));
                FileUtils.copyFile(fromFile, toFile);
                page.setPropertyValue("pageimage", toFile.getName());
            }
        } else {
            page.removeProperty("pageimage");
        }
    }

    /**
     * Copies one object's files from fromProject and updates its name properties. A modified text
     * object is read from the source's temp folder, everything else from its objects folder. When
     * the source low-res file is absent nothing is copied for it, though a text object's
     * textImageFile is still copied; modified is cleared only after the low-res pass ran.
     */
    public void importFiles(PageObject obj, Project fromProject) {
        // import object files
        String lowResFName = obj.getPropertyValue("fileName");
        if (lowResFName != null) {
            File lowResFile;
            if (obj instanceof TextObject && obj.modified) {
                // a modified text object still has its file in the temp folder
                lowResFile = new File(fromProject.projUtils.getProjectTempFolder(), lowResFName);
            } else {
                lowResFile = new File(fromProject.projUtils.getProjectObjectFolder(), lowResFName);
            }
            File newLowResFile = new File(FileUtils.generateFilename(getProjectObjectFolder(), FileUtils.getExtension(lowResFName)));
            if (lowResFile.exists()) {
                if (obj instanceof ImageObject || obj instanceof EmbellishObject || obj instanceof BackgroundObject || obj instanceof ShapeObject) {
                    if (obj instanceof ImageObject) {
                        ImageObject iObj = (ImageObject) obj;
                        // Waits for a running modifyHiresImage thread of the image before any of
                        // its files are read; an interrupt just ends the wait.
                        if (iObj.modifyHiresImage != null && iObj.modifyHiresImage.isAlive()) {
                            try {
                                iObj.modifyHiresImage.join();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    String hiResFName = obj.getPropertyValue("hiresFileName");
                    String original = obj.getPropertyValue("originalFile");
                    // for backgrounds if original file exists then we may not have to create a new file
                    if (obj instanceof BackgroundObject && original != null) {
                        // A background whose original path is registered in usedBackgrounds and
                        // whose registered low-res copy exists here reuses the stored pair,
                        // hashes[0] as fileName and hashes[1] as hiresFileName, and copies
                        // nothing.
                        String hash = getUsedBackground(original);
                        if (hash != null) {
                            String[] hashes = Utility.toArray(hash);
                            File file = new File(getProjectObjectFolder(), hashes[0]);
                            if (file.exists()) {
                                obj.setPropertyValue("fileName", hashes[0]);
                                obj.setPropertyValue("hiresFileName", hashes[1]);
                                return;                   // we are done
                            }
                        }
                    }
                    // check if lowres file has already been copied
                    File newLRes = new File(getProjectObjectFolder(), lowResFName);
                    // Keeps the source name when no file of that name exists here, or when one of
                    // the same length does, the latter taken as an earlier copy and not copied
                    // again. Example: source bg1.jpg of 50000 bytes with a local bg1.jpg of 50000
                    // bytes reuses it; a local bg1.jpg of 42000 bytes sends the copy to the
                    // generated name instead.
                    if (!newLRes.exists() || newLRes.length() == lowResFile.length()) {
                        newLowResFile = newLRes;
                    }
                    if (!newLowResFile.exists()) {
                        FileUtils.copyFile(lowResFile, newLowResFile);
                        obj.setPropertyValue("fileName", newLowResFile.getName());
                    }
                    if (hiResFName != null) {
                        File hiResFile = new File(fromProject.projUtils.getProjectObjectFolder(), hiResFName);
                        File newHiResFile = new File(FileUtils.generateFilename(getProjectObjectFolder(), FileUtils.getExtension(hiResFName)));
                        // check if this file has been copied
                        File newHRes = new File(getProjectObjectFolder(), hiResFName);
                        if (!newHRes.exists() || newHRes.length() == hiResFile.length()) {
                            newHiResFile = newHRes;
                        }
                        // The hi-res file follows the same naming rule and is copied only when its
                        // source exists and the chosen target does not.
                        if (newLowResFile.exists() && !newHiResFile.exists() && hiResFile.exists()) {
                            FileUtils.copyFile(hiResFile, newHiResFile);
                            obj.setPropertyValue("hiresFileName", newHiResFile.getName());
                        }
                    }
                } else {
                    // Object kinds outside the four listed above always get a freshly generated
                    // name, so each import creates a new copy.
                    FileUtils.copyFile(lowResFile, newLowResFile);
                    obj.setPropertyValue("fileName", newLowResFile.getName());
                }
                obj.modified = false;
            }
            // import text image
            if (obj instanceof TextObject) {
                lowResFName = obj.getPropertyValue("textImageFile");
                if (lowResFName != null) {
                    lowResFile = new File(fromProject.projUtils.getProjectObjectFolder(), lowResFName);
                    newLowResFile = new File(FileUtils.generateFilename(getProjectObjectFolder(), FileUtils.getExtension(lowResFName)));
                    FileUtils.copyFile(lowResFile, newLowResFile);
                    obj.setPropertyValue("textImageFile", newLowResFile.getName());
                }
            }
        }
    }

    /**
     * Zip counterpart of importFiles: the entries objects<sep><name> are extracted into this
     * project's main folder, which places them in its objects folder under their stored names, so
     * properties are rewritten only by the used-background shortcut. Any exception is passed to
     * ErrorHandler.handleError and ends the work on this object.
     */
    public void importFilesFromZip(PageObject obj, File zipFile) {
        try {
            // import object files
            String lowResFName = obj.getPropertyValue("fileName");
            if (lowResFName != null) {
                File lowResFile = extractZippedFileTo(
                        zipFile,
                        "objects".concat(File.separator.concat(lowResFName)),
                        getProjectMainFolder());

                if (lowResFile.exists()) {
                    if (obj instanceof ImageObject || obj instanceof EmbellishObject || obj instanceof BackgroundObject || obj instanceof ShapeObject) {
                        String hiResFName = obj.getPropertyValue("hiresFileName");
                        String original = obj.getPropertyValue("originalFile");
                        // for backgrounds if original file exists then we may not have to create a new file
                        if (obj instanceof BackgroundObject && original != null) {
                            String hash = getUsedBackground(original);
                            if (hash != null) {
                                String[] hashes = Utility.toArray(hash);
                                File file = new File(getProjectObjectFolder(), hashes[0]);
                                if (file.exists()) {
                                    obj.setPropertyValue("fileName", hashes[0]);
                                    obj.setPropertyValue("hiresFileName", hashes[1]);
                                    return;                   // we are done
                                }
                            }
                        }
                        if (hiResFName != null) {
                            extractZippedFileTo(
                                    zipFile,
                                    "objects".concat(File.separator.concat(hiResFName)),
                                    getProjectMainFolder());
                        }

                    }
                    obj.modified = false;
                }
                // import text image
                if (obj instanceof TextObject) {
                    lowResFName = obj.getPropertyValue("textImageFile");
                    if (lowResFName != null) {
                        extractZippedFileTo(
                                zipFile,
                                "objects".concat(File.separator.concat(lowResFName)),
                                getProjectMainFolder());
                    }
                    return;
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e);
        }
    }

    /**
     * Walks nested groups depth-first so only leaf objects reach importFilesFromZip.
     */
    public void importGroupFilesFromZip(GroupObject group, File zipFile) {
        for (PageObject groupie : group.getGroupObjects()) {
            if (!(groupie instanceof GroupObject)) {
                importFilesFromZip(groupie, zipFile);
            } else {
                importGroupFilesFromZip((GroupObject) groupie, zipFile);
            }
           }
    }

    /**
     * Same depth-first walk as the zip version, feeding leaf objects to importFiles.
     */
    public void importGroupFiles(GroupObject group, Project fromProject) {
        for (PageObject groupie : group.getGroupObjects()) {
            if (!(groupie instanceof GroupObject)) {
                importFiles(groupie, fromProject);
               } else {
                importGroupFiles((GroupObject) groupie, fromProject);
               }
        }
    }

    /**
     * Imports the category like a page, then copies its background file from the source project's
     * Backgrounds folder when this project has none of that name; the name is kept, so a file
     * already present wins.
     */
    public void importCategoryObjectFilesToProject(Category cat, Project fromProject) {
        importPageObjectFilesToProject(cat, fromProject);
        String background = cat.getPropertyValue("background");
        if (background != null) {
            File backFile = new File(getProjectBackgroundsFolder() + File.separatorChar + background);
            if (!backFile.exists()) {
                File backFrom = new File(fromProject.projUtils.getProjectBackgroundsFolder() + File.separatorChar + background);
                if (backFrom.exists()) {
                    FileUtils.copyFile(backFrom, backFile);
                }
            }
        }
    }

    /**
     * Returns the stored "lowRes,hiRes" pair for an original path, or null before anything has
     * been stored for it.
     */
    public static String getUsedBackground(String path) {
        String returnValue = null;
        if (usedBackgrounds != null) {
            returnValue = usedBackgrounds.get(path);
        }
        return returnValue;
    }

    /**
     * Only the first registration for a path is kept; later pairs for the same path are ignored
     * until removeUsedBackground or clearUsedBackgrounds drops it.
     */
    public static void putUsedBackground(String path, String objectID, String hiResID) {
        if (usedBackgrounds == null) {
            usedBackgrounds = new HashMap<String, String>();
            usedBackgrounds.put(path, objectID + "," + hiResID);
        } else {
            if (!usedBackgrounds.containsKey(path)) {
                usedBackgrounds.put(path, objectID + "," + hiResID);
            }
        }
    }

    public static void removeUsedBackground(String path) {
        if (usedBackgrounds != null) {
            usedBackgrounds.remove(path);
        }
    }

    public static void clearUsedBackgrounds() {
        if (usedBackgrounds != null) {
            usedBackgrounds.clear();
        }
    }

    /**
     * Adds to activePagesInProject each enabled page reachable through enabled components; a
     * disabled category hides all of its pages. Example: an enabled category whose pages are on,
     * off, on adds 2. Nothing here resets the counter, so counting the same project twice doubles
     * it unless it is zeroed first.
     */
    public static void countActivePagesInProject(ProjectComponent pc) {
        if (pc instanceof Page) {
            if (pc.isEnabled()) {
                activePagesInProject++;
            }
        } else {
            Iterator<ProjectComponent> i = pc.subComponents.iterator();
            while (i.hasNext()) {
                ProjectComponent subPC = i.next();
                if (subPC.isEnabled()) {
                    countActivePagesInProject(subPC);
                }
            }
        }
    }

    /**
     * Runs on the runtime project's helper during a compile and copies, under unchanged names,
     * from origProjUtils' objects folder into this one the files components need at runtime: page
     * images, background sounds, narrations, a first-play movie when firstVideo is set, and the
     * files of page objects other than text, image, background, embellishment and stamp objects,
     * recursing through all subcomponents. It writes status messages to cmpDlg, so a compile
     * dialog must exist.
     */
    public void copyNeededRuntimePageObjects(ProjectComponent pComp, ProjectUtils origProjUtils) {
        String fromPath = origProjUtils.getProjectObjectFolder();
        String toPath = getProjectObjectFolder();

        if (pComp instanceof Page) {
            cmpDlg.setCompileMsg(Utility.buildString(Res.get("CompileCopyMsg"), pComp.getName()));

            String dispFile = pComp.getPropertyValue("pageimage");
            if (dispFile != null) {
                FileUtils.copyFile(new File(fromPath, dispFile), new File(toPath, dispFile));
            }
        }

        String bgSound = pComp.getPropertyValue("backgroundSound");
        if (bgSound != null && !bgSound.contentEquals("")) {
            FileUtils.copyFile(new File(fromPath, bgSound), new File(toPath, bgSound));
        }

        bgSound = pComp.getPropertyValue("pageNarration");
        if (bgSound != null && !bgSound.contentEquals("")) {
            FileUtils.copyFile(new File(fromPath, bgSound), new File(toPath, bgSound));
        }

        if(pComp.getPropertyValueBoolean("firstVideo")){
            String startMoov = pComp.getPropertyValue("firstPlayFilename");
            if (startMoov != null && !startMoov.contentEquals("")) {
                FileUtils.copyFile(new File(fromPath, startMoov), new File(toPath, startMoov));
            }//end if there is a first play movie
        }//end if first video

        // Groups are descended through copyNeededGroupFiles, which applies the same excluded kinds
        // to each member.
        Iterator<PageObject> i = pComp.pageObjects.iterator();
        while (i.hasNext()) {
            PageObject po = i.next();
            if (po instanceof GroupObject) {
                copyNeededGroupFiles((GroupObject) po, fromPath, toPath);
               } else {
                String fileName = po.getPropertyValue("fileName");
                if (fileName != null && !(po instanceof TextObject || po instanceof ImageObject || po instanceof BackgroundObject || po instanceof EmbellishObject || po instanceof StampObject)) {
                    FileUtils.copyFile(new File(fromPath, fileName), new File(toPath, fileName));
                }
            }
        }

        Iterator<ProjectComponent> i1 = pComp.subComponents.iterator();
        while (i1.hasNext()) {
            copyNeededRuntimePageObjects(i1.next(), origProjUtils);
        }
    }

    /**
     * Same exclusion rule as copyNeededRuntimePageObjects; members of nested groups are visited
     * depth-first.
     */
    public void copyNeededGroupFiles(GroupObject group, String from, String to) {
        for (PageObject groupie : group.getGroupObjects()) {
            if (groupie instanceof GroupObject) {
                copyNeededGroupFiles((GroupObject) groupie, from, to);
            } else {
                String fileName = groupie.getPropertyValue("fileName");
                if (fileName != null && !(groupie instanceof TextObject || groupie instanceof ImageObject || groupie instanceof BackgroundObject || groupie instanceof EmbellishObject || groupie instanceof StampObject)) {
                    FileUtils.copyFile(new File(from, fileName), new File(to, fileName));
                }
            }
        }
    }

     /**
      * Builds the submission zip beside the compiled project file: the compiled XML under
      * mvresource<sep>memview, then the user backgrounds, navigation files and runtime object
      * files under the same prefix. Any failure is reported (an IOException as a missing project
      * file), the partial zip is deleted and null is returned.
      */
     private static File prepareCompiledFilesForSubmission(Project proj, ProjectUtils origProjUtils, File compProjFile) {
        File zipFile = null;
        try {
            zipFile = new File(compProjFile.getParentFile(), Res.get("compZipName"));

            // project
            FileInputStream fis = new FileInputStream(compProjFile);
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            ZipEntry zipEntry = new ZipEntry("mvresource" + File.separator + "memview" + File.separator + compProjFile.getName());
            zos.putNextEntry(zipEntry);
            streamOutToZip(fis, zos);

            //-----My Backgrounds data
            copyMyBkgndsToZip(origProjUtils, zos);

            //-----------Navigation data
            copyNavigationToZip(origProjUtils, zos);

            copyNeededRuntimePageObjectsToZip(proj, origProjUtils, zos);

            zos.closeEntry();
            zos.close();
            fis.close();
            return zipFile;
        } catch (Exception e) {
            if (e instanceof IOException) {
                ErrorHandler.handleError(e, "Missing project file.");
            } else {
                ErrorHandler.handleError(e);
            }
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
        return null;
    }

    /**
     * Adds each file of the navigation folder whose name does not start with a dot as
     * mvresource<sep>memview<sep>Navigation<sep><name>; subfolders are not descended into.
     */
    private static void copyNavigationToZip(ProjectUtils origProjUtils, ZipOutputStream zos) throws IOException {
        String slash = File.separator;
        String objLoc = "mvresource" + slash + "memview" + slash + "Navigation" + slash;
        File navDir = new File(origProjUtils.getProjectNavigationFolder());
        File[] files = navDir.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (!(files[i].getName().startsWith("."))) {
                FileInputStream fis = new FileInputStream(files[i].getAbsolutePath());
                ZipEntry zipEntry = new ZipEntry(objLoc + files[i].getName());
                zos.putNextEntry(zipEntry);
                streamOutToZip(fis, zos);

                zos.closeEntry();
                fis.close();
            }
        }
    }

    /**
     * Same copy for the user backgrounds subfolder, placed under memview<sep>Backgrounds<sep><user
     * folder name>.
     */
    private static void copyMyBkgndsToZip(ProjectUtils origProjUtils, ZipOutputStream zos) throws IOException {
        String slash = File.separator;
        String objLoc = "mvresource" + slash + "memview" + slash + "Backgrounds" + slash + Res.get("UserBkgndDir") + slash;
        File navDir = new File(origProjUtils.getProjectBackgroundsFolder(),Res.get("UserBkgndDir"));
        File[] files = navDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!(files[i].getName().startsWith("."))) {
                FileInputStream fis = new FileInputStream(files[i].getAbsolutePath());
                ZipEntry zipEntry = new ZipEntry(objLoc + files[i].getName());
                zos.putNextEntry(zipEntry);

                streamOutToZip(fis, zos);

                zos.closeEntry();
                fis.close();
            }
        }
    }

    /**
     * Recursively adds each component's runtime files under mvresource<sep>memview<sep>objects:
     * background sound, narration, a first-play movie when firstVideo is set, and the fileName of
     * every non-text object, where an image object is included only when its runtimeImage property
     * is true. Files are read from origProjUtils' objects folder. Cancelling stops the object and
     * subcomponent loops at their next check.
     */
    private static void copyNeededRuntimePageObjectsToZip(ProjectComponent pComp, ProjectUtils origProjUtils, ZipOutputStream zos) throws IOException {
        String slash = File.separator;
        String objLoc = "mvresource" + slash + "memview" + slash + "objects" + slash;

        if (pComp instanceof Page) {
            cmpDlg.setCompileMsg(Utility.buildString(Res.get("CompileCopyMsg"), pComp.getName()));
        }

        String bgSound = pComp.getPropertyValue("backgroundSound");
        if (bgSound != null && !bgSound.contentEquals("")) {
            String fromPath = origProjUtils.getProjectObjectFolder();
            FileInputStream fis = new FileInputStream(fromPath + slash + bgSound);
            ZipEntry zipEntry = new ZipEntry(objLoc + bgSound);
            zos.putNextEntry(zipEntry);
            streamOutToZip(fis, zos);

            zos.closeEntry();
            fis.close();
        }

        bgSound = pComp.getPropertyValue("pageNarration");
        if (bgSound != null && !bgSound.contentEquals("")) {
            String fromPath = origProjUtils.getProjectObjectFolder();
            FileInputStream fis = new FileInputStream(fromPath + slash + bgSound);
            ZipEntry zipEntry = new ZipEntry(objLoc + bgSound);
            zos.putNextEntry(zipEntry);
            streamOutToZip(fis, zos);

            zos.closeEntry();
            fis.close();
        }

        if(pComp.getPropertyValueBoolean("firstVideo")){
            String startMoov = pComp.getPropertyValue("firstPlayFilename");
            if (startMoov != null && !startMoov.contentEquals("")) {
                String fromPath = origProjUtils.getProjectObjectFolder();
                FileInputStream fis = new FileInputStream(fromPath + slash + startMoov);
                ZipEntry zipEntry = new ZipEntry(objLoc + startMoov);
                zos.putNextEntry(zipEntry);
                streamOutToZip(fis, zos);

                zos.closeEntry();
                fis.close();
            }//end has start moov
        }//end first video

        Iterator<PageObject> i = pComp.pageObjects.iterator();
        while (i.hasNext() && !cCanceled) {
            PageObject po = i.next();
                String fileName = po.getPropertyValue("fileName");
                if (!(po instanceof TextObject) && fileName != null) {

                    if (po instanceof ImageObject) {
                        ImageObject iObj = (ImageObject) po;
                        // only runtime images are copied
                        if (!iObj.getPropertyValueBoolean("runtimeImage")) {
                            continue;
                        }
                        String fromPath = origProjUtils.getProjectObjectFolder();
                        ZipEntry zipEntry = new ZipEntry(objLoc + fileName);
                    }

                    String fromPath = origProjUtils.getProjectObjectFolder();
                    ZipEntry zipEntry = new ZipEntry(objLoc + fileName);

                    FileInputStream fis = new FileInputStream(fromPath + slash + fileName);
                    zos.putNextEntry(zipEntry);
                    streamOutToZip(fis, zos);

                    zos.closeEntry();
                    fis.close();
                }
        }

        Iterator<ProjectComponent> i1 = pComp.subComponents.iterator();
        while (i1.hasNext() && !cCanceled) {
            copyNeededRuntimePageObjectsToZip(i1.next(), origProjUtils, zos);
        }
    }

    /**
     * Convenience form without a progress callback.
     */
    public static void streamOutToZip(FileInputStream fis, ZipOutputStream zos) throws IOException {
        streamOutToZip(fis, zos, null);
    }

    /**
     * Copies the file stream into the current zip entry in chunks of up to NUM_BYTES, reporting
     * each chunk's size to listener when one is given. Example: a 10000-byte file is written as
     * 4096, 4096 and 1808 bytes. Neither stream is closed and the entry is not finished; callers
     * do both.
     */
    public static void streamOutToZip(FileInputStream fis, ZipOutputStream zos, OutputStreamCallback listener) throws IOException {
        byte[] b = new byte[NUM_BYTES];
        int offset = 0;
        int numRead;

        while ((numRead = fis.read(b, offset, NUM_BYTES)) != -1) {
            zos.write(b, offset, numRead);
            if (listener != null) {
                listener.bytesTransferred(numRead);
            }
        }
    }

    /**
     * Chunk size in bytes used by streamOutToZip.
     */
    private static final int NUM_BYTES = 4096;
    /**
     * Canvas kept for the length of one compile; compileRuntime creates it with drawForCompile set
     * and cleans it up afterwards.
     */
    static ProjectCanvas projStaticCanvas;

    /**
     * Estimated size in whole megabytes of the last compile, set by CompileDlg; 0 when the
     * submission zip could not be built.
     */
    public static int compiledProjectSize = 0;

    /**
     * Dialog of the compile in progress, or null outside compileRuntime; the compile-time copy
     * methods post status messages through it.
     */
    static CompileDlg cmpDlg = null;

    /**
     * Cancel flag raised by the compile dialog's button and polled by the compile worker and the
     * zip writers. It is reset only at the start of compileRuntime, so after a cancelled compile
     * saveProjectToZipFile and createZippedObjectFile also skip their XML until the next compile
     * begins.
     */
    public static boolean cCanceled = false;

    /**
     * Runs a compile synchronously: it clears the cancel flag, prepares a compile canvas and shows
     * the modal CompileDlg, whose setVisible call blocks until the worker thread hides the dialog.
     * Only then are the canvas and dialog released and a garbage collection requested, so code
     * after this call sees the finished or cancelled result.
     */
    public static void compileRuntime(Project project, String runtimeFileName, ProjectUtils origProjUtils) {
        svCompile = true;
        cCanceled = false;

        projStaticCanvas = new ProjectCanvas();
        projStaticCanvas.drawForCompile = true;

        cmpDlg = new CompileDlg();
        cmpDlg.doCompileRuntime(project, runtimeFileName, origProjUtils);

        projStaticCanvas.cleanUp();
        projStaticCanvas.clean();
        projStaticCanvas = null;
        cmpDlg.dispose();
        cmpDlg = null;

        MemoryUtil.gc();
    }

    /**
     * Modal progress dialog that also carries the compile: doCompileRuntime stores the inputs and
     * starts run on a new thread, and run reports progress through the setters that hand updates
     * to the event thread.
     */
    static class CompileDlg extends JDialog implements Runnable {
        public JLabel messageLbl2 = new JLabel();
        public JProgressBar pBar = new JProgressBar(0, 0, 100);
        Project currentProj;
        String runtimeFileName;
        ProjectUtils origProjUtils;

        /**
         * Owned by the main builder frame; layout errors are only logged, leaving a partly built
         * dialog.
         */
        public CompileDlg() {
            super(Builder.mainDialog.getFrame());
            try {
                jbInit();
            } catch (Exception e) {
                ErrorHandler.logError(e);
            }
        }

        /**
         * Places components with absolute bounds on a null layout. The progress maximum is 3 plus
         * activePagesInProject, fixed at this point, so the page count must be computed before the
         * dialog is built; example: 7 active pages give a maximum of 10. The bar is drawn taller
         * when os.name does not start with Win.
         */
        private void jbInit() throws Exception {
            JLabel messageLbl = new JLabel();
            messageLbl.setBounds(new Rectangle(10, 10, 420, 20));
            messageLbl.setText(Res.get("CompileInProgress"));

            messageLbl2.setBounds(new Rectangle(10, 35, 420, 20));
            messageLbl2.setText("");

            pBar.setStringPainted(true);
            pBar.setMaximum(3 + activePagesInProject);
            if (System.getProperty("os.name").startsWith("Win")) {
                pBar.setBounds(10, 64, 320, 22);
            } else {
                pBar.setBounds(10, 64, 320, 30);
            }

            JButton cancel = new JButton(Res.get("Cancel"));
            cancel.setBounds(340, 60, 90, 26);
            // The button only raises cCanceled; with the close box disabled this is the way to
            // cancel, and it takes effect at the worker's next check.
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cCanceled = true;
                }
            });

            setSize(440, 120);
            setResizable(false);
            setModal(true);
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

            getContentPane().setLayout(null);
            getContentPane().add(messageLbl);
            getContentPane().add(messageLbl2);
            getContentPane().add(pBar);
            getContentPane().add(cancel);

            setTitle(Res.get("CompileInProgressTitle"));
        }

        /**
         * Posts the label change to the Swing event thread, because the compile calls this from
         * its worker thread.
         */
        public void setCompileMsg(final String string) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    messageLbl2.setText(string);
                }
            });
        }

        /**
         * Same hand-off to the event thread for the bar value.
         */
        public void setCompileProgress(final int progress) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pBar.setValue(progress);
                }
            });
        }

        /**
         * Starts the worker before showing the dialog; setVisible(true) on this modal dialog then
         * blocks the caller until run hides it.
         */
        void doCompileRuntime(Project project, String runtimeFileName, ProjectUtils origProjUtils) {
            currentProj = project;
            this.runtimeFileName = runtimeFileName;
            this.origProjUtils = origProjUtils;

            setLocationRelativeTo(Builder.mainDialog.getFrame());
            Thread t = new Thread(this);
            t.start();
            setVisible(true);
        }

        /**
         * Compile steps, each moving the bar one step: give content-only categories a page, save
         * the project XML with runtime export to the runtime file, point the project at that file
         * so a new ProjectUtils resolves runtime folders beside it, copy objects and navigation,
         * copy the CD files and set two viewer files executable, encrypt the runtime file, and
         * estimate the size. The original project file name is restored on every outcome, and the
         * dialog is hidden on the event thread at the end.
         */
        public void run() {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            File runtimeFile = new File(runtimeFileName);
            String origProjectFileName = currentProj.getProjectFileName();
            try {

                setCompileMsg(Res.get("CompileProjMsg"));
                setCompileProgress(pBar.getValue() + 1);
                checkSectionObjects(currentProj);
                saveProjectToZipFile(currentProj, runtimeFile, true);
                if(!cCanceled) {
                    // From here the folder getters of a new ProjectUtils resolve against the
                    // runtime file's folder; the original name is put back before run ends.
                    currentProj.setProjectFileName(runtimeFile.getAbsolutePath());

                    ProjectUtils runtimeProjUtils = new ProjectUtils(currentProj);
                    MemoryUtil.gc();

                    setCompileMsg(Res.get("CopyFilesMsg"));
                    setCompileProgress(pBar.getValue() + 1);

                    if(svCompile) {
                        runtimeProjUtils.copyNeededRuntimePageObjects(currentProj, origProjUtils);

                        setCompileMsg(Res.get("CopyNavFilesMsg"));
                        setCompileProgress(pBar.getValue() + 1);
                        FileUtils.copyDirectoryStructure(origProjUtils.getProjectNavigationFolder(), runtimeProjUtils.getProjectNavigationFolder());

                        if(!cCanceled) {
                            setCompileMsg(Res.get("CopyCDFilesMsg"));
                            setCompileProgress(pBar.getValue() + 1);
                            String cdFilesLocation = Res.get("ComponentsDir") + File.separator + "CDFiles";
                            // rBase is the runtime file's grandparent; example:
                            // /out/disc/mvresource/proj.x gives /out/disc, which receives the CD
                            // files and the viewer app bundle.
                            String rBase = runtimeFile.getParentFile().getParent();

                            FileUtils.copyDirectoryStructure(cdFilesLocation, rBase);

                            //give executable permissions

                            File exepath = new File(rBase , Res.get("ViewerMacAppName")+"/Contents/MacOS/JavaApplicationStub");
                            // UnixFileSystem from the install4j API sets mode 755 on the viewer's
                            // launcher stub and on its setscreen helper inside the app bundle.
                            boolean worked = UnixFileSystem.setMode("755", exepath);

                            exepath = new File(rBase , Res.get("ViewerMacAppName")+"/Contents/Resources/setscreen");
                            worked = UnixFileSystem.setMode("755", exepath);
                            
                            setCompileMsg(Res.get("Finishing"));
                            // Jumps the bar to its maximum whatever number of page steps were
                            // counted.
                            setCompileProgress(pBar.getMaximum());

                            // encrypt the runtime project file
                            try {

                                String mvresourceDir = runtimeFile.getParent();

                                // The encrypted output goes to memview.sv4 in the runtime file's
                                // folder; a failure here is reported, but the compile still
                                // finishes and is sized.
                                EncryptProjectFile.encryptProjectFile(runtimeFile.getAbsolutePath(), mvresourceDir+java.io.File.separator+"memview.sv4");
                            }

                            catch (Exception ea) {
                             ErrorHandler.handleError(ea);
                            }

                            getSVCompiledProjectSize(runtimeProjUtils);

                        }

                        currentProj.setProjectFileName(origProjectFileName);
                    } else {
                        // Submission branch: packs everything into a single zip, sizes it, and
                        // deletes it if the user cancelled meanwhile.
                        File zipFile = prepareCompiledFilesForSubmission(currentProj, origProjUtils, runtimeFile);
                        if (!cCanceled) {
                            setCompileMsg(Res.get("Finishing"));
                            setCompileProgress(pBar.getMaximum());
                            getCompiledProjectSize(zipFile);
                        }
                        currentProj.setProjectFileName(origProjectFileName);

                        if (zipFile != null && zipFile.exists() && cCanceled) {
                            zipFile.delete();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure restores the original project file name before reporting, so the
                // open project keeps pointing at its own folders.
                currentProj.setProjectFileName(origProjectFileName);
                ErrorHandler.handleError(e);
            }

            setCursor(Cursor.getDefaultCursor());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVisible(false);
                }
            });
        }

        /**
         * Estimates the size as 5242880 bytes plus the zip length plus a tenth of it, in whole
         * megabytes. Example: a 10485760-byte zip gives 5242880 + 10485760 + 1048576 = 16777216
         * bytes, which is 16. A null zip sets 0.
         */
        private void getCompiledProjectSize(File zipFile) {
            if(zipFile == null) {
                compiledProjectSize = 0;
                return;
            }
            long total = 5242880L;
            // estimate the compressed zip file size
            long compress = zipFile.length()/10;
            total += zipFile.length() + compress;

            compiledProjectSize = (int)(total/(1024*1024));
        }

        /**
         * Adds the lengths of the files in the runtime objects folder to the same 5242880-byte
         * base and truncates to megabytes. Example: files totalling 20000000 bytes give 25242880 /
         * 1048576 = 24.07, stored as 24.
         */
        private void getSVCompiledProjectSize(ProjectUtils runtimeProjUtils) {
            long total = 5242880L;      // base size
            String path = runtimeProjUtils.getProjectObjectFolder();
            File dir = new File(path);
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                total += files[i].length();
            }

            compiledProjectSize = (int)(total/(1024*1024));
        }

        /**
         * Walks the whole tree; an enabled Category that holds page objects but has no enabled
         * descendant gets a new Page named after it, with an id from the project's generator that
         * is also registered in the page id table. Example: an enabled category with objects whose
         * only page is disabled gains a page.
         */
        private void checkSectionObjects(ProjectComponent projComponent) {
            if(projComponent instanceof Category) {
                boolean activeSubComponents = checkForActiveSubComponents(projComponent);
                if(projComponent.isEnabled() && (projComponent.getSubComponents().isEmpty() || !activeSubComponents) && !projComponent.getPageObjects().isEmpty()) {
                    Page page = new Page((projComponent.getName()), projComponent, true);
                    projComponent.addSubComponent(page);
                    String id = currentProj.generateUniquePageId();
                    page.setPropertyValue("id", id);
                    currentProj.addToPageIdTable(id);
                }
            }
            List<ProjectComponent> categories = projComponent.getSubComponents();
            Iterator<ProjectComponent> i = categories.iterator();
            while (i.hasNext()) {
                checkSectionObjects(i.next());
            }
        }
    }

    /**
     * True when any descendant at any depth is enabled; the children of a disabled component are
     * still searched. Example: a disabled section containing an enabled page returns true.
     */
    public static boolean checkForActiveSubComponents(ProjectComponent pc) {
        Iterator<ProjectComponent> i = pc.getSubComponents().iterator();
        while(i.hasNext()) {
            ProjectComponent pComp = i.next();
            if(pComp.isEnabled()) {
                return true;
            }
            if(checkForActiveSubComponents(pComp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zips the project file as the first entry under its own name, then, through the modal status
     * dialog, adds the whole main folder below an entry named after that folder, all in one
     * archive named by the SVZipName resource inside outputFilePath. centerScreen returns only
     * after the copy, so the stream is closed after all files are written. On failure the partial
     * zip is deleted and null returned.
     */
    public File createZippedSVProject(File outputFilePath) {
        File zipFile = null;
        File projFile = new File(_project.getProjectFileName());
        try {
            zipFile = new File(outputFilePath, Res.get("SVZipName"));

            // project
            FileInputStream fis = new FileInputStream(projFile);
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            ZipEntry zipEntry = new ZipEntry(projFile.getName());
            zos.putNextEntry(zipEntry);

            streamOutToZip(fis, zos);

            CopySVObjectsStatusDlg statusDlg = new CopySVObjectsStatusDlg(Builder.mainDialog.getFrame(), zos);
            statusDlg.centerScreen();

            zos.closeEntry();
            zos.close();
            fis.close();
            return zipFile;
        } catch (Exception e) {
            if (e instanceof IOException) {
                ErrorHandler.handleError(e, Res.get("ProjFileMissing"));
            } else {
                ErrorHandler.handleError(e);
            }
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
        return null;
    }

    /**
     * Writes one object as a standalone zip: an XML entry named after the object's class simple
     * name, then objects<sep><name> entries for its low- and hi-res files, or for each leaf member
     * of a group. Returns false after printing the stack trace on any failure; the XML entry stays
     * empty while the compile cancel flag is set.
     */
    public boolean createZippedObjectFile(File outFile, PageObject object) {
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile));
            ZipEntry zipEntry = new ZipEntry(object.getClass().getSimpleName() + ".xml");
            zos.putNextEntry(zipEntry);
            Element root = object.exportToXML(false);
            if(!cCanceled) {
                Document outDoc = new Document(root);
                XMLOutputter outputter = new XMLOutputter("  ", true);
                outputter.output(outDoc, zos);
            }
            zos.closeEntry();

            if(object instanceof GroupObject) {
                addGroupFilesToZip((GroupObject)object, zos);
            } else {
                addObjectFilesToZip(object, zos);
            }
            zos.close();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void addGroupFilesToZip(GroupObject group, ZipOutputStream zos) throws Exception {
        List<PageObject> list = group.getGroupObjects();
        for(PageObject obj : list) {
            if(obj instanceof GroupObject) {
                addGroupFilesToZip((GroupObject)obj, zos);
            } else {
                addObjectFilesToZip(obj, zos);
            }
        }
    }

    /**
     * Adds the object's fileName and hiresFileName files from this project's objects folder when
     * they exist. A ZipException, which ZipOutputStream raises for example when two group members
     * share a file and the entry name repeats, is swallowed so the remaining files still go in.
     */
    private void addObjectFilesToZip(PageObject obj, ZipOutputStream zos) throws Exception {
        String path = getProjectObjectFolder();

        // lowRes file
        String filename = obj.getPropertyValue("fileName");
        if(filename != null) {
            File file = new File(path, filename);
            if(file.exists()) {
                try{
                    String entry = "objects".concat(File.separator.concat(filename));
                    zos.putNextEntry(new ZipEntry(entry));
                    FileInputStream fis= new FileInputStream(file);
                    streamOutToZip(fis, zos);
                    fis.close();
                    zos.closeEntry();
                } catch (ZipException e){}
            }
        }

        // hiRes file
        String hiRes = obj.getPropertyValue("hiresFileName");
        if(hiRes != null) {
            File file = new File(path, hiRes);
            if(file.exists()) {
                try{
                    String entry = "objects".concat(File.separator.concat(hiRes));
                    zos.putNextEntry(new ZipEntry(entry));
                    FileInputStream fis= new FileInputStream(file);
                    streamOutToZip(fis, zos);
                    fis.close();
                    zos.closeEntry();
                } catch (ZipException e){}
            }
        }

    }

    /**
     * Produces <name>.stz in outputFolder: the project file as the first entry, then the objects
     * folder beside the project file, whose files are stored under objects<sep>... because the
     * status dialog names entries after the folder it copies. On failure the partial zip is
     * deleted and null returned.
     */
    public File createZippedProject(File projFile, File outputFolder, Frame parentFrame) {
        File zipFile = null;

        String zipFilename = FileUtils.getFileNameExtensionRemoved(projFile.getName()).concat(".stz");
        try {
            zipFile = new File(outputFolder, zipFilename);

            // project
            FileInputStream fis = new FileInputStream(projFile);
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            ZipEntry zipEntry = new ZipEntry(projFile.getName());
            zos.putNextEntry(zipEntry);

            streamOutToZip(fis, zos);

            File objectDir = new File(projFile.getParentFile(), "objects");
            CopySVObjectsStatusDlg statusDlg = new CopySVObjectsStatusDlg(parentFrame, zos, objectDir.getAbsolutePath());
            statusDlg.centerScreen();

            zos.closeEntry();
            zos.close();
            fis.close();
            return zipFile;
        } catch (Exception e) {
            if (e instanceof IOException) {
                ErrorHandler.handleError(e, Res.get("ProjFileMissing"));
            } else {
                ErrorHandler.handleError(e);
            }
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
        return null;
    }

    /**
     * Backs up the whole main folder into the given file. Unlike the other zip builders it starts
     * the worker and shows the dialog itself, with backup titles, and writes no separate
     * project-file entry, since the project file lies inside the main folder being copied.
     */
    public File createZippedProjectBackup(File backupProjectFile) {
        File zipFile = null;
        try {
            zipFile = backupProjectFile;

            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));

            CopySVObjectsStatusDlg statusDlg = new CopySVObjectsStatusDlg(Builder.mainDialog.getFrame(), zos);
            statusDlg.setLocationRelativeTo(Builder.mainDialog.getCanvas());
            statusDlg.setTitles(Res.get("BackupInProgressTitle"), Res.get("BackupInProgress2"));
            statusDlg.startAction();
            statusDlg.setVisible(true);

            zos.close();
            return zipFile;
        } catch (Exception e) {
            if (e instanceof IOException) {
                ErrorHandler.handleError(e, Res.get("ProjFileMissing"));
            } else {
                ErrorHandler.handleError(e);
            }
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
        return null;
    }

    /**
     * Modal progress dialog that copies a folder tree into the caller's ZipOutputStream on a
     * SwingWorker; without a given source path it uses the enclosing instance's main folder. The
     * caller keeps ownership of the stream and closes it after the dialog hides.
     */
    class CopySVObjectsStatusDlg extends JDialog {
        JProgressBar progressBar = new JProgressBar();
        private JLabel label = new JLabel(Res.get("CompileInProgress"));
        private ZipOutputStream zos;
        private String fromPath;
        private SwingWorker worker;

         private CopySVObjectsStatusDlg(Frame frame, ZipOutputStream zos) {
            super(frame);
            this.zos = zos;
            try {
                jbInit();
            } catch (Exception e) {
                ErrorHandler.handleError(e.toString());
            }
        }

        /**
         * Used when a specific folder, rather than the main folder, is to be zipped under that
         * folder's name.
         */
        private CopySVObjectsStatusDlg(Frame frame, ZipOutputStream zos, String fromPath) {
            this(frame, zos);
            this.fromPath = fromPath;
        }

        /**
         * Places the dialog centred horizontally and somewhat above centre, then starts the copy
         * and blocks in the modal setVisible. Example: a 1920x1080 screen and a 435x90 dialog give
         * slop (1080-90)/8 = 123 and the location (742, 433); when slop is under 10 the dialog is
         * centred exactly.
         */
        private void centerScreen() {
            Dimension dim = getToolkit().getScreenSize();
            Rectangle abounds = getBounds();

            int slop = (dim.height - abounds.height) / 8;
            slop = slop < 10 ? 0 : slop;

            setLocation((dim.width - abounds.width) / 2,
                    (dim.height - abounds.height - slop) / 2);
                startAction();
            super.setVisible(true);
        }

        /**
         * Replaces the title and label text; the backup path calls this before starting the
         * worker.
         */
        private void setTitles(String title, String labelStr) {
            setTitle(title);
            label.setText(labelStr);
        }

        /**
         * Modal with the close box disabled, so the dialog goes away only when the worker hides
         * it.
         */
        private void jbInit() throws Exception {
            setModal(true);
            setResizable(false);
            setTitle(Res.get("CompileInProgressTitle"));
            setSize(435, 90);
            progressBar.setSize(175, 70);
            progressBar.setStringPainted(true);
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            JPanel top = new JPanel();
            top.setLayout(new BorderLayout(0, 5));
            top.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(top, BorderLayout.CENTER);
            top.add(label, BorderLayout.NORTH);
            top.add(progressBar, BorderLayout.CENTER);
        }

        /**
         * construct runs the copy off the event thread; finished restores the cursor and hides the
         * dialog, which is what returns control from the modal setVisible call.
         */
        private void startAction() {
            worker = new SwingWorker() {
                public Object construct() {
                    setCursor(Cursor.getPredefinedCursor(
                        Cursor.WAIT_CURSOR));
                return doWork();
                }

                public void finished() {
                    setCursor(Cursor.getDefaultCursor());
                worker = null;
                setVisible(false);
                    }
            };

                worker.start();
        }

        private Object doWork() {
            copyProjectFolderToZip();            

            return null;
        }

        /**
         * fromPath falls back to the project's main folder. The bar maximum is the
         * FileUtils.countFiles result less one, and updateStatus adds one for each child handled
         * at any depth.
         */
        private void copyProjectFolderToZip() {
            if(fromPath == null) {
                fromPath = getProjectMainFolder();
            }
            File fromFolder = new File(fromPath);
            progressBar.setMaximum(FileUtils.countFiles(fromFolder) - 1);
            addToZip(fromFolder, fromFolder.getName());
        }

        /**
         * Adds each child as entry<sep><name>: non-empty folders are descended into, empty folders
         * become entries ending in a separator, and files named ProjFile.lok are left out.
         * Example: folder Trip holding objects/a.png and an empty Navigation yields
         * Trip<sep>objects<sep>a.png and Trip<sep>Navigation<sep>. A failure on one child is
         * reported and the loop continues with the next.
         */
        private void addToZip(File fromFolder, String entry) {
            File[] files = fromFolder.listFiles();
            for(int i = 0; i < files.length; i++) {
                try{
                    String entryStr = entry +File.separator+ files[i].getName();
                    // recurse through folders
                    if (files[i].isDirectory() && files[i].listFiles().length > 0) {
                        addToZip(files[i], entryStr);
                    } else {
                        if(files[i].getName().equals("ProjFile.lok")) {
                            continue;
                        }
                        if (files[i].isDirectory()) {
                            entryStr += File.separator;
                        }
                        zos.putNextEntry(new ZipEntry(entryStr));
                        if (files[i].isFile()) {
                            FileInputStream fis = new FileInputStream(files[i].getAbsolutePath());
                            streamOutToZip(fis, zos);
                            fis.close();
                        }
                        zos.closeEntry();
                    }
                } catch (Exception e){
                    ErrorHandler.handleError(e);
                }
                    updateStatus();
                }
            }

        /**
         * Increments the bar on the event thread, because addToZip runs on the worker thread.
         */
        private void updateStatus() {
                Runnable doSetProgressBarValue = new Runnable() {
                        public void run() {
                                progressBar.setValue(progressBar.getValue() +1);
                        }
               };

                SwingUtilities.invokeLater(doSetProgressBarValue);
        }
    }

}
