/*
 * Lets the user pick an insured unit for a district and insurance type passed as Intent extras.
 * onCreate binds the views and wires the list and button listeners, then calls loadData. loadData
 * posts father and unit_type to the unit list endpoint and fills UnitListAdapter with the returned
 * "data" array. Picking a unit returns its name and number with result code 110 and finishes.
 * Picking the entry named "其他" (other) instead swaps the list for a text field, whose typed name
 * is returned the same way with the last tapped unit_no. Failed or empty loads show a message
 * whose OK button closes the activity.
 */
package com.example.si_aosclient_sys.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.activity.adapter.UnitListAdapter;
import com.example.si_aosclient_sys.util.DialogHelper;
import com.example.si_aosclient_sys.util.ToastUtil;
import com.example.si_aosclient_sys.view.MyBottomView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnitListActivity extends AbstractActivity {
    private ListView listView;
    private String district, type;
    private EditText editText;
    private Button btn_edit;
    private UnitListAdapter adapter;
    /**
     * Shared by the loading dialog and the error messages; each message's button dismisses
     * whatever this field holds at click time, which is the message it was just reassigned to.
     */
    private DialogHelper dialog;
    private MyBottomView bottomView;
    /**
     * unit_no of the last tapped row; sent back with the typed name on the free-text path.
     */
    private String mUnitNo;

    private void loadData() {
        dialog = new DialogHelper(this);
        dialog.showLoading();
        ApiClient client = ApiClient.getInstance(this);
        Map<String, String> bodyMap = new HashMap<String, String>();
        // The district is sent as "father" and the insurance type as "unit_type", JSON-encoded
        // into the single "info" field.
        bodyMap.put("father", district);
        bodyMap.put("unit_type", type);
        Map<String, String> requestMap = new HashMap<String, String>();
        String jsonString = JSON.toJSONString(bodyMap);
        requestMap.put("info", jsonString);
        client.request("https://api.example/clientinterface/getUnitList.do", requestMap, new ApiCallback(this) {
            @Override
            protected void onStart() {
                // The loading dialog is dismissed as soon as the request starts, and again in
                // onSuccess.
                super.onStart();
                dialog.dismiss();
            }

            @Override
            protected void onSuccess(Object data) {
                System.out.println("单位拉取返回数据=" + data.toString());
                dialog.dismiss();
                JSONObject resultJson = null;
                try {
                    resultJson = JSON.parseObject(data.toString());
                    // errCode "FAIL" shows a load failure message; OK closes the screen with no
                    // result set.
                    if (StringUtils.equals("FAIL", resultJson.getString("errCode"))) {
                        dialog = new DialogHelper(UnitListActivity.this);
                        dialog.showMessage("提示", "参保单位拉取失败", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnitListActivity.this.dialog.dismiss();
                                finish();
                            }
                        });

                    } else if (StringUtils.isEmpty(resultJson.getString("data").replace("[", "").replace("]", ""))) {
                        // Reached when "data" is empty after removing square brackets, e.g. "[]"
                        // becomes "", meaning the area has no service yet; a missing "data" makes
                        // replace throw, which the catch below handles.
                        dialog = new DialogHelper(UnitListActivity.this);
                        dialog.showMessage("提示", "该地区尚未开通认证服务", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnitListActivity.this.dialog.dismiss();
                                finish();
                            }
                        });
                    } else {
                        // The array is parsed to a list, serialised again and parsed into a
                        // JSONArray, the type UnitListAdapter is built from.
                        String appraisal_info = resultJson.getString("data");
                        ArrayList<Map<String, String>> ary = JSON.parseObject(appraisal_info, ArrayList.class);
                        String jsonString1 = JSON.toJSONString(ary);
                        JSONArray appraisallist = JSON.parseArray(jsonString1);
                        adapter = new UnitListAdapter(appraisallist, UnitListActivity.this);
                        listView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    // Any parse or shape error shows the same failure message as errCode "FAIL"
                    // and closes on OK.
                    e.printStackTrace();
                    dialog = new DialogHelper(UnitListActivity.this);
                    dialog.showMessage("提示", "参保单位拉取失败", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UnitListActivity.this.dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_list);
        listView = (ListView) findViewById(R.id.unit_item);
        editText = (EditText) findViewById(R.id.not_find_unit_text);
        btn_edit = (Button) findViewById(R.id.unit_edit_btn);
        bottomView = (MyBottomView) findViewById(R.id.unit_bottom);
        bottomView.clickArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomView.goBack(UnitListActivity.this);
            }
        });
        // Both extras go straight into the request body; a missing one is passed as null.
        district = getIntent().getStringExtra("district");
        type = getIntent().getStringExtra("insurancetype");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getUnit returns the row's JSONObject; mUnitNo is stored before the name check so
                // the manual path can reuse it.
                JSONObject map = adapter.getUnit(position);
                Intent intent = new Intent();
                String unit_name = map.getString("unit_name");
                mUnitNo = map.getString("unit_no");
                if (StringUtils.equals("其他", unit_name)) {
                    listView.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    btn_edit.setVisibility(View.VISIBLE);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("unit_name", unit_name);
                    bundle.putString("unit_no", mUnitNo);
                    intent.putExtras(bundle);
                    // Result code 110 carries unit_name and unit_no back in a Bundle.
                    UnitListActivity.this.setResult(110, intent);
                    UnitListActivity.this.finish();
                }

            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces and newlines are stripped before the empty check, so a blank entry is
                // rejected; e.g. " A B\n" becomes "AB".
                String unit_name = editText.getText().toString().replaceAll(" ", "").replaceAll("\n", "");
                if (StringUtils.isEmpty(unit_name)) {
                    ToastUtil.show(UnitListActivity.this, "请填写参保单位");
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("unit_name", unit_name);
                bundle.putString("unit_no", mUnitNo);
                intent.putExtras(bundle);
                UnitListActivity.this.setResult(110, intent);
                UnitListActivity.this.finish();
            }
        });
        // Runs after all listeners exist; the item listener cannot fire before the adapter is set,
        // since the list has no rows until then.
        loadData();
    }
}
