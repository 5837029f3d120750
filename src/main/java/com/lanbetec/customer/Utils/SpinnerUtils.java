/*
 * Turns a JSON array string of objects into id/label pairs, shows them in a spinner, and maps
 * spinner positions back to ids. bindSpinnerFromRaw parses through parseIdLabelArray and returns
 * the list it gives the adapter, so callers can pass that list to setSpinnerSelectionById to
 * preselect an entry. getSelectedLabel parses the JSON again on every call to look up one label.
 * The listener receives only the id string, or null when nothing is selected.
 */
package com.lanbetec.customer.Utils;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses JSON arrays of id/label objects into spinner items and binds them to spinners.
 */
public class SpinnerUtils {

    public static class IdLabel {

        public final String id;

        public final String label;

        public IdLabel(String id, String label) {

            this.id = id;

            this.label = label;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each item through toString, so the spinner displays the label
            // rather than the id.
            return label;
        }
    }

    public interface OnIdSelected {

        void onSelected(String id);
    }

    public static List<IdLabel> parseIdLabelArray(String jsonArray, String jsonLabelKey) {

        List<IdLabel> out = new ArrayList<>();

        // Null or blank input gives an empty, non-null list, so callers can iterate without
        // checks.
        if (jsonArray == null || jsonArray.trim().isEmpty())
            return out;
        try {
            // Malformed JSON throws here and is swallowed, so the method returns an empty list
            // instead of failing.
            JSONArray arr = new JSONArray(jsonArray);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null)
                    continue;
                Object id = o.opt("id");
                // Only string ids count: {"id":7,"name":"A"} is dropped, while {"id":" 7
                // ","name":"A"} with label key "name" becomes id "7", label "A".
                if (id instanceof String) {
                    String idStr = ((String) id).trim();
                    if (!idStr.isEmpty()) {
                        String label = o.optString(jsonLabelKey, "").trim();
                        // Entries with a missing or blank label are skipped, so every item has
                        // visible text.
                        if (!label.isEmpty()) {
                            out.add(new IdLabel(idStr, label));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static List<IdLabel> bindSpinnerFromRaw(
            Context ctx,
            Spinner spinner,
            String jsonArray,
            String labelKey,
            final OnIdSelected listener) {

        final List<IdLabel> items = parseIdLabelArray(jsonArray, labelKey);

        ArrayAdapter<IdLabel> adapter = new ArrayAdapter<>(ctx,
                android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                final IdLabel sel;

                // Spinner positions index the same list held by the adapter, and an out-of-range
                // position reports null.
                if (pos >= 0 && pos < items.size()) {
                    sel = items.get(pos);
                } else {
                    sel = null;
                }

                if (listener != null) {
                    listener.onSelected(sel != null ? sel.id : null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                if (listener != null) {
                    listener.onSelected(null);
                }
            }
        });

        return items;
    }

    public static void setSpinnerSelectionById(
            Spinner spinner,
            List<IdLabel> items,
            String selectedId) {

        if (selectedId == null)
            return;

        for (int i = 0; i < items.size(); i++) {
            // Matching ignores case and stops at the first match. With no match, the current
            // selection is left unchanged.
            if (selectedId.equalsIgnoreCase(items.get(i).id)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public static String getSelectedLabel(
            String id,
            String jsonArray,
            String labelKey) {

        if (id == null || jsonArray == null || jsonArray.trim().isEmpty())
            return null;

        for (IdLabel p : parseIdLabelArray(jsonArray, labelKey)) {
            // This comparison is case-sensitive, unlike setSpinnerSelectionById, and parsed ids
            // are trimmed, so " 7" does not match "7".
            if (id.equals(p.id))
                return p.label;
        }

        return null;
    }
}
