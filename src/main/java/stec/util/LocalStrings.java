/*
 * Formats localized messages: a resource bundle loaded once per instance supplies message patterns
 * by key. Each overload packs its strings into an array and delegates to the array form, which
 * fills the pattern's placeholders with MessageFormat.
 */
package stec.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalStrings {

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Corp. All rights reserved.";

    private ResourceBundle bundle;

    public LocalStrings(String bundleName) {
        // Uses the default locale; a missing bundle throws MissingResourceException here.
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public String getLocalString(String key) {
        // Even with no arguments the pattern goes through MessageFormat, so a doubled single quote
        // in the bundle text comes out as one quote.
        return this.getLocalString(key, new Object[] {});
    }

    public String getLocalString(String key, Object[] args) {
        // An unknown key throws MissingResourceException. {0} takes args[0]; a placeholder beyond
        // the array, such as {1} with one argument, stays as literal text.
        return MessageFormat.format(bundle.getString(key), args);
    }

    public String getLocalString(String key, String arg1) {
        return this.getLocalString(key, new Object[] { arg1 });
    }

    public String getLocalString(String key, String arg1, String arg2) {
        return this.getLocalString(key, new Object[] { arg1,
                                                       arg2 });
    }

    public String getLocalString(String key, String arg1, String arg2,
                                 String arg3) {
        return this.getLocalString(key, new Object[] { arg1,
                                                       arg2,
                                                       arg3 });
    }

    public String getLocalString(String key, String arg1, String arg2,
                                 String arg3, String arg4) {
        return this.getLocalString(key, new Object[] { arg1,
                                                       arg2,
                                                       arg3,
                                                       arg4 });
    }

}
