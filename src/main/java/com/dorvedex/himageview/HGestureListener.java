/*
 * Turns raw touches on an HImageView into scrolling, pinch zoom, fling and page-change signals.
 * onTouchEvent passes each event first to onTouch, which runs a small NONE/DRAG/ZOOM state
 * machine, and then to a GestureDetector, whose inner listener reports taps. Dragging writes new
 * offsets into the Point returned by the view's GetScrollPosition. Pulling past either horizontal
 * edge by more than MovePageGap arms the view's page flags and tells the listener. Releasing the
 * finger disarms those flags if the image was pulled back, and then passes a fling velocity to
 * SetMove. Events reach the listener only after onSetListener has been called.
 */
package com.dorvedex.himageview;

import android.content.Context;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class HGestureListener {
	Context mContext;
	HImageView mView;
	/**
	 * Holds the last touch position in view coordinates; each drag move measures its delta from
	 * here and then replaces it.
	 */
	Point mPointBefore = new Point();
	/**
	 * Holds the midpoint between the two fingers, taken when the second finger goes down, and
	 * anchors every later SetZoom call.
	 */
	private Point mid = new Point();   
	/**
	 * Holds the finger spacing when the second finger went down; ZOOM is entered only when this is
	 * above 10, so the zoom ratios never divide by a tiny spacing.
	 */
	private float oldDist = 1f;
	
	protected GestureDetector mGestureDetector = null;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Becomes DRAG on the first finger down and ZOOM on a second finger down with enough spacing,
	 * and returns to NONE on any lift or unhandled action.
	 */
	private int mode = NONE;

	/**
	 * Caps computed velocities and is also passed to SetMove.
	 */
	private static final float mMaximumVelocity  = 1000;
	private VelocityTracker mVelocityTracker;

	private IViewEvent mEvent = null;

	public HGestureListener(Context context, HImageView view)
	{
		mContext = context;
		mView = view;

		mGestureDetector = new GestureDetector(context, new ViewGestureListener());
	}

	/*!
	 * \brief 	画像関係のイベント通知で使います。
	 * @param listener イベント通知したいオブジェクトを渡します。
	 * */
	void onSetListener(IViewEvent listener)
	{
		mEvent = listener;
	}

	// ジェスチャーを検出した
	public boolean onTouchEvent(View view, MotionEvent event)
	{
		onTouch(view, event);
		// During a pinch the detector receives no events, so fingers in a pinch do not turn into
		// taps.
		if(mode != ZOOM)
			mGestureDetector.onTouchEvent( event );

		return true;
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		// Masking removes the pointer index, so POINTER_DOWN and POINTER_UP match whichever finger
		// caused them.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		float xPos = event.getX();
		float yPos = event.getY();
		float width = mView.getWidth();
		float height = mView.getHeight();
		Size size = mView.GetLogicalSize();

		Point point = new Point();
		Point pointScroll = mView.GetScrollPosition();


		// The tracker is obtained on the first event of a gesture and recycled when the gesture
		// ends.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch( action )
		{
		// タッチの開始
		case MotionEvent.ACTION_DOWN:
			mPointBefore.x = xPos;
			mPointBefore.y = yPos;
			mode = DRAG;
			break;

		// 指を話した
		case MotionEvent.ACTION_UP:
			// While a page animation runs, a release only ends the gesture: no fling and no change
			// to the flags.
			if(mView.isMovingPageAnimation())
			{
				mode = NONE;
				if (mVelocityTracker != null) {
					// Return a VelocityTracker object back to be re-used by others.
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			}

			if(mode != ZOOM)
			{
				//前の画像に移動させる？
				if(mView.GetMovePrevImageFlag() && pointScroll.x > -HImageView.MovePageGap)
				{
					mView.SetMovePrevImageFlag(false);
					if(mEvent != null)
						mEvent.onCancelMovePrevImage();
				}
				//次の画像に移動させる？
				float xend = pointScroll.x + width; 
				// Gap between the view's right edge and the image's right edge; it is negative
				// past the end, e.g. cx 1000, width 480, scroll x 600 gives -80.
				float tend = size.cx - xend;
				if(mView.GetMoveNextImageFlag() && tend > -HImageView.MovePageGap)
				{
					mView.SetMoveNextImageFlag(false);
					if(mEvent != null)
						mEvent.onCancelMoveNextImage();
				}
				// Velocity is in pixels per 300 ms; SetMove gets it negated, divided by the view
				// size and halved, e.g. 400 on width 800 gives -0.25.
				mVelocityTracker.computeCurrentVelocity(300, mMaximumVelocity);
				float range = 0.5f;
				mView.SetMove(- mVelocityTracker.getXVelocity() / view.getWidth() * range
						, -mVelocityTracker.getYVelocity() / view.getHeight() * range
						, mMaximumVelocity);

			}
			// fall through: the release also ends the gesture

		case MotionEvent.ACTION_POINTER_UP:
			// Reached by fall-through from UP and when a second finger lifts; after this the
			// remaining finger does not drag until a new ACTION_DOWN.
			mode = NONE;
			if (mVelocityTracker != null) {
				// Return a VelocityTracker object back to be re-used by others.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;

		// 移動したとき
		case MotionEvent.ACTION_MOVE:
		{
			if(mView.isMovingPageAnimation())
				break;
			if(mode == DRAG)
			{
				// The delta is the previous position minus the current one, so moving the finger
				// left from 300 to 280 scrolls right by 20.
				point.x = -xPos + mPointBefore.x;
				point.y = -yPos + mPointBefore.y;
				
				//行き過ぎの場合の調整が必要
				float tx = pointScroll.x + point.x;
				// Every branch assigns tx, so horizontal scroll is never clamped; overscroll past
				// either edge is what arms the page flags below.
				if(tx < 0)
				{
					pointScroll.x = tx;
				}else{
					float txend = pointScroll.x + width + point.x; 
					if(txend > size.cx)
					{
						pointScroll.x = tx;
					}else{
						pointScroll.x = tx;
					}
				}
				//前の画像に移動させる？
				if(mView.GetMovePrevImageFlag() == false
						&& pointScroll.x < -HImageView.MovePageGap)
				{
					// The flag is set only on the false-to-true crossing, so the listener hears
					// once per pull.
					mView.SetMovePrevImageFlag(true);
					if(mEvent != null && mView.GetMovePrevImageFlag())
						mEvent.onReadyMovePrevImage();
				}
				//次の画像に移動させる？
				float xend = pointScroll.x + width; 
				float tend = size.cx - xend;
				if(mView.GetMoveNextImageFlag() == false
						&& tend < -HImageView.MovePageGap)
				{
					mView.SetMoveNextImageFlag(true);
					if(mEvent != null && mView.GetMoveNextImageFlag())
						mEvent.onReadyMoveNextImage();
				}

				// Vertical scroll is clamped; an image shorter than the view is centred, e.g. view
				// 800, image 600 gives scroll y -100.
				float ty = pointScroll.y + point.y;
				if(ty < 0)
				{
					//上端を越えた場合はホールドさせる
					if(mView.GetLogicalSize().cy < mView.getHeight())
						pointScroll.y = -(mView.getHeight() - mView.GetLogicalSize().cy) / 2f;
					else
						pointScroll.y = 0;
				}else{
					float tyend = pointScroll.y + height + point.y; 
					if(tyend > size.cy)
					{
						//下端を越えた場合はホールドさせる
						if(mView.GetLogicalSize().cy < mView.getHeight())
							pointScroll.y =-(mView.getHeight() - mView.GetLogicalSize().cy) / 2f;
						else
							pointScroll.y = size.cy - height;
					}else{
						pointScroll.y = ty;
					}
				}

				// The baseline moves with each step, so the next move measures only the new delta.
				mPointBefore.x = xPos;
				mPointBefore.y = yPos;
				mView.invalidate();
			}else if(mode == ZOOM)
			{
				float newDist = spacing(event);

				if (newDist > 10f)
				{
					// A zero fZoomStart marks the first move after the second finger went down, so
					// the current zoom is saved; later moves zoom to that value times
					// newDist/oldDist, e.g. 200 to 300 gives 1.5 times.
					if(fZoomStart == 0)
					{
						// first move after the second finger went down: remember the start state
						fZoomStart = mView.GetZoom();
						fZoomRateStart = newDist / oldDist;
					}else{
						float rate = newDist / oldDist;
						if(fZoomRateStart != rate)
							mView.SetZoom(mid.x, mid.y, fZoomStart * rate);
					}
				}
			}
		}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Resetting fZoomStart makes the next ZOOM move capture a fresh starting zoom.
			oldDist = spacing(event);
			if (oldDist > 10f)
			{
				midPoint(mid, event);
				fZoomStart = 0.0f;
				mode = ZOOM;
			}
			break;
		// Other actions, such as a cancel, end the gesture the same way a release does.
		default:
			mode = NONE;
			if (mVelocityTracker != null) {
				// Return a VelocityTracker object back to be re-used by others.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		return true;
	}

	/**
	 * Zero means no zoom baseline has been taken yet for the current pinch.
	 */
	float fZoomStart = 0.0f;
	float fZoomRateStart = 0.0f;

	/**
	 * Euclidean distance between pointers 0 and 1, e.g. offsets 3 and 4 give 5; it is called only
	 * from actions that carry a second pointer.
	 */
	private float spacing(MotionEvent event) 
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return  FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average of the two pointers' positions into the given Point.
	 */
	private void midPoint(Point point, MotionEvent event) 
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.x = x / 2;
		point.y = y / 2;
	}

	/**
	 * Forwards taps from the detector to the listener; a single tap comes only after the detector
	 * rules out a double tap.
	 */
	class ViewGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			float x = event.getX();
			float y = event.getY();

			if(mEvent != null)
				mEvent.onDoubleTap(x, y);
			return super.onDoubleTap(event);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			float x = event.getX();
			float y = event.getY();

			if(mEvent != null)
				mEvent.onSingleTap(x, y);
			return super.onSingleTapConfirmed(event);
		}
	}
}
