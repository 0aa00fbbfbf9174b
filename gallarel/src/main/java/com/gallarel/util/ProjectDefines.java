/*
 * Holds the project-wide constants and the static print-size state that the canvas, page table and
 * text scaling read. setMaxOutputSize stores the maximum print width and height and derives from
 * them the aspect ratio, CanvasWidth and the page-table thumbnail and cell widths. getOrientation,
 * getScaleFactor, getTextScaleFactor, isLargeProjectType and isProfessionalPrintType then give
 * results based on the last size passed in. The project-type checks reach the current project
 * through Builder.mainDialog. Type names are converted to and from display text through Res.
 */
package com.gallarel.util;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Project;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectDefines
{
    public static enum ObjectType
    {
        none,
        image, 
        text,
        video,
        sound,
        link,
        shape
    }

    public static enum ProjectType
    {
        CUSTOM,
        BOOK,
        CARD,
        CALENDAR,
        INSPIRATION,
        BANNER,
        BROCHURE,
        BUSINESSCARD,
        CERTIFICATE,
        CRAFT,
        ENVELOPE,
        INVITATION,
        LABELS,
        LETTERHEAD,
        NEWSLETTER,
        POSTCARD,
        SIGN,
        STICKERS,
        CDDVD
    }

    /**
     * Filled by the static block below, and read only by isLargeProjectType, where a type on this
     * list also needs a print dimension above 7200 to count as large.
     */
    public static final List<ProjectType> LARGE_PROJECT_TYPES = new ArrayList<ProjectType>();

    static
    {
        LARGE_PROJECT_TYPES.add(ProjectType.BANNER);
        LARGE_PROJECT_TYPES.add(ProjectType.SIGN);
    }

    public static final List<ProjectType> DEFAULT_TO_CROP_PROJECT_TYPES = new ArrayList<ProjectType>();
    static
    {
        DEFAULT_TO_CROP_PROJECT_TYPES.add(ProjectType.BUSINESSCARD);
        DEFAULT_TO_CROP_PROJECT_TYPES.add(ProjectType.LABELS);
    }

    //keys for the properties used to quickly classify the project
    public static final String PROJECT_TYPE_KEY = "projectType";
    public static final String PROJECT_SIZE_KEY = "projectSize";
    public static final String THEME_FILTER_KEY = "themeSubFolder";
    public static final String THEME_SHAPE_KEY = "themeShape";
    public static final String THEME_SHAPE_LANDSCAPE_VALUE = "Landscape";
    public static final String THEME_SHAPE_PORTRAIT_VALUE = "Portrait";
    public static final String THEME_SHAPE_SQUARE_VALUE = "Square";

    private static int MaxPrintWidth, MaxPrintHeight;
    private static int BaseAlbumSize = 2400;
    /**
     * Equals width divided by height after setMaxOutputSize. A value above 1 means landscape,
     * below 1 portrait, and exactly 1 square.
     */
    private static double aspect = 1.0;

    public static final int CanvasHeight = 600;
    /**
     * With aspect at 1.0 this starts out equal to CanvasHeight. setMaxOutputSize recomputes it as
     * CanvasHeight times aspect.
     */
    public static int CanvasWidth = (int)Math.round(CanvasHeight / aspect);

    public static final int ToolBarHeight = 60;

    public static final int MaxProjectSize = 650;

    public static final int RESOLUTION_DRAFT = 50;
    public static final int RESOLUTION_GOOD = 100;
    public static final int RESOLUTION_BETTER = 200;
    public static final int RESOLUTION_BEST = 300;

    private static int resolution = RESOLUTION_BEST;

    public static Color COLOR_PANEL_BACKGROUND = new Color(0xffffff);
    public static Color COLOR_PANEL_BACKGROUND_GRADIENT = new Color(233, 237, 199);

    public static final int X_AXIS = 0, Y_AXIS = 1;
    public static final int LANDSCAPE = 0, SQUARE = 1, PORTRAIT = 2;
    public static int getOrientation()
    {
        if(aspect > 1)
            return LANDSCAPE;
        else if(aspect < 1)
            return PORTRAIT;
        else
            return SQUARE;
    }

    /**
     * Each value is a number of inches times INCHES_1 (300), for example INCHES_8_5 = 8.5 * 300 =
     * 2550.
     */
    public final static int INCHES_12 = 3600;
    public final static int INCHES_11 =  3300;
    public final static int INCHES_10 =  3000;
    public final static int INCHES_9_5 =  2850;
    public final static int INCHES_9 =  2700;
    public final static int INCHES_8_5 =  2550;
    public final static int INCHES_8 =  2400;
    public final static int INCHES_7 =  2100;
    public final static int INCHES_6_5 =  1950;
    public final static int INCHES_6 =  1800;
    public final static int INCHES_5_5 =  1650;
    public final static int INCHES_5 =  1500;
    public final static int INCHES_4_25 =  1275;
    public final static int INCHES_4 =  1200;
    public final static int INCHES_1 =  300;

    private ProjectDefines()
    {
        setMaxOutputSize(3300, 2550);
    }

    /**
     * Returns false unless the main dialog, its commander, the project and the project type are
     * all present.
     */
    public static boolean isLargeProjectType()
    {
        boolean largeType = false;
        if(Builder.mainDialog != null)
        {
            AppCommander app = Builder.mainDialog.getCommander();
            Project project = null;
            ProjectType projectType = null;

            if(app != null)
                project = app.getProject();

            if(project != null)
                projectType = project.getProjectType();

            if(projectType != null)
            {
                // A BANNER, SIGN or CUSTOM project is large only when either print dimension is
                // strictly above 7200. A size of exactly 7200 by 7200 stays not large.
                if(LARGE_PROJECT_TYPES.contains(projectType) && (MaxPrintWidth > 7200 || MaxPrintHeight > 7200))
                    largeType = true;
                else if(projectType.equals(ProjectType.CUSTOM) && (MaxPrintWidth > 7200 || MaxPrintHeight > 7200))
                    largeType = true;
            }
        }
        return largeType;
    }

    public static boolean isDefaultToCropProjectType()
    {
        // Unlike isLargeProjectType, this reads the project directly with no null checks on the
        // dialog chain.
        ProjectType projectType = Builder.mainDialog.getCommander().project.getProjectType();
        if(projectType != null && DEFAULT_TO_CROP_PROJECT_TYPES.contains(projectType))
            return true;
        else
            return false;
    }

    public static void setMaxOutputSize(int width, int height)
    {
        MaxPrintWidth = width;
        MaxPrintHeight = height;
        // For a size of 3300 by 2550, aspect is about 1.294, so CanvasWidth becomes round(600 *
        // 1.294) = 776 and the orientation is LANDSCAPE.
        aspect = width / (double)height;
        CanvasWidth = (int)Math.round(CanvasHeight * aspect);

        // The thumbnail width keeps the page shape at the page table's fixed thumbnail height. The
        // cell is 8 wider than the thumbnail.
        PageTable.PageThumbWidth = (int)Math.round(PageTable.PageThumbHeight*aspect);
        PageTable.PageCellWidth = PageTable.PageThumbWidth+8;
    }

    public static double getAspectRatio()
    {
        return aspect;
    }

    public static Dimension getMaxPrintSize()
    {
        return new Dimension(MaxPrintWidth, MaxPrintHeight);
    }

    // get the scale factor needed to display print pages.
    // orientation is either X_AXIS or Y_AXIS.
    // ---------------------------------------------------
    public static float getScaleFactor(int orientation)
    {
        // With a size of 3300 by 2550 and CanvasWidth 776, X_AXIS gives 776 / 3300 ≈ 0.235 and
        // Y_AXIS gives 600 / 2550 ≈ 0.235. Any value other than X_AXIS takes the height branch.
        if (orientation == X_AXIS)
            return (float)CanvasWidth / (float)MaxPrintWidth;

        return (float)CanvasHeight / (float)MaxPrintHeight;
    }

    public static void setBaseAlbumHeight(int size)
    {
        BaseAlbumSize = size;
    }

    //A base text size corresponding to base album size is applied via a style.
    //This set a font scale factor used withe the style size to adjust the
    //text size to the size of the project.
    public static float getTextScaleFactor()
    {
        // When the feature flag is set, text keeps its style size regardless of the print height.
        if (FeatureMap.getInstance().get("DisableFontScaling"))
        {
            return 1.0f;
        }
        // Scales text relative to the base album height, which starts at 2400. For example, a
        // print height of 3600 gives 2400 / 3600 ≈ 0.667.
        return (float)BaseAlbumSize / (float)MaxPrintHeight;
    }

    public static ProjectType toProjectType(String sType)
    {
        ProjectType type = ProjectType.CUSTOM;

        ProjectType[] types = ProjectType.values();

        for(ProjectType pType : types)
        {
            // Matches the given text against the localized label of each enum name, not against
            // the name itself. Text that matches no label falls back to CUSTOM.
            if(sType.contentEquals(Res.get(pType.toString())))
            {
                type = pType;
                break;
            }
        }

        return type;
    }

    public static String toTypeString(ProjectType type)
    {
        String sType = Res.get(type.toString());
        // Res.get returns a text starting with "[" when a key is found in neither bundle. That
        // case, like null, shows the generic custom label instead.
        if(sType == null || sType.startsWith("["))
        {
            sType = Res.get("PresetsCustomItem");
        }
        return sType;
    }

    /**
     * Built lazily by addProfessionalPrintType. Only the presence of a key is checked, and the
     * stored value is always true.
     */
    private static Map<String, Boolean> proPrintSizes;
    public static boolean isProfessionalPrintType(ProjectType type)
    {
        Dimension size = getMaxPrintSize();
        // The key pairs the type name with the current maximum print size, for example
        // "BOOK,3300x2550". A type counts as professional only at sizes it was registered with.
        String hash = type.name()+","+size.width+"x"+size.height;
        boolean supported = proPrintSizes.containsKey(hash);
        return supported;
    }

    public static void addProfessionalPrintType(ProjectType type, int width, int height)
    {
        String hash = type.name()+","+width+"x"+height;
        // Registering the same type and size twice leaves a single entry.
        if(proPrintSizes == null)
            proPrintSizes = new HashMap<String, Boolean>();
        if(!proPrintSizes.containsKey(hash))
            proPrintSizes.put(hash, true);
    }
}
