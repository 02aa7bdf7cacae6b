/*
 * Builds a Toast whose view is inflated from the app's own toast layout, with the text placed in
 * its msg view. The caller still calls show, and the test helpers read that msg view back.
 */
package edu.branetro.e3.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.R;

/**
 * A Toast that shows its text in the app's own layout, R.layout.mytoast.
 */
public class MyToast {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		View view = LayoutInflater.from(context).inflate(R.layout.mytoast, null);
		((TextView) view.findViewById(R.id.msg)).setText(text);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}
}
