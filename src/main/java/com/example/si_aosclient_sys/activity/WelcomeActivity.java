/*
 * Splash screen that routes each launch. If the installed versionCode is higher than the stored
 * "si_version", it saves the new code and opens GuideActivity at once. Otherwise, after 2000 ms,
 * it opens MainActivity when verifyphonenum is set and VerifyPhoneNumActivity when not. Either way
 * it finishes itself.
 */
package com.example.si_aosclient_sys.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.util.PreferenceHelper;

public class WelcomeActivity extends AbstractActivity {
    private PreferenceHelper preferenceHelper;
    private final Handler mHandler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        preferenceHelper = PreferenceHelper.getInstance(this);
        //判断应用版本是否有更新
        int vcurrent = preferenceHelper.getInt("si_version");
        int vnext = 0;
        PackageInfo pi = null;

        try {
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), 0);

            // If the lookup fails vnext stays 0, so with a stored version of 0 or more the delayed
            // path runs.
            vnext = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("getVersionCode(Context context) " +
                    "NameNotFoundException =" + e.getMessage());
        }
        // E.g. stored 3 and installed 4 opens the guide and stores 4; the next launch compares 4
        // with 4 and takes the delayed path.
        if (vnext > vcurrent) {
            //每次更新完版本号，进行更新和保存，以便于进入程序不进入欢迎界面
            preferenceHelper.putInt("si_version", vnext);
            //进入欢迎界面
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            finish();

        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    if(!preferenceHelper.getBoolean("verifyphonenum")) {
                        intent = new Intent(WelcomeActivity.this, VerifyPhoneNumActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            };
            mHandler.postDelayed(runnable, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending runnable so a splash closed early does not start the next screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
