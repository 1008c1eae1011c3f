/*
 * Sends debug, verbose and error text to Android's log under one tag; debug and verbose lines get
 * a "[Class:method:line]: " prefix taken from the current stack trace, while error lines do not.
 */
package com.talbera.ktoreadom.core.loging;

import android.text.TextUtils;
import android.util.Log;

public class L {
	
	public static void d(String text) {
		Log.d("myLogs", getLocation() + text);
	}
	public static void v(String text) {
		Log.v("myLogs", getLocation() + text);
	}
	public static void e(String text) {
		Log.e("myLogs", text);
	}
	
	private static String getLocation() {
		final String className = L.class.getName();
		final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		boolean found = false;

		// Skips frames up to this class, then uses the first later frame from another class;
		// frames whose class cannot be loaded are passed over.
		for (int i = 0; i < traces.length; i++) {
			StackTraceElement trace = traces[i];
			try {
				if (found) {
					if (!trace.getClassName().startsWith(className)) {
						Class<?> clazz = Class.forName(trace.getClassName());
						return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
					}
				} else if (trace.getClassName().startsWith(className)) {
					found = true;
					continue;
				}
			} catch (ClassNotFoundException e) {
			}
		}

		return "[]: ";
	}

	private static String getClassName(Class<?> clazz) {
		if (clazz != null) {
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}

			return getClassName(clazz.getEnclosingClass());
		}

		return "";
	}
}
