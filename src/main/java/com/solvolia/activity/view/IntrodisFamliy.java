package com.solvolia.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.solvolia.activity.R;

/**
 * Full-screen introduction of the family space, shown over the page the first time it is opened.
 * A tap anywhere, or on the button, closes it.
 */
public class IntrodisFamliy extends DialogFragment implements View.OnClickListener {

	private Context context;

	public IntrodisFamliy() {
	}

	public IntrodisFamliy(Context context, int state) {
		this.context = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built on the context passed to the constructor, like the sibling dialogs,
		// or on the hosting activity when the fragment is re-created by the framework.
		if (context == null) {
			context = getActivity();
		}
		final Dialog dlg = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dlg.setContentView(R.layout.introdos_famliy);
		ImageView home = (ImageView) dlg.findViewById(R.id.imageview1);
		ImageView more = (ImageView) dlg.findViewById(R.id.imageview2);
		Button iknow = (Button) dlg.findViewById(R.id.i_know);
		home.setImageResource(R.drawable.introidfmhome);
		more.setImageResource(R.drawable.introidmore);
		home.setOnClickListener(this);
		more.setOnClickListener(this);
		iknow.setOnClickListener(this);
		dlg.findViewById(R.id.layout).setOnClickListener(this);
		return dlg;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

}
