// Stand-in for the maker's com.minkcomm logging library, which can't be had: it writes to
// android.util.Log, errors as errors and trace lines as debug lines.
package com.minkcomm;

import android.util.Log;

public class CMinkLogMan {
	static final String TAG = "Mink";

	public static void WriteE(int code, String message) {
		Log.e(TAG, "(" + code + ")" + message);
	}

	public static void WriteT(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
