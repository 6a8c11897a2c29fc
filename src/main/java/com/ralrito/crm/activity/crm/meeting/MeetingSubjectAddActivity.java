/*
 * Edits one meeting topic, made of a title, a note and a list of products, and returns it to the
 * caller. onCreate reads __status to set the header, and for any status other than add or edit it
 * disables the inputs; a MeetSubject passed as subject fills the form. Tapping the product row
 * opens a product picker with the current list. The picker's result replaces the topic's products
 * and refreshes the comma-joined summary. save copies the title and note into the MeetSubject and
 * returns it, with the status, in the received Intent under result code 100020.
 */
package com.ralrito.crm.activity.crm.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.entity.MeetSubject;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.StringUtil;

import java.io.Serializable;
import java.util.List;

@Route(path = "/ralrito/crm/meeting/meetingSubjectAdd")
public class MeetingSubjectAddActivity extends IBaseActivity implements View.OnClickListener{

    EditText title;
    EditText note;
    TextView product;
    private Intent lastIntent;
    /**
     * Request code for the product picker; onActivityResult reads only results with this request
     * code and result code 100020.
     */
    private int REQUEST_PRODUCT = 10001;
    String __status = "";
    /**
     * Starts as a new empty topic, so save and the picker work when no subject extra is given.
     */
    MeetSubject mSubject = new MeetSubject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_crm_meeting_subjectadd);
        super.onCreate(savedInstanceState);
        lastIntent = getIntent();
        title = (EditText) findViewById(R.id.title);
        note = (EditText) findViewById(R.id.note);
        product = (TextView) findViewById(R.id.product);
        findViewById(R.id.product_row).setOnClickListener(this);
        __status = lastIntent.getStringExtra("__status");
        if ("add".equals(__status)) {
            setHeaderTitle("添加议题");
            setRightText("保存");
        }
        else if ("edit".equals(__status)){
            setHeaderTitle("修改议题");
            setRightText("保存");
        }
        else {
            setHeaderTitle("查看议题");
            // View mode disables the title, the note and the product row, and sets no right text.
            setViewDisabled();
        }

        MeetSubject subject = (MeetSubject) lastIntent.getSerializableExtra("subject");
        if (subject != null) {
            mSubject = subject;
            title.setText(mSubject.getTitle());
            note.setText(mSubject.getNote());
            showProducts();
        }
    }

    private void setViewDisabled() {
        findViewById(R.id.title).setEnabled(false);
        findViewById(R.id.product_row).setEnabled(false);
        note.setEnabled(false);
    }

    @Override
    protected void onRightPressed() {
        save();
    }
    private void save() {
        mSubject.setTitle(title.getText().toString());
        mSubject.setNote(note.getText().toString());
        lastIntent.putExtra("subject",mSubject);
        // The status goes back with the topic, so the caller receives both in the same Intent.
        lastIntent.putExtra("__status",__status);
        setResult(100020,lastIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.product_row:
                try {
                    Postcard postcard = ARouterUtil.build("/ralrito/crm/Visitativity/varietyList");
                    if (mSubject != null)
                        postcard.withSerializable("varietyList",(Serializable)mSubject.getVarietyInfoList());
                    postcard.navigation(mActivity, REQUEST_PRODUCT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRODUCT && resultCode == 100020) {
            try {
                // The picker's list replaces the topic's products outright; nothing is merged. A
                // missing result Intent throws, and the exception is caught here.
                List<VarietyInfo> varietyResultList = (List<VarietyInfo>) data.getSerializableExtra("varietyList");
                mSubject.setVarietyInfoList(varietyResultList);
                showProducts();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins product names with commas and drops the trailing comma, so products A and B give
     * "A,B". No list, or a join that comes out blank, shows 无.
     */
    private void showProducts() {
        String productShow = "";
        if (mSubject != null) {
            List<VarietyInfo> varietyInfoList = mSubject.getVarietyInfoList();
            if (varietyInfoList != null) {
                for (int i = 0; i < varietyInfoList.size(); i++) {
                    productShow += varietyInfoList.get(i).getMatName() + ",";
                }
                if (productShow.length() > 0)
                    productShow = productShow.substring(0,productShow.length() - 1);
            }
        }
        if (StringUtil.isBlank(productShow))
            product.setText("无");
        else
            product.setText(productShow);
    }
}
