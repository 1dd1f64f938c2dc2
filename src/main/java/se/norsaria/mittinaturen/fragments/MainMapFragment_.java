/*
 * Wraps the map fragment's own logic with view binding, argument injection and thread switching.
 * During onCreate it reads the fragment arguments into inherited fields and creates the interfaces
 * object. After onViewCreated its notifier calls onViewChanged, which looks up the widgets and the
 * map fragment, attaches the search click handler and then calls afterViews. Calls that touch the
 * UI are reposted to the main thread, while fetchPins and findLocation run the inherited code on
 * BackgroundExecutor. FragmentBuilder_ packs arguments into a Bundle under the same keys that
 * injectFragmentArguments_ reads.
 */
package se.norsaria.mittinaturen.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.api.NatureInterfaces_;

public final class MainMapFragment_
    extends MainMapFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These key constants equal the literal keys used by FragmentBuilder_ and
     * injectFragmentArguments_, so renaming a key means changing those literals as well.
     */
    public final static String LIMIT_ARG = "limit";
    public final static String SHOW_SEARCH_ARG = "showSearch";
    public final static String START_ARG = "startLatLng";
    public final static String USERNAME_ARG = "username";
    /**
     * Root view returned by onCreateView; findViewById returns null until it is set.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that the registration inside init_ attaches to it,
        // and restores the previous notifier once super.onCreate returns. init_ runs first so that
        // arguments and interfaces are already set when the parent's onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        interfaces = new NatureInterfaces_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after super.onViewCreated, so onViewChanged sees a finished view, which
        // findViewById reaches through contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast requires the layout to hold that widget type under that id; a different type
        // throws ClassCastException.
        searchText = ((MultiAutoCompleteTextView) hasViews.findViewById(R.id.map_searchtext));
        searchHolder = ((RelativeLayout) hasViews.findViewById(R.id.map_searchholder));
        standard = ((Button) hasViews.findViewById(R.id.map_standard));
        hybrid = ((Button) hasViews.findViewById(R.id.map_hybrid));
        satellite = ((Button) hasViews.findViewById(R.id.map_satellite));
        // The map fragment is looked up through the activity's support fragment manager, not
        // through this fragment's child manager.
        mapFragment = ((SupportMapFragment) findSupportFragmentById(R.id.map));
        View view_map_searchbutton = hasViews.findViewById(R.id.map_searchbutton);
        // The search click handler is attached only when the layout contains the button.
        if (view_map_searchbutton != null) {
            view_map_searchbutton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    searchClick();
                }

            });
        }
        // afterViews runs last, so every field bound above is already set when it starts.
        afterViews();
    }

    private Fragment findSupportFragmentById(int id) {
        Fragment _getActivityFragment;
        // A null activity also fails the instanceof test, so this returns null before the fragment
        // is attached.
        final boolean checkGetActivityNotNull = (getActivity() instanceof FragmentActivity);
        if (checkGetActivityNotNull) {
            FragmentActivity activity_ = (getActivity());
            _getActivityFragment = activity_.getSupportFragmentManager().findFragmentById(id);
        } else {
            _getActivityFragment = null;
        }
        return _getActivityFragment;
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Each value is read only when its key is present, so a missing argument or a null bundle
        // leaves the parent's default for that field.
        if (args_ != null) {
            if (args_.containsKey("startLatLng")) {
                start = args_.getParcelable("startLatLng");
            }
            if (args_.containsKey("showSearch")) {
                showSearch = args_.getBoolean("showSearch");
            }
            if (args_.containsKey("username")) {
                username = args_.getString("username");
            }
            if (args_.containsKey("limit")) {
                limit = args_.getInt("limit");
            }
        }
    }

    @Override
    public void showToast(final String text_) {
        // Returns at once; the parent's toast is shown later on the main thread, even when the
        // caller is already on that thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainMapFragment_.super.showToast(text_);
            }

        });
    }

    @Override
    public void showToast(final int resId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainMapFragment_.super.showToast(resId);
            }

        });
    }

    @Override
    public void showProgress(final boolean show) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainMapFragment_.super.showProgress(show);
            }

        });
    }

    @Override
    public void centerOnLocation(final LatLng loc) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainMapFragment_.super.centerOnLocation(loc);
            }

        });
    }

    @Override
    public void updateMarkers() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainMapFragment_.super.updateMarkers();
            }

        });
    }

    @Override
    public void fetchPins(final String latlng, final float radius) {
        // Runs the parent's fetch under task id "pinfetch" with no delay. Any Throwable is passed
        // to the default uncaught-exception handler instead of being lost on the worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("pinfetch", 0, "") {


            @Override
            public void execute() {
                try {
                    MainMapFragment_.super.fetchPins(latlng, radius);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void findLocation(final String search) {
        // Same as fetchPins but with an empty task id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainMapFragment_.super.findLocation(search);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Each setter writes into one shared Bundle and returns the builder for chaining; build hands
     * that Bundle to a new fragment as its arguments.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public MainMapFragment build() {
            MainMapFragment_ fragment_ = new MainMapFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ start(LatLng start) {
            args_.putParcelable("startLatLng", start);
            return this;
        }

        public FragmentBuilder_ showSearch(boolean showSearch) {
            args_.putBoolean("showSearch", showSearch);
            return this;
        }

        public FragmentBuilder_ username(String username) {
            args_.putString("username", username);
            return this;
        }

        public FragmentBuilder_ limit(int limit) {
            args_.putInt("limit", limit);
            return this;
        }

    }

}
