/*
 * Single text-field dialog that hands the entered name to a LoggerSetNameListener, either as a new
 * name or as a rename. The chained setters store the title, rename mode and initial text that
 * onCreate reads, so they only take effect when called before the dialog is first shown.
 */
package eu.alvavan.common.android.zonescan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.ZonescanResources.LayoutIds;

public class LoggerSetNameDialog extends Dialog {

	private EditText nameField;

	private int titleResId;

	private String initialName;

	private boolean isRename = false;

	private LoggerSetNameListener listener;

	public LoggerSetNameDialog(Context context, LoggerSetNameListener listener) {
		super(context);
		this.listener = listener;
	}

	public LoggerSetNameDialog setTitleResId(int resId) {
		this.titleResId = resId;
		return this;
	}

	LoggerSetNameDialog setRename(boolean isRename) {
		this.isRename = isRename;
		return this;
	}

	LoggerSetNameDialog setInitialName(String initialName) {
		this.initialName = initialName;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(titleResId);
		setContentView(LayoutIds.new_loggerset_layout);

		nameField = (EditText) findViewById(IdRes.nameText);

		if (initialName != null)
			nameField.setText(initialName);
		Button btn = (Button) findViewById(IdRes.okBtn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					String name = nameField.getText().toString();
					// The raw text is passed on even when empty, leaving the listener to accept or
					// reject it; dismiss in finally closes the dialog even if the listener throws.
					if (isRename)
						listener.onRenameEntered(name);
					else
						listener.onNameEntered(name);
				} finally {
					dismiss();
				}
			}
		});

		btn = (Button) findViewById(IdRes.cancelBtn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

	}

	/**
	 * Only one of the two methods is called per OK press, chosen by the rename flag.
	 */
	public static interface LoggerSetNameListener {

		void onNameEntered(String name);

		void onRenameEntered(String newName);
	}

}
