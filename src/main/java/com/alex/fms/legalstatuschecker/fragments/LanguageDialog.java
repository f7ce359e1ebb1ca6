/*
 * Declares an empty DialogFragment subclass that adds no behaviour of its own.
 */
package com.alex.fms.legalstatuschecker.fragments;

import android.app.DialogFragment;

public class LanguageDialog extends DialogFragment {
}
