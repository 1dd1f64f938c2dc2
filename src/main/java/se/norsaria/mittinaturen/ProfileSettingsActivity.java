/*
 * Shows the profile settings fragment in a plain fragment holder screen, without the up arrow that
 * MapSearchActivity adds.
 */
package se.norsaria.mittinaturen;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

import se.norsaria.mittinaturen.fragments.ProfileSettingsFragment_;

/**
 * Holds the profile settings.
 */
@EActivity(R.layout.layout_fragmentholder)
public class ProfileSettingsActivity extends BaseFragmentActivity
{
	@AfterViews
	protected void afterViews()
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, ProfileSettingsFragment_.builder().build()).commit();
	}
}
