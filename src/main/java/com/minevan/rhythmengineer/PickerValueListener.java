/*
 * Number picker listener that copies each newly chosen value into the shared static tempo, which
 * the save path later writes out.
 */
package com.minevan.rhythmengineer;

import android.widget.NumberPicker;

class PickerValueListener
implements NumberPicker.OnValueChangeListener {
    final MainActivity activity;

    PickerValueListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        MainActivity.tempo = newVal;
    }
}
