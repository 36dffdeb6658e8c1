/*
 * Callback that receives a dialog and the string element chosen in it.
 */
package com.daltezo.org.dialogs;

import android.app.Dialog;

public interface OnDialogItemSelected
{

    void selected(Dialog dialog, String element);
}
