/*
 * Message dialog that displays a string in a text view, with a single button that closes it. The
 * string comes from the constructor and is kept across re-creation in the saved bundle under
 * "value". The host activity is captured as siginFragments in onAttach, so it must implement that
 * interface.
 */
package com.solvolia.activity.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvolia.activity.R;

public class SiginButtonFragment extends DialogFragment  {

	private EditText filename;
	private siginFragments sFragments;
	private Context context;
	private String value;

	public SiginButtonFragment() {
	}

	public SiginButtonFragment(Context context,String value){
		this.context=context;
		this.value=value;
	}

	public interface siginFragments {
		public void siginFragments();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement siginFragments.
		sFragments = (siginFragments) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			value = savedInstanceState.getString("value");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("value", value);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built on the context passed to the constructor, or on the hosting
		// activity when the fragment is re-created by the framework.
		if (context == null) {
			context = getActivity();
		}
		final Dialog dlg = new Dialog(context, R.style.edit_AlertDialog_style);
		dlg.setContentView(R.layout.signbutton);
		TextView dialogtext =(TextView) dlg.findViewById(R.id.edit_dialog_input);
		// A null value, as after the no-argument constructor with no saved state, leaves the text
		// view empty.
		dialogtext.setText(value);
		Button sureButton= (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing goes through cancel, so the dialog's cancel listener, if any, runs
				// before dismissal.
				dlg.cancel();
			}
		});
		return dlg;
	}

	
}
