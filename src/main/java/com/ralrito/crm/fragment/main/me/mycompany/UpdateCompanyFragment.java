/*
 * Shows a form for editing company details: mechanism, accounting code, person in charge, founding
 * date and company name. onActivityCreated reads the company id from the host activity's intent,
 * sets up a pull-to-refresh scroll view, adds the content layout to it and binds the input fields.
 * Pull refresh only ends the indicator and loads nothing.
 */
package com.ralrito.crm.fragment.main.me.mycompany;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

/**
 * 修改公司名称
 * 机制  |
 * 核算单元    |
 * 负责人   |
 * 公司ID|
 * 公司名称|
 * 成立日期
 */
@Route(path = "/ralrito/fragment/me/mycompany/updateCompany")
public class UpdateCompanyFragment extends BaseFragment {


    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;
    Intent lastIntent;
    private String companyId;

    private EditText mechanism;
    private EditText codeName;
    private EditText personName;
    private TextView setupDate;
    private EditText companyName;
    private RelativeLayout setupDateRow;

    public UpdateCompanyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout has to contain R.id.pull_refresh, because onActivityCreated looks it
        // up through getView().
        return LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdetail, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("公司名称");
        setRightText("确定");

        lastIntent = getActivity().getIntent();
        // The id comes from the CONTACTID extra of the host activity's intent. It is null if that
        // extra is absent.
        companyId = lastIntent.getStringExtra("CONTACTID");

        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            // Both handlers end the refresh at once, so pulling has no effect other than the
            // animation.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                mPullScrollView.onPullUpRefreshComplete();
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();

        // The content layout has to be added before the findViewById calls below, since the form
        // fields exist only inside it.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_me_updete_company_content, null));

        companyName = (EditText) getView().findViewById(R.id.companyName);
        codeName = (EditText) getView().findViewById(R.id.codeName);
        personName = (EditText) getView().findViewById(R.id.personName);
        mechanism = (EditText) getView().findViewById(R.id.mechanism);
        setupDate = (TextView) getView().findViewById(R.id.setupDate);
        setupDateRow = (RelativeLayout) getView().findViewById(R.id.setupDateRow);

    }

    @Override
    protected void onRightPressed() {

    }

    @Override
    public void onResume() {
        super.onResume();


    }


}
