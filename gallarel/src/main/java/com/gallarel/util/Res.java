/*
 * Looks up user-interface text by key, first in the application bundle and then in the framework
 * bundle, and returns a bracketed placeholder when neither bundle has the key. Both bundles are
 * loaded once, when the class initializes.
 */
package com.gallarel.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Res {
    protected static ResourceBundle bundle;
    protected static ResourceBundle frameworkBundle;

    static {
        try
        {
            // A failure here is only logged and leaves bundle null. get then treats every key as
            // missing and goes straight to the framework bundle.
            bundle = ResourceBundle.getBundle("com.gallarel.res.UI");
        }
        catch(MissingResourceException mrex)
        {
            ErrorHandler.logError(mrex);
        }

        // This load is not caught, so a missing framework bundle makes class initialization fail.
        frameworkBundle = ResourceBundle.getBundle("com.gallarel.framework.resource.framework");
    }

    public static String get(String key) {
        String value = null;
        try
        {
            if(bundle == null)
                throw new MissingResourceException(null,null,key);

            value = bundle.getString(key);
        }
        catch(MissingResourceException mrex1)
        {
            try
            {
                value = frameworkBundle.getString(key);
            }
            catch(MissingResourceException mrex2)
            {
                // The placeholder starts with "[", which is what ProjectDefines.toTypeString
                // checks for.
                value = "[MISSING TEXT FOR KEY \""+key+"\"]";
            }
        }
        return value;
    }

    public static String format(String key, Object... arguments)
    {
       // The looked-up text is used as a MessageFormat pattern, so {0}, {1} and so on are filled
       // from the arguments in order.
       return MessageFormat.format(get(key), arguments);
    }
}
