/*
 * Draws the letters A to Z in equal vertical slots and turns a touch or drag at some height into
 * the letter of that slot. The touch then reaches the RecyclerView given to attach: scrollToLetter
 * reads the customers of its current adapter and scrolls to the row that matches. Until attach has
 * been called, touches are still consumed but nothing scrolls.
 */
package com.pelmebex.badgermap.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.AccountListAdapter;
import com.pelmebex.badgermap.adapter.AccountListSearchCustomerAdapter;
import com.pelmebex.badgermap.domain.BadgerCustomer;

import java.util.List;

/**
 * The A–Z index beside the account list. Touching or dragging over a letter scrolls the attached
 * list to the first account whose name starts with that letter, or with the next letter that has
 * accounts. The letters are those the adapters show as section headers: the first letter of the
 * last name in AccountListAdapter, of the name in AccountListSearchCustomerAdapter.
 */
public class IndexLayoutManager extends View {

    /**
     * The touch index maps into this string, so its order is the drawn order. A name starting with
     * a digit sorts below 'A', so it can never be a target.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;

    public IndexLayoutManager(Context context) {
        this(context, null);
    }

    public IndexLayoutManager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexLayoutManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        paint.setTextAlign(Paint.Align.CENTER);
        // 11sp scales with both the screen density and the user's font size.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    /**
     * Called again whenever the list gets a new adapter.
     */
    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Twice the text size leaves room for one centred letter. For example, 22px text gives a
        // width of 44 plus the padding.
        int width = (int) (paint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float letterHeight = getLetterHeight();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < LETTERS.length(); i++) {
            // The baseline sits half a text size below the slot's middle, which roughly centres a
            // capital letter in its slot.
            float y = getPaddingTop() + letterHeight * i + (letterHeight + paint.getTextSize()) / 2f;
            canvas.drawText(String.valueOf(LETTERS.charAt(i)), x, y, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // With a height of 520 and no padding, each slot is 20px, so y = 45 gives index 2,
                // which is 'C'. The clamp below keeps a drag past either end on 'A' or 'Z'.
                int index = (int) ((event.getY() - getPaddingTop()) / getLetterHeight());
                index = Math.max(0, Math.min(LETTERS.length() - 1, index));
                scrollToLetter(LETTERS.charAt(index));
                // Consuming ACTION_DOWN is what lets the later ACTION_MOVE events arrive.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float getLetterHeight() {
        // The floor of 1 avoids dividing by zero before layout, when the height is still 0.
        return Math.max(1f, (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length());
    }

    /**
     * Scrolls to the first row of this letter, or of the nearest later letter with rows.
     */
    private void scrollToLetter(char letter) {
        if (recyclerView == null) {
            return;
        }
        List<BadgerCustomer> customers;
        boolean byLastName;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof AccountListAdapter) {
            customers = ((AccountListAdapter) adapter).customers;
            byLastName = true;
        } else if (adapter instanceof AccountListSearchCustomerAdapter) {
            customers = ((AccountListSearchCustomerAdapter) adapter).customers;
            byLastName = false;
        } else {
            return;
        }
        // The loop picks the smallest first letter that is not below the requested one, and takes
        // its first index because the comparison is strict. For 'C' with "Adams", "Dunn", "Baker",
        // "Doe", the target is index 1.
        int target = -1;
        char targetLetter = Character.MAX_VALUE;
        for (int i = 0; i < customers.size(); i++) {
            String name = byLastName ? customers.get(i).getLast_name() : customers.get(i).name;
            if (name == null || name.isEmpty()) {
                continue;
            }
            char first = Character.toUpperCase(name.charAt(0));
            if (first >= letter && first < targetLetter) {
                targetLetter = first;
                target = i;
            }
        }
        // When no name starts at or after the letter, the list stays where it is.
        if (target < 0) {
            return;
        }
        // An offset of 0 puts the row at the top of the list. scrollToPosition only makes the row
        // visible somewhere on screen.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(target, 0);
        } else {
            recyclerView.scrollToPosition(target);
        }
    }
}
