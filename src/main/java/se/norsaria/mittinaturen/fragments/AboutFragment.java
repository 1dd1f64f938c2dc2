/*
 * Shows the about and terms screen and restyles it once its views are bound. The root layout and
 * body font go to the activity's setAppFont, then the two headings get the heading font.
 */
package se.norsaria.mittinaturen.fragments;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import se.norsaria.mittinaturen.R;

@EFragment(R.layout.layout_about)
public class AboutFragment extends BaseFragment{
	
	@ViewById(R.id.about_rootlinear)
	LinearLayout root;
	@ViewById(R.id.about_title)
	TextView aboutTitle;
	@ViewById(R.id.about_terms_title)
	TextView termsTitle;
	@ViewById(R.id.about_terms_content)
	TextView termsContent;
	
	
	@AfterViews
	protected void afterViews(){
		// Called before the heading typefaces are set, so those are the last fonts applied to the
		// two titles.
		getBaseFragmentActivity().setAppFont(root, getBaseFragmentActivity().getNaturApplication().getMyriadFont());
		aboutTitle.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());	
		termsTitle.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());	
	}

}
