/*
 * Lays its children side by side as a horizontal pager and scrolls between them one panel width at
 * a time. onInterceptTouchEvent claims a gesture once the finger moves past the touch slop.
 * onTouchEvent then drags the content, and on release it picks a page from the fling speed and the
 * drag distance. snapToScreen animates through the shared Scroller, which computeScroll advances
 * frame by frame, and it reports page changes to the listener. Every scroll change slides the
 * pageInd image across pageAll by setting its left padding.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

import com.welnolin.android.eyotrip.R;

public class ScrollPanel extends ViewGroup {

	private Scroller mScroller;
	private int mDefaultScreen = 1;
	/**
	 * Index of the page most recently chosen by snapToScreen; it changes as soon as the animation
	 * starts, not when it ends.
	 */
	private int mCurrentScreen;
	/**
	 * Set in onLayout; snapToScreen clamps targets to 0..mTotalScreen-1 with it.
	 */
	private int mTotalScreen;
	/**
	 * Cleared after the first measure pass that can place the indicator, so the initial scroll to
	 * the starting page happens once.
	 */
	private boolean isCreate = true;
	private float mLastMotionX;
	/**
	 * Distance in pixels the pageInd image can travel: pageAll's width minus pageInd's width. Zero
	 * means the images had no width yet.
	 */
	private int pageInd_w = 0;
	private int paddingL = 0;

	private static final int SNAP_VELOCITY = 800;// 加速度阀值

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private ImageView pageInd;
	private ImageView pageAll;

	/**
	 * Set by onInterceptTouchEvent; anything but TOUCH_STATE_REST makes it return true and keep
	 * the gesture.
	 */
	private int mTouchState;
	private int mTouchSlop;

	private int mMaxnumVelocity;// 最大滑动速度
	private VelocityTracker mVelocityTracker;

	private OnScreenChangeListener screenChangeListener = null;

	public ScrollPanel(Context context, int page) {
		super(context);
		mDefaultScreen = page;
		mScroller = new Scroller(context);
		mCurrentScreen = mDefaultScreen;

		// The casts below require the context to be an Activity whose content already holds both
		// indicator images.
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaxnumVelocity = configuration.getScaledMaximumFlingVelocity();

		// 显示当前页的位置
		pageInd = (ImageView) ((Activity) context)
				.findViewById(R.id.s001_pageIndsel);
		pageAll = (ImageView) ((Activity) context)
				.findViewById(R.id.s001_pageIndall);
		setBackgroundResource(R.drawable.bg_bluetile);
	}

	public ScrollPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed left to right at their measured widths, and GONE children take no
		// room. mTotalScreen is the summed width divided by the panel width, so three 480 px
		// children in a 480 px panel give 3.
		int childLeft = 0;
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				final int childWidth = childView.getMeasuredWidth();
				childView.layout(childLeft, 0, childLeft + childWidth,
						childView.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// 总屏数
		mTotalScreen = childLeft / getWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child is measured with the panel's own specs, so each one normally spans exactly
		// one page.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int count = getChildCount();
		setMeasuredDimension(width, height);
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		// 索引图可移动的宽度（仅计算一次）
		if (pageInd_w == 0) {
			// Recomputed on each pass while it is still 0, because the images may not have been
			// laid out yet.
			pageInd_w = pageAll.getWidth();
			pageInd_w = pageInd_w - pageInd.getWidth();
		}

		// 仅运行一次的初始化
		if (pageInd_w > 0 && isCreate) {
			isCreate = false;

			// Jumps straight to the starting page with no animation; onScrollChanged then moves
			// the indicator too.
			scrollTo(mCurrentScreen * width, 0);

			// With pageInd_w = 200 and starting page 1 this gives 100, the middle of the travel;
			// page 2 or higher caps at 200.
			paddingL = Math.min((mCurrentScreen * pageInd_w / 2), pageInd_w);
			pageInd.setPadding(paddingL, 0, 0, 0);
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// computeScrollOffset returns true while a snap animation is running. Each frame applies
		// its position and posts another redraw, so the next frame is computed.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Snap to the specify screen.
	 * 
	 * @param whichScreen
	 */
	public void snapToScreen(int whichScreen) {

		// 在0 ~ 总屏数 -1之间
		whichScreen = Math.max(0, Math.min(whichScreen, mTotalScreen - 1));
		// If the panel already rests on the target page, nothing happens, and the listener is not
		// called either.
		if (getScrollX() != (whichScreen * getWidth())) {
			final int delta = whichScreen * getWidth() - getScrollX();
			// The duration is twice the pixel distance in ms, so a 480 px move takes 960 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math
					.abs(delta) * 2);
			int old = mCurrentScreen;
			mCurrentScreen = whichScreen;
			invalidate();
			// The listener fires only when the page index actually changes, not when the panel
			// springs back to the same page.
			if (screenChangeListener != null && old != mCurrentScreen) {
				screenChangeListener.OnScreenChange(mCurrentScreen,old);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * The only time we want to intercept motion events is if we are in the
		 * drag mode. 返回false的话就是交给子布局对事件进行处理
		 */
		final int action = ev.getAction();
		// Once dragging has started, every later MOVE goes to onTouchEvent and no longer reaches
		// the children.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = (int) ev.getX();
			// A DOWN during an unfinished snap counts as scrolling at once, so the user can catch
			// the moving page. mLastMotionX becomes the starting point for onTouchEvent's drag
			// deltas.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_MOVE:// 如果大于，则StateScroll
			int x = (int) ev.getX();
			final int diffX = (int) Math.abs(x - mLastMotionX);
			// Only horizontal movement is checked, so vertical drags stay with the children.
			if (diffX > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		default:
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// 屏数比例
		final int maxScroll = getWidth() * 2;
		// Scrolling two panel widths maps to the full travel. With width 480 and pageInd_w 200, l
		// = 480 gives padding 100; anything past 960 caps at 200.
		paddingL = Math.min(Math.round((float) l * pageInd_w / maxScroll),
				pageInd_w);
		pageInd.setPadding(paddingL, 0, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			// Obtained on the first event of a gesture and recycled on ACTION_UP.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// 第1次检查停止动画
			if (!mScroller.isFinished()) {
				// Stops the running snap animation so the finger takes over the current position.
				mScroller.abortAnimation();
			}
			mLastMotionX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			final int xAbs = (int) event.getX();
			// A finger moving left gives a positive delta, which scrolls the content right toward
			// higher pages.
			final int tempX = (int) (mLastMotionX - xAbs);
			mLastMotionX = xAbs;
			scrollBy(tempX, 0); // 滑动效果
			break;
		case MotionEvent.ACTION_UP:
			VelocityTracker tempVelocityTracker = mVelocityTracker;
			// The units of 1000 make the velocity pixels per second, capped at the system maximum
			// fling speed. A positive X velocity means the finger moved right.
			tempVelocityTracker.computeCurrentVelocity(1000, mMaxnumVelocity);
			int velocityX = (int) tempVelocityTracker.getXVelocity();

			final int screenWidth = getWidth();
			final int nThirdScreenWidth = screenWidth / 3;
			// whichScreen only rounds up after 2/3 of a page and whichTowScreen after 1/3. With
			// width 480 and scrollX 600, both give 1; at scrollX 700, whichScreen gives 1 and
			// whichTowScreen gives 2.
			final int whichScreen = (getScrollX() + (nThirdScreenWidth))
					/ screenWidth;
			final int whichTowScreen = (getScrollX() + screenWidth * 2 / 3)
					/ screenWidth;
			// The fractional page position; scrollX 600 at width 480 gives 1.25.
			final float scrolledPos = (float) getScrollX() / screenWidth;

			// A fast rightward fling goes back a page even after a short drag. From page 1 with
			// scrollX 440 at width 480, scrolledPos is 0.917 and whichScreen is 1, so the target
			// becomes 0.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				// Fling enough to move left
				// 手指轻微滑过
				int nTempCur = mCurrentScreen;
				nTempCur = (scrolledPos < whichScreen) ? nTempCur - 1
						: nTempCur;
				nTempCur = Math.min(whichScreen, nTempCur);
				snapToScreen(nTempCur);
			} else if (velocityX < -SNAP_VELOCITY
					&& mCurrentScreen < mTotalScreen - 1) {
				// Fling enough to move right
				// 手指轻微滑过
				int nTempCur = mCurrentScreen;
				nTempCur = (scrolledPos > whichTowScreen) ? nTempCur + 1
						: nTempCur;
				// Mirrors the left case. From page 1 with scrollX 520, scrolledPos 1.083 exceeds
				// whichTowScreen 1, so the target becomes 2.
				nTempCur = Math.max(whichTowScreen, nTempCur);
				snapToScreen(nTempCur);
			} else {
				// Slow release: dragging more than 1/3 page either way changes page. From page 1
				// at width 480, scrollX 300 snaps to 0, scrollX 400 returns to 1, and scrollX 640
				// goes to 2.
				if (scrolledPos <= mCurrentScreen) {
					snapToScreen(whichScreen);
				} else {
					snapToScreen(whichTowScreen);
				}
			}

			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture springs back to the page that was current before the drag.
			snapToScreen(mCurrentScreen);
			mTouchState = TOUCH_STATE_REST;
			break;
		default:
			break;
		}

		// Returns true for every event so that the rest of the gesture keeps arriving here.
		return true;
	}

	public int currentScreen() {
		return mCurrentScreen;
	}

	public void setOnScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public interface OnScreenChangeListener {
		public void OnScreenChange(int currentScreen, int oldScreen);
	}
}
