/*
 * Starts the given activity, with optional extras, as a side effect of construction; a Context
 * that is not an Activity gets FLAG_ACTIVITY_NEW_TASK, which startActivity needs outside an
 * activity.
 */
package com.telbetro.yinongbao.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 打开另一个页面，可带 Bundle
 */
public class IntentToOther {

	public IntentToOther(Context context, Class<?> nextActivity, Bundle bundle) {
		Intent intent = new Intent(context, nextActivity);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
