package com.qualadex.android.dialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs: keeps the context while attached and the inflated dialog layout.
 */
public abstract class SuperDialogFragment extends DialogFragment {

    protected Context mContext;
    protected View mDialogLayout;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Set only between onAttach and onDetach. Code running outside that window sees null.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached dialog holds no Activity.
        mContext = null;
    }
}
