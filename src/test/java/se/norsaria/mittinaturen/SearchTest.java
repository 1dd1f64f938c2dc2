/*
 * Drives the main screen's search row and the search result screen under Robolectric, against the
 * test API server that TestSupport fills. The first test uploads a tagged object and stores nine
 * tags with falling counts in the local tag table. It then opens search from the drawer and checks
 * the eight tag buttons, the two sort buttons, tag autocompletion with its font span, and that the
 * typed query reaches the result screen. The second test opens the result screen by an "id:" query
 * and by a User extra, and checks the title bar and the listed titles. Server results only show up
 * through TestSupport.waitFor, which runs the main looper while it polls.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.norsaria.mittinaturen.helpers.CustomTypefaceSpan;
import se.norsaria.mittinaturen.objects.SVTObject;
import se.norsaria.mittinaturen.objects.Tag;
import se.norsaria.mittinaturen.objects.User;

/** The search row of the main screen and the result screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport {

    /**
     * The eight tag buttons in display order; TAGS[i] is expected to show the tag with the i-th
     * highest count.
     */
    private static final int[] TAGS = {R.id.search_tag1, R.id.search_tag2, R.id.search_tag3,
            R.id.search_tag4, R.id.search_tag5, R.id.search_tag6, R.id.search_tag7, R.id.search_tag8};

    @Test
    public void topTagsAutocompleteAndSearchFromDrawer() throws Exception {
        // The unique name keeps this user and its upload apart from other tests that use the same
        // running server.
        String user = TestSupport.unique("sok");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        String title = TestSupport.unique("Uggla");
        // kw[0] gets a unique keyword, and kw[1] to kw[8] are filled inside the loop below; kw[8]
        // is never shown.
        String[] kw = new String[9];
        kw[0] = "#" + TestSupport.unique("lang");
        // Puts kw[0] in the description so that TestSupport.upload sends it as a keyword and the
        // later search finds this object.
        TestSupport.upload(user, "secret1", title, "Natt " + kw[0], "59.3,18.0");
        // Marks both help screens as shown so that no help overlay comes up over the main screen
        // or the search row.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("homeHelpShown", true).putBoolean("searchHelpShown", true).apply();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        RuntimeExceptionDao<Tag, String> dao = main.getHelper().getDaoFor(Tag.class);
        for (int i = 0; i < 9; i++) {
            Tag tag = new Tag();
            // kw[0] is always longer than the label limit: the shortest unique value, "#lang0-1",
            // is 8 characters, and with " (900008)" the label is 17 characters, so it must be cut.
            tag.setKeyword(i == 0 ? kw[0] : (kw[i] = "#t" + i + (i == 1 ? "abc" : ""))); // #t1abc: 15 in all
            // Counts go from 900008 for i = 0 down to 900000 for i = 8, so the order is fixed and
            // only kw[8] falls outside the top eight.
            tag.setTaggings(900008 - i);
            dao.createOrUpdate(tag);
        }
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer);
        // Clicks the drawer item at position 6 with a real row view; the assertions below show
        // that this brings up the search row.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 0);
        // Runs what the click posted to the paused main looper, so the tag buttons are filled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Top eight by count; keyword and count shortened to 15 characters with an ellipsis.
        assertEquals(kw[0].substring(0, 6) + "\u2026 (900008)", text(main, TAGS[0]));
        for (int i = 1; i < 8; i++) assertEquals(kw[i] + " (" + (900008 - i) + ")", text(main, TAGS[i]));
        main.findViewById(TAGS[0]).performClick();
        // getNextStartedActivity hands back each started intent once, so every click below is
        // checked against its own intent.
        assertEquals(kw[0], shadowOf(main).getNextStartedActivity().getStringExtra("query"));
        main.findViewById(R.id.search_mostliked).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("sort", 0));
        main.findViewById(R.id.search_mostcommented).performClick();
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("sort", 0));

        // Autocomplete a tag after a free word; the known tag is shown in the semibold font.
        final MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) main.findViewById(R.id.search_taget);
        box.requestFocus();
        // The first 8 characters of kw[0] are "#lang" plus three more, a prefix that no "#t…" tag
        // shares, so exactly one suggestion is expected.
        box.append(title + " " + kw[0].substring(0, 8));
        TestSupport.waitFor("the tag suggestion", () -> box.getAdapter().getCount() == 1);
        // Robolectric reports the window as gone, so the list is shown here as typing would.
        box.showDropDown();
        // mPopup is a private field of AutoCompleteTextView, so it is read by reflection to get at
        // the suggestion list.
        ListPopupWindow popup = ReflectionHelpers.getField(box, "mPopup");
        popup.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the suggestion swaps the partial word for the full keyword followed by a space,
        // and leaves the free word before it as it was.
        assertEquals(title + " " + kw[0] + " ", box.getText().toString());
        Spanned text = box.getText();
        CustomTypefaceSpan[] spans = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        // The single span must cover just the keyword, not the title typed before it or the space
        // after it.
        assertEquals(kw[0], text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        main.findViewById(R.id.search_button_search).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(title + " " + kw[0] + " ", search.getStringExtra("query"));
        // The result screen is built from the intent that the search button started, so it gets
        // the exact query string, trailing space included.
        SearchResultActivity_ result = Robolectric.buildActivity(SearchResultActivity_.class, search).setup().get();
        assertEquals(title + " " + kw[0] + " ", result.getSupportActionBar().getTitle());
        // Only the object's title is checked, and it must be the first row.
        assertEquals(title, results(result)[0]);
    }

    @Test
    public void resultTitlesForObjectIdAndUser() throws Exception {
        String user = TestSupport.unique("sokare");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        // The returned object id is what the "id:" query looks up below.
        int first = TestSupport.upload(user, "secret1", "Gädda", "Stor", "59.3,18.0");
        TestSupport.upload(user, "secret1", "Abborre", "Liten", "59.3,18.0");

        Intent byId = SearchResultActivity_.intent(RuntimeEnvironment.getApplication()).query("id:" + first).get();
        SearchResultActivity_ result = Robolectric.buildActivity(SearchResultActivity_.class, byId).setup().get();
        // For an id query the title bar shows the app name, not the query, and the result holds
        // only that one object.
        assertEquals(result.getString(R.string.app_name), result.getSupportActionBar().getTitle());
        assertEquals("[Gädda]", java.util.Arrays.toString(results(result)));

        // Only username and display name are set; the display name becomes the title, and all the
        // user's objects are listed.
        User owner = new User();
        owner.setUsername(user);
        owner.setDisplayname("Namn " + user);
        Intent byUser = SearchResultActivity_.intent(RuntimeEnvironment.getApplication()).user(owner).get();
        result = Robolectric.buildActivity(SearchResultActivity_.class, byUser).setup().get();
        assertEquals("Namn " + user, result.getSupportActionBar().getTitle());
        // Both uploads are expected, Abborre first.
        assertEquals("[Abborre, Gädda]", java.util.Arrays.toString(results(result)));
    }

    private static String text(MainActivity_ main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The titles the result screen lists, once it has loaded them. */
    private static String[] results(SearchResultActivity_ activity) throws Exception {
        // waitFor gives up after its 20-second limit, so a query that finds nothing fails here
        // with a timeout, not with an empty array.
        final ListView list = (ListView) activity.findViewById(R.id.home_listview);
        TestSupport.waitFor("results", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        String[] titles = new String[adapter.getCount()];
        // Each adapter item is cast to SVTObject, which holds for the result screen's list.
        for (int i = 0; i < titles.length; i++) titles[i] = ((SVTObject) adapter.getItem(i)).getTitle();
        return titles;
    }
}
