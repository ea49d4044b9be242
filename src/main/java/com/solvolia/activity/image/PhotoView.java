package com.solvolia.activity.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.share.ShareListDialog;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.entity.FileBean;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.Pic_Menu;

/**
 * Full-screen picture of the image pager. The picture is fitted to the view; it zooms with two
 * fingers or a double tap and can be dragged while zoomed. At the left or right edge of a zoomed
 * picture, and whenever it is not zoomed, a horizontal swipe goes to the pager. A single tap shows
 * or hides the activity's title and button bars.
 */
public class PhotoView extends ImageView {

	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;
	private static final int ZOOM_DURATION = 200;

	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private static Activity mactivity;
	private Activity activity;

	/** Fits the drawable into the view. */
	private Matrix mBaseMatrix;
	/** The user's zoom and drag on top of the fit. */
	private Matrix mSuppMatrix;
	private Matrix mDrawMatrix;
	private RectF mDisplayRect;
	private float[] mMatrixValues;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private int mTouchSlop;
	private float mLastTouchX;
	private float mLastTouchY;
	private boolean mIsDragging;
	private int mScrollEdge = EDGE_BOTH;
	/** False while the ImageView constructor runs, before the matrices exist. */
	private boolean mReady = false;

	public PhotoView(Context context) {
		super(context);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mDrawMatrix = new Matrix();
		mDisplayRect = new RectF();
		mMatrixValues = new float[9];
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float scaleFactor = detector.getScaleFactor();
				if (getDrawable() != null
						&& ((scale < MAX_SCALE && scaleFactor > 1f) || (scale > MIN_SCALE && scaleFactor < 1f))) {
					// Keep the result inside MIN_SCALE..MAX_SCALE.
					if (scale * scaleFactor > MAX_SCALE)
						scaleFactor = MAX_SCALE / scale;
					if (scale * scaleFactor < MIN_SCALE)
						scaleFactor = MIN_SCALE / scale;
					mSuppMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
					checkAndDisplayMatrix();
				}
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getDrawable() == null)
					return false;
				float scale = getScale();
				float target = scale < MID_SCALE ? MID_SCALE : MIN_SCALE;
				post(new AnimatedZoomRunnable(scale, target, e.getX(), e.getY()));
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				toggleBars();
				return true;
			}
		});
		mReady = true;
		updateBaseMatrix(getDrawable());
	}

	public void setActivity(final Activity activity) {
		this.activity = activity;
		// The viewer's "下载" picks a local folder (request 20, as Pic_Menu's down_pic does); the
		// viewer's onActivityResult then saves the picture there.
		View down = activity.findViewById(R.id.downpic);
		if (down != null) {
			down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivityForResult(new Intent(activity, DirectoryListViewActivity.class), 20);
				}
			});
		}
		// "删除" runs Pic_Menu's delete and "分享" opens the share chooser, both for the picture shown
		// (HandlerUtil.position in the pager's list).
		final SharedPreferences user = activity.getSharedPreferences("ndsuserInfo", 0);
		activity.findViewById(R.id.delpic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Pic_Menu().itemSelected(activity, activity, R.id.del_pic, HandlerUtil.fid, HandlerUtil.filename,
						user.getString("userId", ""), user.getString("usr_token", ""), HandlerUtil.position);
			}
		});
		activity.findViewById(R.id.sharepic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileBean shown = ((MyApp) activity.getApplicationContext()).getPicList().get(HandlerUtil.position);
				new ShareListDialog(activity, (AbstractAsyncActivity) activity, shown.getF_id(), user.getString("userId", ""),
						user.getString("usr_token", ""), shown.getF_name(), Integer.parseInt(shown.getF_size()),
						shown.getThumbnailM_name());
			}
		});
	}

	public static void setMactivity(Activity activity) {
		mactivity = activity;
	}

	/**
	 * Shows or hides the title and button bars of the pager activity.
	 */
	private void toggleBars() {
		Activity a = activity != null ? activity : mactivity;
		if (a == null)
			return;
		View title = a.findViewById(R.id.title);
		View button = a.findViewById(R.id.button);
		int visibility = View.VISIBLE;
		if (title != null && title.getVisibility() == View.VISIBLE)
			visibility = View.GONE;
		if (title != null)
			title.setVisibility(visibility);
		if (button != null)
			button.setVisibility(visibility);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mReady)
			updateBaseMatrix(drawable);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (mReady)
			updateBaseMatrix(getDrawable());
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mReady)
			updateBaseMatrix(getDrawable());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed && mReady)
			updateBaseMatrix(getDrawable());
	}

	/** Width the picture is fitted into. */
	protected int getViewWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	/** Height the picture is fitted into. */
	protected int getViewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Fits the drawable centred into the view and drops any zoom.
	 */
	private void updateBaseMatrix(Drawable d) {
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		int viewWidth = getViewWidth();
		int viewHeight = getViewHeight();
		if (d != null && viewWidth > 0 && viewHeight > 0) {
			int drawableWidth = d.getIntrinsicWidth();
			int drawableHeight = d.getIntrinsicHeight();
			if (drawableWidth > 0 && drawableHeight > 0) {
				RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
				RectF dst = new RectF(0, 0, viewWidth, viewHeight);
				mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			}
		}
		checkAndDisplayMatrix();
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/** Current zoom on top of the fit; 1 when not zoomed. */
	private float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	private void checkAndDisplayMatrix() {
		checkMatrixBounds();
		setImageMatrix(getDrawMatrix());
	}

	/**
	 * Keeps the picture on screen: centred along a side where it is smaller than the view, edge
	 * to edge along a side where it is larger.
	 */
	private void checkMatrixBounds() {
		Drawable d = getDrawable();
		if (d == null) {
			mScrollEdge = EDGE_BOTH;
			return;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		final float height = mDisplayRect.height(), width = mDisplayRect.width();
		final int viewHeight = getViewHeight(), viewWidth = getViewWidth();
		float deltaX = 0, deltaY = 0;
		if (height <= viewHeight) {
			deltaY = (viewHeight - height) / 2 - mDisplayRect.top;
		} else if (mDisplayRect.top > 0) {
			deltaY = -mDisplayRect.top;
		} else if (mDisplayRect.bottom < viewHeight) {
			deltaY = viewHeight - mDisplayRect.bottom;
		}
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - mDisplayRect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (mDisplayRect.left >= 0) {
			deltaX = -mDisplayRect.left;
			mScrollEdge = EDGE_LEFT;
		} else if (mDisplayRect.right <= viewWidth) {
			deltaX = viewWidth - mDisplayRect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	private void allowParentIntercept(boolean allow) {
		ViewParent parent = getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(!allow);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getDrawable() == null)
			return super.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		mScaleDetector.onTouchEvent(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchX = ev.getX();
			mLastTouchY = ev.getY();
			mIsDragging = false;
			// A zoomed picture takes the drag first; the pager gets it back at the edges.
			allowParentIntercept(getScale() <= MIN_SCALE);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			allowParentIntercept(false);
			break;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX(), y = ev.getY();
			float dx = x - mLastTouchX, dy = y - mLastTouchY;
			if (!mIsDragging) {
				mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
			}
			if (mIsDragging && !mScaleDetector.isInProgress() && ev.getPointerCount() == 1) {
				mSuppMatrix.postTranslate(dx, dy);
				checkAndDisplayMatrix();
				if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
						|| (mScrollEdge == EDGE_RIGHT && dx <= -1f)) {
					allowParentIntercept(true);
				}
			}
			if (mIsDragging) {
				mLastTouchX = x;
				mLastTouchY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The remaining finger continues the drag from where it is.
			int index = ev.getActionIndex() == 0 ? 1 : 0;
			mLastTouchX = ev.getX(index);
			mLastTouchY = ev.getY(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			break;
		}
		return true;
	}

	/**
	 * Zooms from one scale to another around a focus point, one step per animation frame.
	 */
	private class AnimatedZoomRunnable implements Runnable {
		private final float mFocalX, mFocalY;
		private final long mStartTime;
		private final float mZoomStart, mZoomEnd;

		public AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
			mFocalX = focalX;
			mFocalY = focalY;
			mStartTime = System.currentTimeMillis();
			mZoomStart = currentZoom;
			mZoomEnd = targetZoom;
		}

		@Override
		public void run() {
			float t = Math.min(1f, (System.currentTimeMillis() - mStartTime) / (float) ZOOM_DURATION);
			float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
			float deltaScale = scale / getScale();
			mSuppMatrix.postScale(deltaScale, deltaScale, mFocalX, mFocalY);
			checkAndDisplayMatrix();
			if (t < 1f) {
				Compat.postOnAnimation(PhotoView.this, this);
			}
		}
	}

}
