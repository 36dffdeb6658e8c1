/*
 * Static helpers for activities: looking resources up by name at run time in the app's own
 * package, reading and writing intent extras, showing a plain message dialog, and turning Base64
 * text into a String.
 */
package com.op.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;

public class OPUtils {

	public static enum resTypes {
		STRING("string"),
		DRAWABLE("drawable"),
		LAYOUT("layout"),
		ID("id");

		/**
		 * The resource type name that getIdentifier expects, such as "id" for ID.
		 */
		private final String _defType;

		private resTypes(String defType) {
			_defType = defType;
		}
	}

	/**
	 * Looks a resource of the app up by name. Returns 0 when there is none.
	 */
	public static int getResId(Context ctx, resTypes type, String name) {
		// The lookup is limited to the app's own package name, so a name that matches only a
		// platform resource still yields 0.
		return ctx.getResources().getIdentifier(name, type._defType, ctx.getPackageName());
	}

	/**
	 * The view of the activity whose id has this name.
	 */
	public static View findViewByName(Activity activity, String name) {
		return activity.findViewById(getResId(activity, resTypes.ID, name));
	}

	/**
	 * Null when the intent is null or has no such extra.
	 */
	public static Parcelable getParcelableFromIntent(Intent intent, String key) {
		if (intent == null) {
			return null;
		}
		return intent.getParcelableExtra(key);
	}

	public static void addParcelableToIntent(Intent intent, String key, Parcelable value) {
		intent.putExtra(key, value);
	}

	public static void addStringToIntent(Intent intent, String key, String value) {
		intent.putExtra(key, value);
	}

	public static void openDialog(String message, Context ctx) {
		new AlertDialog.Builder(ctx)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Base64.decode throws IllegalArgumentException on malformed input, and the decoded bytes
	 * become a String in the platform default charset.
	 */
	public static String decodeBase64(String text) {
		return new String(Base64.decode(text, Base64.DEFAULT));
	}
}
