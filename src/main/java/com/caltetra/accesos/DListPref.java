/*
 * Extends ListPreference with a hook that lets outside code fill in the list just before its
 * selection dialog is built.
 */
package com.caltetra.accesos;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class DListPref extends ListPreference {

    public interface LoadingListener {
        public void setData(ListPreference list);
    }
    LoadingListener loadingListener;

    public void setLoadingListener(LoadingListener listener){
        this.loadingListener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The listener runs each time the dialog opens and before the superclass builds it from
        // the entries, so the entries it sets are the ones shown; without a listener this behaves
        // as a plain ListPreference.
        if(loadingListener != null)
            loadingListener.setData(this);
        super.onPrepareDialogBuilder(builder);
    }

    public DListPref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DListPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DListPref(Context context) {
        super(context);
    }

}
