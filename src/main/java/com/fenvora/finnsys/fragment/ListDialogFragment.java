/*
 * A dialog with a title, a message and a list to pick one item from; the pick goes to the
 * ListDialogListener by its position in the list.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvora.finnsys.R;

import java.util.ArrayList;

/**
 * The title, message and items travel in the arguments, so they survive a recreation; the listener
 * is a plain field and does not.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogListener {
        void onItemSelected(int position);
    }

    /**
     * Must be set before an item is picked, because the click handler calls it directly.
     */
    private ListDialogListener listDialogListener;

    /**
     * Packs the title, message and items into the arguments that onCreateDialog reads back.
     */
    public static ListDialogFragment newInstance(String title, String message, ArrayList<String> items) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putStringArrayList("items", items);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setListDialogListener(ListDialogListener listDialogListener) {
        this.listDialogListener = listDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null, so the layout is inflated unattached and the dialog supplies its
        // parent.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(getArguments().getString("message"));
        ListView items = view.findViewById(R.id.lvItems);
        items.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getArguments().getStringArrayList("items")));
        // Dismisses before calling back; position is the item's index in the list, so the first
        // item gives 0.
        items.setOnItemClickListener((parent, item, position, id) -> {
            dismiss();
            listDialogListener.onItemSelected(position);
        });
        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title")).setView(view).create();
    }
}
