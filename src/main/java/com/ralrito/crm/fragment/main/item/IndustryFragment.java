package com.ralrito.crm.fragment.main.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrito.crm.R;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;

public class IndustryFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_industry_content, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CommonView.setHeaderTitle(getView(), getResources().getString(R.string.industryInform));  //行业信息
        getView().findViewById(R.id.questionnaire).setOnClickListener(this);
        getView().findViewById(R.id.industryAct).setOnClickListener(this);
        getView().findViewById(R.id.information).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.questionnaire) {  //问卷调查
            ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/me/questionnaireList").navigation();
        } else if (v.getId() == R.id.industryAct) {
            ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/industry/activityList").navigation();
        } else if (v.getId() == R.id.information) {//资讯
            ARouterUtil.build("/eyaoren/message/information").withString("userId", "-2").navigation();
        }
    }

}
