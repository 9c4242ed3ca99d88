/*
 * Holds a static count of posted fence notifications, starting at 0 in each process.
 */
package com.app.periscopelive;

import android.app.Application;

/**
 * The app's Application class. It counts the fence notifications posted while the process lives.
 */
public class MyApplicationName extends Application {
	public static int Notification_Count = 0;
}
