// Small replacement for the outside picker library (com.bigkoo.pickerview), written from the app's calls.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one item from a list shown in a plain AlertDialog.
 *
 * @param <T> the item type; each item is shown by its toString()
 */
public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        /**
         * @param options1 index of the chosen item in the list given to setPicker
         * @param option2 always 0, only one column is shown
         * @param options3 always 0, only one column is shown
         * @param v the dialog's list view
         */
        void onOptionsSelect(int options1, int option2, int options3, View v);
    }

    public static class Builder {

        private final Context context;
        private final OnOptionsSelectListener listener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(context, listener);
        }
    }

    private final Context context;
    private final OnOptionsSelectListener listener;
    private List<T> items = new ArrayList<>();

    private OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Sets the items to pick from. Only the first list is shown; the second and third lists are
     * ignored (the app passes null for both).
     */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items,
                          List<List<List<T>>> options3Items) {
        items = options1Items != null ? options1Items : new ArrayList<>();
    }

    /**
     * Shows the list. Picking an item closes the dialog and calls the listener; cancelling calls
     * nothing.
     */
    public void show() {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        new AlertDialog.Builder(context)
                .setItems(labels, (dialog, which) ->
                        listener.onOptionsSelect(which, 0, 0, ((AlertDialog) dialog).getListView()))
                .show();
    }
}
