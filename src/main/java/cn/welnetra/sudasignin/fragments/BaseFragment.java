/*
 * Gives subclass fragments one shared no-network dialog, built on first use and then reused. Its
 * single button dismisses it.
 */
package cn.welnetra.sudasignin.fragments;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.welnetra.sudasignin.R;

public class BaseFragment extends Fragment { //存放一些公用的fragment方法
    /**
     * Stays null until the first call to showNoNetWorkDialog. It is kept afterwards, so later
     * calls reuse the same dialog and its click listener.
     */
    protected Dialog noNetWorkDialog;
    /**
     * 显示无网络dialog
     */
    protected void showNoNetWorkDialog() {

        // Does nothing while the dialog is already on screen. Otherwise the dialog is built once,
        // or just shown again if it already exists.
        if (noNetWorkDialog == null || !noNetWorkDialog.isShowing()) {
            if (noNetWorkDialog == null) {
                noNetWorkDialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Dialog);
                noNetWorkDialog.setContentView(R.layout.dialog_no_network);
                noNetWorkDialog.setCancelable(true);
                noNetWorkDialog.findViewById(R.id.dialog_search_sign_his).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noNetWorkDialog.dismiss();
                    }
                });
                noNetWorkDialog.show();
            } else {
                noNetWorkDialog.show();
            }
        }
    }
}
