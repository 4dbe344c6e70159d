/*
 * Queues page-range requests and serves them from one background thread. RequestPageEx adds a
 * String[4] of start page, max page, ID and password to a synchronized buffer, then starts the
 * worker if needed. The worker takes only the newest entry and discards the rest, skips pages
 * already received, and calls RequestPage with mStatus set to Running around the call. Stop sets
 * mRequestEnd, which ends the worker once the buffer is empty, and stops the current request while
 * Running.
 */
package com.dorvedex;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class DocumentViewEx extends DocumentView
{

	public enum STATUS{
		Idle,
		Running
	};
	
	STATUS mStatus;
	public STATUS getStatus(){
		return mStatus;
	}

	/**
	 * The worker checks this only when the buffer is empty, so entries queued before Stop are
	 * still served.
	 */
	public boolean mRequestEnd = false;
	public DocumentViewEx(Context context) {
		super(context);
		mStatus = STATUS.Idle ;
	}

	public DocumentViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStatus = STATUS.Idle ;
	}
	
	ArrayList<Object> m_RequestBuffer = new ArrayList<Object>();
	RequestPageBuffer m_hRequestBufferThread = null;
	Object getLastRequestBuffer(){
		synchronized(this){
			int nSize = m_RequestBuffer.size();
			if( nSize == 0 )
				return null ;
			// Older entries are discarded: with ranges starting at 0 and 20 buffered, the one
			// starting at 20 is returned and the buffer is left empty.
			Object rObject = m_RequestBuffer.get(nSize - 1);
			m_RequestBuffer.clear();
			return rObject ;
		}
	}

	// Skips a request whose start page already lies within a buffered range
	void addRequestBuffer(Object pRequest){
		synchronized(this){
			int nSize = m_RequestBuffer.size();
			for( int h = 0 ; h < nSize ; h++ )
			{
				String strArray[] = (String[])m_RequestBuffer.get(h); 
				int nRequestStart = Integer.parseInt(strArray[0]);
				int nRequestEnd = Integer.parseInt(strArray[1]);
				
	            int nNewStart = Integer.parseInt(((String[])pRequest)[0]);
				// A start page inside a buffered range drops the request, with the second entry
				// taken as the range's end: with 10 to 19 buffered, start 15 is dropped and start
				// 20 is added.
				if( nNewStart >= nRequestStart && nNewStart <= nRequestEnd )
					return ;
			}
			m_RequestBuffer.add(pRequest);
		}
	}

	class RequestPageBuffer extends Thread
	{
		@Override
		public void run() {
			super.run();

			String strID = null;
			String strPass = null;
			int nStartPage = 0 ;
			int nEndPage = 0 ;
			int nMaxPage = 0 ;
			String strArray[] = null ;
			
			while (true) 
			{
				strArray = (String[])getLastRequestBuffer() ;
			    if( strArray == null )
			    {
			    	if(mRequestEnd == true)
			    		break ;
			    	try {
						// While nothing is queued, the worker polls once a second.
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			        continue ;
			    }
				nStartPage = Integer.parseInt(strArray[0]); 
				nEndPage = Integer.parseInt(strArray[1]);
				strID = strArray[2];
				strPass = strArray[3];
				
				if( mProfile.isReceivedPage(nStartPage) == true ) 
					continue ;
				// The max page is computed again because pages may have arrived since the request
				// was queued; 0 means nothing remains.
				nMaxPage = mProfile.getNextMaxPage(nStartPage);
				if( nMaxPage == 0 )
					continue ;
				mStatus = STATUS.Running ;
				RequestPage(nStartPage, nMaxPage, strID, strPass);
				mStatus = STATUS.Idle ;
			}

		}
	}
	
	/**
	 * Returns -1 when no pages remain from nStartPage. Otherwise it queues the range and starts
	 * the worker when none is running.
	 */
	public int RequestPageEx(int nStartPage, String strID, String strPass)
	{	
		int nPage = mProfile.getNextMaxPage(nStartPage);
		if( nPage == 0 )
			return -1 ;
		String strArray[] = new String[4]; 
		strArray[0] =  Integer.toString(nStartPage);
		strArray[1] =  Integer.toString(nPage);
		strArray[2] =  strID ;
		strArray[3] =  strPass ;
		addRequestBuffer(strArray);
		// A worker that ended after Stop is replaced, and the stop is lifted for the new request.
		mRequestEnd = false ;
		if( m_hRequestBufferThread == null || m_hRequestBufferThread.isAlive() == false )
		{
			m_hRequestBufferThread = new RequestPageBuffer(); 
			m_hRequestBufferThread.start();			
		}
		
		return 0 ;
	}
	
	public void Stop(){
		mRequestEnd = true ;
		if( getStatus() == STATUS.Running &&  mRequest != null )
		{
			mRequest.Stop();
			mRequest = null ;
		}
	}
}
