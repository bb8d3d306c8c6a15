package com.welnemex.bluetooth;

/** Fired when the button of the instrument is pressed. */
public interface OnButtonPressListener {
    /**
     * The sender identifies the instrument, so one listener can serve several instruments.
     */
    void onButtonPress(ColorInstrument sender);
}
