package com.evvelio.ZoomService;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one content view that can be zoomed with two fingers and panned by dragging. The content
 * is measured at its full height, so it may be taller than this layout. Taps still reach the
 * content; only a drag or a pinch is taken over here.
 */
public class PinchZoomLayout extends FrameLayout {
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 3.0f;

	private ScaleGestureDetector scaleDetector;
	private float scale = MIN_SCALE;
	private float lastX, lastY;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private boolean dragging = false;
	private int touchSlop;
	// Height in pixels of the unscaled content, as summed up by the screen. The content can be
	// panned up until its bottom reaches the bottom of this layout.
	private int pinchZoomHeight = 0;

	public PinchZoomLayout(Context context) {
		super(context);
		init(context);
	}

	public PinchZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PinchZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				View child = getContent();
				if (child == null) {
					return false;
				}
				float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				// Keeps the point under the fingers in place while zooming.
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				child.setTranslationX(focusX - (focusX - child.getTranslationX()) * factor);
				child.setTranslationY(focusY - (focusY - child.getTranslationY()) * factor);
				scale = newScale;
				child.setScaleX(scale);
				child.setScaleY(scale);
				clampTranslation();
				return true;
			}
		});
	}

	public void setPinchZoomHeight(int height) {
		pinchZoomHeight = height;
		clampTranslation();
	}

	private View getContent() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
										   int parentHeightMeasureSpec, int heightUsed) {
		// Like a ScrollView, the content gets all the height it wants.
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
				getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View child = getContent();
		if (child != null) {
			child.setPivotX(0);
			child.setPivotY(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				lastX = ev.getX();
				lastY = ev.getY();
				dragging = false;
				scaleDetector.onTouchEvent(ev);
				return false;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts a pinch.
				scaleDetector.onTouchEvent(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				int index = ev.findPointerIndex(activePointerId);
				if (index < 0) {
					return false;
				}
				if (Math.abs(ev.getX(index) - lastX) > touchSlop || Math.abs(ev.getY(index) - lastY) > touchSlop) {
					dragging = true;
					lastX = ev.getX(index);
					lastY = ev.getY(index);
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		View child = getContent();
		if (child == null) {
			return false;
		}

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				lastX = ev.getX();
				lastY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int index = ev.findPointerIndex(activePointerId);
				if (index < 0) {
					break;
				}
				float x = ev.getX(index);
				float y = ev.getY(index);
				if (!scaleDetector.isInProgress()) {
					float dx = x - lastX;
					float dy = y - lastY;
					if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
						dragging = true;
						child.setTranslationX(child.getTranslationX() + dx);
						child.setTranslationY(child.getTranslationY() + dy);
						clampTranslation();
					} else {
						break;
					}
				}
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When the finger being followed lifts, follow the one that stays.
				int upIndex = ev.getActionIndex();
				if (ev.getPointerId(upIndex) == activePointerId) {
					int newIndex = upIndex == 0 ? 1 : 0;
					activePointerId = ev.getPointerId(newIndex);
					lastX = ev.getX(newIndex);
					lastY = ev.getY(newIndex);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				dragging = false;
				break;
		}
		return true;
	}

	/**
	 * Keeps the content inside the layout: it cannot move right of or below its starting place,
	 * nor further left than its scaled width allows, nor further up than the scaled pinch zoom
	 * height allows.
	 */
	private void clampTranslation() {
		View child = getContent();
		if (child == null) {
			return;
		}
		float minX = Math.min(0, getWidth() - child.getWidth() * scale);
		float minY = Math.min(0, getHeight() - pinchZoomHeight * scale);
		child.setTranslationX(Math.max(minX, Math.min(0, child.getTranslationX())));
		child.setTranslationY(Math.max(minY, Math.min(0, child.getTranslationY())));
	}
}
