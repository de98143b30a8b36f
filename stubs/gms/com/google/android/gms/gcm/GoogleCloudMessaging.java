// Stand-in for Google Cloud Messaging (not served here): register() hands back a new id.
// Delivering a push is the host's part: a broadcast of com.google.android.c2dm.intent.RECEIVE to the app.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
