/*
 * Base class for the app's fragments, which reach the hosting BaseFragmentActivity for the
 * database helper, preferences, toasts and the progress indicator. The toast and progress methods
 * are run on the UI thread, so background tasks may call them, and they do nothing once no
 * activity is attached.
 */
package se.norsaria.mittinaturen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

import se.norsaria.mittinaturen.BaseFragmentActivity;
import se.norsaria.mittinaturen.helpers.NaturePreferences_;
import se.norsaria.mittinaturen.helpers.OrmLiteHelper;

@EFragment
public class BaseFragment extends SherlockFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides any progress left showing whenever a view is created; skipped if no activity is
        // attached.
        showProgress(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	protected OrmLiteHelper getHelper(){
        // Gives null instead of throwing when detached, so callers must check the result.
        return getSherlockActivity() == null ? null : ((BaseFragmentActivity)getSherlockActivity()).getHelper();
    }
	
	protected BaseFragmentActivity getBaseFragmentActivity(){
		// Unchecked cast: a host of another type throws ClassCastException, and a detached
		// fragment gets null.
		return ((BaseFragmentActivity)getActivity());
	}

	public NaturePreferences_ getPrefs(){
		return getBaseFragmentActivity().getPrefs();
	}
	
	@UiThread
    public void showToast(int resourceString){
		if(!shouldAbort()){
			getBaseFragmentActivity().showToast(resourceString);
		}
    }
	
	@UiThread
	public void showToast(String toastString){
		if(!shouldAbort()){
			getBaseFragmentActivity().showToast(toastString);
		}
	}
	
	protected boolean shouldAbort() {
		// True once detached, for example when a background task ends after the user has left, and
		// callers then skip their UI work.
		return getSherlockActivity() == null;
	}
	
	@UiThread
	protected void showProgress(boolean show){
		if(!shouldAbort()){
			getBaseFragmentActivity().showProgress(show);
		}
	}

}
