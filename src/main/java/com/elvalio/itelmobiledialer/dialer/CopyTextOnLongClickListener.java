/*
 * Long-click handler that copies a fixed string to the system clipboard as plain text labelled
 * "message". It reaches the clipboard service through the adapter's outer context.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

final class CopyTextOnLongClickListener implements View.OnLongClickListener {
	
	final NotificationActivity.NotificationAdapter owner;
	final String text;

	CopyTextOnLongClickListener(NotificationActivity.NotificationAdapter owner, String text) {
		super();
		this.owner = owner;
		this.text = text;
	}

	public final boolean onLongClick(View v) {
		Context context=owner.outer;
		
		try
		{
		 // Gets a handle to the clipboard service.
		 ClipboardManager clipboard = (ClipboardManager)
		 context.getSystemService(Context.CLIPBOARD_SERVICE);
		 // Set the clipboard's primary clip.
		 ClipData clip =
		 ClipData.newPlainText("message", text);
		 clipboard.setPrimaryClip(clip);
		 }
		catch(Exception e){}
		
		// Returning false leaves the long click unconsumed, so the view's other long-click
		// handling still runs.
		return false;
	}

}
