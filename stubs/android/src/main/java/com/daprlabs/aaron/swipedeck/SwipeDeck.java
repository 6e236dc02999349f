// Stand-in for SwipeDeck (not served here): a small working replacement. It shows the adapter's cards stacked (the top
// card is the next position not yet swiped), swipes the top card left or right by a horizontal drag or fling or by a
// call, reports it through the callback with the card's item id, then shows the next card. Cards leave at once,
// without an animation.
package com.daprlabs.aaron.swipedeck;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class SwipeDeck extends FrameLayout {

    /** How many cards are stacked at a time. */
    private static final int STACKED_CARDS = 3;
    /** A release faster than this (dp per second) swipes the card however far it was dragged. */
    private static final int FLING_DP_PER_SECOND = 1000;

    private Adapter mAdapter;
    private SwipeDeckCallback mCallback;
    private int mTopPosition;
    private View mTopCard;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCards();
        }

        @Override
        public void onInvalidated() {
            showCards();
        }
    };

    private final int mTouchSlop;
    private final float mFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public SwipeDeck(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeDeck(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFlingVelocity = FLING_DP_PER_SECOND * context.getResources().getDisplayMetrics().density;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mTopPosition = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        showCards();
    }

    public void setCallback(SwipeDeckCallback callback) {
        mCallback = callback;
    }

    /**
     * The duration is not used: the card leaves at once.
     */
    public void swipeTopCardLeft(int duration) {
        swipeTopCard(false);
    }

    /**
     * The duration is not used: the card leaves at once.
     */
    public void swipeTopCardRight(int duration) {
        swipeTopCard(true);
    }

    private void swipeTopCard(boolean right) {
        if (mTopCard == null) {
            return;
        }
        long itemId = mAdapter.getItemId(mTopPosition);
        mTopPosition++;
        showCards();
        if (mCallback != null) {
            if (right) {
                mCallback.cardSwipedRight(itemId);
            } else {
                mCallback.cardSwipedLeft(itemId);
            }
        }
    }

    /**
     * Rebuilds the stack from the top position; the top card is the last child, so it is drawn above the others.
     */
    private void showCards() {
        removeAllViews();
        mTopCard = null;
        mDragging = false;
        if (mAdapter == null) {
            return;
        }
        int end = Math.min(mAdapter.getCount(), mTopPosition + STACKED_CARDS);
        for (int position = end - 1; position >= mTopPosition; position--) {
            View card = mAdapter.getView(position, null, this);
            addView(card);
            mTopCard = card;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && canDrag()) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return mDragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return canDrag();
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!mDragging && Math.abs(event.getX() - mDownX) > mTouchSlop && canDrag()) {
                    mDragging = true;
                }
                if (mDragging) {
                    mTopCard.setTranslationX(event.getX() - mDownX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(event);
                endDrag(event.getX() - mDownX);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag(0);
                return true;
            default:
                return true;
        }
    }

    private boolean canDrag() {
        return mTopCard != null && (mCallback == null || mCallback.isDragEnabled(mAdapter.getItemId(mTopPosition)));
    }

    private void startGesture(MotionEvent event) {
        mDownX = event.getX();
        mDownY = event.getY();
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
    }

    private void trackVelocity(MotionEvent event) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }
    }

    /**
     * Swipes the card when it was dragged past a third of the deck's width or flung that way; otherwise puts it back.
     */
    private void endDrag(float dx) {
        float velocityX = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            velocityX = mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (!mDragging) {
            return;
        }
        mDragging = false;
        boolean far = Math.abs(dx) > getWidth() / 3f;
        boolean flung = Math.abs(velocityX) > mFlingVelocity && Math.signum(velocityX) == Math.signum(dx);
        if (dx != 0 && (far || flung)) {
            swipeTopCard(dx > 0);
        } else if (mTopCard != null) {
            mTopCard.setTranslationX(0);
        }
    }

    public interface SwipeDeckCallback {

        void cardSwipedLeft(long stableId);

        void cardSwipedRight(long stableId);

        boolean isDragEnabled(long itemId);
    }
}
