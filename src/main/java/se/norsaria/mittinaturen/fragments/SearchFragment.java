/*
 * Builds a search screen from locally stored tags. After the views are injected, it loads the
 * most-tagged keywords, fills eight tag buttons and the autocomplete box, and wires each button to
 * open SearchResultActivity_. Typed searches, the Enter or search key and the search button all
 * end in searchClick, which passes the box text as the "query" extra; the two sort buttons pass a
 * "sort" extra instead. Choosing a suggestion calls updateText, which rewrites the box and marks
 * known keywords in the semibold font. The items list is shared by afterViews, the adapter and
 * updateText.
 */
package se.norsaria.mittinaturen.fragments;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.SearchResultActivity_;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.helpers.CustomTypefaceSpan;
import se.norsaria.mittinaturen.helpers.SpaceTokenizer;
import se.norsaria.mittinaturen.objects.Tag;

@EFragment(R.layout.layout_search) 
public class SearchFragment extends BaseFragment{
	
	@RestService
	NatureInterfaces interfaces;
	@ViewById(R.id.search_mostliked)
	Button mostLiked;
	@ViewById(R.id.search_mostcommented)
	Button mostCommented;
	@ViewById(R.id.search_rootlinear)
	LinearLayout root;
	@ViewById(R.id.search_taget)
	MultiAutoCompleteTextView searchbox;
	@ViewById(R.id.search_title)
	TextView titleText;
	@ViewById(R.id.search_tag1)
	TextView tag1;
	@ViewById(R.id.search_tag2)
	TextView tag2;
	@ViewById(R.id.search_tag3)
	TextView tag3;
	@ViewById(R.id.search_tag4)
	TextView tag4;
	@ViewById(R.id.search_tag5)
	TextView tag5;
	@ViewById(R.id.search_tag6)
	TextView tag6;
	@ViewById(R.id.search_tag7)
	TextView tag7;
	@ViewById(R.id.search_tag8)
	TextView tag8;

	
	/**
	 * Holds up to eight tags, most-tagged first. The button listeners read it by index, and it
	 * stays empty if the query throws.
	 */
	private ArrayList<Tag> toptags = new ArrayList<Tag>();
	/**
	 * Holds the keywords of up to 100 most-tagged tags. The adapter and updateText use this same
	 * list object, so it is cleared in place rather than replaced.
	 */
	private List<String> items = new ArrayList<String>();
	
	@AfterViews 
	protected void afterViews(){	
		getBaseFragmentActivity().setAppFont(root, getBaseFragmentActivity().getNaturApplication().getMyriadFont());
		
	    RuntimeExceptionDao<Tag, Object> tagdao = getHelper().getDaoFor(Tag.class);
		
		List<Tag> itemlist = new ArrayList<Tag>();

		try {
			// Both queries sort on the "taggings" column, highest first. This one keeps eight
			// rows, one per tag button.
			toptags = new ArrayList<Tag>(tagdao.query(
					tagdao.queryBuilder().orderBy("taggings", false).limit(8L).prepare()));
			itemlist = tagdao.query(
					tagdao.queryBuilder().orderBy("taggings", false).limit(100L).prepare());
			items.clear();
			for(Tag tag : itemlist){
				items.add(tag.getKeyword());
			}
		}catch (SQLException e) {
			// On failure the lists keep what they already held, so the screen is still built with
			// empty or partial data. If only the second query throws, toptags is already filled.
			e.printStackTrace();
		}
		// The keywords were already copied into items, so the Tag objects are no longer needed.
		itemlist.clear();
		searchbox.setAdapter(new ArrayAdapter<String>(getBaseFragmentActivity(), android.R.layout.simple_list_item_1, items));
		
		// The tokenizer marks where each word starts and ends, so the box can offer suggestions
		// for more than one word.
		searchbox.setTokenizer(new SpaceTokenizer());
		
		searchbox.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggestion reformats the whole text, rather than just inserting the
				// chosen word.
				updateText();
				
			}
		} );
		
		searchbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		    	
		    	// treat the enter key like the search action
		    	if (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
		            actionId = EditorInfo.IME_ACTION_SEARCH;
		    	
		        // Returning true consumes the action, while false for any other action leaves it
		        // to the system.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            Log.e("debug", "Action done!");
		            InputMethodManager imm = (InputMethodManager) getBaseFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            searchClick();
		        } else {
		            Log.e("debug", "unknown action: " + actionId);
		            return false;
		        }
		        return true;
		    }
		});
		titleText.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());
		// The loop stops at toptags.size(). With fewer than eight tags, the remaining buttons keep
		// their layout text and get no listener.
		for(int i = 0 ; i < toptags.size(); i++){
			TextView currTag;
			switch (i){
				case 0: currTag = tag1; break;
				case 1: currTag = tag2; break;
				case 2: currTag = tag3; break;
				case 3: currTag = tag4; break;
				case 4: currTag = tag5; break;
				case 5: currTag = tag6; break;
				case 6: currTag = tag7; break;
				case 7: currTag = tag8; break;
				default: currTag = tag1; break;
			}
			currTag.setTypeface(getBaseFragmentActivity().getNaturApplication().getMyriadSemiBoldFont());
			String amount =  " ("+toptags.get(i).getTaggings()+")";
			String tagName = toptags.get(i).getKeyword();
			// shorten the keyword so that keyword and count fit in 15 characters
			int keywordMaxLength = 15 - amount.length();
			String finalString;
			if(keywordMaxLength <= 0){
				finalString = tagName;
			}else if (tagName.length()> keywordMaxLength){
				finalString = tagName.substring(0, keywordMaxLength) + "\u2026"+ amount;
			}else{
				finalString = tagName + amount;
			}

			currTag.setText(finalString);
			// The loop index is copied into a final variable so that the anonymous listener can
			// capture it.
			final int pos = i;
			currTag.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// The click searches the keyword shown on this button, from toptags.
					if(toptags.size() > pos){
						Intent intent = new Intent(getBaseFragmentActivity(),SearchResultActivity_.class);
						intent.putExtra("query", toptags.get(pos).getKeyword());
						startActivity(intent);
					}
		        }
		    } );
		}
		mostLiked.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent intent = new Intent(getBaseFragmentActivity(),SearchResultActivity_.class);
        		// These buttons send only a "sort" value and set no "query" extra.
        		intent.putExtra("sort", 2);
        		startActivity(intent);
            }
        } );
        mostCommented.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent intent = new Intent(getBaseFragmentActivity(),SearchResultActivity_.class);
        		intent.putExtra("sort", 3);
        		startActivity(intent);
            }
        } );
	}
	@UiThread
	protected void updateText() {
	    String text = searchbox.getText().toString().trim();
	    
	    // rebuild the text, showing known tags in the semibold font
	    SpannableStringBuilder builder = new SpannableStringBuilder();
	    try {
	         Pattern regex = Pattern.compile("\\S+", Pattern.MULTILINE);
	         Matcher regexMatcher = regex.matcher(text);
	         // Each run of non-whitespace is appended followed by a single space, so "  a   b"
	         // becomes "a b ". The span covers exactly the word just appended, and only when it
	         // matches an entry in items exactly, including case.
	         while (regexMatcher.find()) {
	        	 builder.append(regexMatcher.group());
	        	 if(items.contains(regexMatcher.group()))
	        		 builder.setSpan(new CustomTypefaceSpan("", getBaseFragmentActivity().getNaturApplication().getMyriadSemiBoldFont()), builder.length() - regexMatcher.group().length(), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	        	builder.append(" ");
	         }
	    } catch (PatternSyntaxException ex) {
	    	ex.printStackTrace();
	    }
 
	    searchbox.setText(builder);
	    // Puts the cursor after the trailing space, ready for the next word.
	    searchbox.setSelection(builder.length());
	}

	@Click({R.id.search_button_search})
    protected void searchClick()
    {
		Intent intent = new Intent(getBaseFragmentActivity(),SearchResultActivity_.class);
		// The text is sent untrimmed, so it may include the trailing space added by updateText.
		intent.putExtra("query", searchbox.getText().toString());
		startActivity(intent);
    }

}
