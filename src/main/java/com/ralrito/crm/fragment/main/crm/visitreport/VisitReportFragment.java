/*
 * Shows a menu page whose two rows route to the personal visit report and to the organization
 * visit report.
 */
package com.ralrito.crm.fragment.main.crm.visitreport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.ARouterUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

@Route(path = "/ralrito/fragment/crm/visitreport/visitReport")
public class VisitReportFragment  extends BaseFragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdetail,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("拜访报表");

        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            // Both pull directions end at once because this page has nothing to reload.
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


        // The content layout goes inside the refreshable ScrollView; the rows looked up next
        // through getView() exist only after this call.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_crm_visit_report_content, null));

        getView().findViewById(R.id.meVisit_row).setOnClickListener(this);
        getView().findViewById(R.id.orgVisit_row).setOnClickListener(this);

        meVisitName = (TextView) getView().findViewById(R.id.meVisitName);
        orgVisitName = (TextView) getView().findViewById(R.id.orgVisitName);


    }





    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.meVisit_row){
            // Opens the same myVisit route that organization rows use, but for the signed-in
            // user's id with visitReportType "myVisit"; the header title is this row's label text.
            String empId = AppContext.getInstance().getCurrentUserId();
            ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/crm/visitreport/myVisit")
                    .withString("headerTitle", meVisitName.getText().toString())
                    .withString("empId", empId)
                    .withString("visitReportType", "myVisit").navigation();
        }
        if(view.getId() == R.id.orgVisit_row){
            // Only visitReportType is passed. OrgVisitFragment looks this key up in its activity's
            // intent and chooses the organization and unit itself.
            ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/crm/visitreport/orgVisit")
                    .withString("visitReportType", "orgVisit").navigation();

        }
    }

    private TextView meVisitName;
    private TextView orgVisitName;

    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;



}
