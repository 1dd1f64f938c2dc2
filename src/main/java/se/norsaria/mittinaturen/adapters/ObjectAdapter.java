/*
 * Builds the list rows for posted image or movie objects, each showing the author, title, date, a
 * description with clickable hashtags, a location, a like count and the comments. The adapter
 * keeps its own copy of the item list. getView inflates a row only when no recycled view is given
 * and caches its child views in a ViewHolder stored as the row's tag. On every call it then
 * rebinds every field and click handler for that position, so a recycled row keeps nothing from
 * its previous item. Clicks go to optional listeners set through the setters, and each handler
 * reads its listener field only when the click happens.
 */
package se.norsaria.mittinaturen.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import se.norsaria.mittinaturen.BaseFragmentActivity;
import se.norsaria.mittinaturen.FullscreenImageActivity_;
import se.norsaria.mittinaturen.FullscreenVideoActivity_;
import se.norsaria.mittinaturen.NaturApplication;
import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.helpers.AdapterInterfaces;
import se.norsaria.mittinaturen.helpers.ImageHelper;
import se.norsaria.mittinaturen.objects.Comment;
import se.norsaria.mittinaturen.objects.SVTObject;
import se.norsaria.mittinaturen.objects.User;
import se.norsaria.mittinaturen.views.SVTMediaController_;

public class ObjectAdapter extends BaseAdapter {

    /**
     * Holds a copy of the caller's list, so later changes to that list show only after setItems is
     * called.
     */
    private ArrayList<SVTObject> items = new ArrayList<SVTObject>();
    private BaseFragmentActivity activity;
    private AdapterInterfaces.OnTagClickListener taglistener;
    private AdapterInterfaces.OnLikeClickListener likelistener;
    private AdapterInterfaces.OnUserClickListener userlistener;
    private AdapterInterfaces.OnShareClickListener sharelistener;
    private AdapterInterfaces.OnCommentClickListener commentlistener;
    private AdapterInterfaces.OnLikeActivityClickListener likeactivitylistener;
    private AdapterInterfaces.OnLocationClickListener locationlistener;
    /**
     * Formats a date as day of month without padding, full month name in the default locale, then
     * a four-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
    /**
     * Matches a '#' plus the run of non-whitespace after it, punctuation included; a lone '#' also
     * matches and gets a span of length one.
     */
    private Pattern regexHashtag = Pattern.compile("#\\S*", Pattern.MULTILINE);
    private boolean isAuthenticated = false;

    public ObjectAdapter(BaseFragmentActivity c,
                         ArrayList<SVTObject> objects,
                         boolean auth)
    {
        super();

        this.items = new ArrayList<SVTObject>(objects);
        this.activity = c;
        this.isAuthenticated = auth;
    }

    public void setItems(ArrayList<SVTObject> objects){
        // Copies the list and notifies the view, which then calls getView again for the visible
        // rows.
        this.items = new ArrayList<SVTObject>(objects);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SVTObject getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // Inflation and the findViewById lookups run only for new rows; recycled rows reuse the
        // holder from their tag.
        if(convertView == null){

            final LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.layout_object_item, parent, false);

            // The app font is applied to the whole tree first, so setting the title's typeface
            // later is what keeps the title in a different font.
            activity.setAppFont((ViewGroup) convertView, activity.getNaturApplication().getMyriadFont());

            holder = new ViewHolder();

            holder.username = (TextView) convertView.findViewById(R.id.object_item_username);

            holder.description = (TextView) convertView.findViewById(R.id.object_item_description);

            holder.title = (TextView) convertView.findViewById(R.id.object_item_title);

            holder.likes = (TextView) convertView.findViewById(R.id.object_item_likes);

            holder.position = (TextView) convertView.findViewById(R.id.object_item_position);

            holder.date = (TextView) convertView.findViewById(R.id.object_item_date);

            holder.controller = (SVTMediaController_) convertView.findViewById(R.id.object_item_mediaplayer);

            holder.image = (ImageView) convertView.findViewById(R.id.object_item_imageview);

            holder.title.setTypeface(activity.getNaturApplication().getPatuaFont());

            holder.commentHolder = (LinearLayout) convertView.findViewById(R.id.object_item_commentholder);

            holder.allComments = (TextView) convertView.findViewById(R.id.tv_all_comments);

            holder.avatar = (ImageView) convertView.findViewById(R.id.object_item_avatar);

            // This listener is attached once per inflated row because it reads the user from the
            // avatar's tag, which each bind resets; a null tag makes the click do nothing.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(userlistener != null){
                        if(view.getTag() != null)
                            userlistener.onUserClick((User) view.getTag());
                    }
                }
            });

            holder.like = (Button) convertView.findViewById(R.id.object_item_like);
            holder.comment = (Button) convertView.findViewById(R.id.object_item_comment);
            holder.share = (Button) convertView.findViewById(R.id.object_item_share);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        final User author = getItem(pos).getCreatedBy();

        // Stops whatever the recycled controller was showing before the row is rebound.
        holder.controller.resetVideoView();

        // The click handlers are recreated on each bind because they capture pos, and a recycled
        // row must report its new position.
        holder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(likelistener != null)
                    likelistener.onLikeClick(pos);
            }
        });

        holder.like.setCompoundDrawablesWithIntrinsicBounds(getItem(pos).isLiked() ? R.drawable.gillar_enabled : R.drawable.gillar_states, 0, 0, 0);

        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(userlistener != null){
                    if(author != null)
                        userlistener.onUserClick(author);
                }
            }
        });

        // The "all comments" text and the comment button share one handler, so both report the
        // same position.
        View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(commentlistener != null)
                    commentlistener.onCommentClick(pos);
            }
        };
        holder.allComments.setOnClickListener(commentClickListener);
        holder.comment.setOnClickListener(commentClickListener);

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sharelistener != null)
                    sharelistener.onShareClick(pos);
            }
        });

        holder.date.setText(sdf.format(getItem(pos).getCreated()));

        // The spans are set on a copy of the description while the matcher scans the same text, so
        // the offsets line up. For "Fin dag #skog #älg" the spans cover [8,13) and [14,18), and a
        // click passes "#skog" or "#älg" with the '#' included.
        SpannableString ss = new SpannableString(getItem(pos).getDescription());

        try {
            Matcher regexMatcher = regexHashtag.matcher(getItem(pos).getDescription());

            while (regexMatcher.find()) {
                final String currentString = regexMatcher.group();
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if(taglistener != null){
                            taglistener.onTagClick(currentString);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Draws tags in the app's blue with no underline, in place of the default
                        // link style.
                        ds.setColor(activity.getResources().getColor(R.color.text_color_blue));
                        ds.setUnderlineText(false);
                    }
                }, regexMatcher.start(),regexMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } catch (PatternSyntaxException ex) {
            // Syntax error in the regular expression
        }

        holder.description.setText(ss);

        // Without a link movement method, ClickableSpan clicks on a TextView are not delivered.
        holder.description.setMovementMethod(LinkMovementMethod.getInstance());

        holder.title.setText(getItem(pos).getTitle());

        // Fills the d_likes format string with the item's like count.
        holder.likes.setText(activity.getString(R.string.d_likes, getItem(pos).getNumberOfLikes()));

        // "0,0" means no location. A hidden location clears both the text and the click handler,
        // so a recycled row cannot open the previous row's place.
        if(getItem(pos).getLatlng() == null || getItem(pos).getLatlng().equals("0,0")){
            holder.position.setText("");
            holder.position.setOnClickListener(null);
        }
        else{
            holder.position.setText(getItem(pos).getLatlngFriendlyName());
            holder.position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The "lat,lng" text is parsed only on click, so "59.33,18.06" becomes
                        // LatLng(59.33, 18.06); fewer than two parts gives no callback, and an
                        // unparsable number is caught and printed with no callback.
                        String[] locarr = getItem(pos).getLatlng().split(",");
                        if(locarr.length >= 2) {
                            LatLng temploc = new LatLng(Double.parseDouble(locarr[0]), Double.parseDouble(locarr[1]));
                            if(locationlistener != null){
                                locationlistener.onLocationClick(temploc);
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        // The templates map gives the media URLs; preview feeds both the image view and the video
        // thumbnail, while fullsize is used only as the video source.
        final String preview = getItem(pos).getTemplates().get("preview");

        final String title = getItem(pos).getTitle();

        final String fullsize = getItem(pos).getTemplates().get("fullsize");

        if("image".equals(getItem(pos).getType())){

            holder.controller.setVisibility(View.GONE);

            holder.image.setVisibility(View.VISIBLE);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fullscreen image screen receives the preview URL and the title, not the
                    // fullsize URL.
                    Intent intent = new Intent(activity, FullscreenImageActivity_.class);
                    intent.putExtra("uri", preview);
                    intent.putExtra("title", title);
                    activity.startActivity(intent);
                }
            });

            // Cancels any load still pending for this recycled ImageView, so an earlier row's
            // image cannot arrive after the new one.
            NaturApplication.picasso.cancelRequest(holder.image);

            NaturApplication.picasso.load(preview).into(holder.image);
        }
        else if("movie".equals(getItem(pos).getType())){

            holder.image.setVisibility(View.GONE);

            holder.controller.setVisibility(View.VISIBLE);

            // Full screen is enabled again on each bind, since the same controller may serve any
            // row.
            holder.controller.setEnableFullScreen(FullscreenVideoActivity_.class, true, activity);

            // A missing preview or fullsize URL leaves the matching controller setting untouched.
            if(preview != null)
                holder.controller.setThumbnail(preview);

            if(fullsize != null)
                holder.controller.setVideo(Uri.parse(fullsize));

            holder.controller.resetVideoView();
        }
        else{ //Something went wrong!
            // With any other type both media views are hidden, so the row shows only its text.
            Log.e("debug", "Something went terribly wrong, neither image nor video?");
            holder.image.setVisibility(View.GONE);

            holder.controller.setVisibility(View.GONE);
        }

        // A row with no author is cleared, so a recycled row does not keep the previous row's
        // name, avatar image and tag, and its avatar click does not open that earlier user.
        if(author != null){
            // Sets the tag that the avatar's click listener reads, so tapping the avatar opens
            // this row's author.
            holder.username.setText(author.getDisplayname());

            holder.avatar.setTag(author);

            NaturApplication.picasso.load(author.getProfile())
                    .into(holder.avatar);
        }
        else{
            holder.username.setText("");
            holder.avatar.setTag(null);
            NaturApplication.picasso.cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.empty_avatar);
        }

        // Tapping the like count, unlike the like button, calls the like-activity listener with
        // the row position.
        holder.likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(likeactivitylistener != null)
                    likeactivitylistener.onLikeActivityClick(pos);
            }
        });


        // Comment views from this row's previous binding are removed before the current comments
        // are added.
        holder.commentHolder.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        holder.commentHolder.setVisibility(getItem(pos).getComments().size() == 0 ? View.GONE : View.VISIBLE);

        int count = 0;
        // size counts null entries too, and count rises before the null check, so the padding test
        // goes by list position and not by shown comments.
        int size = getItem(pos).getComments().size();

        holder.allComments.setVisibility(size == 0 ? View.GONE : View.VISIBLE);

        // Every comment in the list gets its own line here; nothing in this loop limits how many
        // are shown.
        for(Comment c : getItem(pos).getComments()) {
            count++;
            if (c != null){

                String string;

                // A comment without an author shows the anonymous string, and its name span does
                // nothing on click because thisAuthor is null.
                if(c.getCreatedBy() == null){
                    string = activity.getString(R.string.anonymous);
                }
                else{
                    string = c.getCreatedBy().getDisplayname();
                }

                final User thisAuthor = c.getCreatedBy();

                // The span covers only the name: a name "skogsmus" with text "Fint!" gives
                // "skogsmus Fint!" with a clickable span over [0,8).
                SpannableStringBuilder builder = new SpannableStringBuilder(string + " " + c.getComment());
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if(userlistener != null){
                            if(thisAuthor != null)
                                userlistener.onUserClick(thisAuthor);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(activity.getResources().getColor(R.color.text_color_blue));
                        ds.setUnderlineText(false);
                        ds.setTypeface(activity.getNaturApplication().getMyriadSemiBoldFont());
                    }
                }, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView tv = new TextView(activity);
                // Each comment is cut to one line with an ellipsis at the end, however long it is.
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setLayoutParams(params);
                tv.setText(builder);
                // Needed so the name span receives clicks.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setTypeface(activity.getNaturApplication().getMyriadFont());

                // With three comments the first two get 5dp of bottom padding and the last gets
                // none; if the final entry is null, the last shown line still keeps its padding.
                if(count < size)
                    tv.setPadding(0, 0, 0, (int)ImageHelper.dpToPixels(5, activity.getResources()));

                holder.commentHolder.addView(tv);
            }
        }

        return convertView;
    }

    /**
     * Each setter replaces the single listener of its kind; passing null turns that callback off,
     * since every handler checks for null before calling.
     */
    public void setOnLikeClickListener(AdapterInterfaces.OnLikeClickListener listener){
        this.likelistener = listener;
    }

    public void setOnTagClickListener(AdapterInterfaces.OnTagClickListener listener){
        this.taglistener = listener;
    }

    public void setOnUserClickListener(AdapterInterfaces.OnUserClickListener listener){
        this.userlistener = listener;
    }

    public void setOnCommentClickListener(AdapterInterfaces.OnCommentClickListener listener){
        this.commentlistener = listener;
    }

    public void setOnShareClickListener(AdapterInterfaces.OnShareClickListener listener){
        this.sharelistener = listener;
    }

    public void setOnLikeActivityClickListener(AdapterInterfaces.OnLikeActivityClickListener listener){
        this.likeactivitylistener = listener;
    }

    public void setOnLocationClickListener(AdapterInterfaces.OnLocationClickListener listener) {
        this.locationlistener = listener;
    }

    /**
     * Holds the child views of one inflated row, stored as the row's tag so the lookups run only
     * once for each inflated view.
     */
    static class ViewHolder {
        ImageView image;
        SVTMediaController_ controller;
        TextView username;
        TextView description;
        TextView title;
        TextView likes;
        TextView position;
        TextView date;
        Button like;
        Button comment;
        Button share;
        LinearLayout commentHolder;
        ImageView avatar;
        TextView allComments;
    }
}
