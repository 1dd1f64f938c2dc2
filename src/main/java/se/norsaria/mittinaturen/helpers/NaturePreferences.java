/*
 * Declares the settings schema read through SharedPref: profile and login values as strings, flags
 * for whether each help screen was shown, and a last-checked-events timestamp.
 */
package se.norsaria.mittinaturen.helpers;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * APPLICATION_DEFAULT puts these keys in the app's default SharedPreferences file.
 */
@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface NaturePreferences {

    /**
     * An empty string stands for a value never written.
     */
    @DefaultString("")
    String username();

    @DefaultString("")
    String displayname();

    @DefaultString("")
    String password();

    @DefaultString("")
    String email();

    @DefaultString("")
    String phone();

    @DefaultString("")
    String avatar();

    @DefaultBoolean(false)
    boolean homeHelpShown();

    @DefaultBoolean(false)
    boolean isSocialLogin();

    @DefaultBoolean(false)
    boolean profileHelpShown();

    @DefaultBoolean(false)
    boolean searchHelpShown();

    /**
     * Read as text in this form until a check time is written.
     */
    @DefaultString("1970-01-01T00:00:00")
    String lastCheckedEvents();

}
