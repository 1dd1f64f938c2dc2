/*
 * Groups single-method callback interfaces that a caller uses to report a click, passing the
 * listener an int id, a tag string, a User or a LatLng.
 */
package se.norsaria.mittinaturen.helpers;

import com.google.android.gms.maps.model.LatLng;

import se.norsaria.mittinaturen.objects.User;

/**
 * Holds no state and only names the interfaces, which are implicitly static, so they can be
 * implemented without an instance of this class.
 */
public class AdapterInterfaces {

    public interface OnCommentClickListener {
        void onCommentClick(int id);
    }

    public interface OnLikeClickListener {
        void onLikeClick(int id);
    }

    public interface OnLikeActivityClickListener {
        void onLikeActivityClick(int id);
    }

    public interface OnShareClickListener {
        void onShareClick(int id);
    }

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    public interface OnUserClickListener {
        void onUserClick(User u);
    }

    public interface OnLocationClickListener {
        void onLocationClick(LatLng latLng);
    }

}
