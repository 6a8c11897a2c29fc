// Stand-in for the easemob demo's message menu: copy (result 1), delete (2) or forward (3) the message at "position".
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralrito.crm.R;

public class ContextMenu extends Activity implements View.OnClickListener {
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_context_menu);
        position = getIntent().getIntExtra("position", -1);
        findViewById(R.id.em_context_copy).setOnClickListener(this);
        findViewById(R.id.em_context_delete).setOnClickListener(this);
        findViewById(R.id.em_context_forward).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int resultCode;
        if (v.getId() == R.id.em_context_copy) {
            resultCode = 1;
        } else if (v.getId() == R.id.em_context_delete) {
            resultCode = 2;
        } else {
            resultCode = 3;
        }
        setResult(resultCode, new Intent().putExtra("position", position));
        finish();
    }
}
