package com.welnemex.search;

/**
 * A search colour measured by an instrument, which also names the instrument's native model.
 */
public interface ColorInstrumentSearchDescriptor extends ColorSearchTerm {

    String getNativeModel();
}
