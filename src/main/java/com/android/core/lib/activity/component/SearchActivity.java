/*
 * Full-screen search box that hands the typed query back to the activity that started it. onCreate
 * wires up the cancel button, the text box and a tappable prompt row. A TextWatcher keeps the
 * prompt in step with the typed text, and tapping the prompt sends that text back through search
 * as the activity result. Cancelling just finishes, which leaves the caller with the default
 * canceled result.
 */
package com.android.core.lib.activity.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.core.lib.R;
import com.android.core.lib.activity.base.CoreActivity;
import com.android.core.lib.config.Command;

/**
 * 通用的搜索
 */
public class SearchActivity extends CoreActivity implements View.OnClickListener {

    private EditText searchView;
    private TextView search_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_component_search);

        findViewById(R.id.cancel).setOnClickListener(this);
        searchView = (EditText) findViewById(R.id.searchview);

        search_text = (TextView) findViewById(R.id.search_text);
        search_text.setOnClickListener(this);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "abc" shows the row as 搜索：“abc”, and emptying the box sets it to GONE.
                if (s != null && s.toString().length() > 0) {
                    search_text.setVisibility(View.VISIBLE);
                    search_text.setText("搜索：“" + s.toString() + "”");
                } else {
                    search_text.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs 200 ms after creation, then toggles the soft keyboard and moves focus to the search
        // box.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.requestFocus();
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            finish();
        } else if (v.getId() == R.id.search_text) {
            search(searchView.getText().toString());
        }
    }

    /**
     * Returns the query under the extra key "query" with Command.ACTIVITY_RESULT_SEARCH as the
     * result code, not RESULT_OK, so the caller's onActivityResult must test for that code.
     */
    private void search(String query) {
        Intent intent = new Intent();
        intent.putExtra("query", query);
        setResult(Command.ACTIVITY_RESULT_SEARCH, intent);
        finish();
    }
}
