/*
 * Hosts a document viewer. OnCreate binds the child Gallery, DocumentViewEx, TextView and
 * ProgressBar, and builds a DocumentProfile that is handed a Handler routed to HandleMsg. Request
 * then asks for a document and attaches a thumbnail adapter to the gallery. Messages on that
 * handler fill in thumbnails as pages arrive, show full page images and drive the progress text
 * and bar. Gallery selections and the viewer's page-move callbacks share one Timer that loads a
 * page's full image 800 ms later. OnCreate must run before Request, and after Stop or Dispose
 * HandleMsg drops messages.
 */
package com.dorvedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minkcomm.CMinkLogMan;
import com.dorvedex.himageview.IViewEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DocRelativeLayout extends RelativeLayout implements AdapterView.OnItemSelectedListener, IViewEvent{
	Gallery mGallery;
	DocumentViewEx mDocView;
	DocumentProfile mProfile;
	Context mContext;
	Handler mHandler;
	int mGalleryItemBackground;
	TextView mtxtProgress;
	ProgressBar mbarProgress;
	/**
	 * Days a cache subdirectory may go unmodified before DeleteCacheFiles removes it; a 0 passed
	 * to OnCreate becomes 5.
	 */
	int mCacheDay;
	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_DOMAIN = "domain";
	public static final String BUNDLE_KEY_DOMAIN_MORE = "domainmore";
	public static final String BUNDLE_KEY_PORT = "port";
	public static final String BUNDLE_KEY_TYPE = "type";
	public static final String BUNDLE_KEY_CACHEDAY = "cacheday";
	public static final String BUNDLE_KEY_COMPANYCODE = "comcode";
	/**
	 * Fixed at OnCreate; when false the gallery starts invisible and onSingleTap never shows it.
	 */
	boolean mbGalleryVisible;
	
	public DocRelativeLayout(Context context) {
		super(context);
		mContext = context;
	}

	public DocRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public DocRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public boolean OnCreate( int galleryItemBackground, int emptyImage, String domain, int cache_day, boolean bGalleryVisible ){
		// Binds children by type, and a later child of the same type replaces an earlier one. Any
		// TextView subclass matches the TextView branch. A Gallery and a DocumentViewEx must be
		// present, or the calls below fail.
		int count = this.getChildCount();
		mbGalleryVisible = bGalleryVisible;
		for(int i=0; i<count; i++){
			View view = getChildAt(i);
			if( view instanceof Gallery){
				mGallery = (Gallery)view;
				if( mbGalleryVisible == false ){
					mGallery.setVisibility(View.INVISIBLE);
				}
			}else if( view instanceof DocumentViewEx ){
				mDocView = (DocumentViewEx)view;
			}else if( view instanceof TextView){
				mtxtProgress = (TextView)view;
			}else if( view instanceof ProgressBar ){
				mbarProgress = (ProgressBar)view;
			}
		}
		mGalleryItemBackground = galleryItemBackground;
		mDocView.onSetListener(this);
		// Created here with no looper argument, so it runs on the thread calling OnCreate;
		// messages sent from PageLoadTask's timer thread are handled there.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				HandleMsg( msg );
				super.handleMessage(msg);
			}
		};

		mCacheDay = cache_day;
		if( mCacheDay == 0 ){
			mCacheDay = 5;
		}
		String repository = "MinkTotal";
		
		Uri uri = Uri.parse(domain);
		String hostname = uri.getHost();
		int port = uri.getPort();

		if( port == -1 ){
			port = 80;
		}
		domain = String.format("http://%s:%d/%s", hostname, port, repository );
		
		// The profile gets the cache root and the handler, and mDocView is initialized with the
		// same profile object.
		mProfile = new DocumentProfile(getPath(), domain, mHandler);
		mDocView.Initialize(mProfile, emptyImage);

		mGallery.setOnItemSelectedListener(this);
		return true;
	}
	
	
	public boolean Request( char type, String doc_id,  String requester ){
		// Resets the profile for the new document before the adapter reads its client ID. Page 1
		// is requested first. If the profile already knows the page count, the adapter takes the
		// thumbnail list now; otherwise it stays empty until a Msg_TotalPage message calls
		// UpdateTotalPage.
		mProfile.Initialize(doc_id, type);

		ImageAdapter ad = new ImageAdapter(mContext,mProfile.getClientID());
		mDocView.RequestPageEx(1, requester, "file");
		if( mProfile.getTotalPage() != 0 ){
			ad.Initialize();
		}
		mGallery.setAdapter(ad);
		return true;
	}

	public boolean Request( char type,  String doc_id,  String requester, String sender, String org  ){
		// Same as the three-argument Request, but also passes sender and org into the profile.
		mProfile.Initialize(doc_id, type, sender, org);
		
		ImageAdapter ad = new ImageAdapter(mContext,mProfile.getClientID());
		
		mDocView.RequestPageEx(1, requester, "file");	
		
		if( mProfile.getTotalPage() != 0 ){
			ad.Initialize();
		}
		mGallery.setAdapter(ad);
		return true;
	}
	
	public boolean Stop(){
		// Cancels pending page loads and detaches the adapter so that HandleMsg drops later
		// messages, then purges expired cache directories. Any failure is logged with code -999,
		// and true is still returned.
		try{
			if( m_Timer != null ){
				try{
					m_Timer.cancel();
				}catch(Exception ex){
					
				}finally{
					// A cancelled Timer cannot schedule again, so it is nulled and the next
					// selection builds a new one.
					m_Timer = null;
				}
			}
			mGallery.setAdapter(null);
			
			DeleteCacheFiles();
		}catch(Exception ex){
			CMinkLogMan.WriteE( -999, ex.getMessage());
		}
			return true;
	}
	
	
	public void Dispose(){
		// Pending page loads would run against the views dropped below.
		if( m_Timer != null ){
			m_Timer.cancel();
			m_Timer = null;
		}
		if( mGallery != null ){
			mGallery.setAdapter(null);
			mGallery.setOnItemSelectedListener(null);
			mGallery = null;
		}
		if( mDocView != null ){
			mDocView.Stop();
			mDocView.Dispose();
			mDocView = null;
		}
	}
	
	/**
	 * Returns /mink/docview under external storage when it is mounted, creating it if absent, and
	 * otherwise the app cache directory. The work is redone on every call, from OnCreate and from
	 * DeleteCacheFiles.
	 */
	protected String getPath() {
		String externStr = "/mink/docview";
		
		String path;
		String state = Environment.getExternalStorageState();
 
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			path = Environment.getExternalStorageDirectory() + externStr;
			File f = new File(path);
			if(f.exists() == false) {
				f.mkdirs();
			}
		} else {
			// Fall back to the app cache directory
			path = mContext.getCacheDir().getAbsolutePath();
		}
		
		try{
			// A .nomedia file makes Android's media scanner skip the directory, so cached page
			// images are not indexed; only its existence matters, not the text written. A failure
			// is logged and the path is still returned.
			File file = new File( path + "/.nomedia");
			if(file.exists() == false) {
				FileOutputStream fos;
				String data = "test string";
				fos = new FileOutputStream(file);
				try{
					fos.write(data.getBytes());
				}finally{
					fos.close();
				}
			}
		}catch(Exception ex){
			CMinkLogMan.WriteE(-9090, ".nomedia error :: " + ex.getMessage() );
		}
		return path;
	}
	
	
	/**
	 * Gallery adapter whose items are thumbnail file paths at zero-based positions, page number
	 * minus one. mThumNail stays null, and the gallery empty, until Initialize or UpdateTotalPage
	 * fetches the list from the profile.
	 */
	public class ImageAdapter extends BaseAdapter {
		Context mContext = null;
		int mTotalPage = 0;
		long mlClientID = 0;
		ArrayList<String> mThumNail=null;

		public ImageAdapter(Context c, long clientID) {
			mContext = c;
			mThumNail = null;
			mlClientID = clientID;
			mTotalPage = 0;
		}

		public int getCount() {
			if( mThumNail == null ){
				return 0;
			}
			return mThumNail.size();
		}

		public Object getItem(int position) {
			if( mThumNail == null ){
				return null;
			}
			return mThumNail.get(position);
		}

		public long getItemId(int position) {
			if( mThumNail == null ){
				return 0;
			}
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if( mThumNail == null ){
				return null;
			}
			// A new view is built on every call and convertView is not reused. An empty path marks
			// a page whose thumbnail has not arrived; that item shows only the background and the
			// page label.
			ThumbnailView imgView = new ThumbnailView(mContext);
			
			String fileName = mThumNail.get(position);
			if( fileName.length() != 0 ){
				Bitmap bmp = BitmapFactory.decodeFile( fileName );
				imgView.setImageBitmap(bmp);
			}
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Items are 236 by 188 pixels. ThumbnailView.draw centres the label at x 118, half
			// that width, and 148 pixels down.
			imgView.setLayoutParams(new Gallery.LayoutParams( 236, 188));

			imgView.setBackgroundResource(mGalleryItemBackground);
			// Labels are 1-based: position 0 shows page 1.
			imgView.setPage(position + 1);

			return imgView;
		}

		/**
		 * nPage is 1-based. The thumbnail path is built from the profile root and the client ID:
		 * page 3 with client 42 gives "<root>/42/03_ThumNail.png". It replaces slot nPage-1, which
		 * must already exist. If that page is selected, its bytes go straight to the viewer; if it
		 * is the page after the selection, the viewer's next image is refreshed.
		 */
		public void UpdateReceivedPage( int nPage, byte[] arByte ){
			String strServer = String.format("%s/%d", mProfile.getRootDir(), mlClientID);
			String strThumNail = String.format("%s/%02d_ThumNail.png", strServer, nPage);

			mThumNail.remove(nPage-1);
			mThumNail.add(nPage-1, strThumNail);
			notifyDataSetChanged();

			int sel = mGallery.getSelectedItemPosition();
			if( sel == (nPage-1) ){
				mDocView.setImageBitmapByServer(arByte);
			}
			if( (sel+1) == (nPage-1) ){
				mDocView.setNextImageBitmapEx(sel);
			}
		}
		
		public void UpdateTotalPage( int nTotal ){
			// The list is refetched only when the count changes, so a repeated total does nothing.
			if( mTotalPage != nTotal ){
				mTotalPage = nTotal;
				mThumNail = mProfile.getThumNailArrayList();
				notifyDataSetChanged();
			}
		}
		
		
		public void Initialize(){
			// mTotalPage records the list size so that a later equal total does not refetch.
			mThumNail = mProfile.getThumNailArrayList();
			if( mThumNail != null ){
				mTotalPage = mThumNail.size();
			}
		}
		
		class ThumbnailView extends ImageView{
			int mPage = 0;
			private Paint mPaint = new Paint();
			public ThumbnailView(Context context) {
				super(context);
				mPaint.setAntiAlias(true);
				mPaint.setTextSize(20);
				mPaint.setTypeface(Typeface.SERIF);
				
			}
			
			@Override
			public void draw(Canvas canvas) { 
				super.draw(canvas);
				// Page 7 renders as "- 7-" and page 12 as "-12-".
				String szPage = String.format("-%2d-", mPage);
				canvas.translate(  0, 148);

				mPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(szPage, 118, 0, mPaint);
			}

			public void setPage(int page) {
				mPage = page;
			}
		}
		
	}
	


	/**
	 * Returns early when the gallery or its adapter is gone, so messages arriving after Stop or
	 * Dispose, or before Request sets an adapter, are dropped. Any exception, such as a page
	 * number with no slot in the list, is logged with code -1.
	 */
	void HandleMsg( Message msg ){
		try{
			if(mGallery == null )
				return;
			
		ImageAdapter ad = (ImageAdapter)mGallery.getAdapter();
		if(  ad == null ){
			return;
		}
	
		if( msg.what == DocumentRequest.Msg_ServerID ){
			return;
		}else if( msg.what == DocumentRequest.Msg_TotalPage ){
			ad.UpdateTotalPage(msg.arg1);
		}else if( msg.what == DocumentRequest.Msg_RcvPage ){
			byte[] byPage = (byte[])msg.obj;
			ad.UpdateReceivedPage(msg.arg1, byPage);
			// Releases this message's reference to the page bytes once they are handed on.
			msg.obj = null;
		}else if( msg.what == DocumentRequest.Msg_SetOrgImage ){
			// Applied only if that position is still selected; a result for a page the user has
			// moved past is discarded.
			int sel = mGallery.getSelectedItemPosition();
			if( msg.arg1 == sel ){			
				if( msg.obj != null ){
					byte[] arByte = (byte[])msg.obj;
					mDocView.setImageBitmap(arByte);
				}
			}
			msg.obj = null;
		 }else if( msg.what == DocumentView.Progress_Start ){//요청준비
			 // Splits the secondary bar into steps for the requested range. Pages 1 to 3 give
			 // nPage 3 and mStep 100/11 = 9. A range of 48 pages or more makes mStep 0 by integer
			 // division.
			 int nPage = msg.arg2- msg.arg1 +1;
			 mStepSPage = msg.arg1;
			 mStepEPage = msg.arg2;
			 mStep = 100/((nPage * 2) + 5 );
			 String szMsg = String.format("%d ~ %d 페이지 요청 준비", msg.arg1, msg.arg2 );
			 mtxtProgress.setText(szMsg);
			 mbarProgress.setSecondaryProgress(mStep);
			 mtxtProgress.setVisibility(View.VISIBLE);
			 mbarProgress.setVisibility(View.VISIBLE);
		 }else if( msg.what == DocumentView.Progress_Request ){//요청시작
			 mtxtProgress.setText("서버에 요청 중입니다." );
			 mbarProgress.incrementSecondaryProgressBy(mStep);
		 }else if( msg.what == DocumentView.Progress_RcvSessionID ){//서버에서 변환
			 mtxtProgress.setText("서버에서 이미지 변환중입니다." );
			 mbarProgress.incrementSecondaryProgressBy(mStep);
		 }else if( msg.what == DocumentView.Progress_RcvTotalPage ){//총 페이지 번호 받앗다
			 String szMsg = "총페이지는 " + msg.arg1 + " 입니다.";
			 mtxtProgress.setText(szMsg);
			 // When fewer pages exist than were requested, the step is recomputed from what
			 // primary progress leaves: requested 1 to 10, total 4 and progress 0 give 100/10 =
			 // 10.
			 if( mStepEPage > msg.arg1 ){
				 mStep = (100-mbarProgress.getProgress())/(((msg.arg1)*2)+2);
			 }
			 mbarProgress.incrementSecondaryProgressBy(mStep);
		 }else if( msg.what == DocumentView.Progress_RcvPage ){//페이지 받았다.
			 String szMsg = msg.arg1 + " 페이지를 받습니다.";
			 mtxtProgress.setText(szMsg);
			 mbarProgress.incrementSecondaryProgressBy(mStep);
		 }else if( msg.what == DocumentView.Progress_DecodingImage ){//갤러리 정보 만든다.
			 String szMsg = "갤러리 정보를 만듭니다.";
			 mtxtProgress.setText(szMsg);
			 mbarProgress.incrementSecondaryProgressBy(mStep);
		 }else if( msg.what == DocumentView.Progress_End ){//완료 또는 오류
			 mbarProgress.setSecondaryProgress(100);
			 String szMsg;
			 // An arg1 of 0 means failure: the text shows the code from arg2 and the message from
			 // obj, or a built-in default when obj is null. Any other arg1 hides both the text and
			 // the bar.
			 if( msg.arg1 == 0 ){
				 szMsg = (String)msg.obj;
				if( szMsg == null ){
					szMsg = "문서 변환중에 오류가 발생하였습니다.";
				}
			 	mtxtProgress.setText( "(" + msg.arg2 + ")" + szMsg );
			 }else{
				 szMsg = "완료";
				 mtxtProgress.setText(szMsg);
				 mtxtProgress.setVisibility(View.INVISIBLE);
				 mbarProgress.setVisibility(View.INVISIBLE);
			 }
		 }else if( msg.what == DocumentView.Progress_InitStream ){//진행률 초기화
			 // Primary progress is set straight from the message, separately from the step-based
			 // secondary progress.
			 mbarProgress.setProgress(0);
		 }else if( msg.what == DocumentView.Progress_RcvStream ){//진행률 설정
			 mbarProgress.setProgress(msg.arg1);
		 }
		}catch( Exception ex){
			CMinkLogMan.WriteE(-1, ex.getMessage());
		}
	}
	
	/**
	 * Shared by onItemSelected and the page-move callbacks; created on first use and nulled by
	 * Stop and Dispose.
	 */
	Timer m_Timer = null;
    boolean m_bSchedule = false;
    /**
     * Secondary-progress increment per stage, recomputed by Progress_Start and
     * Progress_RcvTotalPage.
     */
    int mStep = 10;
    int mStepSPage = 0;
    int mStepEPage = 0;
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			// Set while onEndMoveNextImage or onEndMovePrevImage moves the selection itself; those
			// methods schedule their own load.
			if( mMovingPage == true ){
				return;
			}
			// A cancelled Timer cannot take new tasks, so Stop and Dispose null it and it is
			// rebuilt here.
			if(m_Timer == null ){
				m_Timer = new Timer() ;
			}
			
			try {
				m_bSchedule = true;
				// Each selection queues a load 800 ms later. PageLoadTask loads only if the selection
				// is still there, so fast scrolling loads just the last page.
				m_Timer.schedule(new PageLoadTask(position), 800);
			} catch (Exception e) {
			}
			// The viewer updates at once for the new position, and the full image follows later
			// from PageLoadTask.
			mDocView.setImageBitmapEx(position);
		}catch(Exception ex){
			CMinkLogMan.WriteE(-1, ex.getMessage());
		}
	}
	
	// Loads the full page image once the selection has stayed on the same position
	class PageLoadTask extends TimerTask{
        int m_Pos = -1;
        public PageLoadTask(int nPos){
            super();
            m_Pos = nPos;
        }
        @Override
        public void run(){
            // Runs on the Timer thread. Gallery positions are zero-based and profile pages
            // one-based, hence sel + 1. A page the profile has not yet received is requested
            // before its bytes are read.
            int sel = mGallery.getSelectedItemPosition();
            
            if( sel == m_Pos  ){
	            try{
	            	
	            	if( mProfile.isReceivedPage(sel + 1) == false ){
	            		mDocView.RequestPageEx(sel+1, "mink", "android");
	            	}
	            	byte []arByte = mDocView.getImageByteArray(sel);
            		
					System.gc();
	            	// The bytes go back through mHandler so that the viewer is updated on the
	            	// handler's thread, not the timer's; HandleMsg checks the selection again
	            	// there.
	            	Message msg = new Message();
				 	msg.what = DocumentRequest.Msg_SetOrgImage;
				 	msg.arg1 = sel;
				 	msg.obj = arByte;
				 	mHandler.sendMessage(msg);

	            }catch(Exception ex){
	            	CMinkLogMan.WriteE(-1, ex.getMessage());
	            }
            }else{
            	CMinkLogMan.WriteT("NonSelected");
            }
            m_bSchedule = false;
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	

	boolean mbZoom = false;
	
	@Override
	public void onDoubleTap(float eventX, float eventY) {
		if( mbZoom == false ){
			// mbZoom alternates between the two SetZoom calls, and page moves reset it, so the
			// first double-tap on a new page takes the 1.5 branch.
			mDocView.SetZoom(eventX, eventY , 1.5f, 500);
			mbZoom = true;
		}else{
			mDocView.SetZoom(eventX, eventY , 0.001f, 500);
			mbZoom = false;
		}
	}

	@Override
	public void onSingleTap(float eventX, float eventY) {
		if( mGallery == null ){
			return;
		}
		// A gallery hidden at OnCreate stays hidden.
		if( mbGalleryVisible != true ){
			return;
		}
		if( mGallery.getVisibility() == View.VISIBLE ){
			mGallery.setVisibility(View.INVISIBLE);
		}else{
			mGallery.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onReadyMoveNextImage() {
	}

	protected int mNextSetPos = 0;
	protected Handler mNextSetPosHandler = new Handler();
	protected int mPrevSetPos = 0;
	protected Handler mPrevSetPosHandler = new Handler();
	
	/**
	 * The position is kept in a field that the runnable reads when it runs, so if several posts
	 * queue up first, they all use the latest value.
	 */
	public void SetNextImage( int nPos ){
		mNextSetPos = nPos;
		mNextSetPosHandler.post(new Runnable() {
			@Override
			public void run() {
				mDocView.setNextImageBitmapEx(mNextSetPos);
			}
		});
		
	}

	public void SetPrevImage( int nPos ){
		mPrevSetPos = nPos;
		mPrevSetPosHandler.post(new Runnable() {
			@Override
			public void run() {
				mDocView.setPrevImageBitmapEx(mPrevSetPos);
			}
		});
		
	}

	boolean mMovingPage=false;
	
	@Override
	public void onEndMoveNextImage() {
		mbZoom = false;
		// Steps the gallery forward by one after the viewer finishes moving to the next page.
		// mMovingPage makes onItemSelected return if setSelection calls it during the move, so the
		// 800 ms load is scheduled here instead.
		int nPos = this.mGallery.getSelectedItemPosition();
		nPos++;
		mMovingPage = true;
		mGallery.setSelection(nPos, true);
		mMovingPage = false;
		if(m_Timer == null ){
			m_Timer = new Timer() ;
		}
		
		try {
			m_bSchedule = true;
			m_Timer.schedule(new PageLoadTask(nPos), 800);
		} catch (Exception e) {
		}
		SetNextImage(nPos);
	}

	@Override
	public void onCancelMoveNextImage() {
	}

	@Override
	public void onReadyMovePrevImage() {
		
	}

	@Override
	public void onEndMovePrevImage() {
		mbZoom = false;
		// Mirror of onEndMoveNextImage that steps the selection back by one.
		int nPos = this.mGallery.getSelectedItemPosition();
		nPos--;
		mMovingPage = true;
		mGallery.setSelection(nPos, true);
		mMovingPage = false;
		
		if(m_Timer == null ){
			m_Timer = new Timer() ;
		}
		
		try {
			m_bSchedule = true;
			m_Timer.schedule(new PageLoadTask(nPos), 800);
		} catch (Exception e) {
		}
		SetPrevImage(nPos);
	}

	@Override
	public void onCancelMovePrevImage() {
	}
	

    void DeleteCacheFiles(){
    	// Removes cache subdirectories not modified for mCacheDay days; with the default of 5 the
    	// limit is 432,000,000 ms.
    	long cur_ms = new Date().getTime();
    	File cacheDir = new File( getPath());
        // listFiles returns null when the path cannot be listed; the loop then throws inside the
        // try, and the error is logged with code -132.
        File[] subDir = cacheDir.listFiles();
        long limit=86400000L*mCacheDay;
        try{
	        for( File sub : subDir ){
		        if( sub.isDirectory() == true ){
			        if( (cur_ms - sub.lastModified()) >=  limit){
			        	//오래된 캐시 디렉토리 지우기
			        	File[] file = sub.listFiles();
			        	// Only files one level down are deleted. File.delete fails on a non-empty
			        	// directory, so a subdirectory that holds its own folders stays in place.
			        	for( File fContent : file ){
			        		fContent.delete();
			        	}
			        	sub.delete();
			        }
		        }
	        }
        }catch(Exception ex){
        	CMinkLogMan.WriteE(-132, ex.getMessage());
        }

    }


}
