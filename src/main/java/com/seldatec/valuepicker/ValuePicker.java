/*
 * Builds a numeric picker. The top row holds minus and plus image buttons around a label that can
 * swap to an edit field, and a ValueSeekBar sits below. The seek bar's progress holds the value.
 * Taps, long presses, drags and typed text each work out a new value, move the bar (animated
 * through one shared ValueAnimator when animateChanges is set) and rewrite the label as the number
 * plus the suffix. A TextWatcher keeps typed text and the bar in step; it is detached while the
 * field is filled from the bar. Limits, integer or float mode and track and section styling go
 * straight into seek bar fields, each followed by validateParameterChange. Only the value and the
 * animation flag are kept in saved instance state.
 */
package com.seldatec.valuepicker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.seldatec.R;

/**
 * All children are created in the constructor; attrs only reaches the LinearLayout constructor, so
 * no custom XML attributes are read here.
 */
public class ValuePicker extends LinearLayout {

	    /**
	     * Appended after a space each time assignValueTextFromValue runs, so a new suffix appears
	     * only with the next value update. Until then the label shows this string alone, empty by
	     * default.
	     */
	    public String mSuffixStr = "";

	    /**
	     * Base size in sp for the label. The edit field uses 95% of it, truncated to an int (12 *
	     * 0.95 = 11.4, giving 11 sp).
	     */
	    private int mTextSize = 20;

	    /**
	     * Length in milliseconds of each animated move started by animateSeekBar.
	     */
	    private final static int ANIMATION_DEFAULT_DURATION = 300;

	    /**
	     * Created on the first animated change and reused afterwards. A running animation is
	     * cancelled before the next one starts, so one animation at a time drives the bar.
	     */
	    private ValueAnimator seekBarAnimator;

	    /**
	     * Hidden except while the user types. It shares the centre frame with mValueText, and
	     * every swap hides one of the two and shows the other.
	     */
	    private ValueEditText mEditText;

	    private TextView mValueText;

	    /**
	     * Holds the value (mProgress), the limits and the float or integer mode; the rest of this
	     * class reads them from here.
	     */
	    private ValueSeekBar mSeekBar;

	    /**
	     * Kept in a field so assignEditTextFromSeekBar can detach it and attach it again.
	     */
	    private TextWatcher mTextWatcher;

	    /**
	     * When false, animateSeekBar sets the end value at once. It is set true in the constructor
	     * and otherwise only changes when saved state is restored.
	     */
	    private boolean animateChanges;

	    /**
	     * Chains to the three-argument constructor, where all building happens.
	     */
	    public ValuePicker(Context context) {
	        this(context, null);
	    }

	    public ValuePicker(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	    }

	    public ValuePicker(Context context, AttributeSet attrs, int defStyleAttr) {
	        super(context, attrs, defStyleAttr);
	        // The stored size is in sp, as setTextSize takes it further down.
	        mTextSize = 12;

	        /*
	         * Main Layout:
	         *  _____________________________________
	         * | ___________________________________ |
	         * || - |  | ****  value  suffix | |  +  || <- First row (defined below)
	         * |_____________________________________|
	         * | ___________________________________ |
	         * || |||||||||||||||||||||||||||||||||| || <- Second row (ValueSeekBar)
	         * |_____________________________________|
	         */
	        // The id lets a recreated dialog hand the saved value back to the picker.
	        setId(R.id.value_picker);
	        setOrientation(LinearLayout.VERTICAL);
	        // These are raw pixel values, not dp, so the spacing looks different on screens of
	        // different densities.
	        setPadding(20, 20, 20, 60);

	        /*
	         * First row: Linear layout horizontal |__-__| |space| |____value_suffix____| |space| |__+__|
	         *            weights:                    1       2              10              2       1
	         */
	        LinearLayout firstRowLayout = new LinearLayout(context);
	        LayoutParams llparam_rowLayout =
	                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        firstRowLayout.setOrientation(LinearLayout.HORIZONTAL);
	        firstRowLayout.setPadding(20, 30, 20, 35);
	        // Children have zero width and share the width by weight. Of an 800 px inner width,
	        // the value frame gets 10/16 = 500 px, each space 100 px and each sign 50 px.
	        firstRowLayout.setWeightSum(16f); // sum of weights of all childs
	        addView(firstRowLayout, llparam_rowLayout);

	        /*
	         * - sign view
	         */
	        ImageView negSignView = new ImageView(context);
	        LinearLayout.LayoutParams param_sign = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
	        // From API 21 the getDrawable overload that takes a theme is used, with the
	        // application context's theme; older releases only have the overload without a theme.
	        if (Build.VERSION.SDK_INT >= 21) {
	            negSignView.setImageDrawable(getResources().getDrawable(R.drawable.sign_minus,
	                    context.getApplicationContext().getTheme()));
	        } else {
	            negSignView.setImageDrawable(getResources().getDrawable(R.drawable.sign_minus));
	        }
	        negSignView.setScaleType(ImageView.ScaleType.FIT_CENTER); // Default is FIT_CENTER
	        negSignView.setAdjustViewBounds(true); // adjust the view's bounds to maintain aspect ratio! keeps aspect ratio
	                                               // of scaled image.
	        firstRowLayout.addView(negSignView, param_sign);
	        /*
	         * Layout for **** value suffix
	         */
	        firstRowLayout.addView(new Space(context), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2f));

	        // Centres the edit field and the label, of which only one is visible at a time, in the
	        // widest slot of the row.
	        LinearLayout valueFrameLayout = new LinearLayout(context);
	        valueFrameLayout.setOrientation(LinearLayout.HORIZONTAL);
	        valueFrameLayout.setGravity(Gravity.CENTER);
	        firstRowLayout.addView(valueFrameLayout,
	                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 10f));

	        firstRowLayout.addView(new Space(context), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2f));

	        /*
	         * + sign view
	         */
	        ImageView posSignView = new ImageView(context);
	        LinearLayout.LayoutParams param_plus = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
	        if (Build.VERSION.SDK_INT >= 21) {
	            posSignView.setImageDrawable(getResources().getDrawable(R.drawable.sign_plus,
	                    context.getApplicationContext().getTheme()));
	        }
	        else {
	            posSignView.setImageDrawable(getResources().getDrawable(R.drawable.sign_plus));
	        }
	        posSignView.setScaleType(ImageView.ScaleType.FIT_CENTER); // Default is FIT_CENTER
	        posSignView.setAdjustViewBounds(true); // keeps aspect ratio of scaled image
	        firstRowLayout.addView(posSignView, param_plus);

	        /*
	         * Edit text view
	         */
	        mEditText = new ValueEditText(context);
	        LinearLayout.LayoutParams param_editText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
	                LayoutParams.WRAP_CONTENT, 1);
	        mEditText.setGravity(Gravity.CENTER);
	        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (mTextSize * 0.95));
	        mEditText.setText("");
	        // A raw input type only picks the keyboard kind and adds no key listener or filter, so
	        // assignSeekBarFromEditText must cope with any text that arrives.
	        mEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	        mEditText.setBackgroundResource(android.R.color.transparent);
	        valueFrameLayout.addView(mEditText, param_editText);
	        /*
	         * Value text view
	         */
	        mValueText = new TextView(context);
	        LinearLayout.LayoutParams param_textTag = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
	                LayoutParams.WRAP_CONTENT, 1);
	        mValueText.setGravity(Gravity.CENTER);
	        mValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
	        // Shows the suffix alone until a value is first assigned.
	        mValueText.setText(mSuffixStr);
	        valueFrameLayout.addView(mValueText, param_textTag);
	        // The label is shown first; the editor appears only after the label is clicked.
	        mEditText.setVisibility(LinearLayout.GONE);
	        mValueText.setVisibility(LinearLayout.VISIBLE);
	        /*
	         * SeekBar
	         */
	        mSeekBar = new ValueSeekBar(context);
	        LinearLayout.LayoutParams param_seekBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        // The sp size is converted to pixels and then doubled for the seek bar's section
	        // labels.
	        mSeekBar.mSectionTextSize = ValuePickerUtils.sp2px(mTextSize) * 2;
	        addView(mSeekBar, param_seekBar);

	        animateChanges = true;

	        // One step is 0.1 in float mode and 1 in integer mode, clamped at minValue: progress
	        // 0.05 with min 0 gives max(-0.05, 0) = 0. The label jumps to the target at once while
	        // the bar animates, and passing true closes an open editor.
	        negSignView.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                float change;
	                if (mSeekBar.isFloatType) {
	                    change = 0.1f;
	                } else {
	                    change = 1.0f;
	                }
	                float newValue = Math.max(mSeekBar.mProgress - change, mSeekBar.minValue);
	                animateSeekBar(mSeekBar.mProgress, newValue);
	                assignValueTextFromValue(newValue, true);
	            }
	        });

	        // Long press steps ten times as far (1 or 10). Returning true consumes the press, so
	        // the plain click listener does not also fire when the press ends.
	        negSignView.setOnLongClickListener(new OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                float change;
	                if (mSeekBar.isFloatType) {
	                    change = 1f;
	                } else {
	                    change = 10f;
	                }
	                float newValue = Math.max(mSeekBar.mProgress - change, mSeekBar.minValue);
	                animateSeekBar(mSeekBar.mProgress, newValue);
	                assignValueTextFromValue(newValue, true);
	                return true;
	            }
	        });

	        // Mirror of the minus button, clamped at maxValue: integer mode, progress 100 and max
	        // 100 gives min(101, 100) = 100, so the bar stays put.
	        posSignView.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                float change;
	                if (mSeekBar.isFloatType) {
	                    change = 0.1f;
	                } else {
	                    change = 1.0f;
	                }
	                float newValue = Math.min(mSeekBar.mProgress + change, mSeekBar.maxValue);
	                animateSeekBar(mSeekBar.mProgress, newValue);
	                assignValueTextFromValue(newValue, true);
	            }
	        });

	        // Integer mode at 95 with max 100: min(105, 100) = 100.
	        posSignView.setOnLongClickListener(new OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                float change;
	                if (mSeekBar.isFloatType) {
	                    change = 1f;
	                } else {
	                    change = 10f;
	                }
	                float newValue = Math.min(mSeekBar.mProgress + change, mSeekBar.maxValue);
	                animateSeekBar(mSeekBar.mProgress, newValue);
	                assignValueTextFromValue(newValue, true);
	                return true;
	            }
	        });



	        // Changes not flagged as coming from the user are ignored here, so code that moves the
	        // bar sets the label itself. All three callbacks do the same work, so whichever one
	        // arrives last decides the label, and each closes the editor.
	        mSeekBar.setOnProgressChangedListener(new ValueSeekBar.OnProgressChangedListenerAdapter() {
	            @Override
	            public void onProgressChanged(int index, float progress, boolean isFromUser) {
	                if (isFromUser) {
	                    assignValueTextFromValue(progress, true);
	                }
	            }

	            @Override
	            public void getProgressOnActionUp(int index, float progress, boolean isFromUser) {
	                if (isFromUser) {
	                    assignValueTextFromValue(progress, true);
	                }
	            }

	            @Override
	            public void getProgressOnFinally(int index, float progress, boolean isFromUser) {
	                if (isFromUser) {
	                    assignValueTextFromValue(progress, true);
	                }
	            }
	        });

	        // Swaps to the editor and fills it from the bar before the keyboard opens, so the
	        // selectAll in showKeyboard selects the current value.
	        mValueText.setClickable(true);
	        mValueText.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                mValueText.setVisibility(LinearLayout.GONE);
	                mEditText.setVisibility(LinearLayout.VISIBLE);
	                assignEditTextFromSeekBar();
	                showKeyboard();
	            }
	        });

	        // Only afterTextChanged acts: every edit reparses the whole field and moves the bar.
	        mTextWatcher = new TextWatcher() {
	            @Override
	            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	                // Do nothing here.
	            }

	            @Override
	            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	                // Do nothing here.
	            }

	            @Override
	            public void afterTextChanged(Editable editable) {
	                assignSeekBarFromEditText();
	            }
	        };
	        mEditText.addTextChangedListener(mTextWatcher);
	        // Gaining focus does nothing. Losing it only swaps back to the label, because the
	        // watcher has already applied each edit as it was typed.
	        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View view, boolean hasFocus) {
	                if (!(view instanceof EditText) || hasFocus) {
	                    return;
	                }
	                mEditText.setVisibility(LinearLayout.GONE);
	                mValueText.setVisibility(LinearLayout.VISIBLE);
	            }
	        });

	        // Both callbacks close the editor and keep whatever value the watcher last parsed;
	        // only the Done action also hides the keyboard first.
	        mEditText.setKeyboardOutListener(new ValueEditText.OnKeyboardOutListener() {
	            @Override
	            public void onEditTextKeyboardDismissed() {
	                mEditText.setVisibility(LinearLayout.GONE);
	                mValueText.setVisibility(LinearLayout.VISIBLE);
	            }

	            @Override
	            public void onEditTextKeyboardDone() {
	                hideKeyboard();
	                mEditText.setVisibility(LinearLayout.GONE);
	                mValueText.setVisibility(LinearLayout.VISIBLE);
	            }
	        });
	    }

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        super.onLayout(changed, l, t, r, b);
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }

	    /**
	     * Focus is requested before showSoftInput because the input method shows for the focused
	     * view. The text is then selected so typing replaces it. If no input method service is
	     * returned, the editor stays visible without focus.
	     */
	    private void showKeyboard() {
	        InputMethodManager imm = (InputMethodManager) getContext().getApplicationContext()
	                .getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm != null) {
	            mEditText.requestFocus();
	            imm.showSoftInput(mEditText, 0);
	            mEditText.selectAll();
	        }
	    }

	    /**
	     * Uses the edit field's window token to hide the keyboard; called only from the Done
	     * callback.
	     */
	    private void hideKeyboard() {
	        InputMethodManager imm = (InputMethodManager) getContext().getApplicationContext()
	                .getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
	                InputMethodManager.HIDE_NOT_ALWAYS);
	    }

	    /**
	     * Float mode rounds to one decimal with ValuePickerUtils.roundFloat and prints with
	     * Float.toString, so 2 shows as "2.0 kg". Integer mode uses Math.round, which rounds
	     * halves up: 2.5 gives "3 kg" and -2.5 gives "-2 kg". The typing path passes false so the
	     * editor stays open.
	     */
	    private void assignValueTextFromValue(float value, boolean endEditing) {
	        if (mValueText == null || mEditText == null || mSeekBar == null) {
	            return;
	        }
	        if (mSeekBar.isFloatType) {
	        	value = ValuePickerUtils.roundFloat(value, 1);
	            mValueText.setText(Float.toString(value) + ' ' + mSuffixStr);
	        } else {
	        	String s = Integer.toString(Math.round(value)) + ' ' + mSuffixStr;
	            mValueText.setText(s);
	        }
	        if (endEditing) {
	            mEditText.setVisibility(LinearLayout.GONE);
	            mValueText.setVisibility(LinearLayout.VISIBLE);
	        }
	    }

	    private void assignEditTextFromSeekBar() {
	        if (mEditText == null || mSeekBar == null) {
	            return;
	        }
	        // Without detaching, setText would fire afterTextChanged, and the text would be parsed
	        // back into the bar and could move it or rewrite the label.
	        mEditText.removeTextChangedListener(mTextWatcher);
	        mEditText.setText(mSeekBar.isFloatType ?
	                Float.toString(mSeekBar.getProgressFloat()) : Integer.toString(mSeekBar.getProgress()));
	        mEditText.addTextChangedListener(mTextWatcher);
	    }

	    /**
	     * With limits 0..100, the text "150" clamps to 100. The bar animates there while the field
	     * still shows 150, and the label reads 100.
	     */
	    private void assignSeekBarFromEditText() {
	        if (mEditText == null || mSeekBar == null) {
	            return;
	        }

	        String text = mEditText.getText().toString();
	        // Empty text falls through to the minimum, so clearing the field moves the bar to
	        // minValue. Text that fails to parse, such as a lone minus sign, leaves the bar as it is.
	        float value = mSeekBar.minValue;
	        // Float.parseFloat also accepts forms such as "1e2" or surrounding whitespace, so
	        // those move the bar too.
	        if (!text.isEmpty()) {
	            try {
	                value = Float.parseFloat(text);
	            } catch (NumberFormatException e) {
	                return;
	            }

	            // Compared before clamping: retyping the current value returns early without
	            // restarting the animation.
	            if (value == mSeekBar.mProgress) {
	                return;
	            }

	            if (value > mSeekBar.maxValue) {
	                value = mSeekBar.maxValue;
	            }

	            if (value < mSeekBar.minValue) {
	                value = mSeekBar.minValue;
	            }
	        }

	        // Passing false keeps the editor open while the user is still typing.
	        animateSeekBar(mSeekBar.mProgress, value);
	        assignValueTextFromValue(value, false);
	    }

	    /**
	     * Limits go straight onto the bar, and validateParameterChange reconciles its state. The
	     * label is not rewritten here.
	     */
	    public void setLimits(float min, float max) {
	        if (mSeekBar == null) {
	            return;
	        }
	        mSeekBar.minValue = min;
	        mSeekBar.maxValue = max;
	        mSeekBar.validateParameterChange();
	    }

	    /**
	     * Switches both the button step (0.1 or 1) and the label format used by
	     * assignValueTextFromValue.
	     */
	    public void setType(boolean floatType) {
	        if (mSeekBar == null) {
	            return;
	        }
	        mSeekBar.isFloatType = floatType;
	        mSeekBar.validateParameterChange();
	    }

	    /**
	     * Here the section label size is 70% of the sp value, truncated and not converted to
	     * pixels (20 gives 14). The constructor instead used twice the converted size.
	     */
	    public void setTxtSize(int textSize) {
	        mTextSize = textSize;
	        if (mEditText != null) {
	            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (mTextSize * 0.95));
	        }
	        if (mValueText != null) {
	            mValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
	        }
	        if (mSeekBar != null) {
	            mSeekBar.mSectionTextSize = (int)(mTextSize * 0.7);
	        }
	    }

	    /**
	     * Sizes are in dp and converted to pixels. The second track is the track plus 2 dp, the
	     * thumb radius is the second track plus 3 dp, and the dragging radius is twice the second
	     * track: a 2 dp track gives roughly 4, 7 and 8 dp. The thumb takes the second track's
	     * colour.
	     */
	    public void setTrackProperties(int trackSize, int trackColor, int trackSecondColor) {
	        if (mSeekBar == null) {
	            return;
	        }
	        mSeekBar.mTrackSize = ValuePickerUtils.dp2px(trackSize);
	        mSeekBar.mSecondTrackSize = mSeekBar.mTrackSize + ValuePickerUtils.dp2px(2);
	        mSeekBar.mTrackColor = trackColor;
	        mSeekBar.mSecondTrackColor = trackSecondColor;
	        mSeekBar.mThumbRadius = mSeekBar.mSecondTrackSize + ValuePickerUtils.dp2px(3);
	        mSeekBar.mThumbRadiusOnDragging = mSeekBar.mSecondTrackSize * 2;
	        mSeekBar.mThumbColor = mSeekBar.mSecondTrackColor;
	        mSeekBar.validateParameterChange();
	    }

	    /**
	     * The section text size is given in sp and converted to pixels before validation.
	     */
	    public void setSectionProperties(int sectionCount, int sectionTextColor, int sectionTextSize,
	                                     int sectionTextPosition, boolean autoAdjustLabels) {
	        if (mSeekBar == null) {
	            return;
	        }
	        mSeekBar.mSectionCount = sectionCount;
	        mSeekBar.mSectionTextColor = sectionTextColor;
	        mSeekBar.mSectionTextSize = ValuePickerUtils.sp2px(sectionTextSize);
	        mSeekBar.mSectionTextPosition = sectionTextPosition;
	        mSeekBar.isAutoAdjustSectionMark = autoAdjustLabels;
	        mSeekBar.validateParameterChange();
	    }

	    /**
	     * The label is not refreshed; the suffix shows with the next value update.
	     */
	    public void setSuffix(String suffix) {
	        mSuffixStr = suffix;
	    }

	    /**
	     * The value is clamped first: with limits 0..10, setValue(12) gives 10. The bar then jumps
	     * without animation, and the label is set and the editor closed.
	     */
	    public void setValue(float progress) {
	        if (progress < mSeekBar.minValue) {
	    		progress = mSeekBar.minValue;
	    	} else if (progress > mSeekBar.maxValue) {
	    		progress = mSeekBar.maxValue;
	    	}
	        if (mValueText == null || mSeekBar == null) {
	            return;
	        }
	        mSeekBar.setProgress(progress);
	        assignValueTextFromValue(progress, true);
	    }

	    /**
	     * Integer progress read from the bar; -1 is the result when there is no bar.
	     */
	    public int getValue() {
	        if (mSeekBar == null) {
	            return -1;
	        }
	        return mSeekBar.getProgress();
	    }

	    /**
	     * Float progress from the bar; this is what onSaveInstanceState stores.
	     */
	    public float getValueFloat() {
	        if (mSeekBar == null) {
	            return -1;
	        }
	        return mSeekBar.getProgressFloat();
	    }

	    /**
	     * Each frame sets the bar's progress, so a move from 5 to 6 decelerates over 300 ms.
	     * Callers pass the current progress as the start, so a tap in mid-flight restarts from
	     * where the bar is now.
	     */
	    private void animateSeekBar(float startValue, float endValue) {
	        if (!animateChanges) {
	            mSeekBar.setProgress(endValue);
	            return;
	        }
	        if (seekBarAnimator != null && seekBarAnimator.isRunning()) {
	        	seekBarAnimator.cancel();
	        }

	        if (seekBarAnimator == null) {
		        seekBarAnimator = ValueAnimator.ofFloat(startValue, endValue);
		        final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		        seekBarAnimator.setInterpolator(interpolator);
		        seekBarAnimator.setDuration(ANIMATION_DEFAULT_DURATION);
		        seekBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		            @Override
		            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
		                float newValue = (float) updatedAnimation.getAnimatedValue();
		                mSeekBar.setProgress(newValue);
		            }
		        });
	        }
	        else {
	            // Replaces both endpoints on the reused animator; the update listener was added
	            // only once, when the animator was created.
	            seekBarAnimator.setFloatValues(startValue, endValue);
	        }
	        seekBarAnimator.start();
	    }

	    /**
	     * Stores the float value and the animation flag; the focus field is written with its
	     * default.
	     */
	    @Override
	    public Parcelable onSaveInstanceState() {
	        Parcelable superState = super.onSaveInstanceState();
	        SavedState ss = new SavedState(superState);
	        ss.value = getValueFloat();
	        ss.animate = animateChanges;
	        return ss;
	    }

	    /**
	     * The cast expects state produced by onSaveInstanceState. setValue clamps the value again
	     * to the limits in force at restore time and closes the editor.
	     */
	    @Override
	    public void onRestoreInstanceState(Parcelable state) {
	        SavedState ss = (SavedState) state;
	        super.onRestoreInstanceState(ss.getSuperState());

	        animateChanges = ss.animate;
	        setValue(ss.value);
	    }

	    /**
	     * Only this view's own state is saved and restored, not that of its child views, which
	     * have no ids. The value shown is rebuilt from the saved value rather than from saved child
	     * text.
	     */
	    @Override
	    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	        super.dispatchFreezeSelfOnly(container);
	    }

	    @Override
	    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
	        super.dispatchThawSelfOnly(container);
	    }

	    /**
	     * writeToParcel writes a float then two ints, and the Parcel constructor reads them back
	     * in the same order; a change to one must be matched in the other.
	     */
	    private static class SavedState extends BaseSavedState {
	        float value;

	        boolean focus;

	        boolean animate;

	        SavedState(Parcelable superState) {
	            super(superState);
	        }

	        private SavedState(Parcel in) {
	            super(in);
	            value = in.readFloat();
	            focus = (in.readInt() == 1);
	            animate = (in.readInt() == 1);
	        }

	        @Override
	        public void writeToParcel(Parcel out, int flags) {
	            super.writeToParcel(out, flags);
	            out.writeFloat(value);
	            out.writeInt((focus ? 1 : 0));
	            out.writeInt((animate ? 1 : 0));
	        }

	        /**
	         * Parcelable needs this public static CREATOR field to rebuild SavedState from a
	         * parcel.
	         */
	        public static final Parcelable.Creator<SavedState> CREATOR =
	                new Parcelable.Creator<SavedState>() {
	                    public SavedState createFromParcel(Parcel in) {
	                        return new SavedState(in);
	                    }

	                    public SavedState[] newArray(int size) {
	                        return new SavedState[size];
	                    }
	                };
	    }


	}
