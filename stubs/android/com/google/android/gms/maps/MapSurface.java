/*
 * Stand-in for Google Play services' map view, for tests and local runs: the plain surface that
 * SupportMapFragment shows (tag and content description "map"; the fragment's getView() may be a
 * wrapper around it). Its children are the markers (small views, tag = the Marker, content
 * description "marker: <title>"), the info window when shown (tag "infowindow", content description
 * "info window") and the my-location control (a Button, content description "my location"), each
 * at its projected place. Clicking a child goes to the map's marker, info-window or my-location
 * handling; a tap anywhere else (ACTION_DOWN then ACTION_UP on the surface) or performClick() on
 * the surface is a map click at that point (performClick() without a touch: the surface's centre,
 * i.e. the camera target).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.LinkedHashMap;
import java.util.Map;

final class MapSurface extends FrameLayout {

    static final String INFO_WINDOW_TAG = "infowindow";
    static final String INFO_WINDOW_DESCRIPTION = "info window";
    static final String MY_LOCATION_DESCRIPTION = "my location";
    static final String MAP_DESCRIPTION = "map";
    static final String MAP_TAG = "map";
    static final int MARKER_WIDTH = 24;
    static final int MARKER_HEIGHT = 36;

    private final GoogleMap map;
    /** Marker views in the order added; they are the first children, below everything else. */
    private final Map<Marker, View> markerViews = new LinkedHashMap<Marker, View>();
    private InfoWindowFrame infoWindow;
    private Button myLocationButton;

    private boolean hasTap;
    private float tapX;
    private float tapY;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setClickable(true);
        setTag(MAP_TAG);
        setContentDescription(MAP_DESCRIPTION);
    }

    // ---- Markers ----

    void addMarkerView(final Marker marker) {
        if (markerViews.containsKey(marker)) {
            return;
        }
        View view = new View(getContext());
        view.setTag(marker);
        view.setContentDescription("marker: " + (marker.getTitle() != null ? marker.getTitle() : ""));
        view.setBackgroundColor(0xFFD32F2F);
        view.setClickable(true);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.markerClicked(marker);
            }
        });
        LayoutParams params = new LayoutParams(MARKER_WIDTH, MARKER_HEIGHT, Gravity.TOP | Gravity.LEFT);
        addView(view, markerViews.size(), params);
        markerViews.put(marker, view);
        placeChildren();
    }

    void removeMarkerView(Marker marker) {
        View view = markerViews.remove(marker);
        if (view != null) {
            removeView(view);
        }
    }

    void removeAllMarkerViews() {
        for (View view : markerViews.values()) {
            removeView(view);
        }
        markerViews.clear();
    }

    // ---- Info window ----

    /** Shows content as the info window of marker, replacing any info window shown. */
    void showInfoWindow(Marker marker, View content) {
        hideInfoWindow();
        // Adapters may hand back the same view every time; take it from its previous window.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        infoWindow = new InfoWindowFrame(getContext(), marker);
        infoWindow.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(infoWindow, markerViews.size(),
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        placeChildren();
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }

    private final class InfoWindowFrame extends FrameLayout {

        final Marker marker;

        InfoWindowFrame(Context context, final Marker marker) {
            super(context);
            this.marker = marker;
            setTag(INFO_WINDOW_TAG);
            setContentDescription(INFO_WINDOW_DESCRIPTION);
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.infoWindowClicked(marker);
                }
            });
        }

        /** Like a rendered picture of the view: touches go to the window as a whole. */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }

    // ---- My-location control and map type ----

    void setMyLocationButtonShown(boolean shown) {
        if (shown && myLocationButton == null) {
            myLocationButton = new Button(getContext());
            myLocationButton.setText("\u25CE");
            myLocationButton.setContentDescription(MY_LOCATION_DESCRIPTION);
            myLocationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.myLocationClicked();
                }
            });
            addView(myLocationButton,
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        } else if (!shown && myLocationButton != null) {
            removeView(myLocationButton);
            myLocationButton = null;
        }
    }

    void showMapType(int type) {
        switch (type) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                setBackgroundColor(0xFF2F4F2F);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                setBackgroundColor(0xFF4F6F4F);
                break;
            default:
                setBackgroundColor(0xFFEAE6DC);
                break;
        }
    }

    // ---- Placement ----

    /** Puts markers and the info window at their projected places for the current camera. */
    void placeChildren() {
        Projection projection = map.getProjection();
        for (Map.Entry<Marker, View> entry : markerViews.entrySet()) {
            Point point = projection.toScreenLocation(entry.getKey().getPosition());
            View view = entry.getValue();
            view.setTranslationX(point.x - MARKER_WIDTH / 2f);
            view.setTranslationY(point.y - MARKER_HEIGHT);
        }
        if (infoWindow != null) {
            View markerView = markerViews.get(infoWindow.marker);
            if (infoWindow.getMeasuredWidth() == 0 && infoWindow.getMeasuredHeight() == 0) {
                int width = getWidth() > 0 ? getWidth() : GoogleMap.DEFAULT_WIDTH;
                int height = getHeight() > 0 ? getHeight() : GoogleMap.DEFAULT_HEIGHT;
                infoWindow.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
            float anchorX = markerView != null ? markerView.getTranslationX() + MARKER_WIDTH / 2f : 0;
            float anchorY = markerView != null ? markerView.getTranslationY() : 0;
            infoWindow.setTranslationX(anchorX - infoWindow.getMeasuredWidth() / 2f);
            infoWindow.setTranslationY(anchorY - infoWindow.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeChildren();
    }

    // ---- Taps on the surface itself ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Any ACTION_UP is a click here, even after a drag; the real map pans on a drag and
            // reports no map click.
            case MotionEvent.ACTION_UP:
                tapX = event.getX();
                tapY = event.getY();
                hasTap = true;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                hasTap = false;
                return true;
            default:
                return true;
        }
    }

    /** A map click at the last tap's point, or at the surface's centre without one. */
    @Override
    public boolean performClick() {
        super.performClick();
        float x;
        float y;
        if (hasTap) {
            x = tapX;
            y = tapY;
            hasTap = false;
        } else {
            x = (getWidth() > 0 ? getWidth() : GoogleMap.DEFAULT_WIDTH) / 2f;
            y = (getHeight() > 0 ? getHeight() : GoogleMap.DEFAULT_HEIGHT) / 2f;
        }
        map.surfaceTapped(x, y);
        return true;
    }
}
