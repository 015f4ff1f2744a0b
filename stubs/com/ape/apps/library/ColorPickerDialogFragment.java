// Stand-in for the maker's colour picker (stubs/, see README): a few colour swatches; a tap
// hands the colour as #rrggbb to the listener and closes the dialog.
package com.ape.apps.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class ColorPickerDialogFragment extends DialogFragment {
    public interface onColorSelectedListener {
        void onColorSelected(String colorSelected);
    }

    private static final String[] COLORS = {"#f44336", "#9c27b0", "#3f51b5", "#03a9f4", "#009688", "#8bc34a", "#ffeb3b", "#ff9800", "#795548", "#607d8b"};
    private onColorSelectedListener colorSelectedListener;

    public void setOnColorSelectedListener(onColorSelectedListener listener) {
        colorSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout swatches = new LinearLayout(getContext());
        int size = Math.round(32 * getResources().getDisplayMetrics().density);
        for (final String color : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(Color.parseColor(color));
            swatch.setContentDescription(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (colorSelectedListener != null) {
                        colorSelectedListener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            swatches.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }
        return swatches;
    }
}
