/*
 * Keeps per-document viewing state (for each page, whether it was downloaded, its scale and its
 * x/y position) and saves it in a Profile.txt file under a directory named by the CRC32 of the
 * document URL. Initialize resets the state, derives that client ID and calls Read to reload any
 * saved profile. setTotalPage then either keeps the loaded pages or rebuilds blank ones, the
 * per-page setters update entries, and Write stores them back. Every method that touches the page
 * list locks on this.
 */
package com.dorvedex;

import android.os.Handler;

import com.minkcomm.CMinkLogMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.CRC32;

public class DocumentProfile {

	// Profile.txt Save & Load

	String msRootDir;
	String msDocumentURL;
	String msMinkURL;
	String msServerID;
	char mcType;
	Handler mHandler;
	ArrayList<Profile> mlstProfile;
	String mUserID;
	String mDeviceID;
	
	/**
	 * CRC32 of the document URL, used as the directory name for Profile.txt and the thumbnails;
	 * zero until Initialize.
	 */
	long mlClientID;
	/**
	 * Page count as last recorded by Read or setTotalPage; it can differ from the list size, which
	 * is what getTotalPage reports.
	 */
	int mnTotalPage;
	
	public String getMinkURL() {
		return msMinkURL;
	}
	
	public void setMinkURL(String sMinkURL) {
		msMinkURL = sMinkURL;
	}
	
	public String getDocumentURL() {
		return msDocumentURL;
	}
	
	public String getRootDir() {
		return msRootDir;
	}
	
	public char getRequestType() {
		return mcType;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	public String getUserID() {
		return mUserID;
	}
	
	public String getDeviceID() {
		return mDeviceID;
	}
	
	/**
	 * Counts list entries rather than returning mnTotalPage.
	 */
	public int getTotalPage( ) {
		synchronized (this) {
			if( mlstProfile != null ) {
				return mlstProfile.size();
			}
			return 0;
		}
	}
	
	public ArrayList<String> getThumNailArrayList() {
		String sThumImage = "";
		ArrayList<String> aryStr = new ArrayList<String>();
		synchronized (this) {
			int nIndex = 0;
			String sDirectory = String.format("%s/%d", getRootDir(), mlClientID);
			for( Profile p : mlstProfile ) {
				if( p.mbDownloaded == true ) {
					// Index 0 maps to 01_ThumNail.png and index 9 to 10_ThumNail.png; a page not
					// yet downloaded gets an empty string, so list positions stay aligned with
					// pages.
					sThumImage = String.format("%s/%02d_ThumNail.png", sDirectory, nIndex + 1);
				} else {
					sThumImage = "";
				}
				aryStr.add(sThumImage);
				++nIndex;
			}
		}
		return aryStr;
	}
	
	
	/**
	 * Takes a one-based page and returns the one-based last page of a run of up to four
	 * consecutive undownloaded pages starting there. For example, with nPage 3, pages 3 and 4
	 * missing and page 5 downloaded, it returns 4. If page nPage is already downloaded it returns
	 * 0.
	 */
	public int getNextMaxPage( int nPage ) {
		final int nMaxRun = 4;
		int nMaxPage = 0;
		synchronized( this ) {
			int nSize = mlstProfile.size();
			if( nSize == 0 )
			{
				// With no page list yet, a full batch of four is requested.
				return nMaxRun;
			}
			else
			{
				 nPage = nPage - 1;
				for( int i = nPage; i < nSize; ++i) {
					Profile p = mlstProfile.get(i);
					// After the decrement nPage is zero-based, so i + 1 - nPage is the run length
					// so far, capped at nMaxRun.
					if( p.mbDownloaded == false && (i + 1 - nPage) <= nMaxRun ) {
						nMaxPage = i + 1;
					} else {
						break;
					}
				}
			}
			return nMaxPage;
		}
	}
	
	public long getClientID() {
		long lClientID;
		synchronized (this) {
			lClientID = mlClientID;
		}
		return lClientID;
	}
	
	public void setServerID(String sServerID) {
		synchronized (this) {
			msServerID = sServerID;
		}
	}
	
	public void setTotalPage(int nPage) {
		synchronized (this) {
			int nSize = mlstProfile.size();         
			// Saved page state from Read survives only when the new count equals the recorded one
			// and the list is non-empty; otherwise every page restarts as not downloaded with zero
			// scale and position.
			if( mnTotalPage == 0 || mnTotalPage != nPage || nSize == 0) {
				mlstProfile.clear();
				for( int i = 0; i < nPage; ++i ) {
					Profile p = new Profile(false, 0.0f, 0.0f, 0.0f);  
					mlstProfile.add(p);
				}
			}
			mnTotalPage = nPage;
		}
	}

	/**
	 * nPage is a zero-based index here, unlike isReceivedPage; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public void setPageDownloaded(int nPage, boolean bDownloaded) {
		synchronized (this) {
			Profile p = mlstProfile.get(nPage);
			p.mbDownloaded = bDownloaded;
		}
	}

	public void setPageScale(int nPage, float fScale) {
		synchronized (this) {
			Profile p = mlstProfile.get(nPage);
			p.mfScale = fScale;
		}
	}

	public void setPagePos(int nPage, float x, float y) {
		synchronized (this) {
			Profile p = mlstProfile.get(nPage);
			p.mfX = x;
			p.mfY = y;
		}
	}

	public DocumentProfile(String sRootDir, String sMinkURL, Handler _Handler) {
		msRootDir = sRootDir;
		mlstProfile = new ArrayList<Profile>(3);
		mlClientID = 0;
		msServerID = null;
		mnTotalPage = 0;
		msMinkURL = sMinkURL;
		mHandler = _Handler;
	}

	
	public void Initialize(String sDocumentURL, char cType) {
			// Reset runs before the lock is taken, dropping the previous document's pages before
			// Read looks for the new document's file.
			Reset();
			synchronized (this) {
				mlClientID = getCRC(sDocumentURL);
				this.msDocumentURL = sDocumentURL;
				this.mcType = cType;
				Read();
			}
	}
	
	public void Initialize(String sDocumentURL, char cType, String sUserID, String sDeviceID) {
		Reset();
		synchronized (this) {
			mlClientID = getCRC(sDocumentURL);
			this.msDocumentURL = sDocumentURL;
			this.mcType = cType;
			mUserID = sUserID;
			mDeviceID = sDeviceID;
			Read();
		}
	}
	
	public void Reset() {
		synchronized (this) {
			mlstProfile = new ArrayList<Profile>(3);
			mlClientID = 0;
			// Empty rather than the constructor's null, so msServerID.getBytes() in Write does not
			// throw after a reset.
			msServerID = "";
			mnTotalPage = 0;
			this.msDocumentURL = "";
			mcType = 0;
		}
	}

	public boolean isReceivedPage(int nPage) {
		synchronized (this) {
			if( mlstProfile == null ) {
				return false;
			}
			int nSize = mlstProfile.size();          
			if( nSize == 0 )
			{ 
				return false;
			}
			// nPage is one-based here; a page past the end of the list throws
			// IndexOutOfBoundsException.
			Profile p = mlstProfile.get(nPage - 1);
			return p.mbDownloaded;
		}
	}
	
	/**
	 * Loads the layout that Write produces: line one is the server ID, line two is the total page
	 * count, and each further line is downloaded flag, scale, x and y, separated by commas.
	 * Returns false when the file is absent.
	 */
	public boolean Read() {
		byte[] byData = null;
		File f = null;
		InputStream fileIn = null;
		String sContent = "";
		boolean bDownloaded = false;
		String[] aryData = null;
		String[] aryToken = null;

		float fScale = 0;
		float fX = 0;
		float fY = 0;

		Profile p = null;
		String sFileName = msRootDir + String.format("/%d/Profile.txt", mlClientID);
		f = new File(sFileName);

		synchronized (this) {
			try {
				if (f.exists() == false)
					return false;

				// The list is cleared before parsing, and again after a failed parse, so a broken
				// profile leaves no pages.
				if (mlstProfile.size() > 0) {
					mlstProfile.clear();
				}

				msServerID = "";
				mnTotalPage = 0;
				// The whole file is read into one buffer and split on newlines. A parse exception
				// is logged and false is returned.
				byData = new byte[(int) f.length()];
				fileIn = new FileInputStream(f);
				fileIn.read(byData);
				sContent = new String(byData);
				aryData = sContent.split("\n");
				int nCount = aryData.length;
				if (nCount < 1) {
					return false;
				}

				msServerID = aryData[0];
				// A file holding only a server line makes this index throw, and the catch below
				// then returns false with an empty list.
				mnTotalPage = Integer.parseInt(aryData[1]);

				for (int i = 2; i < nCount; ++i) {
					bDownloaded = true;
					aryToken = aryData[i].split(",");
					// Only the literal token 0 marks a page as not downloaded; any other first
					// field counts as downloaded.
					if (aryToken[0].equals("0"))
						bDownloaded = false;
					fScale = Float.parseFloat(aryToken[1]);
					fX = Float.parseFloat(aryToken[2]);
					fY = Float.parseFloat(aryToken[3]);

					p = new Profile(bDownloaded, fScale, fX, fY);
					mlstProfile.add(p);
				}

			} catch (Exception ex) {
				CMinkLogMan.WriteE(IDocumentDefine.E_Doc_Read, ex.getMessage());
				mlstProfile.clear();
				return false;
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e) {
						CMinkLogMan.WriteE(IDocumentDefine.E_Doc_Read, "Close " + e.getMessage());
					}
					fileIn = null;
					byData = null;
				}
			}
		}
		return true;
	}

	/**
	 * Overwrites Profile.txt with the server ID, the total page count, then one line per page.
	 * Newlines go only between lines, so the file ends without one and Read's split yields no
	 * empty trailing entry. Failures are logged and return false.
	 */
	public boolean Write() {
		String sLineFeed = "\n";
		OutputStream fileOut = null;
		Profile p = null;
		int nSize = 0;
		String sFileName = msRootDir + String.format("/%d/Profile.txt", mlClientID);
		synchronized (this) {
			String sDirectory = msRootDir + String.format("/%d", mlClientID);
			File dir = new File(sDirectory);
			if (dir.exists() == false) {
				dir.mkdirs(); // 디바이스에 diretory 없을시 SDcard 에 File 쓰기 못함.
			}
			File f = new File(sFileName);
			try {
				fileOut = new FileOutputStream(f);
				fileOut.write(msServerID.getBytes());
				fileOut.write(sLineFeed.getBytes());
				fileOut.write(Integer.toString(mnTotalPage).getBytes());
				// Write Profile Data
				nSize = mlstProfile.size();
				if( nSize != 0 ) {
					fileOut.write(sLineFeed.getBytes());
				}
				for (int i = 0; i < nSize; ++i) {
					p = mlstProfile.get(i);
					// Fixed locale so the decimal separator never collides with the field separator
					fileOut.write(String.format(Locale.US, "%d,%f,%f,%f",
							(p.mbDownloaded == true ? 1 : 0), p.mfScale,
							p.mfX, p.mfY).getBytes());
					if( i != nSize - 1 ) {
						fileOut.write(sLineFeed.getBytes());
					}
				}
			} catch (Exception ex) {
				CMinkLogMan.WriteE(IDocumentDefine.E_Doc_Write, ex.getMessage());
				return false;
			} finally {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (IOException e) {
						CMinkLogMan.WriteE(IDocumentDefine.E_Doc_Write, "Close " + e.getMessage());
					}
					fileOut = null;
					sLineFeed = null;
					p = null;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the CRC32 of the string's bytes in the platform default charset as an unsigned value
	 * from 0 to 4294967295; any exception, such as one from a null string, yields 0.
	 */
	public long getCRC( String sValue ) {
	    CRC32 crc = new CRC32();
	    long lReturn = 0;
	    try {
	    	byte[] bData = sValue.getBytes();
	    	crc.update(bData, 0, bData.length);
	    	lReturn = crc.getValue();
	    	crc.reset();
	    } catch ( Exception ex ) {
	    	lReturn = 0;
	    }
	    return lReturn;
	}
	
	/**
	 * Mutable per-page state whose fields the outer class reads and writes directly while holding
	 * its lock.
	 */
	class Profile {
		public boolean mbDownloaded;
		public float mfScale;
		public float mfX;
		public float mfY;

		public Profile(boolean bDownloaded, float fScale, float x, float y) {
			mbDownloaded = bDownloaded;
			mfScale = fScale;
			mfX = x;
			mfY = y;
		}
	}
}
