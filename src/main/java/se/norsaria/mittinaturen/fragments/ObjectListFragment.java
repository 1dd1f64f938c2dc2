/*
 * Shows a paged list of objects fetched from the REST service, filtered by the search, user and
 * sort fragment arguments. afterViews builds the adapter over the items list, wires click
 * listeners that open other activities or a share dialog, and adds a scroll listener that asks for
 * the next page when the end of the list comes into view. fetchData runs on a background thread
 * and hands each page to addPage and updateGUI on the UI thread. The scroll listener, the retry
 * button and fetchData share isLoading, hasMoreToLoad and currentOffset. Sharing goes either to a
 * Facebook dialog tracked by uiHelper, or to Twitter through SocialAuthAdapter, whose callback
 * reads objectShareId.
 */
package se.norsaria.mittinaturen.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.mittinaturen.CommentActivity_;
import se.norsaria.mittinaturen.LikeActivity_;
import se.norsaria.mittinaturen.MapSearchActivity_;
import se.norsaria.mittinaturen.NaturApplication_;
import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.SearchResultActivity_;
import se.norsaria.mittinaturen.adapters.ObjectAdapter;
import se.norsaria.mittinaturen.adapters.ShareAdapter;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.helpers.AdapterInterfaces;
import se.norsaria.mittinaturen.objects.SVTObject;
import se.norsaria.mittinaturen.objects.User;

/**
 * Fragment containing the list view over objects
 */
@EFragment(R.layout.layout_list)
public class ObjectListFragment extends BaseFragment {

    // ListView
    @ViewById(R.id.home_listview)
    ListView lv;

    // Used for toggle connection view
    @ViewById(R.id.no_connection_button)
    ImageButton noConnection;

    // Text view when there are no results
    @ViewById(R.id.no_results_text)
    TextView noResultsTextView;

    // Debug
    private static final String TAG = "ObjectListFragment";
    // Adapter
    private ObjectAdapter ada;

    // Search query filter
    @FragmentArg("searchArg")
    protected String searchArg = "";
    // User filter
    @FragmentArg("userArg")
    protected String userArg = "";
    // Sort order
    @FragmentArg("sortArg")
    protected int sortArg = 1;

    /**
     * Backing list handed to the adapter. addPage changes it on the UI thread, and the click
     * listeners read it by list position.
     */
    private ArrayList<SVTObject> items = new ArrayList<SVTObject>();

    // Pagination
    private final int MAX_OBJECTS_IN_LIST = 150;
    /**
     * A page shorter than this marks the end of the results. For example, 5 rows means there may
     * be more, and 3 rows means there are none.
     */
    private final int PAGE_SIZE = 5;

    /**
     * Set before a fetch is scheduled by the scroll listener and the retry button, which read it
     * to avoid starting a second fetch while one is running; fetchData sets it too and clears it
     * on its worker thread.
     */
    private boolean isLoading = false;
    /**
     * Stays false until a fetch returns a full page, so the scroll listener requests nothing
     * before the first page arrives.
     */
    private boolean hasMoreToLoad = false;
    private int currentOffset = 0;

    @RestService
    NatureInterfaces interfaces;

    /**
     * Position chosen in the share dialog. The Twitter path reads it later in
     * ResponseListener.onComplete, after authorization finishes.
     */
    private int objectShareId = 0;

    // Social
    private UiLifecycleHelper uiHelper;
    /**
     * Created on the first Twitter share and reused after that.
     */
    SocialAuthAdapter socialAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session state changes are ignored. uiHelper is kept so the lifecycle methods below can
        // forward their calls to it.
        uiHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
            }
        });
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @AfterViews
    protected void afterViews() {
        // Authentication is set up before the first fetch at the end of this method uses
        // interfaces.
        getBaseFragmentActivity().initAuth(interfaces);

        // True when a non-empty username is stored in the preferences; the adapter gets this
        // value.
        boolean hasUsername = !getBaseFragmentActivity().getPrefs().username().get().isEmpty();

        ada = new ObjectAdapter(getBaseFragmentActivity(), items, hasUsername);
        registerForContextMenu(lv);

        // When the application reports it is offline, the retry button is shown right away.
        if (!((NaturApplication_) getActivity().getApplication()).getIsOnline()) {
            noConnection.setVisibility(View.VISIBLE);
        }

        lv.setAdapter(ada);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            // onScroll stores the latest counts here because onScrollStateChanged does not receive
            // them.
            public int currentFirstVisibleItem;
            public int currentVisibleItemCount;
            public int currentTotalItemCount;
            public int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.currentTotalItemCount = totalItemCount;
            }

            private void isScrollCompleted() {
                // Fires when scrolling stops with the last row in view. For example, first 10,
                // visible 5 and total 15 gives 15 >= 15, so the end has been reached.
                if (this.currentVisibleItemCount > 0
                        && this.currentScrollState == SCROLL_STATE_IDLE
                        && this.currentFirstVisibleItem + this.currentVisibleItemCount >= this.currentTotalItemCount
                        && !isLoading) {

                    // The page limit is checked against the previous offset. For example, offset
                    // 140 gives 140 + 5 = 145 < 150, so a fetch runs; offset 145 gives 150, so
                    // paging stops.
                    if (hasMoreToLoad) {
                        // Fetch new objects if necessary
                        if (currentOffset + PAGE_SIZE < MAX_OBJECTS_IN_LIST) {
                            // The next page starts after the items held, so a page that failed
                            // to load is asked for again.
                            currentOffset = items.size();
                            // Set on the UI thread before the fetch is scheduled, so a second idle
                            // event arriving before the worker starts cannot queue another fetch.
                            isLoading = true;
                            fetchData(currentOffset);
                        }
                    }
                }
            }
        });

        ada.setOnLikeClickListener(new AdapterInterfaces.OnLikeClickListener() {

            @Override
            public void onLikeClick(int id) {
                // The adapter reports list positions, and items maps a position to its object.
                likeObject(items.get(id));
            }
        });

        ada.setOnCommentClickListener(new AdapterInterfaces.OnCommentClickListener() {

            @Override
            public void onCommentClick(int id) {
                Intent intent = new Intent(getBaseFragmentActivity(), CommentActivity_.class);
                intent.putExtra("objectId", items.get(id).getObjectId());
                getBaseFragmentActivity().startActivity(intent);
            }
        });

        ada.setOnShareClickListener(new AdapterInterfaces.OnShareClickListener() {

            @Override
            public void onShareClick(final int id) {

                // Stored here because the Twitter share finishes in ResponseListener, where the
                // position is not passed in.
                objectShareId = id;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.share);

                // This local adapter only fills the share dialog and hides the list adapter field
                // of the same name.
                final ShareAdapter ada = new ShareAdapter(getBaseFragmentActivity());

                builder.setAdapter(ada, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // Row 0 shares on Facebook and row 1 shares on Twitter; any other row does
                        // nothing.
                        switch (which) {
                            case 0:
                                shareOnFacebook(id);
                                break;
                            case 1:
                                shareOnTwitter(id);
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        ada.setOnTagClickListener(new AdapterInterfaces.OnTagClickListener() {

            @Override
            public void onTagClick(String link) {
                Intent intent = new Intent(getBaseFragmentActivity(), SearchResultActivity_.class);
                intent.putExtra("query", link);
                getBaseFragmentActivity().startActivity(intent);
            }
        });

        ada.setOnUserClickListener(new AdapterInterfaces.OnUserClickListener() {

            @Override
            public void onUserClick(User user) {
                startActivity(SearchResultActivity_.intent(getBaseFragmentActivity()).user(user).get());
            }
        });

        ada.setOnLikeActivityClickListener(new AdapterInterfaces.OnLikeActivityClickListener() {

            @Override
            public void onLikeActivityClick(int id) {
                Intent intent = new Intent(getBaseFragmentActivity(), LikeActivity_.class);
                intent.putExtra("objectId", items.get(id).getObjectId());
                getBaseFragmentActivity().startActivity(intent);
            }
        });

        ada.setOnLocationClickListener(new AdapterInterfaces.OnLocationClickListener() {

            @Override
            public void onLocationClick(LatLng location) {
                Intent intent = new Intent(getBaseFragmentActivity(), MapSearchActivity_.class);
                intent.putExtra("startPosition", location);
                startActivity(intent);
            }
        });

        noResultsTextView.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());

        // Fetches the first page only when the list is empty, so a view rebuilt over items already
        // loaded does not reload them. fetchData sets isLoading itself.
        if (items.size() == 0) {
            fetchData(currentOffset);

        }
    }

    @Click(R.id.no_connection_button)
    void testFetching() {
        // Like the scroll listener, a tap starts no second fetch while one is running.
        if (isLoading) return;
        // Retries at the current offset, so a failed page is asked for again.
        isLoading = true;
        fetchData(currentOffset);
    }

    /**
     * The serial key "liking" makes like requests run one at a time, in the order they were made.
     */
    @Background(serial = "liking")
    protected void likeObject(SVTObject object) {
        showProgress(true);
        try {
            interfaces.likeObject(object.getObjectId());
            // The local state flips only after the server call returns. For example, not liked
            // with 3 likes becomes liked with 4.
            object.setLiked(!object.isLiked());
            int delta = object.isLiked() ? 1 : -1;
            object.setNumberOfLikes(object.getNumberOfLikes() + delta);
        } catch (ResourceAccessException e) {
            // Any failure marks the app offline and shows the retry button, and the object is left
            // unchanged.
            toggleList(false);
            e.printStackTrace();
        } catch (Exception e) {
            toggleList(false);
            e.printStackTrace();
        }
        showProgress(false);
        // Refreshes the list whether or not the like succeeded.
        updateGUI();
    }

    @UiThread
    protected void toggleList(boolean b) {
        // Does nothing when no activity is attached, because the online flag is reached through
        // the activity.
        if (getBaseFragmentActivity() != null) {
            getBaseFragmentActivity().getNaturApplication().setOnline(b);
            noConnection.setVisibility(b ? View.GONE : View.VISIBLE);
        }
    }

    @Background
    protected void fetchData(int offset) {
        // Also set here because the first fetch, started from afterViews, does not set the flag
        // beforehand.
        isLoading = true;

        Log.d(TAG, "Start fetching objects");

        showProgress(true);

        try {
            ResponseEntity<SVTObject[]> response = interfaces.getListObjects(searchArg, "", 10, offset, PAGE_SIZE, userArg,
                    sortArg);

            // A full page means more may follow. An empty or short page sets this to false, which
            // stops further scroll fetches.
            hasMoreToLoad = response.getBody().length == PAGE_SIZE;
            // The page is posted to the UI thread, and items is only changed there.
            addPage(offset, response.getBody());

            // A successful fetch marks the app online and hides the retry button.
            toggleList(true);
        } catch (ResourceAccessException e) {
            // A network failure only shows the retry button; any other exception is logged as
            // well.
            toggleList(false);
        } catch (Exception e) {
            toggleList(false);
            Log.e(TAG, "Exception: ", e);
        }

        showProgress(false);

        Log.d(TAG, "end fetching objects");

        // Cleared on both the success and the failure paths, so the retry button and the scroll
        // listener can start a new fetch.
        isLoading = false;
    }

    /**
     * Adds a fetched page to items on the UI thread, where the list and its listeners read them.
     */
    @UiThread
    protected void addPage(int offset, SVTObject[] page) {
        // Offset 0 replaces the whole list, and any other offset appends the page to the end.
        if (offset == 0) {
            items.clear();
        }
        items.addAll(Arrays.asList(page));
        updateGUI();
    }

    @UiThread
    protected void updateGUI() {
        Log.d(TAG, "updateGUI");
        ada.setItems(items);
        ada.notifyDataSetChanged();
        // The no-results text is shown only while the list is empty.
        noResultsTextView.setVisibility((items.size() == 0) ? View.VISIBLE : View.GONE);
    }

    /* Social sharing */

    protected void shareOnTwitter(final int id) {
        if (socialAdapter == null) {
            socialAdapter = new SocialAuthAdapter(new ResponseListener());
        }

        // The callback URI is set on the shared provider before authorize starts the Twitter
        // login.
        SocialAuthAdapter.Provider.TWITTER.setCallBackUri("http://www.naturesite.example/nature/");
        socialAdapter.authorize(getBaseFragmentActivity(), SocialAuthAdapter.Provider.TWITTER);

    }

    protected void shareOnFacebook(int id) {
        // A position beyond the current list does nothing.
        if (id < items.size()) {
            final SVTObject object = items.get(id);

            Log.d("debug", "sharing: http://www.naturesite.example/nature/bilder/id=" + object.getObjectId());
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
                    .setLink("http://www.naturesite.example/nature/bilder/id=" + object.getObjectId())
                    .build();
            // The pending dialog call is registered with uiHelper, which also receives the
            // fragment's lifecycle calls.
            uiHelper.trackPendingDialogCall(shareDialog.present());
        }

    }

    /* Social authentication dialog callbacks */

    private final class ResponseListener implements DialogListener {


        @Override
        public void onComplete(Bundle values) {
            // Checked again because the list may have been replaced, for example by a reload from
            // offset 0, while authorization was running.
            if (objectShareId < items.size()) {
                final SVTObject object = items.get(objectShareId);
                socialAdapter.updateStatus("http://www.naturesite.example/nature/bilder/id=" + object.getObjectId(), new SocialAuthListener<Integer>() {

                    @Override
                    public void onExecute(String providerName, Integer t) {
                        showToast(R.string.object_share_complete);
                    }

                    @Override
                    public void onError(SocialAuthError e) {
                        showToast(R.string.object_share_error);
                    }

                }, false);
            }
        }

        @Override
        public void onError(SocialAuthError socialAuthError) {

            // Failed authorization is logged and reported to the user with a toast.
            Log.d("twitter", "error!");
            showToast(R.string.object_share_error);

        }

        @Override
        public void onCancel() {
            Log.d("twitter", "cancel!");
        }

        @Override
        public void onBack() {
            Log.d("twitter", "back!");
        }
    }
}
