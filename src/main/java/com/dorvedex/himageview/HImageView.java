package com.dorvedex.himageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows one page bitmap zoomed and scrolled, with the previous and next pages drawn beside it when
 * scrolled past an edge. Page turns, flings, zoom ramps and re-centring run as self-reposting
 * Runnables.
 */
public class HImageView extends View {

	/**
	 * Neighbour pages are drawn this many px from the current page, and only once the scroll
	 * exceeds this gap.
	 */
	public static final float VisiblePageGap = 80f;
	public static final float MovePageGap = 180f; // VisiblePageGap*2.25

	/**
	 * Lock for each bitmap slot; replacing, recycling and drawing a slot happen under it. String
	 * literals are interned, so the same text used as a lock anywhere in the process is the same
	 * lock.
	 */
	private static final String SyncCurr = "CurrentBitmap";
	private static final String SyncNext = "NextBitmap";
	private static final String SyncPrev = "PrevBitmap";

	private Bitmap mBitmap = null;
	private float mfNextZoom = 1.0f;// NextImage 영역의 표시배율
	private float mfPrevZoom = 1.0f;// PrevImage 영역의 표시배율
	private Bitmap mPrevBitmap = null;
	private Bitmap mNextBitmap = null;

	private static final int PageFixNormal = 0;
	private static final int PageFixWidth = 1;
	private int PageFixMode = PageFixWidth;

	private final Matrix mMatrix = new Matrix(); // 그리기를 위한 매트릭스 객체 재사용

	/**
	 * Offset of the view's top-left in zoomed page pixels; negative values leave a margin left of
	 * or above the page.
	 */
	private final Point mScrollPosition = new Point();
	/**
	 * Returns the live field; changing it moves the view without invalidating.
	 */
	public Point GetScrollPosition() {
		return mScrollPosition;
	}
	public void SetScrollPosition(Point p) {
		mScrollPosition.x = p.x;
		mScrollPosition.y = p.y;
	}
	
	/**
	 * Bitmap size times mfZoom.
	 */
	private final Size mLogicalSize = new Size();
	public Size GetLogicalSize() {
		return mLogicalSize;
	}

	protected float mfZoom = 1.0f;

	private HGestureListener mGestureListener = null;

	// for viewpager
	private Context mContext;
	private IViewEvent mEvent = null;
	private boolean mbMoveNextImageFlag = false;
	private boolean mbMovePrevImageFlag = false;
	protected boolean misMovePrevImageCancel = false;// (취소 요청)
	protected boolean misMovePrevImageAnimation = false;// // (진행중 여부 확인)
	/**
	 * Handlers created in field initializers bind to the constructing thread's looper. Each
	 * animation Runnable runs there and re-posts itself once per step, reading wall-clock time
	 * since its start.
	 */
	protected Handler mMovePrevImageHandler = new Handler();
	protected boolean misMoveNextImageCancel = false;// (취소 요청)
	protected boolean misMoveNextImageAnimation = false;// // (진행중 여부 확인)
	protected Handler mMoveNextImageHandler = new Handler();
	protected boolean misArrangePosCancel = false;// (취소 요청)
	protected boolean misArrangePosAnimation = false;// // (진행중 여부 확인)
	protected Handler mArrangePosHandler = new Handler();

	protected boolean misZoomCancel = true;// (취소 요청)
	protected boolean misZoomAnimation = false;// // (진행중 여부 확인)
	protected Handler mHandler = new Handler();

	protected boolean misMoveCancel = true;// (취소 요청)
	protected boolean misMoveAnimation = false;// // (진행중 여부 확인)
	protected Handler mHandlerMove = new Handler();

	protected float mTimeVec = 0.0f;
	protected float mDurationMs;

	public void SetPageFixMode(int mod) {
		PageFixMode = mod;
	}

	public HImageView(Context context) {
		super(context);
		mContext = context;
		Initialize();
		setOnTouchListeners();
	}

	public HImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		Initialize();
		setOnTouchListeners();
	}

	public HImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		Initialize();
		setOnTouchListeners();
	}

	public void Dispose() {
		synchronized (SyncCurr){
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		synchronized (SyncNext) {
			if (mNextBitmap != null) {
				mNextBitmap.recycle();
				mNextBitmap = null;
			}
		}
		synchronized (SyncPrev) {
			if (mPrevBitmap != null) {
				mPrevBitmap.recycle();
				mPrevBitmap = null;
			}
		}
		
		mLogicalSize.Reset();
		mScrollPosition.Reset();
		mfZoom = 1.0f;
		mMatrix.reset();

		System.gc();
	}

	public void onSetListener(IViewEvent evt) {
		mEvent = evt;
		mGestureListener.onSetListener(mEvent);
	}

	/**
	 * Only the current slot is emptied; previous and next bitmaps stay.
	 */
	protected void Clear() {
		synchronized (SyncCurr) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
				System.gc();
			}
		}
		mLogicalSize.Reset();
		mScrollPosition.Reset();
		mfZoom = 1.0f;
		mMatrix.reset();
	}

	protected void Initialize() {
		// All slots are still empty during construction, so Dispose only resets geometry here.
		Dispose();
	}

	/**
	 * 가로길이를 화면에 맞게 줄인다.
	 */
	public void SetFixToDisplay() {
		Size sz = GetBitmapSize();
		if (sz == null) {
			return;
		}
		mfZoom = getWidth() / sz.cx;
		Recalculate(getWidth(), getHeight(), true);
	}

	// 다음이미지가 있을 때만 플래그값 overwrite
	void SetMoveNextImageFlag(boolean b) {
		if (mNextBitmap != null) {
			mbMoveNextImageFlag = b;
		}
	}

	boolean GetMoveNextImageFlag() {
		return mbMoveNextImageFlag;
	}

	// 이전이미지가 있을 때만 플래그값 overwrite
	void SetMovePrevImageFlag(boolean b) {
		if (mPrevBitmap != null) {
			mbMovePrevImageFlag = b;
		}
	}

	boolean GetMovePrevImageFlag() {
		return mbMovePrevImageFlag;
	}

	/**
	 * 화면표시를 위한 논리적크기를 계산하고 크기가 달라진 상황에서 표시위치 보정을 수행한다. 이때 화면크기에 비해 논리적크기가 작은 경우
	 * 화면중심에 표시되도록 보정한다.
	 */
	public void Recalculate(int nViewWidth, int nViewHeight, boolean InvalNeed) {
		Size sz = GetBitmapSize();
		if (sz == null) {
			return;
		}

		float nXDiff = 0;
		float nYDiff = 0;

		// Any earlier scroll is discarded; re-centring follows only on axes where the page is
		// smaller than the view.
		mLogicalSize.Reset();
		mScrollPosition.Reset();

		mLogicalSize.cx = sz.cx * mfZoom;
		mLogicalSize.cy = sz.cy * mfZoom;

		// Zoom is raised until the page fills the view width, never lowered. Example: a 600 px
		// bitmap in a 1080 px view at zoom 1 becomes zoom 1.8, logical width 1080.
		if (mLogicalSize.cx < nViewWidth) {
			mfZoom = nViewWidth / sz.cx;
			mLogicalSize.cx = sz.cx * mfZoom;
			mLogicalSize.cy = sz.cy * mfZoom;
		}

		if (mLogicalSize.cx < nViewWidth) {
			nXDiff = nViewWidth - mLogicalSize.cx;
			mScrollPosition.x = -nXDiff / 2;
		}

		// Example: logical height 900 in a 1920 px view gives y = -510, leaving equal margins
		// above and below.
		if (mLogicalSize.cy < nViewHeight) {
			nYDiff = nViewHeight - mLogicalSize.cy;
			mScrollPosition.y = -nYDiff / 2;
		}

		synchronized (SyncNext) {
			if (mNextBitmap != null) {
				// Width-fit scales a neighbour to the view width either way; the other mode only
				// enlarges narrower pages. Example: 540 px page in a 1080 px view gives 2.0.
				if (PageFixMode == PageFixWidth) {
					mfNextZoom = (float) nViewWidth / mNextBitmap.getWidth();
				} else {
					// 화면보다 작은 경우에만 화면에 맞게 확대함.
					if (mNextBitmap.getWidth() < nViewWidth) {
						mfNextZoom = (float) nViewWidth / mNextBitmap.getWidth();
					} else {
						mfNextZoom = 1.0f;
					}
				}
			}
		}
		synchronized (SyncPrev) {
			if (mPrevBitmap != null) {
				if (PageFixMode == PageFixWidth) {
					mfPrevZoom = (float) nViewWidth / mPrevBitmap.getWidth();
				} else {
					// 화면보다 작은 경우에만 화면에 맞게 확대함.
					if (mPrevBitmap.getWidth() < nViewWidth) {
						mfPrevZoom = (float) nViewWidth / mPrevBitmap.getWidth();
					} else {
						mfPrevZoom = 1.0f;
					}
				}
			}
		}
		if (InvalNeed) {
			invalidate();
		}

	}

	public void setPrevImageBitmap(int n) {
		Bitmap bitmap = null;
		int nViewWidth = getWidth();
		int nViewHeight = getHeight();
		// decodeResource returns null when the resource cannot be decoded, which empties the slot.
		bitmap = BitmapFactory.decodeResource(getResources(), n);
		SetPrevBitmap(bitmap, nViewWidth, nViewHeight);
	}

	/**
	 * 이전 이미지를 설정한다.
	 * 
	 * @param bmp
	 *            이전 이미지
	 */
	public void setPrevImageBitmap(Bitmap bmp) {
		SetPrevBitmap(bmp, getWidth(), getHeight());
	}

	/**
	 * The previous occupant of the slot is recycled, and a null bitmap just empties the slot.
	 * Before layout nViewWidth is 0, so width-fit gives zoom 0 until onMeasure's Recalculate sets
	 * it again.
	 */
	protected void SetPrevBitmap(Bitmap bitmap, int nViewWidth, int nViewHeight) {
		synchronized (SyncPrev) {
			if (mPrevBitmap != null) {
				mPrevBitmap.recycle();
				mPrevBitmap = null;
			}
			mPrevBitmap = bitmap;
			if(mPrevBitmap ==null) return;

			if (PageFixMode == PageFixWidth) {
				mfPrevZoom = (float) nViewWidth / mPrevBitmap.getWidth();
			} else {
				// 화면보다 작은 경우에만 화면에 맞게 확대함.
				if (mPrevBitmap.getWidth() < nViewWidth) {
					mfPrevZoom = (float) nViewWidth / mPrevBitmap.getWidth();
				} else {
					mfPrevZoom = 1.0f;
				}
			}
		}
	}

	public void setNextImageBitmap(int n) {
		Bitmap bitmap = null;
		int nViewWidth = getWidth();
		int nViewHeight = getHeight();
		bitmap = BitmapFactory.decodeResource(getResources(), n);
		SetNextBitmap(bitmap, nViewWidth, nViewHeight);
	}

	public void setNextImageBitmap(Bitmap bmp) {
		SetNextBitmap(bmp, getWidth(), getHeight());
	}

	protected void SetNextBitmap(Bitmap bitmap, int nViewWidth, int nViewHeight) {
		synchronized (SyncNext) {
			if (mNextBitmap != null) {
				mNextBitmap.recycle();
				mNextBitmap = null;
			}
			mNextBitmap = bitmap;
			if(mNextBitmap ==null) return;
			if (PageFixMode == PageFixWidth) {
				mfNextZoom = (float) nViewWidth / mNextBitmap.getWidth();
			} else {
				// 화면보다 작은 경우에만 화면에 맞게 확대함.
				if (mNextBitmap.getWidth() < nViewWidth) {
					mfNextZoom = (float) nViewWidth / mNextBitmap.getWidth();
				} else {
					mfNextZoom = 1.0f;
				}
			}
		}
	}

	public void setImageBitmap(int n) {
		Bitmap bitmap = null;
		int nViewWidth = getWidth();
		int nViewHeight = getHeight();
		bitmap = BitmapFactory.decodeResource(getResources(), n);
		SetBitmap(bitmap, nViewWidth, nViewHeight);
	}

	void setImageBitmap(Bitmap bmp) {
		SetBitmap(bmp, getWidth(), getHeight());
	}

	/**
	 * Keeps mfZoom and mScrollPosition, so the new page appears at the same zoom and offset; bmp
	 * must be non-null.
	 */
	protected void SetBitmapDontReset(Bitmap bmp, int nViewWidth, int nViewHeight) {
		synchronized (SyncCurr) {
			// mBitmap's recycle should be performed from the outside.
			mBitmap = bmp;

			mLogicalSize.cx = mBitmap.getWidth() * mfZoom;
			mLogicalSize.cy = mBitmap.getHeight() * mfZoom;
		}
		invalidate();
	}

	/**
	 * 새로운 이미지를 표시한다. 화면중심으로 이미지가 위치하도록 보정한다.
	 * 
	 * @param bmp
	 *            표시할 이미지
	 */
	protected void SetBitmap(Bitmap bmp, int nViewWidth, int nViewHeight) {
		Clear();
		synchronized (SyncCurr) {
			mBitmap = bmp;
		}
		Recalculate(nViewWidth, nViewHeight, false);
		invalidate();
	}

	/**
	 * 이미지크기를 반환한다.
	 * 
	 * @return 이미지의 크기. 이미지가 설정되지 않은 경우 null이다.
	 */
	private Size GetBitmapSize() {
		Size rc = null;
		synchronized (SyncCurr) {
			if (mBitmap != null) {
				rc = new Size(mBitmap.getWidth(), mBitmap.getHeight());
			}
		}
		return rc;
	}

	/**
	 * 현재 이미지의 배율을 반환한다.
	 * 
	 * @return 이미지배율크기
	 */
	public float GetZoom() {
		return mfZoom;
	}

	/**
	 * 화면크기보다 작은 경우 화면중심위치에 오도록 중심점을 계산한다.
	 * 
	 * @param InvalNeed
	 *            화면재표시여부
	 */
	public void SetCenterSmallImage(boolean InvalNeed){
		float nViewWidth = getWidth();
		float nViewHeight = getHeight();
		float nXDiff = 0;
		float nYDiff = 0;

	    if(mLogicalSize.cx < nViewWidth){
	        nXDiff = (nViewWidth - mLogicalSize.cx);
	        mScrollPosition.x = -nXDiff / 2.0f;
	    }
	    if(mLogicalSize.cy < nViewHeight){
	    	nYDiff = (nViewHeight - mLogicalSize.cy);
			mScrollPosition.y = -nYDiff / 2.0f;
	    }

		if (InvalNeed) {
			invalidate();
		}
	}

	/**
	 * 이미지의 크기를 지정된 배율로 설정한다.
	 * 
	 * @param newZoom
	 *            새로운 배율
	 */
	public void SetZoom(float newZoom) {
		if (newZoom <= 0f) {
			return;
		}

		float nViewWidth = getWidth();
		Size bmpSize = GetBitmapSize();
		if (bmpSize == null) {
			return;
		}

		// 원본에 대하여 화면너비에 맞게 확대 또는 축소한다.
		if ((bmpSize.cx * newZoom) < nViewWidth) {
			// Example: a 1000 px bitmap in a 1080 px view asked for 0.5 is raised to 1.08.
			newZoom = nViewWidth / bmpSize.cx;
		}

		mfZoom = newZoom;

		mLogicalSize.cx = bmpSize.cx * mfZoom;
		mLogicalSize.cy = bmpSize.cy * mfZoom;

		SetCenterSmallImage(false);
		invalidate();
	}

	/**
	 * 이미지의 크기를 지정된 배율로 설정한다. 확대나 축소후 지정한 점이 동일한 위치에 오도록 보정이 진행된다.
	 * 
	 * @param xPos
	 *            지정좌표
	 * @param yPos
	 *            지정좌표
	 * @param newZoom
	 *            새로운 배율
	 */
	public void SetZoom(float xPos, float yPos, float newZoom) {
		if (newZoom <= 0f) {
			return;
		}

		float nViewWidth = getWidth();
		Size bmpSize = GetBitmapSize();
		if (bmpSize == null) {
			return;
		}

		// 원본에 대하여 화면너비에 맞게 확대 또는 축소한다.
		if ((bmpSize.cx * newZoom) < nViewWidth) {
			newZoom = nViewWidth / bmpSize.cx;
		}

		// 지정점이 확대나 축소 전후에 동일한 위치에 있도록 옵셋을 보정한다.
		Point oldScrollPos = new Point(
				(mScrollPosition.x + xPos) / mfZoom, 
				(mScrollPosition.y + yPos) / mfZoom);
		// oldScrollPos holds the anchor in unzoomed page pixels. Rescaling it and subtracting the
		// touch point keeps that point under xPos, yPos. Example: scroll.x 100, xPos 200, zoom 1
		// to 2: page x 300 becomes 600, and the new scroll.x is 400.
		oldScrollPos.x = oldScrollPos.x * newZoom;
		oldScrollPos.y = oldScrollPos.y * newZoom;
		mScrollPosition.x = oldScrollPos.x - xPos;
		mScrollPosition.y = oldScrollPos.y - yPos;

		mfZoom = newZoom;

		mLogicalSize.cx = bmpSize.cx * mfZoom;
		mLogicalSize.cy = bmpSize.cy * mfZoom;

		// 음수옵셋은 허용하지 않는다.
		if (mScrollPosition.x < 0) {
			mScrollPosition.x = 0;
		}
		if (mScrollPosition.y < 0) {
			mScrollPosition.y = 0;
		}

		SetCenterSmallImage(false);
		invalidate();
	}

	/**
	 * 사용자 제스처에 대한 위치를 보정하기 위한 상태를 검사한다.
	 * 
	 * @return 표시위치가 이미지의 표시범위(작은 이미지는 화면중심 기준)를 벗어난 경우 true, 그 외의 경우 false
	 */
	public boolean isNeedArrangeImageToCenter() {
		float nViewWidth = getWidth();
		float nViewHeight = getHeight();
		
	    // 이미지크기가 화면크기보다 작은 경우에는 화면중심으로 표시를 보장한다.
	    float nMinPageWidth = 0;
	    float nMaxPageWidth = mLogicalSize.cx;
	    float nMinPageHeight = 0;
	    float nMaxPageHeight = mLogicalSize.cy;


	    if(mLogicalSize.cx < nViewWidth){
	        nMinPageWidth = -(nViewWidth - mLogicalSize.cx) / 2.0f;
	        nMaxPageWidth = nMinPageWidth + mLogicalSize.cx;
	    }

	    if(mScrollPosition.x < nMinPageWidth){
	       return true;
	    }

	    if (mScrollPosition.x + nViewWidth > nMaxPageWidth){
	       return true;
	    }


	    if(mLogicalSize.cy < nViewHeight){
	        nMinPageHeight = -(nViewHeight - mLogicalSize.cy) / 2.0f;
	        nMaxPageHeight = nMinPageHeight + nViewHeight;
	    }

	    if(mScrollPosition.y < nMinPageHeight){
	       return true;
	    }

	    if (mScrollPosition.y + nViewHeight > nMaxPageHeight){
	       return true;
	    }

		return false;
	}
	
	/**
	 * PrevImage쪽으로 움직임을 적용한다.
	 */
	public void MovePrevImage(float velocity) {
		// MoveVec is at most -0.5, so incrementPerMs is at least 2.5 whatever sign or size
		// velocity has.
		float MoveVec = -(Math.max(0.5f,-velocity));
		float MoveVl = 5.0f;
		final float incrementPerMs = -(MoveVec * MoveVl);
		
		final long startTime = System.currentTimeMillis();
		if (misMovePrevImageAnimation) {
			// The running animation steps on this same thread, so a cancel flag would be reset
			// below before it runs again: its queued step is taken off instead.
			mMovePrevImageHandler.removeCallbacksAndMessages(null);
		}
		
		misMovePrevImageAnimation = true;
		misMovePrevImageCancel = false;
		mMovePrevImageHandler.post(new Runnable() {
			@Override
			public void run() {
				// If the previous bitmap was removed after posting, the turn is abandoned without
				// calling onEndMovePrevImage.
				if(mPrevBitmap==null){
					Log.e("HImageView", "PrevImage is null");
					
					misMovePrevImageAnimation = false;
					misMovePrevImageCancel = true;
					return;
				}
				
				// speed is the total ms since the animation began, at least 1.5, so each frame's
				// step grows over time. Example: velocity -2 gives incrementPerMs 10, and a frame
				// at 16 ms moves 160 px.
				float speed = Math.max(1.5f, System.currentTimeMillis() - startTime);
				
				mScrollPosition.x -= incrementPerMs * speed;

				// The turn completes once the scroll reaches -getWidth(), i.e. the whole view has
				// moved past the page's left edge.
				if (getWidth() + mScrollPosition.x > 0) {
					invalidate();
					if (!misMovePrevImageCancel) {
						mMovePrevImageHandler.post(this);
					} else {
						if(mEvent != null) { mEvent.onEndMovePrevImage();}
						misMovePrevImageAnimation = false;
					}
				} else {
					// Slot rotation: the outgoing current bitmap becomes next and the old next is
					// recycled, then prev becomes current. SyncCurr is nested in SyncNext here and
					// in SyncPrev in MoveNextImage. Nothing in this class takes another lock while
					// holding SyncCurr; added code should keep that order.
					synchronized (SyncNext) {
						if (mNextBitmap != null) {
							mNextBitmap.recycle();
							mNextBitmap = null;
							System.gc();
						}
						
						mNextBitmap = mBitmap;
						if (PageFixMode == PageFixWidth) {
							mfNextZoom = (float) getWidth() / mNextBitmap.getWidth();
						} else {
							// 화면보다 작은 경우에만 화면에 맞게 확대함.
							if (mNextBitmap.getWidth() < getWidth()) {
								mfNextZoom = (float) getWidth() / mNextBitmap.getWidth();
							} else {
								mfNextZoom = 1.0f;
							}
						}
						
						synchronized (SyncCurr) {
							mBitmap = mPrevBitmap;
						}
					}
					
					float offsetY = 0.0f;
					float viewHeight = getHeight();

					synchronized (SyncPrev) {
						float scale = mPrevBitmap.getHeight() * mfPrevZoom;
						if (scale < viewHeight) {
							offsetY = (viewHeight - scale) / 2;
						}
						// Only the reference is dropped. The same bitmap is now mBitmap, so
						// recycling it here would blank the new page. Its height is read first
						// because the slot is emptied after.
						mPrevBitmap = null;
					}

					mScrollPosition.x = 0;
					mScrollPosition.y = -offsetY;
					mfZoom = mfPrevZoom;
					Recalculate(getWidth(), getHeight(), true);

					if (mEvent != null) {
						mEvent.onEndMovePrevImage();
					}

					misMovePrevImageAnimation = false;
				}
			}//END :: run()
		});
	}//END :: MovePrevImage()

	/**
	 * NextImage쪽으로 움직임을 적용한다.
	 */
	public void MoveNextImage(float velocity) {
		// MoveVec is at least 5, so incrementPerMs is at least 25 even for slow or reversed
		// flings.
		float MoveVec = Math.max(5.0f,velocity);
		float MoveVl = 5.0f;
		final float incrementPerMs = MoveVec * MoveVl;
		final long startTime = System.currentTimeMillis();
		
		if (misMoveNextImageAnimation) {
			// The running animation steps on this same thread, so a cancel flag would be reset
			// below before it runs again: its queued step is taken off instead.
			mMoveNextImageHandler.removeCallbacksAndMessages(null);
		}
		
		misMoveNextImageAnimation = true;
		misMoveNextImageCancel = false;
		mMoveNextImageHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mNextBitmap==null){
					Log.e("HImageView", "NextImage is null");
					
					misMoveNextImageAnimation = false;
					misMoveNextImageCancel = true;
					return;
				}
				
				float speed = Math.max(1.5f, System.currentTimeMillis() - startTime);
				mScrollPosition.x += incrementPerMs * speed;

				// The turn completes once mScrollPosition.x reaches mLogicalSize.cx, i.e. the
				// page's right edge has left the view.
				if (mLogicalSize.cx - mScrollPosition.x > 0) {
					invalidate();
					if (!misMoveNextImageCancel) {
						mMoveNextImageHandler.post(this);
					} else {
						if(mEvent != null) { mEvent.onEndMoveNextImage();}
						misMoveNextImageAnimation = false;
					}
				} else {
					synchronized (SyncPrev) {
						if (mPrevBitmap != null) {
							mPrevBitmap.recycle();
							mPrevBitmap = null;
							System.gc();
						}
						
						mPrevBitmap = mBitmap;
						if (PageFixMode == PageFixWidth) {
							mfPrevZoom = (float) getWidth()/ mPrevBitmap.getWidth();
						} else {
							// 화면보다 작은 경우에만 화면에 맞게 확대함.
							if (mPrevBitmap.getWidth() < getWidth()) {
								mfPrevZoom = (float) getWidth() / mPrevBitmap.getWidth();
							} else {
								mfPrevZoom = 1.0f;
							}
						}
						synchronized (SyncCurr) {
							mBitmap = mNextBitmap;
						}
					}
					
					float offsetY = 0.0f;
					float viewHeight = getHeight();

					synchronized (SyncNext) {
						float scale = mNextBitmap.getHeight() * mfNextZoom;
						if (scale < viewHeight) {
							offsetY = (viewHeight - scale ) / 2;
						}
						mNextBitmap = null;
					}

					mScrollPosition.x = 0;
					mScrollPosition.y = -offsetY;
					mfZoom = mfNextZoom;
					Recalculate(getWidth(), getHeight(), true);
					if (mEvent != null) {
						mEvent.onEndMoveNextImage();
					}
					
					misMoveNextImageAnimation = false;
				}
			}//END :: run()
		});
	}//END :: MoveNextImage()

	/**
	 * 사용자 제스처에 의하여 변화된 이미지의 위치를 보정해 준다.이미지가 화면중심에 위치하지 않는 경우 등에 자동으로 보정해 주는데 그 과정을
	 * 연속동작의 형태(에니메이션)로 표시해주는 함수
	 */
	public void ArrangePosImage(){
		final long startTime = System.currentTimeMillis();
		if (misArrangePosAnimation) {
			// The running animation steps on this same thread, so a cancel flag would be reset
			// below before it runs again: its queued step is taken off instead.
			mArrangePosHandler.removeCallbacksAndMessages(null);
		}
		
		misArrangePosAnimation = true;
		misArrangePosCancel = false;
		mArrangePosHandler.post(new Runnable() {
			@Override
			public void run() {
				// speed is px per ms of total elapsed time, so steps grow; at 200 ms a frame moves
				// 10 px.
				float speed = 0.05f;
				float nViewWidth = getWidth();
				float nViewHeight = getHeight();

				float xScrollPos = mScrollPosition.x;
				float yScrollPos = mScrollPosition.y;

				float timeVec = System.currentTimeMillis() - startTime;
				boolean needFlag = false;
				
				float nMinPageWidth = 0;
				float nMaxPageWidth = mLogicalSize.cx;
				float nMinPageHeight = 0;
				float nMaxPageHeight = mLogicalSize.cy;
				
			    if(mLogicalSize.cx < nViewWidth){
			        nMinPageWidth = -(nViewWidth - mLogicalSize.cx) / 2.0f;
			        nMaxPageWidth = nMinPageWidth + nViewWidth;
			    }
			    
			    if(mLogicalSize.cy < nViewHeight){
			        nMinPageHeight = -(nViewHeight - mLogicalSize.cy) / 2.0f;
			        nMaxPageHeight = nMinPageHeight + nViewHeight;
			    }
			    
				if (xScrollPos < nMinPageWidth) { // 시작위치 왼쪽지정
					xScrollPos += speed * timeVec;
					if (xScrollPos > nMinPageWidth) {
						xScrollPos = nMinPageWidth;
					}
					
					needFlag = true;
				}else if ((xScrollPos + nViewWidth) >nMaxPageWidth) {
					xScrollPos -= speed * timeVec;
					
					if (mLogicalSize.cx < nViewWidth) {
						float centerPos = -(nViewWidth - mLogicalSize.cx) / 2.0f;
						if (xScrollPos < centerPos) {
							xScrollPos = centerPos;
						}
					} else {
						// For pages wider than the view, overshoot past the far edge snaps to
						// logical width minus view width.
						if ((xScrollPos + nViewWidth) < nMaxPageWidth) { // 시작위치 오른쪽지정
							xScrollPos = mLogicalSize.cx - nViewWidth;
						}
					}
					
					needFlag =true;
				}

				if (yScrollPos < nMinPageHeight) { // 시작위치 위쪽지정
					yScrollPos += speed * timeVec;
					if (yScrollPos > nMinPageHeight) {
						yScrollPos = nMinPageHeight;
					}
					
					needFlag = true;
				}else if ((yScrollPos + nViewHeight) > nMaxPageHeight) {
					yScrollPos -= speed * timeVec;
					if (mLogicalSize.cy < nViewHeight) {
						float centerPos = -(nViewHeight - mLogicalSize.cy) / 2.0f;
						if (yScrollPos < centerPos) {
							yScrollPos = centerPos;
						}
					} else {
						if ((yScrollPos + nViewHeight) < nMaxPageHeight) {
							yScrollPos = mLogicalSize.cy - nViewHeight;
						}
					}
					
					needFlag = true;
				}
				
				// Re-posts until both axes are in range or a cancel is requested.
				if (needFlag) {
					mScrollPosition.x = xScrollPos;
					mScrollPosition.y = yScrollPos;
					invalidate();
					if (!misArrangePosCancel) {
						mArrangePosHandler.post(this);
					} else {
						misArrangePosAnimation = false;
					}
				}else{
					misArrangePosAnimation = false;
				}
			}//END :: run()
		});
	}//ArrangePosImage()

	/**
	 * 연속배율 조정을 수행한다.
	 * 
	 * @param newZoom 5배 즉, 500%로 보낼시 값은 5가 들어간다.
	 * @param durationMs 시작부터 끝의 시간값(단위는 mS이다)
	 */
	public void SetZoom(final float xPos, final float yPos,
			final float newZoom, final float durationMs) {
		// Linear ramp from the current zoom. Example: 1 to 3 over 300 ms gives 2/300 per ms, so
		// zoom is 2 at 150 ms. The last frame clamps elapsed to durationMs, landing on newZoom.
		// Each step goes through SetZoom(x, y, z), keeping the anchor and the width-fit minimum.
		final float incrementPerMs = (newZoom - mfZoom) / durationMs;
		final float oldScale = mfZoom;
		final long startTime = System.currentTimeMillis();
		if (misZoomAnimation) {
			// The running ramp's next step is taken off the queue; see MovePrevImage.
			mHandler.removeCallbacksAndMessages(null);
		}
		misZoomAnimation = true;
		misZoomCancel = false;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				float elapsedTimeMs = Math.min(durationMs, currentTime - startTime);
				float zoom = oldScale + (incrementPerMs * elapsedTimeMs);
				SetZoom(xPos, yPos, zoom);
				if (elapsedTimeMs < durationMs) {
					if (!misZoomCancel) {
						mHandler.post(this);
					} else {
						misZoomAnimation = false;
					}
				} else {
					misZoomAnimation = false;
				}
			}

		});
	}//END :: SetZoom()

	boolean isMovingPageAnimation() {
		return (misMovePrevImageAnimation || misMoveNextImageAnimation);
	}// 진행중 여부 확인

	public void SetMove(final float velocityX, final float velocityY,
			final float durationMs) {
		final long startTime = System.currentTimeMillis();
		if (misMoveAnimation) {
			return;
		}
		// Ignored while another fling or a re-centre runs; misMoveAnimation is cleared only when
		// this fling ends.
		if(misArrangePosAnimation) { return; }// 중심배치 진행중이면 구동되지 않게 대기상태
		if(mBitmap == null) { return; }
		
		mTimeVec = 1.0f;
		misMoveAnimation = true;
		misMoveCancel = false;
		mDurationMs = durationMs;
		mHandlerMove.post(new Runnable() {

			@Override
			public void run() {
				float vecx = velocityX;
				float vecy = velocityY;
				long currentTime = System.currentTimeMillis();
				float elapsedTimeMs = Math.min(mDurationMs, currentTime - startTime);

				float overRight = mLogicalSize.cx - (mScrollPosition.x + getWidth());
				
				if (overRight < 0) {
					float n = overRight;
					if (n < -500) {
						n = -499.0f;
					} // 비율계산용이므로 크면 관성값이 의미가 없음.
					// Past the far edge by -n px, velocity is scaled by 0.0007*(500+n). n is held
					// above -500 so the factor stays positive. Example: 100 px overscroll gives
					// 0.0007*400 = 0.28 of the velocity.
					vecx = velocityX * 0.0007f * (500.0f + n); // 0.0007=3.5/5000
					
					// 종료시간단축
					if (elapsedTimeMs < mDurationMs) {
						// When more than 500 ms remain, the fling is cut to 100 ms in total. Once
						// elapsed already exceeds 100 ms, it ends on this frame. Example: 1000 ms
						// fling overscrolling at 200 ms sets mDurationMs 100, and 200 >= 100
						// finishes now.
						if (mDurationMs - elapsedTimeMs > 500) {
							mDurationMs = 100;
						}
					}
				}
				float overBottom = mLogicalSize.cy - (mScrollPosition.y + getHeight());
				if (overBottom < 0) {
					float n = overBottom;
					if (n < -500) {
						n = -499.0f;
					} // 비율계산용이므로 크면 관성값이 의미가 없음.
					vecy = velocityY * 0.0007f * (500.0f + n); // 0.0007=3.5/5000
					// 종료시간단축
					if (elapsedTimeMs < mDurationMs) {
						if (mDurationMs - elapsedTimeMs > 500) {
							mDurationMs = 100;
						}
					}
				}
				
				float overLeft = mScrollPosition.x;
				if (overLeft < 0) {
					float n = overLeft;
					if (n < -500) {
						n = -499.0f;
					} // 비율계산용이므로 크면 관성값이 의미가 없음.
					// -(-500-n) equals 500+n, so scrolling before the page start gets the same
					// damping as the far edge.
					vecx = velocityX * 0.0007f * -(-500.0f - n); // 0.0007=3.5/5000
					// 종료시간단축
					if (elapsedTimeMs < mDurationMs) {
						if (mDurationMs - elapsedTimeMs > 500) {
							mDurationMs = 100;
						}
					}
				}
				float overTop = mScrollPosition.y;
				if (overTop < 0) {
					float n = overTop;
					if (n < -500) {
						n = -499.0f;
					} // 비율계산용이므로 크면 관성값이 의미가 없음.
					vecy = velocityY * 0.0007f * -(-500.0f - n); // 0.0007=3.5/5000
					// 종료시간단축
					if (elapsedTimeMs < mDurationMs) {
						if (mDurationMs - elapsedTimeMs > 500) {
							mDurationMs = 100;
						}
					}
				}

				// elapsedTimeMs counts from the fling start, and mTimeVec is the frame number
				// starting at 1, so each frame moves velocity times elapsed divided by frame.
				// Example: velocity 2, third frame at 48 ms, moves 2/3*48 = 32 px.
				mScrollPosition.x += (vecx / mTimeVec) * elapsedTimeMs;
				mScrollPosition.y += (vecy / mTimeVec) * elapsedTimeMs;

				invalidate();

				float prevpage = mScrollPosition.x;
				if (GetMovePrevImageFlag() == false) {
					// Arms the turn once the scroll is more than 180 px left of the page. The
					// setter ignores this without a previous bitmap, hence the re-check before
					// notifying.
					if (prevpage < -MovePageGap) { // 페이지 이전영역이 보여지면...
						SetMovePrevImageFlag(true);
						if (mEvent != null) {
							if (GetMovePrevImageFlag()) {
								mEvent.onReadyMovePrevImage();
							}
						}
					}
				}

				float nNextPage = mLogicalSize.cx - mScrollPosition.x;
				if (GetMoveNextImageFlag() == false) {
					// nNextPage - getWidth() is how far the page's right edge sits from the view's
					// right edge. Below -180 it arms the next-page turn, and only if a next bitmap
					// exists.
					if (nNextPage - getWidth() < -MovePageGap) { // 다음페이지영역이보여지면...
						SetMoveNextImageFlag(true);
						if (mEvent != null) {
							if (GetMoveNextImageFlag()) {
								mEvent.onReadyMoveNextImage();
							}
						}
					}
				}

				// Whether the fling runs out or is cancelled, it ends the same way. An armed
				// previous-page turn wins over next. With neither armed, an out-of-range position
				// animates back. Both flags are then cleared so the next fling starts disarmed.
				if (elapsedTimeMs < mDurationMs) {
					if (!misMoveCancel) {
						mHandlerMove.post(this);
					} else {
						/*
						 * 마지막 상태를 보정한다. ------------
						 */
						if (GetMovePrevImageFlag()) {
							MovePrevImage(velocityX);
						} else {
							if (GetMoveNextImageFlag()) {
								MoveNextImage(velocityX);
							} else {
								if (isNeedArrangeImageToCenter()) {
									ArrangePosImage();
								}
							}
						}

						SetMovePrevImageFlag(false);
						SetMoveNextImageFlag(false);
						misMoveAnimation = false;
					}
				} else {
					/*
					 * 마지막 상태를 보정한다. -------------
					 */
					if (GetMovePrevImageFlag()) {
						MovePrevImage(velocityX);
					} else {
						if (GetMoveNextImageFlag()) {
							MoveNextImage(velocityX);
						} else {
							if (isNeedArrangeImageToCenter()) {
								ArrangePosImage();
							}
						}
					}

					SetMovePrevImageFlag(false);
					SetMoveNextImageFlag(false);
					misMoveAnimation = false;
				}
				
				mTimeVec += 1;
			}
		});

	}//END :: SetMove()

	@Override
	protected void onDraw(Canvas canvas) {
		float nViewWidth = getWidth();
		float nViewHeight = getHeight();
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		// Drawn in order previous, current, next; each slot is checked for recycling under its own
		// lock.
		if(mPrevBitmap != null)
		{
			float px = 0;
			float py = 0;
			float nPrevYDiff = 0;
			if (mScrollPosition.x < -VisiblePageGap) {
				
				synchronized (SyncPrev) {
					if (!mPrevBitmap.isRecycled()) {
						nPrevYDiff = mPrevBitmap.getHeight() * mfPrevZoom;
						float pbw = mPrevBitmap.getWidth() * mfPrevZoom;

						if (nPrevYDiff < nViewHeight) {
							py = (nViewHeight - nPrevYDiff) / 2;
						}
						// Places the previous page so its right edge sits VisiblePageGap left of
						// the current page. Example: scroll.x -200, scaled width 1080 gives px
						// -960. Its right edge is at 120, and the current page starts at 200.
						px = -(pbw + VisiblePageGap + mScrollPosition.x);
						canvas.save();
						// Translate is concatenated before scale, so px and py stay in screen
						// pixels and only the bitmap is scaled. In the other order the offset
						// would be scaled too.
						mMatrix.setTranslate(px, py);
						canvas.concat(mMatrix);
						mMatrix.setScale(mfPrevZoom, mfPrevZoom);
						canvas.concat(mMatrix);
						canvas.drawBitmap(mPrevBitmap, 0, 0, null);
						canvas.restore();
					}else{
						Log.e("HImageView", "PrevBitmap Recycled");
					}
				}
			}
		}
		if (mBitmap != null) {
			canvas.save();
			// 좌표변환을 위해 스크롤중인 위치(여백을 포함한 논리적크기에 대한 상대적 위치)에 대한 좌표변환을 수행한다.
			mMatrix.setTranslate(-mScrollPosition.x, -mScrollPosition.y);
			canvas.concat(mMatrix);

			// 확대배율에 따른 변환을 수행한다.
			if (mfZoom != 1f) {
				mMatrix.setScale(mfZoom, mfZoom);
				canvas.concat(mMatrix);
			}

			// 이미지를 그린다.
			synchronized (SyncCurr) {
				if (!mBitmap.isRecycled()) {
					canvas.drawBitmap(mBitmap, 0, 0, paint);
				} else {
					Log.e("HImageView", "Current Recycled");
				}
			}
			// 작업 완료후 변환 정보를 복원한다.
			canvas.restore();
			
			if (mNextBitmap != null) {
				float plscrollpos = mLogicalSize.cx-mScrollPosition.x;
				float px = 0;
				float py = 0;
				float nNextYDiff = 0;
				if (plscrollpos - nViewWidth < -VisiblePageGap) {
					synchronized (SyncNext) {
						if (!mNextBitmap.isRecycled()) {
							float nPagePosX = plscrollpos;
							nNextYDiff = mNextBitmap.getHeight() * mfNextZoom;
							if (nNextYDiff < nViewHeight) {
								py = (nViewHeight - nNextYDiff) / 2;
							}
							// plscrollpos is the screen x of the current page's right edge; the
							// next page starts VisiblePageGap after it. Example: logical width
							// 1080, scroll.x 1200 puts the edge at -120 and the next page at -40.
							px = nPagePosX + VisiblePageGap;
							canvas.save();
							mMatrix.setTranslate(px, py);
							canvas.concat(mMatrix);
							mMatrix.setScale(mfNextZoom, mfNextZoom);
							canvas.concat(mMatrix);
							canvas.drawBitmap(mNextBitmap, 0, 0, null);
							canvas.restore();
						} else {
							Log.e("HImageView", "NextBitmap Recycled");
						}
					}
					
				}
			}

			// matrix 재사용을 위해 표시변환을 초기화한다.
			mMatrix.reset();
		}

		// 베이스 클래스의 그리기 메소드를 호출한다.
		super.onDraw(canvas);
	}//onDraw

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int nViewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		final int nViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		// Specs can be 0 in some measure passes; skipping them avoids neighbour zooms of 0. Each
		// call resets the scroll through Recalculate.
		if (nViewWidth != 0 && nViewHeight != 0) {
			 Recalculate(nViewWidth, nViewHeight, true);
		}
	}

	/** 이벤트 구현 - HGestureListener를 통해서 수행한다. -- **/
	 private void setOnTouchListeners() {
		 mGestureListener = new HGestureListener(mContext, this);
		
		 setOnTouchListener(new View.OnTouchListener() {
		 // Returning true consumes every event, including ACTION_DOWN, so the rest of each gesture
		 // keeps arriving here.
		 public boolean onTouch(View v, MotionEvent event) {
		 mGestureListener.onTouchEvent(v, event);
		 return true;
		 }
		 });
	 }
}//END :: HImageView
