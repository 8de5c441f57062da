package com.ellanex.sae.dockme.components.ValidableTextView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ellanex.sae.dockme.R;

public class ValidableTextView extends EditText implements IValidable {
    private static String TAG = ValidableTextView.class.getCanonicalName();

    private static final int[] STATE_VALID = {R.attr.state_valid };
    private static final int[] STATE_NORMAL = {R.attr.state_normal };

    private IValidator mValidator;

    private boolean mMandatory;

    private ValidState mState;

    private IValidableTextViewDelegate mDelegate;

    @Override
    public boolean isValid() {
        // Normal counts as valid, so an empty mandatory field passes this check.
        return (mState != ValidState.Invalid);
    }

    public void setDelegate(IValidableTextViewDelegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * @param mandatory
     * This method sets the field as mandatory and
     * re-runs the validation.
     */
    @Override
    public void isMandatory(boolean mandatory) {
        this.mMandatory = mandatory;
        validate();
    }

    /**
     * Default constructor
     */
    public ValidableTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor to be used automatically
     * when using this view in XML.
     */
    public ValidableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ValidableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ValidableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The main initializer responsible to
     * set the defaults and initiate the view.
     */
    private void init() {
        mValidator = new DefaultValidator();
        // The first run uses the default validator while mandatory is still false, so the state
        // starts as Valid.
        validate();
    }

    /**
     * Sets the validator which handles the
     * validation logic.
     *
     * @param validator
     */
    public void setValidator(IValidator validator) {
        // Validation is not re-run here; the new validator applies from the next text change or
        // validate call.
        mValidator = validator;
    }

    /**
     * Validation engine responsible to change the
     * validation state based on the mandatory flag
     * and the current validator.
     * Note this method can be overridden and called
     * with <b>super</b> keyword to enable
     * customization.
     */
    @Override
    public void validate() {
        // An empty mandatory field is shown as Normal rather than Invalid, so it stays neutral
        // until text is entered.
        if (mMandatory && getText().toString().isEmpty()) {
            mState = ValidState.Normal;

            // This makes onCreateDrawableState pick up the new state for the background selector.
            refreshDrawableState();

            return;
        }

        // With a null validator the previous state is kept unchanged.
        if (mValidator != null) {
            mState = mValidator.onValidate(getText().toString()) ? ValidState.Valid : ValidState.Invalid;
        }
        refreshDrawableState();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // The delegate's begin-editing callback fires only when focus is lost.
        if (!focused) {
            if (mDelegate != null) {
                mDelegate.textViewDidBeginEditing(this);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // The old state is captured before validate so the delegate sees the transition. The
        // callback fires on every text change, even when the state is unchanged.
        ValidState oldState = mState;
        validate();

        if (mDelegate != null) {
            mDelegate.textViewDidChangeState(this, oldState, mState);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (mState == ValidState.Valid) {
            // One extra slot is reserved because mergeDrawableStates needs room for the custom
            // state attribute.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

            mergeDrawableStates(drawableState, STATE_VALID);

            return drawableState;
        } else if (mState == ValidState.Normal) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

            mergeDrawableStates(drawableState, STATE_NORMAL);

            return drawableState;
        }

        // Invalid and an unset state add no custom state attribute.
        return super.onCreateDrawableState(extraSpace);
    }
}
