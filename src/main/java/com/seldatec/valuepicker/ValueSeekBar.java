package com.seldatec.valuepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slider of the value picker: a track from minValue to maxValue, the part up to the value in the
 * second track colour, mSectionCount sections with a mark and a value label at each border, and a
 * thumb that grows while it is dragged. Values are whole numbers, or have one decimal when
 * isFloatType is set. The fields are set by ValuePicker, which then calls validateParameterChange.
 */
public class ValueSeekBar extends View {

	/** Called with fromUser true for the user's drags, false for programmatic changes. */
	static class OnProgressChangedListenerAdapter {
		public void onProgressChanged(int index, float progress, boolean fromUser) { }
		public void getProgressOnActionUp(int index, float progress, boolean fromUser) { }
		public void getProgressOnFinally(int index, float progress, boolean fromUser) { }
	}

	float minValue = 0;
	float maxValue = 100;
	float mProgress = 0;
	boolean isFloatType = false;
	/** When set, a released thumb moves to the nearest section mark. */
	boolean isAutoAdjustSectionMark = false;

	int mTrackSize = ValuePickerUtils.dp2px(2);
	int mSecondTrackSize = ValuePickerUtils.dp2px(4);
	int mThumbRadius = ValuePickerUtils.dp2px(7);
	int mThumbRadiusOnDragging = ValuePickerUtils.dp2px(8);
	int mTrackColor = Color.GRAY;
	int mSecondTrackColor = Color.DKGRAY;
	int mThumbColor = Color.DKGRAY;
	int mSectionCount = 10;
	int mSectionTextColor = Color.GRAY;
	int mSectionTextSize = ValuePickerUtils.sp2px(14);
	/** 2 labels every section mark below the track; other values label only both ends. */
	int mSectionTextPosition = 2;

	private OnProgressChangedListenerAdapter mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean isDragging = false;

	public ValueSeekBar(Context context) {
		super(context);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	void setOnProgressChangedListener(OnProgressChangedListenerAdapter listener) {
		mListener = listener;
	}

	/** Puts min and max in order, sections at one at least, the value within the limits, then redraws. */
	void validateParameterChange() {
		if (minValue > maxValue) {
			float t = minValue;
			minValue = maxValue;
			maxValue = t;
		}
		if (mSectionCount < 1) mSectionCount = 1;
		mProgress = clamp(mProgress);
		requestLayout();
		invalidate();
	}

	void setProgress(float progress) {
		mProgress = clamp(progress);
		if (mListener != null) mListener.onProgressChanged(getProgress(), mProgress, false);
		invalidate();
	}

	int getProgress() {
		return Math.round(mProgress);
	}

	float getProgressFloat() {
		return ValuePickerUtils.roundFloat(mProgress, 1);
	}

	private float clamp(float value) {
		return Math.max(minValue, Math.min(maxValue, value));
	}

	private float trackLeft() {
		return getPaddingLeft() + mThumbRadiusOnDragging;
	}

	private float trackRight() {
		return getWidth() - getPaddingRight() - mThumbRadiusOnDragging;
	}

	private float xOfValue(float value) {
		float range = maxValue - minValue;
		return trackLeft() + (range == 0 ? 0 : (value - minValue) / range * (trackRight() - trackLeft()));
	}

	private float valueAtX(float x) {
		float width = trackRight() - trackLeft();
		float ratio = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - trackLeft()) / width));
		return typed(minValue + ratio * (maxValue - minValue));
	}

	private float typed(float value) {
		return isFloatType ? ValuePickerUtils.roundFloat(value, 1) : Math.round(value);
	}

	private String label(float value) {
		return isFloatType ? Float.toString(ValuePickerUtils.roundFloat(value, 1)) : Integer.toString(Math.round(value));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getPaddingTop() + 2 * mThumbRadiusOnDragging + 2 * mSectionTextSize + getPaddingBottom();
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getPaddingTop() + mThumbRadiusOnDragging;
		float thumbX = xOfValue(mProgress);

		mPaint.setStrokeWidth(mTrackSize);
		mPaint.setColor(mTrackColor);
		canvas.drawLine(thumbX, y, trackRight(), y, mPaint);
		mPaint.setStrokeWidth(mSecondTrackSize);
		mPaint.setColor(mSecondTrackColor);
		canvas.drawLine(trackLeft(), y, thumbX, y, mPaint);

		mPaint.setTextSize(mSectionTextSize);
		float textY = y + mThumbRadiusOnDragging + mSectionTextSize;
		for (int i = 0; i <= mSectionCount; ++i) {
			float value = minValue + i * (maxValue - minValue) / mSectionCount;
			float x = xOfValue(value);
			mPaint.setColor(x <= thumbX ? mSecondTrackColor : mTrackColor);
			canvas.drawCircle(x, y, mSecondTrackSize, mPaint);
			if (mSectionTextPosition == 2 || i == 0 || i == mSectionCount) {
				mPaint.setColor(mSectionTextColor);
				canvas.drawText(label(value), x, textY, mPaint);
			}
		}

		mPaint.setColor(mThumbColor);
		canvas.drawCircle(thumbX, y, isDragging ? mThumbRadiusOnDragging : mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				isDragging = true;
				// the dialog or a scrolling parent must not take the drag
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				// fall through: the thumb jumps to the touched point
			case MotionEvent.ACTION_MOVE:
				mProgress = valueAtX(event.getX());
				if (mListener != null) mListener.onProgressChanged(getProgress(), mProgress, true);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				if (mListener != null) mListener.getProgressOnActionUp(getProgress(), mProgress, true);
				if (isAutoAdjustSectionMark) {
					float section = (maxValue - minValue) / mSectionCount;
					mProgress = clamp(typed(minValue + Math.round((mProgress - minValue) / section) * section));
				}
				if (mListener != null) mListener.getProgressOnFinally(getProgress(), mProgress, true);
				invalidate();
				return true;
		}
		return super.onTouchEvent(event);
	}
}
