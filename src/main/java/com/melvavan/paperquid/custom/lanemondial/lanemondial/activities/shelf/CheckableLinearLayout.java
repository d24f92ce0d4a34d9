/*
 * Makes a LinearLayout act as a Checkable by passing setChecked, isChecked and toggle on to one
 * Checkable inside it. That target is either handed in through setCheckable or found by id on the
 * first Checkable call, and it is then cached for every later call. The id starts as
 * DEFAULT_CHECKABLE_ID and can be replaced with setCheckableId, which only has an effect before
 * that first lookup.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

/**
 * Checkable LinearLayout must have a Checkable child view.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public static final int DEFAULT_CHECKABLE_ID = R.id.checkable;

    /**
     * Cached target of every Checkable call; once it is non-null it is used as is and no id lookup
     * happens again.
     */
    private Checkable mCheckable;
    private int checkableId;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeCheckable(context);
    }

    public CheckableLinearLayout(Context context) {
        super(context);
        initializeCheckable(context);
    }

    /**
     * Initialize the checkable id with the default one
     * 
     * @param context
     *            Context
     */
    protected void initializeCheckable(Context context) {
        // Both constructors call this, so the default id is in place before any Checkable method
        // can run.
        checkableId = DEFAULT_CHECKABLE_ID;
    }

    /**
     * Set checkable id
     * 
     * @param id
     *            Id
     */
    public void setCheckableId(int id) {
        this.checkableId = id;
    }

    /**
     * Set the checkable directly
     * 
     * @param checkable
     *            The Checkable instance
     */
    public void setCheckable(Checkable checkable) {
        // A Checkable set here skips the id lookup entirely, whatever checkableId holds.
        mCheckable = checkable;
    }

    /**
     * Assure we are bound to a Checkable
     * 
     * @throws RuntimeException
     *             Throws if there is no Checkable in the layout
     */
    protected void assureCheckable() {
        // The lookup runs only while nothing is cached, so calling setCheckableId after the first
        // bind does not rebind.
        if (mCheckable == null) {
            View underlyingCheckable = findViewById(checkableId);
            // instanceof is false for a null result too, so both a missing view and a view that is
            // not Checkable reach the error branch.
            boolean assured = (underlyingCheckable instanceof Checkable);
            if (assured) {
                mCheckable = (Checkable) underlyingCheckable;
            } else {
                String hintString = null;
                switch (checkableId) {
                case DEFAULT_CHECKABLE_ID:
                    hintString = "attribute is '" + R.class.getName() + ".id.check'";
                    break;
                default:
                    hintString = "is custom '" + checkableId + "'";
                    break;
                }

                // A null view gets the "must have" message; any other view with that id gets the
                // "not a Checkable" message below.
                if (underlyingCheckable == null) {
                    throw new RuntimeException("Your content must have a Checkable widget whose id " + hintString);
                }

                throw new RuntimeException("Content has view with id " + hintString
                        + " that is not a Checkable class");
            }
        }
    }

    /**
     * @see android.widget.Checkable#setChecked(boolean)
     **/
    @Override
    public void setChecked(boolean checked) {
        // Each Checkable method binds first, so the layout must hold the target by the first time
        // the check state is read or set, or a RuntimeException is thrown.
        assureCheckable();
        mCheckable.setChecked(checked);
    }

    /**
     * @see android.widget.Checkable#isChecked()
     **/
    @Override
    public boolean isChecked() {
        assureCheckable();
        return mCheckable.isChecked();
    }

    /**
     * @see android.widget.Checkable#toggle()
     **/
    @Override
    public void toggle() {
        assureCheckable();
        mCheckable.toggle();
    }
}
