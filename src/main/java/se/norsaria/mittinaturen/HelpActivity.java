/*
 * Shows help text from a string resource id passed as an extra, with the action bar hidden. An id
 * of 0 closes the screen at once, and tapping the root view dismisses it.
 */
package se.norsaria.mittinaturen;

import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_help)
public class HelpActivity extends BaseFragmentActivity
{
	@ViewById(R.id.help_text) protected TextView helpText;
	@Extra protected int textResource=0;
	@AfterViews
	protected void afterViews()
	{
		if(getSupportActionBar()!=null) getSupportActionBar().hide();
		if(textResource==0) finish();
		else
		{
			helpText.setText(textResource);
			helpText.setTypeface(getNaturApplication().getPatuaFont());
		}
	}
	@Click(R.id.root)
	protected void onRootClick()
	{
		finish();
	}
}
