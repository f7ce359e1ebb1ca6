/*
 * Declares a dialog fragment on the platform DialogFragment, adding no members.
 */
package com.fennotia.migrant.fragments;

import android.app.DialogFragment;

public class LanguageDialog extends DialogFragment {
}
