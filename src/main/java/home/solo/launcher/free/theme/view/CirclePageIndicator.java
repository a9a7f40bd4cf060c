/*
 * Shows a row or column of circles, one for each page of a bound ViewPager. The constructor reads
 * colours, stroke width, radius, orientation and snap from the XML attributes, falling back to
 * resource defaults; centring comes only from a resource default. setViewPager makes the indicator
 * the pager's page-change listener. The pager callbacks then update the current page, scroll
 * offset and snapped page, trigger a redraw, and pass each event on to the optional listener.
 * Measuring and drawing both read the page count from the adapter and place circle centres three
 * radii apart.
 */
package home.solo.launcher.free.theme.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import home.solo.launcher.free.theme.CandyCrushSaga.R;

/**
 * Draws one circle a page of the bound ViewPager's adapter, the current page filled. Without snap,
 * the filled circle slides with the pager's scroll offset; with snap, it jumps to the selected page.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Radius in pixels; it sets both the circle size and the spacing between circle centres, which
	 * is three radii.
	 */
	private float mRadius;
	private int mOrientation;
	private boolean mCentered;
	private boolean mSnap;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * mCurrentPage plus mPageOffset place the filled circle when snap is off; mSnapPage places it
	 * when snap is on.
	 */
	private int mCurrentPage;
	private int mSnapPage;
	private float mPageOffset;
	/**
	 * Starts at idle, so a selection made before any scroll moves mCurrentPage at once.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		// Every attribute is read from this array before it is recycled at the end of the
		// constructor.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
		mCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation,
				res.getInteger(R.integer.default_circle_indicator_orientation));
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
				res.getColor(R.color.default_circle_indicator_page_color)));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_mStrokeColor,
				res.getColor(R.color.default_circle_indicator_stroke_color)));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_mStrokeWidth,
				res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
				res.getColor(R.color.default_circle_indicator_fill_color)));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_mRadius,
				res.getDimension(R.dimen.default_circle_indicator_radius));
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap,
				res.getBoolean(R.bool.default_circle_indicator_snap));
		// A background attribute replaces the view's background only when it is present.
		Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		a.recycle();
	}

	/**
	 * Returns 0 when no pager is bound or the pager has no adapter, so measuring gives zero length
	 * along the row and drawing draws nothing.
	 */
	private int getPageCount() {
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, 4 pages with a radius of 6 give 4*18 - 6 + 1 = 67 pixels along the row and
		// 13 across it.
		int count = getPageCount();
		// Circles are 2 radii wide with one radius between them.
		int along = count == 0 ? 0 : (int) (count * 3 * mRadius - mRadius + 1);
		int across = (int) (2 * mRadius + 1);
		// resolveSize keeps the wanted size unless the parent's measure spec limits it.
		if (mOrientation == LinearLayout.HORIZONTAL) {
			setMeasuredDimension(
					resolveSize(along + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
					resolveSize(across + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		} else {
			setMeasuredDimension(
					resolveSize(across + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
					resolveSize(along + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
		int size = horizontal ? getWidth() : getHeight();
		int paddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
		int paddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
		float threeRadius = mRadius * 3;
		// Circle centres sit one radius inside the leading padding on the cross axis.
		float across = (horizontal ? getPaddingTop() : getPaddingLeft()) + mRadius;
		float along = paddingBefore + mRadius;
		if (mCentered) {
			// Shifts the row by half the spare room. With a width of 100, no padding, 4 pages and
			// a radius of 6, the circles need 66 pixels, so along = 6 + 17 = 23 and the centres
			// fall at 23, 41, 59 and 77.
			along += (size - paddingBefore - paddingAfter - (count * threeRadius - mRadius)) / 2.0f;
		}
		float strokeWidth = mPaintStroke.getStrokeWidth();
		for (int i = 0; i < count; i++) {
			float at = along + i * threeRadius;
			// Skips the page background when its colour is fully transparent.
			if (mPaintPageFill.getAlpha() > 0) {
				drawCircle(canvas, horizontal, at, across, mRadius, mPaintPageFill);
			}
			if (strokeWidth > 0) {
				// The stroke is centred on the circle's edge, so pulling the radius in by half the
				// stroke width keeps the outline inside mRadius.
				drawCircle(canvas, horizontal, at, across, mRadius - strokeWidth / 2, mPaintStroke);
			}
		}
		// Without snap, page 1 with an offset of 0.5 gives 1.5, so the filled circle is drawn
		// halfway between the second and third circles.
		float page = mSnap ? mSnapPage : mCurrentPage + mPageOffset;
		drawCircle(canvas, horizontal, along + page * threeRadius, across, mRadius, mPaintFill);
	}

	/**
	 * Swaps x and y for a vertical layout, so callers always pass a position along the row and a
	 * position across it.
	 */
	private static void drawCircle(Canvas canvas, boolean horizontal, float along, float across,
			float radius, Paint paint) {
		if (horizontal) {
			canvas.drawCircle(along, across, radius, paint);
		} else {
			canvas.drawCircle(across, along, radius, paint);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing, so its listener is not reset.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// Clears the old pager's single listener slot so that pager stops driving this
			// indicator.
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		// view must not be null here. This replaces any listener already set on the pager, so
		// other code should listen through setOnPageChangeListener on the indicator instead.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs a pager bound first. mCurrentPage is set directly so the redraw shows the item
		// even before the pager reports any callbacks.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// The page count is read again from the adapter on the next draw.
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Keeps the latest position and offset for non-snap drawing, then forwards the event.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mSnapPage = position;
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			// During a drag or settle, mCurrentPage is left to onPageScrolled so the sliding
			// circle does not jump to the newly selected page.
			mCurrentPage = position;
		}
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Only recorded here; onPageSelected reads it.
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
