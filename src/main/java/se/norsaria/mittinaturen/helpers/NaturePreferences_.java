/*
 * Gives typed read and write access to the default SharedPreferences file, under the same keys and
 * defaults declared in NaturePreferences. Each accessor on the outer class returns a field bound
 * to one key and its default, for reading. edit() opens an editor whose accessors return editor
 * fields; each put returns the editor, so several values can be chained and then applied together.
 * Keys are repeated as plain strings in both the reader and the editor, so renaming one without
 * the other makes written values unreadable.
 */
package se.norsaria.mittinaturen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class NaturePreferences_ extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper {

    private Context context_;

    public NaturePreferences_(Context context) {
        // Reads and writes the same file as any other code using the default preferences of this
        // context.
        super(PreferenceManager.getDefaultSharedPreferences(context));
        context_ = context;
    }

    public NaturePreferences_.NaturePreferencesEditor_ edit() {
        // Each call makes a fresh editor over the same preferences, so changes from one editor are
        // not seen by another until applied.
        return new NaturePreferencesEditor_(getSharedPreferences());
    }

    public StringPrefField username() {
        // Reading returns "" when the key was never stored.
        return stringField("username", "");
    }

    public StringPrefField displayname() {
        return stringField("displayname", "");
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public StringPrefField email() {
        return stringField("email", "");
    }

    public StringPrefField phone() {
        return stringField("phone", "");
    }

    public StringPrefField avatar() {
        return stringField("avatar", "");
    }

    public BooleanPrefField homeHelpShown() {
        return booleanField("homeHelpShown", false);
    }

    public BooleanPrefField isSocialLogin() {
        return booleanField("isSocialLogin", false);
    }

    public BooleanPrefField profileHelpShown() {
        return booleanField("profileHelpShown", false);
    }

    public BooleanPrefField searchHelpShown() {
        return booleanField("searchHelpShown", false);
    }

    public StringPrefField lastCheckedEvents() {
        // The default comes back as a string; callers must parse it themselves.
        return stringField("lastCheckedEvents", "1970-01-01T00:00:00");
    }

    /**
     * Typed with its own class so every field setter returns this editor, allowing chains such as
     * username().put(a).email().put(b).
     */
    public static final class NaturePreferencesEditor_ extends EditorHelper<NaturePreferencesEditor_> {

        /**
         * Package-private, so outside this package an editor is only obtained through edit().
         */
        NaturePreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<NaturePreferencesEditor_> username() {
            return stringField("username");
        }

        public StringPrefEditorField<NaturePreferencesEditor_> displayname() {
            return stringField("displayname");
        }

        public StringPrefEditorField<NaturePreferencesEditor_> password() {
            return stringField("password");
        }

        public StringPrefEditorField<NaturePreferencesEditor_> email() {
            return stringField("email");
        }

        public StringPrefEditorField<NaturePreferencesEditor_> phone() {
            return stringField("phone");
        }

        public StringPrefEditorField<NaturePreferencesEditor_> avatar() {
            return stringField("avatar");
        }

        public BooleanPrefEditorField<NaturePreferencesEditor_> homeHelpShown() {
            return booleanField("homeHelpShown");
        }

        public BooleanPrefEditorField<NaturePreferencesEditor_> isSocialLogin() {
            return booleanField("isSocialLogin");
        }

        public BooleanPrefEditorField<NaturePreferencesEditor_> profileHelpShown() {
            return booleanField("profileHelpShown");
        }

        public BooleanPrefEditorField<NaturePreferencesEditor_> searchHelpShown() {
            return booleanField("searchHelpShown");
        }

        public StringPrefEditorField<NaturePreferencesEditor_> lastCheckedEvents() {
            // Writing lastCheckedEvents must keep the same text form as its default, since readers
            // get back exactly the stored string.
            return stringField("lastCheckedEvents");
        }

    }

}
