/*
 * Accepts broadcasts but ignores every intent, since onReceive is empty.
 */
package com.mivorio.dev513556.app519050;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
