// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK): a Fragment whose
// view is a plain View (no tiles are drawn). getMapAsync answers on the main looper with the one
// GoogleMap of this fragment. Dragging on the view is a user gesture that moves the camera.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean moving;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    moving = false;
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !moving) {
                    moving = true;
                    // A drag only stops the animation and reports REASON_GESTURE: the camera
                    // position does not change, unlike the SDK, where the drag pans the map.
                    map.onGesture();
                }
                return true;
            }
        });
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
