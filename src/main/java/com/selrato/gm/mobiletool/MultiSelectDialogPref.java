/*
 * Preference that opens a dialog with a multi-choice list, lets the user check up to a set number
 * of entries, and keeps the chosen values. Callers supply display entries, matching values, the
 * limit and the initially checked values before the dialog opens, and onBindDialogView fills the
 * list from them. While the dialog is open, each click rebuilds tempCheckedItems. Only a positive
 * close copies that list into checkedItems and reports it to the change listener, so cancelling
 * keeps the earlier selection.
 */
package com.selrato.gm.mobiletool;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectDialogPref extends DialogPreference {


    @Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	String dialogMessage;
    int numMaxCheckable;
    /**
     * Values kept from the last positive close or set by a caller. They seed the list's checks
     * each time the dialog is bound.
     */
    List<String> checkedItems = new ArrayList<String>();
    List<String> entries;
    List<String> values;
    /**
     * Working selection for the open dialog, rebuilt from the list after every click. It is
     * dropped unless the dialog closes with a positive result.
     */
    List<String> tempCheckedItems = new ArrayList<String>();
    String maxExceedMsg;
    public void setMaxExceedMsg(String msg){
        maxExceedMsg = msg;
    }

	public interface CheckedStatusMessageGenenratable {
        public String getMessage(ListView lv);
    }

    /**
     * When set, its text replaces the fixed dialog message. It is asked again after each click, so
     * it can show a live count.
     */
    CheckedStatusMessageGenenratable messageGenerator;
    public void setMessageGenerator(CheckedStatusMessageGenenratable clz){
        messageGenerator = clz;
    }

    public MultiSelectDialogPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.custom_pref_multi_select_dialog);
    }

    @Override
    public void setDialogMessage(CharSequence dialogMessage) {
        this.dialogMessage = dialogMessage.toString();
    }

    /**
     * Position i here must pair with position i in entries, because list positions are used to
     * index values when checks are read back.
     */
    public void setEntryValues(List<String> entryValues) {
        this.values = new ArrayList<String>(entryValues);
    }

    public void setEntries(List<String> entries) {
        this.entries = new ArrayList<String>(entries);
    }

    public void setNumMaxSelectable(int numbers) {
        this.numMaxCheckable = numbers;
    }

    public void showMaxExceededMessage() {
        if(maxExceedMsg != null)
            Toast.makeText(getContext(), maxExceedMsg, Toast.LENGTH_SHORT).show();
    }

    public void setCheckedItems(List<String> checkedEntries) {
        this.checkedItems = new ArrayList<String>(checkedEntries);
    }

    public List<String> getCheckedItems(){
        return checkedItems;
    }


    /**
     * Walks the checked-position array in ascending key order, so values come out in list order.
     * Keys holding false, such as items checked and then unchecked, are skipped. Example: {0:true,
     * 2:false, 3:true} yields values[0] and values[3].
     */
    private void updateCheckedItemList(ListView lv){
        tempCheckedItems.clear();
        SparseBooleanArray ba = lv.getCheckedItemPositions();
        for(int i=0;i < ba.size(); ++i){
            int pos = ba.keyAt(i);
            if(ba.get(pos)){
                tempCheckedItems.add(values.get(pos));
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        final TextView message = (TextView)view.findViewById(R.id.dialogMessage);
        final ListView lv = (ListView)view.findViewById(R.id.listView1);
        List<String> items = new ArrayList<String>();
        for(String entry : entries){
            items.add(entry);
        }
        String[] strs = items.toArray(new String[0]);
        ArrayAdapter<String> ad = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, strs);
        lv.setAdapter(ad);
        // The choice mode is set before reflectListCheckedItems, because setItemChecked records
        // nothing while a ListView has no choice mode.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        reflectListCheckedItems(lv);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The list has already toggled the tapped item, so a count one above the limit
                // means this tap went past it, and the tap is undone. Example: with a limit of
                // 100, a 101st check is reverted and the toast is shown.
                if(lv.getCheckedItemCount() == numMaxCheckable + 1) {
                    lv.setItemChecked(position, false);
                    showMaxExceededMessage();
                }
                // Runs after any revert, so the working list and the message match the final
                // checks.
                updateCheckedItemList(lv);
                setupDialogMessage(message, lv);
            }

        });

        setupDialogMessage(message, lv);
        // Seeds tempCheckedItems from the initial checks, so a positive close with no clicks keeps
        // them.
        updateCheckedItemList(lv);
        super.onBindDialogView(view);
    }

    /**
     * A message generator takes priority over the fixed message. If neither is set, the text view
     * keeps its layout text.
     */
    private void setupDialogMessage(TextView message, ListView lv){
        if(messageGenerator != null){
            message.setText(messageGenerator.getMessage(lv));
        }
        else if(dialogMessage != null) {
            message.setText(dialogMessage);
        }

    }

    /**
     * Stored values that are not in the list are skipped. Checking stops once numMaxCheckable
     * items are checked, so an over-long stored list is cut to its first matching values.
     */
    private void reflectListCheckedItems(ListView lv){
        int numChecked = 0;
        for(String checkedItemValue: checkedItems){
            int pos = values.indexOf(checkedItemValue);
            if (pos < 0) continue;

            lv.setItemChecked(pos, true);
            ++numChecked;
            if(numChecked >= numMaxCheckable) break;
        }
    }

    protected void setCurrentCheckedItems(ListView lv){
            checkedItems.clear();
            SparseBooleanArray ba = lv.getCheckedItemPositions();
            for(int i=0; i < ba.size(); i++){
                    int pos = ba.keyAt(i);
                    if(ba.get(pos)){
                        checkedItems.add(values.get(pos));
                    }
            }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            commitChange();
        }
    }

    /**
     * The new list is assigned before the listener runs, so the listener's return value does not
     * decide whether the selection is kept.
     */
    private void commitChange(){
        checkedItems = new ArrayList<String>(tempCheckedItems);
        callChangeListener(checkedItems);
    }

}
