// Stand-in for AutocompleteActivityMode of the Places SDK (com.google.android.libraries.places:places),
// whose served versions lack the Autocomplete widget API the app uses. The full-screen mode opens a
// plain search screen.
package com.google.android.libraries.places.widget.model;

/**
 * The SDK also has OVERLAY.
 */
public enum AutocompleteActivityMode {
    FULLSCREEN
}
