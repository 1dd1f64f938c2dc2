/*
 * Displays the terms-of-use screen, setting its title, enabling the up button and applying the
 * app's Myriad font to every text view under the root layout.
 */
package se.norsaria.mittinaturen;

import android.widget.LinearLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the rights, responsibilities and terms of use for the application
 */
@EActivity(R.layout.layout_terms)
public class TermsActivity extends BaseFragmentActivity {
	@ViewById(R.id.rootlinear)
	LinearLayout root;
	
	@AfterViews
	protected void afterViews(){
		getSupportActionBar().setTitle(R.string.terms);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setAppFont(root, getNaturApplication().getMyriadFont());
	}
}
