package com.dorvedex;

//문서 변환 중 발생한 오류를 에러 코드와 함께 전달한다.
public class DocumentException extends Exception {

	int nCode;
	
	public int getCode(){
		return nCode;
	}
	
	/**
	 * The error code is kept next to the message and returned by getCode.
	 */
	public DocumentException( int nErrorCode, String sMsg){
		super( sMsg );
		nCode = nErrorCode;
	}
	
}
