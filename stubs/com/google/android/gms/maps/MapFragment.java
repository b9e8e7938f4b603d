// Stand-in for the maps library's MapFragment: a fragment that shows one map in a plain drawn
// view (MapCanvasView) and hands the map out through getMapAsync. Not the real library.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private MapCanvasView mapView;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Calls back at once when the map view exists, else as soon as it has been created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapCanvasView(inflater.getContext(), map);
        map.setView(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        mapView = null;
        super.onDestroyView();
    }
}
