/*
 * Shows the server host currently used for requests in an edit field and lets the user replace it.
 * Tapping save opens a one-item confirmation list. Choosing it stores the typed host in Config,
 * logs out, and opens the login route as a fresh task. It then closes the current activity with an
 * exit animation.
 */
package com.ralrito.crm.fragment.main.me.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.utils.AnimationUtil;

/**
 * 调试模式
 */
@Route(path = "/ralrito/fragment/deubg")
public class DebugFragment extends BaseFragment {

    /**
     * Assigned in onActivityCreated and read later by the dialog callback, so it must be set
     * before the save button can be tapped.
     */
    EditText editText;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_* attributes on the layout's root element are not applied
        // by the inflater.
        return layoutInflater.inflate(R.layout.layout_debug, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderTitle("调试模式");

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        editText = (EditText) this.getView().findViewById(R.id.server_url);

        editText.setText(Config.getUrlHost());


        this.getView().findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list has a single option, so position 0 is the only confirming choice.
                final String[] nameList = new String[] { "确定，并重新登录" };
                final CustomListDialog dialog = new CustomListDialog(getActivity(), nameList);
                dialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        switch (position) {
                            case 0:
                                // Later requests built from Config.getUrlHost() use the new value,
                                // for example "/api/tenant/changeTenant" is appended to this host.
                                Config.setUrlHost(editText.getText().toString());

                                AppContext.getInstance().logout();
                                // NEW_TASK with CLEAR_TASK empties the back stack, so the screens
                                // of the old session cannot be returned to.
                                ARouterUtil.build("/eyaoren/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation();
                                getActivity().finish();
                                // Runs after finish() on the same activity so the exit transition
                                // applies to the closing screen.
                                AnimationUtil.popActivityAnimation(getActivity());
                                break;

                        }
                        // Runs for every selected position, so the dialog closes even if a
                        // non-zero position ever arrives.
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

    }
}
