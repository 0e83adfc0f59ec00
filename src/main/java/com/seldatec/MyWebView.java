package com.seldatec;

import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The main screen's web view. A quick horizontal swipe clicks the page element set for that
 * direction (the month and calendar pages' "nav0" and "nav2" arrows); "" sets none. Every touch
 * still goes on to the web view, so scrolling, taps and the long press work as before.
 */
public class MyWebView extends WebView {

	private final MyActivity activity;
	private String swipeLeftCommand = "";
	private String swipeRightCommand = "";
	private float downX, downY;
	private long downTime;

	public MyWebView(MyActivity activity) {
		super(activity);
		this.activity = activity;
	}

	public void setSwipeLeftCommand(String elementId) {
		swipeLeftCommand = elementId;
	}

	public void setSwipeRightCommand(String elementId) {
		swipeRightCommand = elementId;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			downTime = event.getEventTime();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// a swipe covers at least 60 dp, mostly sideways, within 800 ms
			float dx = event.getX() - downX, dy = event.getY() - downY;
			// At density 3 the 60 dp are 180 px. The sideways move must also be more than twice
			// the vertical one.
			if (Math.abs(dx) > 60 * getResources().getDisplayMetrics().density && Math.abs(dx) > 2 * Math.abs(dy)
					&& event.getEventTime() - downTime < 800) {
				// A negative dx means the finger moved left.
				String elementId = (dx < 0) ? swipeLeftCommand : swipeRightCommand;
				if (!elementId.isEmpty()) activity.controlPanel.performElementClick(elementId);
			}
		}
		// The swipe never consumes the event, so the page gets every touch too.
		return super.onTouchEvent(event);
	}
}
