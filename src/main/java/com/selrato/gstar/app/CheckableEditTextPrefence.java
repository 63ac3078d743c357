/*
 * Makes an EditTextPreference validate its text before saving. When OK is pressed, the checkers
 * added by addChecker run in order. The first that rejects the text supplies a string resource id,
 * which is shown in an alert while the edit dialog stays open. Text is saved only when every
 * checker accepts it.
 */
package com.selrato.gstar.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class CheckableEditTextPrefence extends EditTextPreference {
	List<Checker> checkerList = new ArrayList<Checker>();
	
	public CheckableEditTextPrefence(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected int isValid(String value) {
		// 0 means valid, so error resource ids must be nonzero; with no checkers every value
		// passes.
		int errorNo = 0;
		
		for (Checker checker : checkerList) {
			if (!checker.isValid(value)) {
				errorNo = checker.getErrorMsgNo();
				break;
			}
		}
		
		return(errorNo);
	}
	
	
	public static interface Checker {
		public boolean isValid(String value);
		public int getErrorMsgNo();
	}
	
	public void addChecker(Checker checker) {
		checkerList.add(checker);
	}
	
	public void clearChecker() {
		checkerList.clear();
	}	

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
	
		AlertDialog d = (AlertDialog)getDialog();
		@SuppressWarnings("deprecation")
		final
		EditText edit = getEditText();
		// Replacing the button's listener after super.showDialog stops the dialog from closing on
		// its own, so it closes and onDialogClosed(true) saves only when isValid returns 0.
		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int errorCode = isValid(edit.getText().toString());
				Boolean canCloseDialog = (errorCode == 0);
				if (canCloseDialog) {
					d.dismiss();
					onDialogClosed(true);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(errorCode);
					builder.setPositiveButton("OK", null);
					builder.show();						
				}
			}
			
		});		
	}

}
