/*
 * Negative error codes, one per constant, running from -4000 down to -4019. DocumentView passes
 * E_Doc_setImageBitmap and E_Doc_setImageBitmapOrg as the code argument to CMinkLogMan.WriteE.
 */
package com.dorvedex;

public interface IDocumentDefine {

	int E_Doc_setImageBitmap = -4000 ;
	int E_Doc_getPage = -4001 ;
	int E_Doc_Header_Receive = -4002 ;
	int E_Doc_HTTP_Connection = -4003 ;
	int E_Doc_decodeFile = -4004 ;
	int E_Doc_WriteImgFile = -4005 ;
	int E_Doc_saveThumNail = -4006 ;
	int E_Doc_readFile = -4007 ;
	int E_Doc_RequestPage = -4008 ;
	int E_Doc_Read = -4009 ;
	int E_Doc_Write = -4010 ;
	int E_Doc_ConnectHttp = -4011 ;
	int E_Doc_DisconnectHttp = -4012 ;
	int E_Doc_readToByte = -4013 ;
	int E_Doc_Stop = -4014 ;
	int E_Doc_setImageBitmapOrg = -4015 ;
	int E_Doc_RcvInputStreamNull = -4016 ;
	int E_Doc_ByServer = -4017 ;
	int E_Doc_RcvBody = -4018 ;
	int E_Doc_RcvLogic = -4019 ;	
}
