/*
 * Downloads a range of document pages from the server over HTTP and turns the streamed reply into
 * saved files, thumbnails and handler messages. getPage builds the request and ConnectHttp opens
 * the connection. RequestPage then hands the connection to a worker thread running SendDataThread
 * and waits on an event until that thread stores the response stream. Receive reads framed records
 * from that stream and sends page images through WriteImgFile, readFile and saveThumNail,
 * reporting progress to an IDocumentProgress and results to the profile's handler. The last error
 * code and text are shared fields that the steps write, and a synchronized stop flag is checked
 * between steps so Stop can end a download early.
 */
package com.dorvedex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.minkcomm.CMinkLogMan;
import com.minkutil.CThreadEvent;
import com.minkutil.encryption.Encryption3Des;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class DocumentRequest {

	/**
	 * Values put in Message.what for messages posted to mProfile.mHandler while Receive reads the
	 * reply.
	 */
	public static int Msg_ServerID = 1;
	public static int Msg_TotalPage = 2;
	public static int Msg_Error = 3;
	public static int Msg_End = 4;
	public static int Msg_RcvPage = 5;
	public static int Msg_SetOrgImage = 6;
	
	/**
	 * Timeouts in milliseconds: 20 s to connect and 40 s per read. RequestPage waits
	 * RequestTimeOut plus 10 s, so 50 s in all, for the worker thread.
	 */
	final int ConnectionTimeOut = 1000 * 20;
	final int RequestTimeOut = 1000 * 40;
	/**
	 * Last error of the current getPage call, reset when the call starts; a negative code left
	 * here makes RequestPage throw.
	 */
	int m_nLastErrorCode = 0;
	String m_sLastError = "";
	/**
	 * Page number of the latest P frame. RequestPage sets it to one below the start page, and it
	 * names the saved page and thumbnail files.
	 */
	int m_nPage = 0;
	/**
	 * Hand-off between RequestPage and the worker running SendDataThread: the connection goes out
	 * in m_ThreadConn, the response stream comes back in m_outThreadStream, and the event wakes
	 * the waiting thread.
	 */
	InputStream m_outThreadStream = null;
	CThreadEvent m_hThreadWaitEvent = null;
	Thread m_hThreadWaitThread = null;
	HttpURLConnection m_ThreadConn = null;
	
	/**
	 * Stop flag, read and written through synchronized methods so that a Stop from another thread
	 * is seen by the downloading thread.
	 */
	boolean m_bRequestEnd = false;
	synchronized public boolean getRequestEnd(){
		return m_bRequestEnd;
	}
	synchronized public void setRequestEnd(boolean Request_End){
		this.m_bRequestEnd = Request_End;
	}
	
	protected DocumentProfile mProfile = null;
	IDocumentProgress mProgress = null;
	
	public DocumentRequest(DocumentProfile profile, IDocumentProgress progress){
		mProfile = profile;
		m_nPage = 0;
		this.mProgress = progress;
	}
	
	/**
	 * Only sets the flag. The download notices it at its next check and returns, and getPage then
	 * reports true and skips mProgress.End.
	 */
	public void Stop(){
		setRequestEnd(true);
	}
	
	/**
	 * Requests pages a_nStartPage through a_nEndPage and blocks until the reply is fully read,
	 * fails or is stopped. Returns true on success and also whenever Stop was called; on failure
	 * the code and text stay in m_nLastErrorCode and m_sLastError and are passed to mProgress.End.
	 */
	public boolean getPage(char a_ReqType, int a_nStartPage, int a_nEndPage, String a_strPassword, String a_sDocType)
	{
		boolean nRet = false;
		InputStream ist = null;
		HttpURLConnection conn = null;
		
		try {
			
			m_nLastErrorCode = 0;
			m_sLastError = "";
			
			if(mProgress != null) mProgress.Start(a_nStartPage, a_nEndPage);
			
			// The request value is the type, document URL, password, doc type and range joined by
			// commas, so pages 3 to 5 end in ",3-5". The server ID is appended only when the
			// profile holds a non-empty one.
			String bs_doc_url = String.format("%c,%s,%s,%s,%d-%d"
					, a_ReqType, mProfile.getDocumentURL(), a_strPassword, a_sDocType, a_nStartPage, a_nEndPage);
			if(mProfile.msServerID != null && mProfile.msServerID.length() != 0){
				bs_doc_url += "," + mProfile.msServerID; 
			}
			
			// the document password is masked in the log output
			String sLogDocUrl = bs_doc_url.replace("," + a_strPassword + ",", ",****,");
			CMinkLogMan.WriteT("1.doc url :: " + sLogDocUrl);

			// The whole comma string goes into one URL-encoded what parameter, so commas inside it
			// are escaped; the user and device IDs are appended unencoded.
			String strRequest = String.format("%s/minkSvc?command=documentview&what=%s", mProfile.getMinkURL(), URLEncoder.encode(bs_doc_url, "UTF-8"));
			strRequest += "&userid=" + mProfile.getUserID() + "&deviceid=" + mProfile.getDeviceID();			
			// Replaces the encoded value with the encoded masked one, so the logged URL also hides
			// the password.
			CMinkLogMan.WriteT("2.doc url :: " + strRequest.replace(URLEncoder.encode(bs_doc_url, "UTF-8"), URLEncoder.encode(sLogDocUrl, "UTF-8")));
			
			conn = ConnectHttp(strRequest);
			
			// ConnectHttp returns null only after recording its own error. This return skips
			// mProgress.End, though the finally block still runs.
			if(conn == null) {
				return false;
			}
			
			// Returning here still runs the finally block, which disconnects.
			if(getRequestEnd()) return true;
			if(mProgress != null) mProgress.Request();
			
			ist =  RequestPage(conn, a_ReqType, a_nStartPage, a_nEndPage, a_strPassword, a_sDocType);
			
			// A null stream with no DocumentException means the wait ended without the worker
			// storing a stream.
			if(ist == null){
				m_nLastErrorCode = IDocumentDefine.E_Doc_RcvInputStreamNull;
				m_sLastError = "InputStream Null";
				nRet = false;
			} else {
				nRet = Receive(ist);
			}
		}
		catch(DocumentException e){
			CMinkLogMan.WriteE(e.getCode(), e.getMessage());
			nRet = false;
			m_nLastErrorCode = e.getCode();
			m_sLastError = e.getMessage();
		} catch (Exception e) {
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_getPage, e.getMessage());
			m_nLastErrorCode = IDocumentDefine.E_Doc_getPage;
			m_sLastError = e.getMessage();
			nRet = false;
		}finally{
			// Stream and connection are released on every path, including returns on stop or on an
			// exception.
			if(ist != null){
				try {
					ist.close();
				} catch (IOException e) {
					CMinkLogMan.WriteE(IDocumentDefine.E_Doc_getPage, "Close " + e.getMessage());
				}
				ist = null;
			}
			
			if(conn != null){
				DisconnectHttp(conn);
				conn = null;
			}
		}
		
		// A stopped download counts as success and is not reported to mProgress.
		if(getRequestEnd()) return true;
		if(mProgress != null){
			
			if(m_nLastErrorCode == IDocumentDefine.E_Doc_ByServer){
				m_sLastError = "서버에서 문서를 읽지 못했습니다.";
			}
			
			mProgress.End(nRet, m_nLastErrorCode, m_sLastError);
		}
		return nRet;
	}
	
	/**
	 * Reads frames until a C or E frame, the end of the stream, or Stop. Each frame is an 11-byte
	 * header, one type byte followed by ten characters parsed as a decimal length, then a body of
	 * that length that is read for S, R, P and E. Returns false on a read error, a bad length, a
	 * failed image or a server error frame, and true otherwise, including on stop.
	 */
	protected boolean Receive(InputStream is)
	{
	    byte [] head = null;
	    byte [] datal = null;
	    byte [] data = null;
	    int datatotal = 0;
	    int imgTotalFile = 0;
	    byte [] imgBuffer = null;
	    int readed = 0;
	    boolean nRet = true;
	    boolean bEnd = false;

	    // datal has one spare byte past the ten length characters; it is set to zero below, and
	    // trim strips it because it is below a space.
	    head = new byte[11];
	    datal = new byte[11];

	    try {
	    	while(bEnd == false){
	    		
	    		try{
	    			// A header may arrive in pieces, so reads go on until all 11 bytes are in or the
	    			// stream ends.
	    			readed = 0;
	    			int nRead = 0;
	    			while(readed < head.length && (nRead = is.read(head, readed, head.length - readed)) != -1){
	    				readed += nRead;
	    			}
	    		}catch(Exception e){
	    			m_nLastErrorCode = IDocumentDefine.E_Doc_Header_Receive;
	    			m_sLastError = e.getMessage();
	    			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_Header_Receive, e.getMessage());
	    			return false;
	    		}
	    		
	    		if(getRequestEnd()) return true;
	    		
	    		// A header cut short by the end of the stream ends the loop without touching nRet,
	    		// so the result stays true unless an earlier frame set it false.
	    		if(readed != 11)
	    		{
	    			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_Header_Receive, m_sLastError);
	    			break;
	    		}

	    		// Worked example: header bytes S0000000012 copy "0000000012" into datal, the
	    		// trailing zero byte is trimmed, and datatotal becomes 12. A non-numeric length
	    		// throws, and the outer handler records it as E_Doc_RcvLogic.
	    		System.arraycopy(head, 1, datal, 0, datal.length - 1);
	    		
	    		datal[10] = 0;
	    		datatotal = Integer.parseInt((new String(datal)).trim());
	    		
	    		if(datatotal < 0){
	    			m_nLastErrorCode = IDocumentDefine.E_Doc_RcvLogic;
	    			m_sLastError = "Invalid length : " + datatotal;
	    			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_RcvLogic, m_sLastError);
	    			return false;
	    		}
	    		
	    		switch(head[0]){
	    			// The S body is the total page count as text. It is stored in the profile,
	    			// saved, and posted as Msg_TotalPage with the count in arg1.
	    			case 'S':
	    				data = readToByte(is, datatotal);
	    				if(getRequestEnd()) return true;
	    				
	    				// A null body means readToByte found no body bytes or failed and has
	    				// already set the error; the loop stops without changing nRet.
	    				if(data == null) bEnd = true;
	    				else{
		    				int nTotalPage = Integer.parseInt(new String(data).trim());
		    				
		    				if(mProgress != null){
		    					mProgress.RcvTotalPage(nTotalPage);
		    				}
		    				
		    				mProfile.setTotalPage(nTotalPage);
		    				mProfile.Write();
		    		    	
		    				if(getRequestEnd()) return true;
		    				
							Message msg = new Message();
							msg.what = Msg_TotalPage;
							msg.arg1 = nTotalPage;
							mProfile.mHandler.sendMessage(msg);
	    				}
	    				break;
	    			// The R body is the server ID. It is stored through setServerID, saved, and
	    			// announced with Msg_ServerID.
	    			case 'R':
	    				data = readToByte(is, datatotal);
	    				if(getRequestEnd()) return true;
	    				
	    				if(data == null) bEnd = true;
	    				else{
	    					
	    					String sServerID = new String(data);
	    					
	    					if(mProgress != null){
	    						mProgress.RcvSessionID(sServerID);
	    					}
	    					
	    					mProfile.setServerID(sServerID);
	    					mProfile.Write();
	    					mProfile.mHandler.sendEmptyMessage(Msg_ServerID);
	    				}
	    				break;
	    			// In a P frame, datatotal is the size of the encrypted image body.
	    			case 'P':
	    				m_nPage++;
	    				
	    				Message msg = null;
	    				
	    				// The 100 ms pause comes before every page number except 1, not only
	    				// before the first frame of this request, so a range starting at page 5
	    				// also pauses before page 5.
	    				if(m_nPage != 1){
	    					try {
	    						Thread.sleep(100);
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	    				}
	    				
	    				if(getRequestEnd()) return true;
	    				if(mProgress != null) mProgress.RcvPage(m_nPage);
	    				imgTotalFile = datatotal;
	    				// Reads, decrypts and thumbnails the body. A null result means one of
	    				// those steps failed or Stop was seen, which ends the loop with false.
	    				imgBuffer = WriteImgFile(is, imgTotalFile);
	    				
	    				if(imgBuffer == null){
	    					bEnd = true;
	    					nRet = false;
	    					break;
	    				}
	    				
	    				System.gc();
	    				
	    				if(getRequestEnd()) return true;
	    				
	    				// Downloaded flags are zero-based, so page 3 marks index 2.
	    				mProfile.setPageDownloaded(m_nPage-1, true);
	    				mProfile.Write();
	    				
	    				msg = new Message();
	    				msg.what = Msg_RcvPage;
	    				msg.arg1 = m_nPage;
	    				// The handler receives the 1-based page number, the client ID narrowed to
	    				// int, and the decrypted image bytes.
	    				msg.arg2 = (int)mProfile.getClientID();
	    				msg.obj = imgBuffer;
	    				mProfile.mHandler.sendMessage(msg);
	    				
	    				break;
	    			// The E body is the server's error text. It is recorded as E_Doc_ByServer,
	    			// posted as Msg_Error, and the loop ends with false.
	    			case 'E':
	    				data = readToByte(is, datatotal);
	    				if(getRequestEnd()) return true;
	    				
	    				if(data == null) bEnd = true;
	    				else{
	    					msg = new Message();
	    					msg.what = Msg_Error;
	    					msg.obj = new String(data);
	    					
	    					m_nLastErrorCode = IDocumentDefine.E_Doc_ByServer;
	    					m_sLastError = (String)msg.obj;
	    					
	    					mProfile.mHandler.sendMessage(msg);
	    					bEnd = true;
	    					nRet = false;
	    				}
	    				break;
	    			// C marks normal completion and has no body; no bytes after its header are
	    			// read.
	    			case 'C':
	    				mProfile.mHandler.sendEmptyMessage(Msg_End);
	    				bEnd = true;
	    				break;
	    		}
	    	}
	    	
	    } catch (Exception e) {
	    	// Any other exception, such as an unparsable total page count, returns false as
	    	// E_Doc_RcvLogic.
	    	m_nLastErrorCode = IDocumentDefine.E_Doc_RcvLogic;
			m_sLastError = e.getMessage();
			return false;
	    }
	    
	    return nRet;
	}

	/**
	 * Opens the connection object but does not connect; the network traffic happens in
	 * SendDataThread. A malformed URL throws from new URL and getPage records it as E_Doc_getPage,
	 * while an openConnection failure is logged and yields null.
	 */
	protected HttpURLConnection ConnectHttp(String a_sURLString) throws IOException {
		HttpURLConnection urlconn = null;

		URL url = new URL(a_sURLString);
			
		try{
			urlconn = (HttpURLConnection)url.openConnection();
			if(urlconn == null)
			{
				CMinkLogMan.WriteE(IDocumentDefine.E_Doc_HTTP_Connection, "url.openConnection" + mProfile.getMinkURL());
				m_nLastErrorCode = IDocumentDefine.E_Doc_HTTP_Connection;
				m_sLastError = "url.openConnection" + mProfile.getMinkURL();
			}
			
		}catch(Exception e){
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_ConnectHttp, e.getMessage());
			m_nLastErrorCode = IDocumentDefine.E_Doc_HTTP_Connection;
			m_sLastError = "url.openConnection" + e.getMessage();
		}
		
		return urlconn;
	}
	
	/**
	 * Also releases any thread still waiting in RequestPage by signalling all waiters on the
	 * event, then drops the event.
	 */
	protected void DisconnectHttp(HttpURLConnection urlconn){
		try {
    		if(urlconn != null){
    			urlconn.disconnect();
    			urlconn = null;
    		}
    		
    		if(m_hThreadWaitEvent != null){
    			m_hThreadWaitEvent.signalAll();
    			m_hThreadWaitEvent = null;
    		}
			
		}catch(Exception e){
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_DisconnectHttp, e.getMessage());
		}
	}
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second decodes with the
	 * sample size found by the loop below. Returns null when decoding throws.
	 */
	protected Bitmap decodeFile(byte[] imgBuff) {
		Bitmap b = null;
		try{
		//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			
			
			BitmapFactory.decodeByteArray(imgBuff, 0, imgBuff.length, o);
			
			
			//The new size we want to scale to
			final int REQUIRED_SIZE=60;
		
			//Find the sample size value by halving the size until it gets below the required size.
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			// scale grows by one for each halving while both halves stay at least 60 px. For
			// 1000x800 the sizes go 500x400, 250x200 and 125x100, stopping because 62x50 is under
			// 60, so scale is 4 and the bitmap decodes at 250x200. The decoder rounds inSampleSize
			// down to a power of two, so a scale of 3 samples by 2.
			int scale=1;
			while(true){
				if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE) break;
				width_tmp/=2;
				height_tmp/=2;
				scale++;
			}
			
		//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			o2.inJustDecodeBounds = false;
			b = BitmapFactory.decodeByteArray(imgBuff, 0, imgBuff.length, o2);
	        
	        return b;
		}catch(Exception e){
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_decodeFile, e.getMessage());
			return null;
		}
	}
		
	/**
	 * Turns one encrypted page body into plain image bytes. readFile reads exactly nByteSize bytes
	 * and also saves them to a file, 3DES decryption follows, and then a thumbnail is written.
	 * Returns the decrypted bytes, or null on any failure or Stop, with the error fields set
	 * except on Stop.
	 */
	public byte[] WriteImgFile(InputStream ist, int nByteSize)
	{
		byte[] buffer = null;
		byte[] decByte = null;
	    
		try {
			buffer = readFile(ist, nByteSize);
			if(buffer == null){
				return null;
			}
			
			if(getRequestEnd()) return null;
			if(mProgress != null) mProgress.DecodingImage();
			
			decByte = Encryption3Des.decrypt(buffer);
			
			if(decByte == null){
				m_nLastErrorCode = IDocumentDefine.E_Doc_WriteImgFile;
				m_sLastError = "WriteImgFile";
				CMinkLogMan.WriteE(IDocumentDefine.E_Doc_WriteImgFile, "WriteImgFile");
				return null;
			}
			
			if(getRequestEnd()) return null;
			
			if(saveThumNail(decByte) == false)
			{
				return null;
			}
		} catch (Exception e) {
			m_nLastErrorCode = IDocumentDefine.E_Doc_WriteImgFile;
			m_sLastError = e.getMessage();
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_WriteImgFile, e.getMessage());
			return null;
		}
		
		return decByte;
	}
	
	/**
	 * Writes a down-sampled PNG of the decrypted image and recycles the bitmap in finally. Returns
	 * false with the error fields set if decoding or writing fails; an exception while closing the
	 * file reaches WriteImgFile's handler.
	 */
	boolean saveThumNail(byte[] imgBuffer) throws IOException {
		
        Bitmap bt = decodeFile(imgBuffer);
        if(bt == null){
        	m_nLastErrorCode = IDocumentDefine.E_Doc_saveThumNail;
        	m_sLastError = "갤러리 파일 디코딩 에러";
        	CMinkLogMan.WriteE(IDocumentDefine.E_Doc_saveThumNail, m_sLastError);
        	return false;
        }
				
		// Thumbnail path is rootDir/clientID/NN_ThumNail.png. %02d pads to two digits only, so
		// page 123 gives "123_ThumNail.png".
		String sumFileName = String.format("%s/%d/%02d_ThumNail.png", mProfile.getRootDir(), mProfile.getClientID(), m_nPage);
		FileOutputStream out = null;
        try {
        	out = new FileOutputStream(sumFileName);
            bt.compress(Bitmap.CompressFormat.PNG, 100, out); 
		} catch (Exception e) {
			m_nLastErrorCode = IDocumentDefine.E_Doc_saveThumNail;
			m_sLastError = e.getMessage();
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_saveThumNail, e.getMessage());
			return false;
		} finally{
			if(bt != null){
				bt.recycle();
				bt = null;
			}
			
			if(out != null){
				out.flush();
	        	out.close();
	        	out = null;
			}
		}
        
		return true;
	}

	/**
	 * Reads exactly filelen bytes of a page body into memory while copying the same bytes to
	 * rootDir/clientID/NN, where NN is m_nPage padded to two digits. Returns null if the stream
	 * ends early (file deleted, E_Doc_readFile), on Stop (file deleted, no error set) or on an
	 * exception.
	 */
	public byte[] readFile(InputStream ist, int filelen) throws IOException {
		FileOutputStream out = null;
		int read;
		int total = 0;
		
		ByteArrayOutputStream bt = new ByteArrayOutputStream();	
		String sumFileName = String.format("%s/%d/%02d", mProfile.getRootDir(),mProfile.getClientID(), m_nPage);
		int BUFSIZ = 1024;
		
		if(mProgress != null) mProgress.InitStream(filelen);
		
		// The buffer is capped at filelen so that the first read cannot take bytes from the next
		// frame.
		if(filelen < BUFSIZ) BUFSIZ = filelen;
		
        byte [] mybuf = new byte[BUFSIZ];
        File outFile = new File(sumFileName);
        
        try {

        	out = new FileOutputStream(outFile);
        	
            while (true) {
                       
            	read = ist.read(mybuf);

                // no data yet, wait and read again
                if(read == 0) {
                	Thread.sleep(100);
                	continue;
                }

                if (read == -1) {
                	if(out != null){
                		out.flush();
                    	out.close();
                    	out = null;
                	}
                	
                	if(outFile.exists()) outFile.delete();
                	
                	bt = null;
                	CMinkLogMan.WriteE(IDocumentDefine.E_Doc_readFile, "readFile");
                	m_nLastErrorCode = IDocumentDefine.E_Doc_readFile;
                	m_sLastError = "readFile";
                	break;
                }
                if(getRequestEnd()){
                	
                	if(out != null){
                		out.flush();
                    	out.close();
                    	out = null;
                	}
                	
                	if(outFile.exists()) outFile.delete();
                	
                	bt = null;
                	break;
                }
                
                total += read;
                
                if(mProgress != null){
                	// Progress is a whole percentage: for filelen 2500, reads of 1024, 1024 and
                	// 452 bytes report 40, 81 and 100.
                	mProgress.RcvStream((int)((float)total/filelen * 100.0f));
                }
                
                bt.write(mybuf, 0, read);
                out.write(mybuf, 0, read);
                
                if(total >= filelen) break;
                // The last buffer is shrunk to the remaining count so reading stops exactly at the
                // end of the frame; with 2500 bytes, 452 remain after two full reads.
                if(filelen - total < BUFSIZ) mybuf = new byte[filelen - total];
            }
            
        } catch (Exception e) {
        	CMinkLogMan.WriteE(IDocumentDefine.E_Doc_readFile, e.getMessage());
        	m_nLastErrorCode = IDocumentDefine.E_Doc_readFile;
        	m_sLastError = e.getMessage();
        	return null;
		} finally {
			if(out != null){
        		out.flush();
            	out.close();
            	out = null;
        	}
			
			if(bt != null){
				bt.flush();
			}
			
			// InitStream is called again on every exit, failures included.
			if(mProgress != null) mProgress.InitStream(filelen);
		}

        // bt is null after an early end of stream or a Stop, which gives null.
        return bt == null ?  null : bt.toByteArray();
	}
	
	/**
	 * Reads up to filelen bytes and stops early at the end of the stream. Returns the bytes read,
	 * which may be fewer than filelen. Returns null only when the stream ended before the first
	 * byte (E_Doc_RcvBody) or a read threw (E_Doc_readToByte). A length of 0 gives an empty array
	 * without reading.
	 */
	public byte[] readToByte(InputStream ist, int filelen) throws IOException {
		int i;
		int total = 0;
		ByteArrayOutputStream bt = new ByteArrayOutputStream();
        
        try
        {
        	// The buffer holds at most 1024 bytes and is never negative in size. Each read asks
        	// only for what is left, so no byte of the next header is consumed.
        	byte[] mybuf = new byte[Math.max(0, Math.min(filelen, 1024))];
        	boolean bEof = false;
        	
        	while(total < filelen){
        		i = ist.read(mybuf, 0, Math.min(mybuf.length, filelen - total));
        		if(i == -1){
        			bEof = true;
        			break;
        		}
        		bt.write(mybuf, 0, i);
        		total += i;
        	}
        	
	        if(!(bEof && total == 0)){
	            return bt.toByteArray();
	        }else{
	        	m_nLastErrorCode = IDocumentDefine.E_Doc_RcvBody;
	    		m_sLastError = "Not Found Contents.";
	    		CMinkLogMan.WriteE(IDocumentDefine.E_Doc_RcvBody, m_sLastError);
	    		return null;
	        }
        }catch(Exception e){
        	m_nLastErrorCode = IDocumentDefine.E_Doc_readToByte;
    		m_sLastError = e.getMessage();
    		CMinkLogMan.WriteE(IDocumentDefine.E_Doc_readToByte, e.getMessage());
    		return null;
        }
	}
	
	/**
	 * Runs on the worker thread started by RequestPage. It connects m_ThreadConn, stores its
	 * response stream in m_outThreadStream, and records failures as -1001 (non-200 status or
	 * malformed URL), -1002 (I/O) or -1003 (anything else). Statuses of 400 and above usually
	 * arrive as an IOException from getInputStream, so they land in -1002.
	 */
	protected void SendDataThread(){
    	try {
    		HttpURLConnection conn = m_ThreadConn;
	    	conn.connect();
	    	
	    	// Returning on Stop still signals the waiter in finally, and the stream stays null.
	    	if(getRequestEnd()) return;
	    	
	    	m_outThreadStream = conn.getInputStream();
	        
	        switch(conn.getResponseCode()){
	        	case HttpURLConnection.HTTP_OK:
	        		break;
	        	default:
	        		m_nLastErrorCode = -1001;
		    		m_sLastError = m_ThreadConn.getResponseMessage();
	        		break;
	        }
        } catch (MalformedURLException e) {
    		m_nLastErrorCode = -1001;
    		m_sLastError = e.getMessage();
    		return;
        } catch (IOException e) {
        	m_nLastErrorCode = -1002;
    		m_sLastError = e.getMessage();
    		return;
        } catch(Exception e){
        	m_nLastErrorCode = -1003;
    		m_sLastError = e.getMessage();
    		return;
        } finally{
        	// Signals on success and on every failure so the waiting thread is not held for the
        	// full timeout. The field is read once, as RequestPage drops it when its wait ends.
        	CThreadEvent hWaitEvent = m_hThreadWaitEvent;
        	if(hWaitEvent != null) hWaitEvent.signal();
        }
        
    	return;
    }
    
	/**
	 * Configures the GET, hands the connection to a worker thread, and blocks for at most 50 s
	 * until the worker signals. Returns the worker's stream, which may be null. Any negative
	 * m_nLastErrorCode at the end, such as the worker's -1001 to -1003, is thrown from finally as
	 * a DocumentException.
	 */
	protected InputStream RequestPage(HttpURLConnection urlconn, char a_ReqType, int a_nStartPage, int a_nEndPage, 
			String a_strPassword, String a_sDocType) throws DocumentException
	{
		InputStream outStream = null;
		try {
			
			InputStream inThreadStream = null;
			// Clears the hand-off state so that a stream from an earlier request cannot be
			// returned.
			m_outThreadStream = null;
			m_hThreadWaitEvent = null;
			m_hThreadWaitThread = null;
			
			// Receive increments before use, so the first P frame gets the number a_nStartPage.
			m_nPage = a_nStartPage - 1;
			
		    urlconn.setRequestMethod("GET");
		    urlconn.setDoOutput(false);
		    urlconn.setDoInput(true);
		    urlconn.setUseCaches(false);
		    urlconn.setDefaultUseCaches(false);
		    
		    // Indicate Explorer
		    urlconn.setRequestProperty("User-Agent", "Mozilla/4.0");
		    urlconn.setRequestProperty("Content-Type", "application/vnd.syncml+xml");

		    urlconn.setConnectTimeout(ConnectionTimeOut);
		    urlconn.setReadTimeout(RequestTimeOut);
		    
		    m_ThreadConn = urlconn;
			
			// Created before the worker starts, so even a fast worker has an event to signal.
			m_hThreadWaitEvent = new CThreadEvent();
			
    		m_hThreadWaitThread = new Thread()
    		{
    			public void run(){SendDataThread();}
    		};
    		
    		m_hThreadWaitThread.start();
    		
    		try{
    			
    			try {
					Thread.sleep(10);
					// The short sleep gives the worker a head start. The wait then lasts up to
					// RequestTimeOut plus 10 s, and a failure while waiting is rethrown as
					// E_Doc_RequestPage.
					m_hThreadWaitEvent.await(RequestTimeOut + 1000 * 10);
				} catch (Exception e) {
					m_nLastErrorCode = IDocumentDefine.E_Doc_RequestPage;
					m_sLastError = e.getMessage();
					CMinkLogMan.WriteE(IDocumentDefine.E_Doc_RequestPage, e.getMessage());
					throw new DocumentException(IDocumentDefine.E_Doc_RequestPage, e.getMessage());
				}

    		}finally{
    			// The stream is taken and the event dropped whether or not the wait succeeded, so
    			// a worker that finishes later finds no event to signal.
    			inThreadStream = m_outThreadStream;
    			m_hThreadWaitEvent = null;
    		}
    		
    		outStream = inThreadStream;
		} catch (Exception e) {
			throw new DocumentException(-1003, e.getMessage());
		} finally{
    		// A negative code set by the worker or by the wait overrides both the return value and
    		// any exception already being thrown.
    		if(m_nLastErrorCode < 0) throw new DocumentException(m_nLastErrorCode, m_sLastError);
    	}
		
		return outStream;
	}
}
