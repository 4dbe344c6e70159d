/*
 * Callbacks a client implements for single and double taps, and for arming, ending or cancelling
 * moves to the next or previous image.
 */
package com.dorvedex.himageview;

public interface IViewEvent {
	public void onSingleTap(float x, float y);
	public void onDoubleTap(float x, float y);
	public void onReadyMoveNextImage();
	public void onEndMoveNextImage();
	public void onCancelMoveNextImage();
	public void onReadyMovePrevImage();
	public void onEndMovePrevImage();
	public void onCancelMovePrevImage();
}
