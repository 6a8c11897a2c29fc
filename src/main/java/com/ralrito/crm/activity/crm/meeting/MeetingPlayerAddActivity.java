/*
 * Lets the user enter or edit one meeting participant's name, position, company and org unit, then
 * hands the result back as a JSON string. onCreate reads the __status, orgUnitId and personel
 * extras, fills the fields from personel when it is present, and keeps the incoming Intent. save,
 * run from the header's right button, requires a name, writes the four fields and a new random
 * __id into the JSON, and returns it in that same Intent with result code 100020.
 */
package com.ralrito.crm.activity.crm.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.util.StringUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/meeting/meetingPlayerAdd")
public class MeetingPlayerAddActivity extends IBaseActivity {

    EditText name;
    EditText position;
    EditText corporation;
    EditText orgunit;
    /**
     * Starts empty and is replaced by the parsed personel extra. orgUnitId is stored in it only
     * when that extra is present.
     */
    JSONObject mPersonel = new JSONObject();
    private Intent lastIntent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_crm_meeting_playeradd);
        super.onCreate(savedInstanceState);
        lastIntent = getIntent();
        name = (EditText) findViewById(R.id.name);
        position = (EditText) findViewById(R.id.position);
        corporation = (EditText) findViewById(R.id.corporation);
        orgunit = (EditText) findViewById(R.id.orgunit);
        String status = lastIntent.getStringExtra("__status");
        String orgUnitId = lastIntent.getStringExtra("orgUnitId");
        // View mode sets no right text, but the fields are not disabled.
        if ("add".equals(status)) {
            setHeaderTitle("添加");
            setRightText("保存");
        }
        else if ("edit".equals(status)){
            setHeaderTitle("修改");
            setRightText("保存");
        }
        else {
            setHeaderTitle("查看");
        }
        String personel = lastIntent.getStringExtra("personel");
        if (!StringUtil.isBlank(personel)) {
            try {
                mPersonel = new JSONObject(personel);
                mPersonel.put("orgUnitId",orgUnitId);
                name.setText(mPersonel.optString("NICKNAME"));
                position.setText(mPersonel.optString("POSITIONNAME"));
                corporation.setText(mPersonel.optString("ORGNAME"));
                orgunit.setText(mPersonel.optString("ORGUNITNAME"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onRightPressed() {
        save();
    }
    private void save() {
        try {
            String nameStr = name.getText().toString();
            if(StringUtil.isBlank(nameStr)){
                ToastUtil.showToast(mActivity,"请输入姓名");
                return;
            }
            mPersonel.put("NICKNAME",nameStr);
            mPersonel.put("POSITIONNAME", position.getText().toString());
            mPersonel.put("ORGUNITNAME", orgunit.getText().toString());
            mPersonel.put("ORGNAME", corporation.getText().toString());
            // Every save assigns a new __id, so saving an edited participant also gives it a new
            // id.
            mPersonel.put("__id", UUID.randomUUID().toString());
            // The result goes back in the received Intent, so extras it already carried, such as
            // __status and orgUnitId, go back with it.
            lastIntent.putExtra("personel",mPersonel.toString());
            setResult(100020,lastIntent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
