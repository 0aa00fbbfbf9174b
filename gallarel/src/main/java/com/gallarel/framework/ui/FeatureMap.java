/*
 * Holds on/off switches, read from the classpath resource /com/gallarel/res/features.properties
 * into one shared map. getInstance builds the map on its first call and returns that same map
 * afterwards. Each property value becomes a Boolean. get answers false for any key the file does
 * not list, so callers can test a switch without a null check. The public constants hold the key
 * strings used in that file.
 */
package com.gallarel.framework.ui;

import com.gallarel.util.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FeatureMap extends HashMap<String, Boolean> {

    static Logger logger = Logger.getLogger(FeatureMap.class);
    /**
     * Stays null until the first getInstance call.
     */
    private static FeatureMap features;
    /**
     * The properties file must use a constant's value as its key, not the constant's name; several
     * values differ from their names.
     */
    public static final String EDITTEXTONCANVAS = "EditTextOnCanvas";
    public static final String DISABLEFONTSCALING = "DisableFontScaling";
    public static final String ROTATEWITHMOUSE = "RotateWithMouse";
    public static final String ENABLECANVASZOOM = "EnableCanvasZoom";
    public static final String ENABLEFINDREPLACE = "EnableFindReplace";
    public static final String ENABLEOBJECTLOCKING = "EnableObjectLocking";
    public static final String ENABLEMIRRORPAGE = "EnableMirrorPage";
    public static final String DISABLEBLANKNEWPAGE = "DisableBlankNewPage";
    public static final String DISABLENEWPAGEFROMSCRATCH = "DisableNewPageFromScratch";
    public static final String PREVIEWTWOPAGESPREAD = "PreviewTwoPageSpread";
    public static final String ENABLEALLSIZEIMPORT = "EnableAllSizeImport";
    public static final String SUPPORTMULTISECTION = "SupportMultiSection";
    /**
     * Looked up as EnableInteractiveDisc.
     */
    public static final String ENABLEINTERACTIVEOUTPUT = "EnableInteractiveDisc";
    public static final String ENABLEMOVIEOUTPUT = "EnableMovieOutput";
    public static final String ENABLEDVDOUTPUT = "EnableDVDOutput";
    public static final String ENABLEIPODOUTPUT = "EnableiPodOutput";
    public static final String ENABLEAACENCODING = "EnableAACEncoding";
    /**
     * The file key here is DisablePreviewMessage.
     */
    public static final String NOPREVIEWMESSAGE = "DisablePreviewMessage";
    public static final String CUSTOMCOLORPALETTE = "CustomColorPalette";
    public static final String CUSTOMGRADIENTPALETTE = "CustomGradientPalette";
    public static final String CROPBACKGROUNDONADD = "CropBackgroundOnAdd";
    public static final String ENABLECOVERPAGESUPPORT = "EnableCoverPageSupport";
    public static final String DRAWTEMPLATEBOXESINPREVIEW = "DrawPreviewTemplateBoxes";
    public static final String DISABLERICHTEXT = "DisableRichText";
    public static final String ENABLESTARBURN = "EnableStarBurn";
    public static final String ENABLESTANDARDSHAPES = "EnableStandardShapes";
    public static final String SEARCHIMAGEMETADATA = "SearchImageMetadata";
    public static final String COLORMATCHING = "ColorMatching";
    public static final String USEEFFECTSLIDER = "UseEffectSlider";
    public static final String TEXTTOSHAPE = "TextToShape";
    public static final String ENABLEPRINTSPANNING = "EnablePrintSpanning";
    public static final String DEFAULTFITTOWINDOW = "DefaultFitToWindow";
    public static final String NEEDSPRODUCTKEY = "NeedsProductKey";
    public static final String NOPRODUCTKEYTRIALMODE = "NoProductKeyTrialMode";
    public static final String DISABLESPINEFONTOPTIONS = "DisableSpineFontOptions";
    public static final String SUPPORTSTAMPOBJECT = "SupportStampObject";
    public static final String ALLOWBACKGROUNDTILING = "AllowBackgroundTiling";
    public static final String ADDBKGNDASSHAPEOPTION = "AddBkgndAsShape";
    public static final String SHOWONLINESTOREPOPUP = "ShowOnlineStorePopup";
    public static final String IGNOREQTINITERROR = "IgnoreQTInitError";
    public static final String LOADQT = "LoadQT";
    public static final String HIDERULERSIZEPREFS = "HideRulerSizePrefs";
    public static final String HIDEGRIDPREFS = "HideGridPrefs";
    public static final String ALLOWFLIPMIRRORINPRINT = "AllowFlipMirrorInPrint";
    public static final String USEMINDEFAULTPRINTMARGINS = "UseMinDefaultPrintMargins";
    public static final String ADDLOGOTOLASTPAGE = "AddLogoToLastPage";
    public static final String REORDERCOLORSUPPORT = "ReorderColorSupport";
    /**
     * The file key is CustomColorComboPalette.
     */
    public static final String CUSTOMCOLORCOMBOS = "CustomColorComboPalette";
    public static final String ALLOWSHAPEEDITOR = "AllowShapeEditor";
    /**
     * Read from the key ShowPurchasedNameSubstitution.
     */
    public static final String DOPURCHASESUBSTITUTION = "ShowPurchasedNameSubstitution";
    public static final String LIMITEDTRIAL = "LimitedTrial";
    public static final String USETEXTPHOTOTEMPLATES = "UseTextPhotoTemplates";
    /**
     * The file key names Jpeg export: AllowCropOnJpegExport.
     */
    public static final String ALLOWCROPONIMAGEEXPORT = "AllowCropOnJpegExport";
    /**
     * Stored under ProjectIsTemporaryUntilSave.
     */
    public static final String TEMPORARYUNTILSAVE = "ProjectIsTemporaryUntilSave";
    public static final String ENABLESAVEDGROUPS = "EnableSavedGroups";
    public static final String ENABLECORNERROUNDING = "EnableCornerRounding";
    public static final String ADDLAYERSMENU = "AddLayersMenu";
    public static final String BOOKSCANSHOWCOVERS = "BooksCanShowCovers";
    public static final String EXPORTTOCONTENTFOLDERS = "ExportToContentFolders";
    /**
     * The file key is UseNewGuidesNotGrid.
     */
    public static final String USEGUIDESNOTGRID = "UseNewGuidesNotGrid";
    public static final String ALLOWPAGEOBJECTIMPORT = "AllowPageObjectImport";
    public static final String DISABLEGROUPFLIPPING = "DisableGroupFlipping";
    /**
     * Looked up as DisablePhotoToBackground.
     */
    public static final String DISABLEPHOTO2BKGND = "DisablePhotoToBackground";
    public static final String DISABLEEDGERIPPING = "DisableEdgeRipping";
    public static final String MAINTAINPHOTOASPECT = "MaintainPhotoAspectRatio";
    public static final String PROJECTBUNDLEEXTENSIONS = "ProjectBundleExtensions";
    public static final String DISABLEPAGESPANNING = "DisablePageSpanning";
    public static final String ALLOWTEXTINSHAPES = "AllowTextInShapes";

    public static FeatureMap getInstance() {
        if (features == null) {
            // The file is read here on first use, not when the class loads.
            features = new FeatureMap();
        }
        return features;
    }

    /**
     * Private, so within this class instances come only through getInstance.
     */
    private FeatureMap() {
        Properties props = new Properties();
        try {
            props.load(getClass().getResourceAsStream("/com/gallarel/res/features.properties"));
        } catch (IOException ex) {
            // After the error is reported, construction carries on with whatever was loaded,
            // possibly nothing, in which case every switch reads as false.
            ErrorHandler.handleError(ex);
        }
        // Keys arrive in no set order; this does not matter, since each key is stored once.
        Iterator<Object> keys = props.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = props.getProperty(key);
            // Boolean.parseBoolean returns true only for "true" in any letter case; for example,
            // LoadQT=TRUE gives true, while LoadQT=yes or LoadQT=1 gives false.
            super.put(key, Boolean.parseBoolean(value));
        }
        if (logger.isDebugEnabled()) {
            // Prints the map as HashMap text, for example {LoadQT=true, HideGridPrefs=false}.
            logger.debug("Loaded features: " + this);
        }
    }

    @Override
    public Boolean get(Object key) {
        // A key missing from the file yields Boolean.FALSE rather than null, so the result can be
        // unboxed without a null check. A key that is not a String fails the cast with
        // ClassCastException.
        return (containsKey((String) key)) ? super.get((String) key) : Boolean.FALSE;
    }
}
