/*
 * Base for the app's screens, giving them handlers and setters for a shared title bar. The bar's
 * views are found by id in the subclass's content view, so setTitleText, setSubmit and hideBack
 * work only after setContentView has installed a layout that contains those ids. It also offers
 * shortcuts for toasts, the default settings file and starting a screen for a result.
 */
package com.test.BTClient;

import SharedPreferencesUtil.SharedPreferencesUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 页面基类：标题栏（返回按钮、标题、提交按钮，见 layout/title_bar）和各页面共用的方法
 */
public class BaseActivity extends Activity {

    /**
     * 标题栏返回按钮
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * 标题栏提交按钮，由子页面实现
     */
    public void onSubmit(View view) {
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    public void setSubmit(String text) {
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setText(text);
        btn_submit.setVisibility(View.VISIBLE);
    }

    public void hideBack() {
        findViewById(R.id.btn_back).setVisibility(View.GONE);
    }

    public SharedPreferencesUtil getSpUtil() {
        // Each call builds a new wrapper over the default file; no instance is cached.
        return new SharedPreferencesUtil(this);
    }

    public void showShortToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public Activity getActivity() {
        return this;
    }

    public void gotoActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        // A null bundle is skipped; the result comes back to this activity's onActivityResult with
        // requestCode.
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }
}
