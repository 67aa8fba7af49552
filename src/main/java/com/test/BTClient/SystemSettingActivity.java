/*
 * Settings screen that loads the stored temperature and humidity limits and an alert-sound switch,
 * then saves them when the submit button is pressed. onCreate finds the views, fills them from the
 * preferences helper, and then attaches the switch listener. The listener only updates the
 * in-memory flag. Nothing is stored until onSubmit has parsed all four numbers, and it stops with
 * a toast at the first one that fails.
 */
package com.test.BTClient;

import SharedPreferencesUtil.SharedPreferencesUtil;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

public class SystemSettingActivity extends BaseActivity {

    private SharedPreferencesUtil sp;
    /**
     * Mirrors the switch and is kept only in memory until submit.
     */
    private boolean alertsong = false;
    private EditText et_temperaturemin;
    private EditText et_temperaturemax;
    private EditText et_humiditymax;
    private EditText et_humiditymin;
    private ToggleButton tb_alertsong;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        setTitleText(getString(R.string.alertsetup));
        setSubmit(getString(R.string.app_button_save));

        // The views must be found first, because initData writes into them.
        initView();

        initData();

        // The listener is attached after initData, so the initial setChecked does not go through
        // it.
        setListener();
    }

    private void initData() {

        sp = getSpUtil();

        //读取SP缓存文件中当前的设置
        alertsong = sp.getBoolean(Constants.sp_alertsong);
        // getBoolean is called without a default here. The switch therefore shows whatever the
        // helper returns for a missing key, not Constants.alertsong.
        tb_alertsong.setChecked(alertsong);

        // Each field falls back to the matching Constants default when nothing is stored. The "" +
        // int joins turn the number into text.
        et_temperaturemin.setText("" + sp.getInt(Constants.sp_temperaturemin, Constants.temperaturemin));
        et_temperaturemax.setText("" + sp.getInt(Constants.sp_temperaturemax, Constants.temperaturemax));
        et_humiditymax.setText("" + sp.getInt(Constants.sp_humiditymax, Constants.humiditymax));
        et_humiditymin.setText("" + sp.getInt(Constants.sp_humiditymin, Constants.humiditymin));
    }

    private void setListener() {
        tb_alertsong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Changes the field only. A toggle is lost if the screen closes before submit.
                alertsong = isChecked;
            }
        });
    }


    private void initView() {
        tb_alertsong = (ToggleButton) findViewById(R.id.tb_alertsong);
        et_temperaturemin = (EditText) findViewById(R.id.et_temperaturemin);
        et_temperaturemax = (EditText) findViewById(R.id.et_temperaturemax);
        et_humiditymax = (EditText) findViewById(R.id.et_humiditymax);
        et_humiditymin = (EditText) findViewById(R.id.et_humiditymin);
    }

    /**
     * Fields are checked in this order: minimum temperature, maximum temperature, maximum
     * humidity, minimum humidity. Any failure shows a toast and returns before the save block, so
     * nothing is written unless all four parse.
     */
    @Override
    public void onSubmit(View btnSubmit) {
        //校验数据的正确性
        int temperaturemin;
        int temperaturemax;

        String temperaturemin_str = et_temperaturemin.getText().toString().trim();
        try {
            // parseInt throws on blank text, decimals such as 25.5, and values outside int range,
            // and each of these ends in the catch.
            temperaturemin = Integer.parseInt(temperaturemin_str);
        } catch (Exception e) {
            showShortToast(R.string.temperaturemustinput);
            return;
        }

        String temperaturemax_str = et_temperaturemax.getText().toString().trim();
        try {
            temperaturemax = Integer.parseInt(temperaturemax_str);
        } catch (Exception e) {
            showShortToast(R.string.temperaturemustinput);
            return;
        }

        int humiditymin;
        int humiditymax;

        String humiditymax_str = et_humiditymax.getText().toString().trim();
        try {
            // The humidity fields share one toast, so the message does not say which of the two
            // failed.
            humiditymax = Integer.parseInt(humiditymax_str);
        } catch (Exception e) {
            showShortToast(R.string.humiditymustinput);
            return;
        }

        String humiditymin_str = et_humiditymin.getText().toString().trim();
        try {
            humiditymin = Integer.parseInt(humiditymin_str);
        } catch (Exception e) {
            showShortToast(R.string.humiditymustinput);
            return;
        }


        //保存数据
        sp.addBoolean(Constants.sp_alertsong, alertsong);
        // These keys are the same ones initData reads, so the next visit to the screen shows the
        // saved numbers.
        sp.addInt(Constants.sp_temperaturemin, temperaturemin);
        sp.addInt(Constants.sp_temperaturemax, temperaturemax);
        sp.addInt(Constants.sp_humiditymin, humiditymin);
        sp.addInt(Constants.sp_humiditymax, humiditymax);

        //Toast提示保存成功
        showShortToast(R.string.save_success);
    }
}
