package com.dorrobex.moduleDemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity APIModuleDemo starts. It shows the "appParam" extra, and when started with
 * "needResult" it finishes at once with RESULT_OK and a "result" extra holding a JSON object string,
 * which APIModuleDemo.onActivityResult hands to the waiting JS callback.
 */
public class DemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity);
        String appParam = getIntent().getStringExtra("appParam");
        ((TextView) findViewById(R.id.app_param)).setText(appParam);
        if (getIntent().getBooleanExtra("needResult", false)) {
            JSONObject result = new JSONObject();
            try {
                result.put("appParam", appParam);
                result.put("result", getString(R.string.demo_result));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent data = new Intent();
            data.putExtra("result", result.toString());
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
