/*
 * Declares shared constants as fields of an interface, so each is implicitly public, static and
 * final: tag and attribute key strings, kind and mode values, folder names, file extensions and
 * one boolean debug flag. It has no methods and no mutable state; other classes read the values
 * directly or by implementing the interface. Every field is a compile-time constant, so the
 * compiler copies its value into each class that uses it, and changing a value here means
 * recompiling those classes as well.
 */
package com.gallarel.model;

public interface ModelDefines
{
	//tags
	public static final String PROJECT = "project";
	/**
	 * These values are plain camelCase words, and String.equals is case-sensitive, so a name
	 * matched against them must use exactly this spelling and capitalisation.
	 */
	public static final String CATEGORY = "category";
	public static final String PAGE = "page";
	public static final String PAGEOBJECT = "pageObject";
	public static final String EVENT = "event";
	public static final String PAGETEMPLATE = "pageTemplate";
	
	/**
	 * Constant names and their string values often differ here, for example AUTHOR holds
	 * albumAuthor and PROJECTWIDTH holds canvasWidth, so search for the value, not the Java name,
	 * when tracing stored data.
	 */
	public static final String VERSION = "version";
	public static final String PROJECTNAME = "projectname";
	public static final String TITLE = "title";
	public static final String YEAR = "year";
	public static final String AUTHOR = "albumAuthor";
	public static final String NOTES = "albumNotes";
	public static final String FONTNAME = "fontName";
	public static final String FONTSIZE = "fontSize";
	public static final String FONTSTYLE = "fontStyle";
	public static final String FONTCOLOR = "fontColor";
	public static final String FONTALIGN = "fontAlignment";
	public static final String FONTLEADING = "leading";
	public static final String FONTKERN = "fontKern";
	public static final String DRAWINSIDE = "drawInside";
	public static final String PASSWORD = "drawsap";
	public static final String SCHOOLID = "schoolid";
	public static final String WEB = "webEnabled";
	public static final String PROJEMAIL = "projectEmail";
	public static final String FIRSTVIDEO = "firstVideo";
	public static final String FIRSTPLAYFILENAME = "firstPlayFilename";
	public static final String FIRSTPLAYORIGFILENAME = "firstPlayOrigFilename";
	/**
	 * PORTRAITSIZE has the same value as PORTRAIT further down; equal compile-time string
	 * constants are interned, so the two refer to the same String object and cannot be told apart
	 * at runtime.
	 */
	public static final String SQUARESIZE = "square";
	public static final String PORTRAITSIZE = "portrait";
	public static final String PROJECTWIDTH = "canvasWidth";
	public static final String PROJECTTHEME = "projectTheme";
	public static final String ORIGINALTHEME = "originalTheme";
	public static final String MAXOUTPUT_WIDTH = "maxOutputWidth";
	public static final String MAXOUTPUT_HEIGHT = "maxOutputHeight";
	public static final String JPEG_QUALITY = "jpegQuality";
	public static final String NEW_PROJECT_KEY = "newProject";
	public static final String PLACEHOLDER_IMAGE = "placeholderImage";
	public static final String THEME_INSTRUCTIONS = "themeInstructions";
	public static final String PAGE_INSTRUCTIONS = "pageInstructions";
	public static final String VERTICALALIGNMENT = "verticalAlignment";
	/**
	 * HORIZONTALGUIDES and VERTICALGUIDES differ only in the final H or V of their values, so
	 * swapping the two constants still compiles.
	 */
	public static final String HORIZONTALGUIDES = "projectGuidesH";
	public static final String VERTICALGUIDES = "projectGuidesV";
	public static final String BOOKHASNONPHOTOCOVER = "bookHasNonPhotoCover";

	/**
	 * This block mixes attribute names such as NAME and LOCKED with kind names such as IMAGE and
	 * SHAPE; nothing in the interface separates the two roles, so a constant's role is set only by
	 * the code that reads it.
	 */
	public static final String NAME = "name";
	public static final String ENABLED = "enabled";
	public static final String OVERLAY = "overlay";
	public static final String LOCKED = "locked";
	public static final String FLAGGED = "flagged";
	public static final String BACKGROUND = "background";
	public static final String BKGNDOPACITY = "backgroundOpacity";
	public static final String BACKGROUNDSOUND = "backgroundSound";
	public static final String BACKGROUNDSOUNDNAME = "backgroundSoundName";
	public static final String TILEBACKGROUND = "tileBackground";
	public static final String TILEFILL = "tileFill";
	public static final String PAGENARRATION = "pageNarration";
	/**
	 * PAGEIMAGE is all lowercase, unlike its camelCase neighbours, and must be matched exactly
	 * that way.
	 */
	public static final String PAGEIMAGE = "pageimage";
	public static final String LOOP = "loop";
	public static final String TYPE = "type";
	public static final String IMAGE = "image";
	public static final String AUDIO = "audio";
	public static final String VIDEO = "video";
	public static final String TEXT = "text";
	public static final String LITETEXT = "liteText";
	public static final String PORTRAIT = "portrait";
	public static final String LINK = "link";
	public static final String SHAPE = "shape";
	public static final String GROUP = "group";
	public static final String LINE =  "line";
	public static final String TOOLTIP = "tooltip";
	public static final String DEFAULT = "default";
	public static final String EMBELLISHMENT="embellishment";
	public static final String STAMP = "stamp";
	public static final String TEXTART ="textArt";
	public static final String CALENDAR = "calendar";
	public static final String PAINT = "paint";
	public static final String SPANNER = "spanner";
	public static final String PAGENUMBER = "pageNumber";
	/**
	 * The three page finish constants share the value prefix pageFinish even though their Java
	 * names say OVERLAY.
	 */
	public static final String PAGEOVERLAY = "pageFinish";
	public static final String PAGEHRESOVERLAY = "pageHResFinish";
	public static final String PAGEOVERLAYNAME = "pageFinishName";

	//debug bit
	public static final boolean DEBUG = true;
	
	/**
	 * DEBUG just above is a constant true, so any branch guarded by it is compiled in and cannot
	 * be turned off at runtime; these values use mixed capitalisation, such as InstaMix and Theme,
	 * which matters for case-sensitive comparison.
	 */
	public static final String YEARBOOK = "yearbook";
	public static final String INSTAMIX = "InstaMix";
	public static final String QUICKMIX = "QuickMix";
	public static final String INSTAQUICKMIX = "InstaQuickMix";
	public static final String THEME = "Theme";
	public static final String OTHER = "other";
	
	/**
	 * Theme keys; PRIMARYCOLOR and SECONDARYCOLOR values carry the longer primaryThemeColor and
	 * secondaryThemeColor spellings.
	 */
	public static final String DISKTYPE = "diskType";
	public static final String THEMEELEMENT = "themeElement";
	public static final String THEMENAME = "themeName";
	public static final String PRIMARYCOLOR = "primaryThemeColor";
	public static final String SECONDARYCOLOR = "secondaryThemeColor";
	
	//object attributes	
	public static final String STARTX = "startX";
	/**
	 * STARTY pairs with STARTX just above, as HEIGHT pairs with WIDTH.
	 */
	public static final String STARTY = "startY";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String FILENAME = "fileName";
	public static final String ORIGINALFILE = "originalFile";
	public static final String DISPLAYFILE = "displayFile";
	public static final String TEMPLATEOBJ = "templateobj";
	public static final String HIRESFILENAME = "hiresFileName";
	/**
	 * MULTIMEDIA_NO_PRINT holds multimediaObject; the NO_PRINT part of the name does not appear in
	 * the value.
	 */
	public static final String MULTIMEDIA_NO_PRINT = "multimediaObject";
	public static final String DIELINE_OBJECT = "dielineObject";
	public static final String ORIGINALFILENAME = "originalFileName";
	public static final String AFFINETRANSFORM = "affineTransform";
	public static final String RUNTIMEIMAGE = "runtimeImage";
	public static final String IMAGEOPACITY = "imageopacity";
	public static final String SX = "sX";
	public static final String SY = "sY";
	public static final String SW = "sW";
	public static final String SH = "sH";
	/**
	 * SubImage is the only constant here whose Java name is mixed case rather than upper case.
	 */
	public static final String SubImage = "SubImage";
	public static final String FLIP = "flip";
	public static final String MIRROR = "mirror";
	public static final String DROPSHADOW = "dropShadow";
	
	
	/**
	 * These two values use an underscore, hires_Width and hires_Height, unlike the camelCase
	 * values around them.
	 */
	public static final String HIRESWIDTH = "hires_Width";
	public static final String HIRESHEIGHT = "hires_Height";
	
	public static final String COLORIZATION = "Colorization";
	
	/**
	 * Shadow colour is split into three separate keys, one per red, green and blue channel, rather
	 * than one colour value.
	 */
	public static final String SHADOW = "shadow";
	public static final String SOPACITY = "shadowopacity";
	public static final String BLUR = "blur";
	public static final String OFFSETX = "offsetx";	
	public static final String OFFSETY = "offsety";	
	public static final String SHADOWRED = "shadowred";	
	public static final String SHADOWGREEN = "shadowgreen";	
	public static final String SHADOWBLUE = "shadowblue";
	
	/**
	 * The matte colour follows the same three-key split as the shadow colour above.
	 */
	public static final String MATTE = "matte";
	public static final String MATTEWIDTH = "mattewidth";	
	public static final String MATTERED = "mattered";	
	public static final String MATTEGREEN = "mattegreen";	
	public static final String MATTEBLUE = "matteblue";

	
	/**
	 * QUALITY holds imagequality and is a different key from JPEG_QUALITY, which holds
	 * jpegQuality.
	 */
	public static final String QUALITY = "imagequality";	
	/**
	 * Folder names mix lower and upper case, for example objects and Backgrounds, which matters on
	 * case-sensitive file systems.
	 */
	public static final String OBJECTDIR = "objects";
	public static final String NAVIGATIONDIR = "Navigation";
	public static final String PORTRAITSDIR = "portraits";
	public static final String BACKDIR = "Backgrounds";
	public static final String TMPDIR = "_tmp";
	public static final String MVRESOURCEDIR = "mvresource";
	public static final String MEMVIEWDIR = "memview";
	
	/**
	 * These extensions include the leading dot, so appending one to a base name gives a full file
	 * name, for example cover plus TEXT_EXT gives cover.srw; XML_NODOT_EXT repeats XML_EXT without
	 * the dot.
	 */
	public static final String TEXT_EXT = ".srw";
	public static final String SHAPE_EXT = ".shp";
	public static final String THEME_EXT = ".st1";
	public static final String THEME_EXT_ZIP = ".stz";
	public static final String XML_EXT = ".xml";
	public static final String XML_NODOT_EXT = "xml";
	
	/**
	 * The values of NONARRATION, MASTEROBJSOFF and SECTIONOBJSOFF end in Off, unlike most keys, so
	 * their meaning reads as a negative flag.
	 */
	public static final String ID = "id";
	public static final String MASTEROBJSOFF = "masterObjectsOff";
	public static final String SECTIONOBJSOFF = "sectionObjectsOff";
	public static final String NONARRATION = "narrationOff";
	public static final String PAGETRANSITION = "pageTransition";
	public static final String TRANSITIONTIME = "transitionTime";
	public static final String PAGENAMES = "pageNames";
	public static final String MUTEMUSIC = "muteMusic";
	public static final String FADEBKGNDAUDIO = "fadeBkgndAudio";
	public static final String MUTEMOVIEAUDIO = "muteMovieAudio";

	
	/**
	 * BLEEDSIZE and the two label gap keys sit apart from the page size keys above.
	 */
	public static final String BLEEDSIZE = "bleedSize";	
	public static final String LABEL_XGAP = "labelGapX";
	public static final String LABEL_YGAP = "labelGapY";

	public static final String QUARTER_FOLD = "quarterFoldCard";
	public static final String HALF_FOLD = "halfFoldCard";

	public static final String FILLCOLOR = "fillColor";
	public static final String GRADIENTDEFINITION = "GradientDefinition";
	/**
	 * FILLTYPE has the same value as TEXTARTFILLTYPE in the TextArt group, so both constants name
	 * one key.
	 */
	public static final String FILLTYPE = "fillType";
	public static final String RADIALGRADIENT = "radialGradient";
	public static final String LINEARGRADIENT = "linearGradient";
	public static final String OUTLINECOLOR = "outlineColor";
	public static final String LINETHICKNESS = "outlineThickness";
	public static final String JOINSTYLE = "join";
	public static final String SIDES = "sides";
	public static final String STARDEPTH = "starDepth";
	public static final String ROTATION = "rotation";
	
	/**
	 * UNROTATE holds unrotateShape while ROTATESHAPE below holds rotateImage; the Java names and
	 * values do not line up word for word.
	 */
	public static final String UNROTATE = "unrotateShape";
	public static final String FILLROTATION = "fillRotation";
	/**
	 * X_OFFSET and Y_OFFSET differ from OFFSETX and OFFSETY above: the values here are xOffset and
	 * yOffset, there offsetx and offsety.
	 */
	public static final String X_OFFSET = "xOffset";
	public static final String Y_OFFSET = "yOffset";
	public static final String W_OFFSET = "wOffset";
	public static final String H_OFFSET = "hOffset";
	public static final String ROTATESHAPE = "rotateImage";
	
	public static final String USERSHAPENAME = "customShapeName";
	public static final String USERSHAPEDIM_W = "customDimWidth";
	public static final String USERSHAPEDIM_H = "customDimHeight";
	public static final String USERPOINT_X = "custPtX";
	public static final String USERPOINT_Y = "custPtY";
	/**
	 * CORNERROUND and CORNERSROUNDED differ by only a few letters in both name and value; check
	 * which one a caller needs before editing.
	 */
	public static final String CORNERROUND = "cornerRounding";
	public static final String CORNERSROUNDED = "cornersRounded"; //shape rounding bit
	
	public static final String FRAMEWIDTH = "frameWidth";
	public static final String TEXTIMAGEFILE = "textImageFile";
	public static final String SVGPATHDATA = "svgPathData";
	
	/**
	 * The stitching values start with a capital letter, unlike most attribute keys.
	 */
	public static final String STITCHING = "Stitching";
	public static final String STITCHLENGTH = "StitchLength";
	public static final String ZIGZAGSTITCH = "ZigZag";
	public static final String ZIGZAGWIDTH = "ZigZagWidth";
	
	public static final String HIDELINE = "hideLine";
	
	public static final String CROPSHAPETYPE = "cropShapeType";
	public static final String CROPSHAPENAME = "cropShapeName";
	
	public static final String INSETMARGIN = "padding";
	
	/**
	 * Calendar keys; the header, header days and body font groups below repeat the same five
	 * suffixes, FontName, FontSize, FontStyle, FontColor and Opacity, under different prefixes.
	 */
	public static final String CALENDARYEAR = "calendarYear";
	public static final String CALENDARMONTH = "calendarMonth";
	public static final String SHOWYEAR = "showYear";
	public static final String SHOWMONTH = "showMonth";
	public static final String YEARATAGLANCE = "yearCalendar";
	public static final String SHOWWEEKDAYS = "showWeekDays";
	public static final String SHOWGRIDLINES = "showGridLines";
	public static final String HIDEDATES = "hideDates";
	public static final String HEADERSIZE = "headerSize";
	public static final String HEADERLINES = "headerLines";
	
	/**
	 * HEAD_ and HEAD_DAYS_ share the header prefix in their values, so a prefix match on header
	 * alone would catch both groups.
	 */
	public static final String HEAD_FONTNAME = "headerFontName";
	public static final String HEAD_FONTSIZE = "headerFontSize";
	public static final String HEAD_FONTSTYLE = "headerFontStyle";
	public static final String HEAD_FONTCOLOR = "headerFontColor";
	public static final String HEAD_OPACITY = "headerOpacity";
	
	public static final String HEAD_DAYS_FONTNAME = "headerDaysFontName";
	public static final String HEAD_DAYS_FONTSIZE = "headerDaysFontSize";
	public static final String HEAD_DAYS_FONTSTYLE = "headerDaysFontStyle";
	public static final String HEAD_DAYS_FONTCOLOR = "headerDaysFontColor";
	public static final String HEAD_DAYS_OPACITY = "headerDaysOpacity";
	
	public static final String CAL_FONTNAME = "calendarFontName";
	public static final String CAL_FONTSIZE = "calendarFontSize";
	public static final String CAL_FONTSTYLE = "calendarFontStyle";
	public static final String CAL_FONTCOLOR = "calendarFontColor";
	public static final String CAL_OPACITY = "calendarOpacity";
	
	/**
	 * The date offsets are keys separate from X_OFFSET and Y_OFFSET, with values xOffsetForDate
	 * and yOffsetForDate.
	 */
	public static final String DATE_XOFFSET = "xOffsetForDate";
	public static final String DATE_YOFFSET = "yOffsetForDate";
	
	public static final String LITEKEY = "MBLite";
	
	/**
	 * The three preview values are the only ones with a dot inside the name, preview followed by a
	 * camelCase word.
	 */
	public static final String PREVIEW_DURATION = "preview.SlideDuration";
	public static final String PREVIEW_NARRATION = "preview.AutoNarration";
	public static final String PREVIEW_MOVIE = "preview.AutoMovie";
	
	// TextArt
	public static final String TEXTARTFILLENABLED = "fillEnabled";
	public static final String TEXTARTFILLOPACITY = "fillOpacity";
	/**
	 * TEXTARTFILLTYPE equals FILLTYPE, so a TextArt fill type and a shape fill type use one key
	 * string.
	 */
	public static final String TEXTARTFILLTYPE = "fillType";
	public static final String TEXTARTSOLIDFILL = "solidFill";
	public static final String TEXTARTGRADIENTFILL = "gradientFill";
	public static final String TEXTARTTEXTUREFILL = "textureFill";
	
	/**
	 * The stroke group repeats the fill pattern with a stroke prefix and adds width plus neon and
	 * glow fills.
	 */
	public static final String TEXTARTSTROKEENABLED = "strokeEnabled";	
	public static final String TEXTARTSTROKEOPACITY = "strokeOpacity";
	public static final String TEXTARTSTROKEFILLTYPE = "strokeFillType";
	public static final String TEXTARTSTROKEWIDTH = "strokeWidth";
	public static final String TEXTARTSTROKESOLIDFILL = "strokeSolidFill";
	public static final String TEXTARTSTROKEGRADIENTFILL = "strokeGradientFill";
	public static final String TEXTARTSTROKENEONEDGEFILL = "strokeNeonEdgeFill";
	public static final String TEXTARTSTROKENEONCENTERFILL = "strokeNeonCenterFill";
	public static final String TEXTARTSTROKEGLOWFILL = "strokeGlowFill";
	
	public static final String TEXTARTBEVELENABLED = "bevelEnabled";	
	public static final String TEXTARTBEVELSHAPE = "bevelShape";
	public static final String TEXTARTBEVELHEIGHT = "bevelHeight";
	public static final String TEXTARTBEVELSOFTNESS = "bevelSoftness";
	
	/**
	 * Shape keys cover an arc, shear and wave form, each with its own value key.
	 */
	public static final String TEXTARTSHAPEENABLED = "shapeEnabled";
	public static final String TEXTARTSHAPETYPE  = "shapeType";
	public static final String TEXTARTSHAPEARCANGLE  = "shapeArcAngle";
	public static final String TEXTARTSHAPEARCDOWN  = "shapeArcDown";
	public static final String TEXTARTSHAPESHEARX = "shapeShearX";
	public static final String TEXTARTSHAPESHEARY = "shapeShearY";
	public static final String TEXTARTSHAPEWAVEHEIGHT  = "shapeWaveHeight";
	
	/**
	 * The 3D keys spell three as a word in their values, as in threeDEnabled.
	 */
	public static final String TEXTART3DENABLED = "threeDEnabled";
	public static final String TEXTART3DEDGECOLOR = "threeDEdgeColor";
	public static final String TEXTART3DXTRANSLATION = "threeDXTranslation";
	public static final String TEXTART3DYTRANSLATION = "threeDYTranslation";
	/**
	 * TEXTARTVERTICAL is the only TextArt value that starts with a capital letter.
	 */
	public static final String TEXTARTVERTICAL = "TextVerticalOrientation";
	
	public static final String SPANNERID = "spannerId";
	
	/**
	 * PAGENUMBERS holds pageNumbers and PAGENUMBER holds pageNumber; the two keys differ only by
	 * the final s.
	 */
	public static final String PAGENUMBERS = "pageNumbers";
	
	/**
	 * PAGENUMBERLOCATION holds the bare word location, so it carries no prefix tying it to page
	 * numbers.
	 */
	public static final String PAGENUMBERLOCATION = "location";
	public static final String PAGENUMBERSTART = "numberOnFirstPage";

}
