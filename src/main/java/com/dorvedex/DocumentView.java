/*
 * Shows document pages in an HImageView subclass. Page files sit under the profile's root
 * directory in one folder per client ID; they are read, passed through Encryption3Des.decrypt and
 * decoded to bitmaps. Thumbnail PNGs fill the current, previous and next page slots. RequestPage
 * hands downloads to a DocumentRequest built with this view, and each IDocumentProgress callback
 * becomes a Message on the profile's Handler.
 */
package com.dorvedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.AttributeSet;

import com.minkcomm.CMinkLogMan;
import com.dorvedex.himageview.HImageView;
import com.minkutil.encryption.Encryption3Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DocumentView extends HImageView implements IDocumentProgress {

	protected DocumentView mImageView = null;
	protected Context mContext = null;
	protected DocumentProfile mProfile = null;
	/**
	 * The request in flight, at most one: RequestPage stops and drops the old one before building
	 * the next, and DocumentViewEx.Stop may also stop and clear it.
	 */
	protected DocumentRequest mRequest = null;
	
	public DocumentView(Context context) {
		super(context);
		mImageView = this;
		mContext = context;
		mRequest = null;
	}

	public DocumentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = this;
		mContext = context;
		mRequest = null;
	}

	/**
	 * Call this before any page or progress method; mProfile is used without null checks.
	 * nEmptyImage is the drawable resource shown as the placeholder page.
	 */
	public void Initialize(DocumentProfile aProfile, int nEmptyImage) {
		Initialize();
		mProfile = aProfile;
		mnEmptyImage = nEmptyImage;
	}

	/**
	 * Drawable resource ID for the placeholder page; it is 0 until Initialize sets it.
	 * GetEmptyImage decodes a fresh bitmap from it on every call.
	 */
	int mnEmptyImage = 0;
	public Bitmap GetEmptyImage() {
		return BitmapFactory.decodeResource(getResources(), mnEmptyImage);
	}

	public boolean RequestPage(int nPage, int nMaxPageNum, String strId,
			String strPw) {
		// The earlier request is told to stop before it is replaced, so only the newest one is
		// kept.
		if( mRequest != null )
		{
			mRequest.Stop();
			mRequest = null;
		}
		mRequest = new DocumentRequest(mProfile, this);
		return mRequest.getPage(mProfile.getRequestType(), nPage,
				nMaxPageNum, strId, strPw);
	}

	// Reads the encrypted page file of the current client and returns it decrypted
	public byte[] getImageByteArray(int nPage) {
		FileInputStream is = null;
		long lClientID = mProfile.getClientID();
		// nPage is zero-based while file names are one-based and padded to two digits: client 1234
		// with nPage 2 gives <root>/1234/03, and nPage 99 gives <root>/1234/100.
		String strImageFileName = mProfile.getRootDir()
				+ String.format("/%d/%02d", lClientID, nPage + 1);
		File imageFile = new File(strImageFileName);
		if (imageFile.exists() == false)
			return null;
		byte[] fileSource = new byte[(int) imageFile.length()];
		try {
			is = new FileInputStream(imageFile);
			is.read(fileSource);
			fileSource = Encryption3Des.decrypt(fileSource);
		} catch (Exception e) {
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmap, e.getMessage());
			// Any read or decrypt failure is logged and returns null, the same result as a missing
			// file.
			fileSource = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmap,
							"Close " + e.getMessage());
				}
				is = null;
			}
		}
		return fileSource;
	}

	public boolean setImageBitmap(byte[] a_pPage) {
		Bitmap bitmap = null;
		try {
			if( a_pPage == null )
				return false;
						
			bitmap = decodeFile(a_pPage);
			// The zoom is the logical width over the bitmap width, so 1200 over 600 gives 2. If
			// the bytes don't decode, decodeFile returns null, getWidth throws and the catch
			// returns false.
			mfZoom = GetLogicalSize().cx / bitmap.getWidth();
			// Unlike setImageBitmapByServer, this path uses SetBitmapDontReset and does not call
			// SetFixToDisplay.
			SetBitmapDontReset(bitmap, getWidth(), getHeight());
		} catch (Exception e) {
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmapOrg, e.getMessage());
			return false;
		}
		return true;
	}
	
	public boolean setImageBitmapByServer(byte[] a_pPage) {		
		try {
			if( a_pPage == null )
				return false;
						
			SetBitmap(decodeFile(a_pPage), getWidth(), getHeight());
			SetFixToDisplay();
		} catch (Exception e) {
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmapOrg, e.getMessage());
			return false;
		}
		return true;
	}

	public void setNextImageBitmapEx(int page) {
		File file = null;
		String strFileName = null;
		ArrayList<String> strThumNailArrayList = mProfile.getThumNailArrayList();
		// page is zero-based: with 5 pages, page 4 is the last, so the next slot is cleared, while
		// page 2 loads list entry 3. With no thumbnail list nothing changes.
		if (mProfile.getTotalPage() == page + 1) {
			setNextImageBitmap((Bitmap) null);
		} else if (strThumNailArrayList != null) {
			strFileName = strThumNailArrayList.get(page + 1);
			// An empty entry or a missing file shows the placeholder instead of leaving the slot
			// unset.
			if( strFileName.length() == 0 ){
				setNextImageBitmap(GetEmptyImage());
				return;
			}			
			file = new File(strFileName);
			if (!file.exists()) {
				CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmap, "Prev "
						+ strFileName);
				setNextImageBitmap(GetEmptyImage());
				return;
			} else
				setNextImageBitmap(BitmapFactory.decodeFile(strFileName));
		}
	}

	public void setPrevImageBitmapEx(int page) {
		File file = null;
		String strFileName = null;
		ArrayList<String> strThumNailArrayList = mProfile.getThumNailArrayList();
		// The first page has no previous page, so the slot is cleared; otherwise list entry page -
		// 1 is used, with the same placeholder rules as the next slot.
		if (page == 0) {
			setPrevImageBitmap((Bitmap) null);
		} else if (strThumNailArrayList != null) {
			strFileName = strThumNailArrayList.get(page - 1);
			if( strFileName.length() == 0 ){
				setPrevImageBitmap(GetEmptyImage());
				return;
			}			
			file = new File(strFileName);
			if (!file.exists()) {
				CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmap, "Prev "
						+ strFileName);
				setPrevImageBitmap(GetEmptyImage());
				return;
			} else
				setPrevImageBitmap(BitmapFactory.decodeFile(strFileName));
		}
	}

	public void setImageBitmapEx(int nPage) {
		long lClientID = mProfile.getClientID();
		String strThumNailFileName = mProfile.getRootDir()
				+ String.format("/%d/%02d_ThumNail.png", lClientID, nPage + 1);
		File imageFile = new File(strThumNailFileName);
		// Without the thumbnail the current bitmap is left unchanged, but the neighbour slots are
		// still refreshed.
		if (imageFile.exists() == false) {
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmap, strThumNailFileName);
			setPrevImageBitmapEx(nPage);
			setNextImageBitmapEx(nPage);
			return;
		}
		Bitmap aBitmap = null;
		try {
			aBitmap = BitmapFactory.decodeFile(strThumNailFileName);
			SetBitmap(aBitmap, getWidth(), getHeight());
			setPrevImageBitmapEx(nPage);
			setNextImageBitmapEx(nPage);
		} catch (Exception e) {
			// On failure Clear is called and the neighbour slots are not updated.
			Clear();
			CMinkLogMan.WriteE(IDocumentDefine.E_Doc_setImageBitmap, e.getMessage());
		}
	}

	protected Bitmap decodeFile(File f) {
		// try-with-resources closes the stream. A failure to open or read returns null, and so
		// does data that BitmapFactory can't decode.
		try (FileInputStream is = new FileInputStream(f)) {
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
		}
		return null;
	}
	
	protected Bitmap decodeFile(byte[] pStream) {
		Bitmap decodedBitmap = null;
		try {
			// Any exception, including one from a null array, is swallowed, so callers get null
			// for bad or missing data.
			decodedBitmap = BitmapFactory.decodeByteArray(pStream, 0, pStream.length);
		} catch (Exception e) {
		}
		return decodedBitmap;
	}

	/**
	 * Message.what codes from 20 to 28, one for each IDocumentProgress method, that the callbacks
	 * below post to the profile's Handler.
	 */
	public static final int Progress_Start = 20;
	public static final int Progress_Request = 21;
	public static final int Progress_RcvSessionID = 22;
	public static final int Progress_RcvTotalPage = 23;
	public static final int Progress_RcvPage = 24;
	public static final int Progress_DecodingImage = 25;
	public static final int Progress_End = 26;
	public static final int Progress_InitStream = 27;
	public static final int Progress_RcvStream = 28;

	@Override
	public void Start(int nMinID, int nMaxID) {
		Message msg = new Message();
		msg.what = Progress_Start;
		msg.arg1 = nMinID;
		msg.arg2 = nMaxID;
		mProfile.getHandler().sendMessage(msg);
	}

	@Override
	public void Request() {
		mProfile.getHandler().sendEmptyMessage(Progress_Request);
	}

	@Override
	public void RcvSessionID(String strSessionID) {
		Message msg = new Message();
		msg.what = Progress_RcvSessionID;
		msg.obj = strSessionID;
		mProfile.getHandler().sendMessage(msg);
	}

	@Override
	public void RcvTotalPage(int nPage) {
		Message msg = new Message();
		msg.what = Progress_RcvTotalPage;
		msg.arg1 = nPage;
		mProfile.getHandler().sendMessage(msg);
	}

	@Override
	public void RcvPage(int nPage) {
		Message msg = new Message();
		msg.what = Progress_RcvPage;
		msg.arg1 = nPage;
		mProfile.getHandler().sendMessage(msg);
	}

	@Override
	public void DecodingImage() {
		mProfile.getHandler().sendEmptyMessage(Progress_DecodingImage);
	}

	@Override
	public void End(boolean bSucceed, int nError, String strError) {
		Message msg = new Message();
		msg.what = Progress_End;
		// The success flag is packed as 1 or 0 in arg1, the error code goes in arg2 and the
		// message string in obj.
		msg.arg1 = bSucceed ? 1 : 0;
		msg.arg2 = nError;
		msg.obj = strError;
		mProfile.getHandler().sendMessage(msg);
	}

	@Override
	public void InitStream(int nStreamSize) {
		Message msg = new Message();
		msg.what = Progress_InitStream;
		msg.arg1 = nStreamSize;
		mProfile.getHandler().sendMessage(msg);
	}

	@Override
	public void RcvStream(int nRcvSize) {
		Message msg = new Message();
		msg.what = Progress_RcvStream;
		msg.arg1 = nRcvSize;
		mProfile.getHandler().sendMessage(msg);
	}
}
