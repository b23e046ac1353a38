// Stand-in for GoogleMap of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs Google Play services on the device: keeps the markers, circles and camera, and shows them
// as plain rows in its SupportMapFragment's view. Each marker row shows its info window (the
// InfoWindowAdapter's view if one is set, otherwise title and snippet); tapping it calls the
// OnInfoWindowClickListener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows markers and circles as rows of text, not on a map, so no gesture ever moves the camera and
 * onCameraMoveStarted only comes from moveCamera.
 */
public class GoogleMap {
    private final ViewGroup container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraUpdate camera;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private boolean renderPending;

    GoogleMap(ViewGroup container) {
        this.container = container;
        render();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /**
         * The whole window for the marker, or null to use getInfoContents.
         */
        View getInfoWindow(Marker marker);

        /**
         * The window's contents, or null for the default title and snippet.
         */
        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        renderLater();
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        final Circle[] added = new Circle[1];
        added[0] = new Circle(options, new Runnable() {
            @Override
            public void run() {
                circles.remove(added[0]);
                renderLater();
            }
        });
        circles.add(added[0]);
        renderLater();
        return added[0];
    }

    /**
     * Removes all markers and circles; the camera stays.
     */
    public final void clear() {
        markers.clear();
        circles.clear();
        renderLater();
    }

    public final void moveCamera(CameraUpdate update) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        camera = update;
        renderLater();
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The plain map view shows no location dot either way.
     *
     * @throws SecurityException when enabling without a location permission
     */
    public final void setMyLocationEnabled(boolean enabled) {
        Context context = container.getContext();
        if (enabled
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    /**
     * The plain map view shows no traffic either way.
     */
    public final void setTrafficEnabled(boolean enabled) {
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        renderLater();
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    /**
     * Redraws once on the main thread after the current changes, so a marker's tag, set right
     * after addMarker, is there when the InfoWindowAdapter reads it.
     */
    private void renderLater() {
        if (renderPending) {
            return;
        }
        renderPending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderPending = false;
                render();
            }
        });
    }

    private void render() {
        Context context = container.getContext();
        container.removeAllViews();

        TextView cameraRow = new TextView(context);
        cameraRow.setText(camera == null ? "Camera: not set" : "Camera: " + camera.target + ", zoom " + camera.zoom);
        container.addView(cameraRow);

        for (Circle circle : circles) {
            TextView circleRow = new TextView(context);
            circleRow.setText("Circle: " + circle.getCenter() + ", radius " + circle.getRadius() + " m");
            circleRow.setTextColor(circle.getStrokeColor());
            circleRow.setBackgroundColor(circle.getFillColor());
            container.addView(circleRow);
        }

        // Every marker shows its info window at once here, whereas the real map shows one at a
        // time, for the selected marker.
        for (final Marker marker : markers) {
            View markerRow = null;
            if (infoWindowAdapter != null) {
                markerRow = infoWindowAdapter.getInfoWindow(marker);
                if (markerRow == null) {
                    // The contents become the whole row here, with none of the window frame that
                    // the real map draws around them.
                    markerRow = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (markerRow == null) {
                TextView text = new TextView(context);
                String title = marker.getTitle() != null ? marker.getTitle() : String.valueOf(marker.getPosition());
                text.setText(marker.getSnippet() != null ? title + "\n" + marker.getSnippet() : title);
                markerRow = text;
            }
            // The row stays a live view, and any click listener the adapter set on it is replaced;
            // the real map draws info windows as images, so only the window as a whole is
            // clickable.
            markerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            container.addView(markerRow);
        }
    }
}
