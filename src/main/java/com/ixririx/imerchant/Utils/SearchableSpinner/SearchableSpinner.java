/*
 * onTouchEvent turns a finger lift into performClick, which builds a fresh dialog each time from
 * the adapter's current items. showSearchDialog copies the items as strings. filterItems then
 * refills the list adapter and the positions list together, so row r always maps back to spinner
 * position positions.get(r). A row tap maps back through that list, calls setSelection and closes
 * the dialog. The dirty flag is the only state kept from one dialog to the next.
 */
package com.ixririx.imerchant.Utils.SearchableSpinner;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.ixririx.imerchant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Spinner whose tap opens its items in a dialog with a search field instead of the drop-down.
 * Choosing an item selects its real position, so the OnItemSelectedListener fires as usual.
 */
public class SearchableSpinner extends AppCompatSpinner {

    /**
     * Set by setTitle; it stays null until then.
     */
    private String title;
    /** Whether the user has chosen an item yet. */
    private boolean dirty;

    /**
     * Only the XML constructor exists, so the view is meant to be inflated from a layout.
     */
    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Title of the search dialog. Without one the prompt is used.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Any touch is taken here; lifting the finger opens the dialog.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // true is returned even when the spinner is disabled, so a disabled spinner still consumes
        // touches but opens nothing.
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Accessibility and keyboard clicks also come through here, so they open the search dialog
        // too.
        showSearchDialog();
        return true;
    }

    /**
     * Lists the adapter's items by their text. The filter keeps the items containing the typed
     * text, ignoring case. Nothing opens while there is no adapter.
     */
    private void showSearchDialog() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        final List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf uses each item's toString, so the adapter's items need readable text;
            // a null item becomes "null".
            items.add(String.valueOf(adapter.getItem(i)));
        }
        // positions.get(row) is the spinner position of the row shown in the list.
        final List<Integer> positions = new ArrayList<>();
        // Starts empty; filterItems fills it before the dialog is shown.
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());

        final EditText searchEdit = new EditText(getContext());
        searchEdit.setSingleLine(true);
        searchEdit.setHint(android.R.string.search_go);
        ListView listView = new ListView(getContext());
        listView.setAdapter(listAdapter);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(searchEdit);
        layout.addView(listView);

        // The negative button has a null listener and only dismisses, leaving the selection
        // unchanged.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(TextUtils.isEmpty(title) ? getPrompt() : title)
                .setView(layout)
                .setNegativeButton(getContext().getResources().getString(R.string.txt_close), null)
                .create();

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters from the full copy on every edit, so deleting characters brings items
                // back.
                filterItems(items, positions, listAdapter, s.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // As in the library, the first choice sets the adapter again, so that it is reported
                // even when it is the item the spinner shows from its setup (position 0).
                if (!dirty) {
                    dirty = true;
                    setAdapter(getAdapter());
                }
                // position is the row in the filtered list. For example, with "ap" typed over
                // [Pear, Apple, Grape], the rows are Apple and Grape, and row 1 maps to spinner
                // position 2.
                setSelection(positions.get(position));
                dialog.dismiss();
            }
        });

        // An empty query matches every item, since every string contains "".
        filterItems(items, positions, listAdapter, "");
        dialog.show();
    }

    private void filterItems(List<String> items, List<Integer> positions, ArrayAdapter<String> listAdapter, String query) {
        // The query is trimmed and lowercased, and the items are only lowercased, both in the
        // default locale.
        String search = query.trim().toLowerCase(Locale.getDefault());
        // Both lists are cleared and refilled in the same pass, so they always have the same
        // length and order.
        positions.clear();
        listAdapter.clear();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).toLowerCase(Locale.getDefault()).contains(search)) {
                positions.add(i);
                listAdapter.add(items.get(i));
            }
        }
    }
}
