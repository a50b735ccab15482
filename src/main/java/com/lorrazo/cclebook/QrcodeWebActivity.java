/*
 * Web page screen with a scan button: the button starts the QR capture activity with request code
 * 1003, and a successful scan with a non-empty "result" extra is stored in mCode and passed to the
 * page by calling its acceptEbookQcode function. toJsStringLiteral turns the scanned text into a
 * single-quoted JavaScript literal so it cannot alter the surrounding script.
 */
package com.lorrazo.cclebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.app.zxing.camera.MipcaActivityCapture;
import com.bravedor.cclebook.R;

public class QrcodeWebActivity extends WebViewActivity {
    String mCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_scan).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(QrcodeWebActivity.this, MipcaActivityCapture.class);         //扫描所需的活动
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1003);
            }
        });
    }

    public void runJS(){
        System.out.println("load....");
        // The code goes in as an escaped literal, never as raw text, because the whole string
        // becomes a javascript: URL.
        mWebView.loadUrl(String.format("javascript:acceptEbookQcode(%s)", toJsStringLiteral(mCode)));
    }

    private static String toJsStringLiteral(String value) {
        // Each character takes at most six output characters, plus two quotes, so the buffer never
        // has to grow.
        StringBuilder sb = new StringBuilder(value.length() * 6 + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }
    public void onScanClick(View v){

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1003:
                // Cancelled or failed scans leave mCode and the page unchanged.
                if (resultCode == RESULT_OK) {
                    String msg = data.getExtras().getString("result");
                    if(msg != null && msg.length() >0){
                        mCode = msg;
                        runJS();
                        System.out.println("==resultCode======" + msg);
                    }
                }
                break;
        }
    }
}
