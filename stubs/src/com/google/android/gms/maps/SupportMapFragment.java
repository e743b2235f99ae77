// Stand-in for Google Maps' SupportMapFragment: a fragment whose view lists what its map holds
// (each marker with its icon), and which hands its map to getMapAsync's callback once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private TextView view;
    private final GoogleMap map = new GoogleMap(this::showMap);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(getContext());
        view.setPadding(32, 200, 32, 32);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        v.post(() -> {
            for (OnMapReadyCallback c : waiting) c.onMapReady(map);
            waiting.clear();
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (view != null) view.post(() -> callback.onMapReady(map));
        else waiting.add(callback);
    }

    /**
     * Current Google Maps fragments have no getMap; here the map is handed out at once.
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Changes made before the view exists stay unshown until the next change; rotation, line style
     * and camera zoom or bounds never show.
     */
    private void showMap() {
        if (view == null) return;
        SpannableStringBuilder sb = new SpannableStringBuilder("MAP\n");
        for (Marker m : map.getMarkers()) {
            if (m.getIcon() != null) sb.append(" ", new ImageSpan(getContext(), m.getIcon().bitmap), 0).append(' ');
            sb.append(m.getTitle() == null ? "label" : m.getTitle()).append(": ").append(text(m.getPosition()));
            if (m.getSnippet() != null) sb.append(" (").append(m.getSnippet()).append(")");
            sb.append('\n');
        }
        for (Polyline p : map.getPolylines()) {
            sb.append("line:");
            for (LatLng l : p.getPoints()) sb.append(' ').append(text(l));
            sb.append('\n');
        }
        if (map.getCamera() != null) sb.append("camera: ").append(text(map.getCamera().target));
        view.setText(sb);
    }

    private static String text(LatLng l) {
        return String.format("%.5f, %.5f", l.latitude, l.longitude);
    }
}
