// Stand-in for SupportMapFragment of the Google Maps SDK (com.google.android.gms:play-services-maps),
// which needs Google Play services on the device: a fragment whose plain view lists the GoogleMap's
// camera, circles and markers, and which hands that GoogleMap to getMapAsync callbacks.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Exists while the fragment has its view.
     */
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a scrolling list of text rows rather than a rendered map.
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);
        map = new GoogleMap(content);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /**
     * The callback gets the map on the main thread, once the fragment's view exists; each callback
     * is called once.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (map != null) {
            deliverLater();
        }
    }

    private void deliverLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !pendingCallbacks.isEmpty()) {
                    pendingCallbacks.remove(0).onMapReady(map);
                }
            }
        });
    }
}
