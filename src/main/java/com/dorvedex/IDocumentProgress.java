/*
 * Progress callbacks that DocumentView implements by posting each one to the profile's Handler,
 * with the values carried in arg1, arg2 or obj.
 */
package com.dorvedex;

public interface IDocumentProgress
{
	public void Start( int nMinID, int nMaxID ) ;
	public void Request() ;
	public void RcvSessionID( String sessionID ) ;
	public void RcvTotalPage( int total ) ;
	public void RcvPage( int page ) ;
	public void DecodingImage() ;
	public void End( boolean bSucceed, int nError, String a_strFilePath ) ;
	public void InitStream( int nTotalSize ) ;
	public void RcvStream( int nCurrentSize ) ;
}
