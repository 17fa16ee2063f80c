/*
 * Feeds touch events that land on a child into a GestureDetector and reports item clicks and long
 * presses to one listener, claiming an event only when a tap completes so that scrolling and other
 * gestures pass through.
 */
package app.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on RecyclerView children into item callbacks with the position from
 * getChildAdapterPosition.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;
    GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener){

        this.listener = listener;
        gestureDetector =   new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the up event
                // that finishes a tap, which is the moment onInterceptTouchEvent fires the click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child     = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child != null && listener != null) {
                    // Long presses come from the detector's own timer rather than from the
                    // intercept result, and getChildAdapterPosition can return
                    // RecyclerView.NO_POSITION while the adapter has pending changes.
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, touches outside any child never reach the detector.
        if(child != null && listener != null && gestureDetector.onTouchEvent(e)){
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b){

    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent){

    }

    public interface OnItemClickListener {
        public void onItemClick(View childView, int position);
        public void onItemLongClick(View childView, int position);
    }

}
