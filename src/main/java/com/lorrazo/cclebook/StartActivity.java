/*
 * Runs the splash screen: it asks for storage and phone-state permissions, records the screen size
 * once, and starts a server version check through DataLoader with itself as listener. The check's
 * result decides whether a forced update dialog appears, an optional update dialog appears, or the
 * background loader inherited from StartupBaseActivity starts. That loader's doLoading warms
 * caches and waits two seconds. Then finishLoading either opens MainActivity or, when no language
 * has been saved, shows a language picker first. The shared mUpdate flag keeps finishLoading and
 * the version check from navigating while a dialog is in charge.
 */
package com.lorrazo.cclebook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.melbeVik.data.Parser2AData;
import com.widget.BaseTransparentDialog;
import com.lorrazo.cclebook.data.CacheHandler;
import com.lorrazo.cclebook.data.Config;
import com.lorrazo.cclebook.data.DataLoader;
import com.lorrazo.cclebook.data.Language;
import com.lorrazo.cclebook.data.SaveInfo;
import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.JChineseConvertor;
import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements TaskListener so DataLoader reports the version check back through taskFinished; the
 * other four callbacks are left empty.
 */
public class StartActivity extends StartupBaseActivity implements TaskListener {

    /**
     * True while startup may still navigate on its own. It is set false when an update dialog or
     * the language picker takes over, and set true again only by the optional update's cancel
     * button; finishLoading does nothing while it is false.
     */
    boolean mUpdate = true;
    /**
     * Index of the language to highlight in the picker: 0 simplified Chinese, 1 traditional
     * Chinese, 2 English, matching the positions swithcLanguage accepts; set by initLanguage.
     */
    int mLanguageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything else in startup waits on this request, because init runs only from its
        // callbacks.
        requestPermission();
    }

    /**
     * Asks for all three permissions at once. Write storage is the one that decides the outcome:
     * when it is denied the user gets a dialog, while a denial of only the other permissions still
     * lets init run.
     */
    private void requestPermission() {
        XXPermissions.with(this)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                // Only a full grant starts init in this callback; a partial grant does nothing
                // here.
                if (isAll) {
                    init();
                }
            }

            @Override
            public void noPermission(List<String> denied, boolean quick) {
                // With quick set and write storage denied, both buttons end the activity; confirm
                // first opens the permission settings page through XXPermissions.
                if (quick) {
                    if (denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
                        alertBuilder.setMessage(R.string.permission_tips1);
                        alertBuilder.setPositiveButton(getString(R.string.message_dialog_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                XXPermissions.gotoPermissionSettings(StartActivity.this);
                                finish();
                            }
                        });
                        alertBuilder.setNegativeButton(getString(R.string.message_dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        alertBuilder.show();
                    } else {
                        init();
                    }
                } else if (denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
                    alertBuilder.setMessage(R.string.permission_tips2);
                    alertBuilder.setPositiveButton(getString(R.string.message_dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPermission();
                        }
                    });
                    alertBuilder.setNegativeButton(getString(R.string.message_dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    alertBuilder.show();
                } else {
                    init();
                }
            }
        });
    }

    /**
     * 初始化配置
     */
    private void init(){
        // Screen width and height are stored as strings and only on the first run, when screenW is
        // still null; later runs keep the saved values.
        SaveInfo saveInfo = CacheHandler.getInstance().getSaveInfo(this);
        if (saveInfo.screenW == null) {
            saveInfo.screenW = getWindowManager().getDefaultDisplay().getWidth()+"";
            saveInfo.screenH = getWindowManager().getDefaultDisplay().getHeight()+"";
            CacheHandler.getInstance().saveSaveInfo(this, saveInfo);
        }

        // The bar stays visible until an update dialog or the language picker hides it.
        progressBar.setVisibility(View.VISIBLE);
        // The result comes back through taskFinished, which is what starts the loader; onDestroy
        // cancels this task.
        DataLoader.getInstance(this).startTask(DataLoader.getCheckAppVersion(), this);
        Parser2AData.parser();
    }

    // 在后台线程里运行，进行数据读取、加载等
    @Override
    public void doLoading() {
        // Runs on the AsyncDataLoader worker thread, so it must not touch views; finishLoading
        // runs on the main thread only after this returns.
        super.doLoading();
        // The returned favorites array is not used here.
        CacheHandler.getInstance().getFavJSArr(this);
        // 获取图标
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        CacheHandler.getInstance().saveAppIconBitmap(this, bitmap);
        // The fixed 2000 ms sleep keeps the splash up for at least two seconds of loading; an
        // interrupt only prints the trace and lets loading end early.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the language picker. Clearing mUpdate first means a later finishLoading will not
     * navigate, so leaving the splash depends on the confirm button.
     */
    private void showLanguageSwitchDialog(){
        mUpdate = false;
        progressBar.setVisibility(View.GONE);
        final BaseTransparentDialog tipDialog = new BaseTransparentDialog(this, R.style.dialog_bg_full);

        final View tip_view = View.inflate(this,R.layout.dialog_language_switch,null);

        tip_view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm keeps whatever swithcLanguage last saved and applied, then moves on to
                // MainActivity.
                tipDialog.dismiss();
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        });

        tip_view.findViewById(R.id.btn_simple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swithcLanguage(tip_view,0);
            }
        });

        tip_view.findViewById(R.id.btn_traditional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swithcLanguage(tip_view,1);
            }
        });

        tip_view.findViewById(R.id.btn_en).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swithcLanguage(tip_view,2);
            }
        });

        tipDialog.setView(tip_view);

        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();

        // Highlights and applies the initial choice from initLanguage, which also saves it again.
        swithcLanguage(tip_view,mLanguageIndex);

    }

    /**
     * Resets all three buttons to the white shape, marks the chosen one blue, then saves the
     * language name and applies the locale. Positions other than 0 to 2 leave locale and language
     * null, and those nulls are passed on.
     */
    private void swithcLanguage(View dialogView,int position){
        View btnSimple = dialogView.findViewById(R.id.btn_simple);
        btnSimple.setBackgroundResource(R.drawable.shape_language_white);

        View btnTraditonal = dialogView.findViewById(R.id.btn_traditional);
        btnTraditonal.setBackgroundResource(R.drawable.shape_language_white);

        View btnEn = dialogView.findViewById(R.id.btn_en);
        btnEn.setBackgroundResource(R.drawable.shape_language_white);

        Locale locale = null;
        String language = null;

        switch (position){
            case 0:
                btnSimple.setBackgroundResource(R.drawable.shape_language_blue);
                locale = Locale.SIMPLIFIED_CHINESE;
                language = Language.SIMPLIFIED_CHINESE.name();
                break;
            case 1:
                btnTraditonal.setBackgroundResource(R.drawable.shape_language_blue);
                locale = Locale.TRADITIONAL_CHINESE;
                language = Language.TRADITIONAL_CHINESE.name();
                break;
            case 2:
                locale = Locale.ENGLISH;
                btnEn.setBackgroundResource(R.drawable.shape_language_blue);
                language = Language.ENGLISH.name();
                break;
        }

        CacheHandler.getInstance().saveLocalLanguage(this,language);
        Utils.switchLanguage(this,locale);

        // Title and confirm text are read again after the switch so they pick up the locale
        // Utils.switchLanguage applied.
        TextView tvTitleView = (TextView) dialogView.findViewById(R.id.tv_title);
        tvTitleView.setText(getString(R.string.language_select));

        TextView confirm = (TextView) dialogView.findViewById(R.id.btn_confirm);
        confirm.setText(getString(R.string.confirm));
    }

    /**
     * Called only when no language is saved. Falls back to the device locale: zh_CN gives
     * SIMPLIFIED_CHINESE (index 0), zh_TW or zh_HK give TRADITIONAL_CHINESE (index 1), and de_DE
     * gives ENGLISH (index 2).
     */
    private void initLanguage(){
        String language = CacheHandler.getInstance().getLocalLanguage(this);

        if(language == null){
            String defaultLanguage = Locale.getDefault().toString();
            if(defaultLanguage.startsWith("zh_")){
                if(defaultLanguage.equalsIgnoreCase("zh_CN")){
                    language = Language.SIMPLIFIED_CHINESE.name();
                    mLanguageIndex = 0;
                }else{
                    language = Language.TRADITIONAL_CHINESE.name();
                    mLanguageIndex = 1;
                }
            }else{
                language = Language.ENGLISH.name();
                mLanguageIndex = 2;
            }
        }

        // Maps the name back to a locale. Traditional Chinese, like any unrecognised name, has no
        // fixed locale here and keeps the device default, so zh_TW stays zh_TW with index 1.
        Locale locale = null;
        if(language.equals(Language.ENGLISH.name())){
            locale = Locale.ENGLISH;
            mLanguageIndex = 2;
        }else if(language.equals(Language.SIMPLIFIED_CHINESE.name())){
            locale =  Locale.SIMPLIFIED_CHINESE;
            mLanguageIndex = 0;
        }else{
            locale = Locale.getDefault();
            mLanguageIndex = 1;
        }

        // Saves the choice so later launches pass finishLoading's null check, and records it in
        // Config.language for the rest of the app.
        CacheHandler.getInstance().saveLocalLanguage(this,language);
        Utils.switchLanguage(this,locale);

        Config.language = language;
    }

    @Override
    public void finishLoading() {
        // Called on the main thread after doLoading. Skips everything while mUpdate is false;
        // otherwise a saved language goes straight to MainActivity, and a missing one triggers
        // initLanguage plus the picker.
        super.finishLoading();
        if(mUpdate){
            String language = CacheHandler.getInstance().getLocalLanguage(this);
            if(language == null){
                initLanguage();
                showLanguageSwitchDialog();
            }else{
                // Cleared before leaving so any later finishLoading does nothing.
                mUpdate = false;
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        }
    }
    @Override
    public void taskStarted(TaskType type) {
    }

    @Override
    public void taskProgress(TaskType type, int progress, int total) {
    }

    @Override
    public void taskShowCache(TaskType type, Object result) {
    }

    @Override
    public void taskFinished(TaskType type, Object result) {
        // Any failed task returns here, but only a failed version check starts the loader, with no
        // font URL for the converter; startup then proceeds as if no update exists.
        if(result instanceof Error) {
            if(type == TaskType.TaskType_CheckAppVersion) {
                JChineseConvertor.getInstance().init(this, null);
                // A new AsyncDataLoader is made each time because an AsyncTask instance can be
                // executed only once.
                mDataLoader = new AsyncDataLoader();
                mDataLoader.execute();
            }
            return;
        }
        switch(type) {
            case TaskType_CheckAppVersion:
            {
                // Non-JSON results and a missing version_info block take the same path as a
                // failure: converter without font URL, then the loader.
                if(result instanceof JSONObject) {
                    JSONObject obj = (JSONObject) result;

                    // 获取版本
                    String localVersion = Utils.getVersionName(this);
                    // 获取最小要求版本，和目前的版本
                    JSONObject info = obj.optJSONObject("version_info");
                    if(info != null) {
                        String minVersion = info.optString("minversion");
                        String currentVersion = info.optString("version");

                        // The stored download URL is encoded, while the dialogs get the raw
                        // url-upgrade value.
                        String saveUrl = Utils.urlEncode(info.optString("url-upgrade"),"utf-8");
                        CacheHandler.getInstance().saveAppDownUrl(this,saveUrl);

                        System.out.println("localVersion="+ localVersion+"__minVersion="+minVersion+"__currentVersion="+currentVersion);
                        // Versions compare part by part as numbers, so 1.10 is after 1.9.
                        // optString gives "" for a missing key, and any version compares >= "". A
                        // missing minversion therefore never forces an update, and a missing
                        // version never offers one. A forced update starts no loader, so startup
                        // stops at the dialog.
                        if (mUpdate && compareVersion(localVersion, minVersion) < 0) {
                            // Example: local 1.2 against minversion 1.3 lands here. Local 1.4 with
                            // minversion 1.3 and version 1.5 takes the optional branch below, and
                            // local 1.5 or higher starts the loader.
                            progressBar.setVisibility(View.GONE);
                            // 如果版本小于低版本，强制要求升级
                            mUpdate = false;
                            showUpdateDialog(false, info.optString("url-upgrade"), info.optString("description"));

                        } else if (mUpdate && compareVersion(localVersion, minVersion) >= 0 && compareVersion(localVersion, currentVersion) < 0) {
                            progressBar.setVisibility(View.GONE);
                            // 如果版本大于低版本，小于最高版本，显示升级提示，可取消
                            mUpdate = false;
                            showUpdateDialog(true, info.optString("url-upgrade"), info.optString("description"));
                        }
                        else {
                            // Also reached when mUpdate is already false, so the loader starts
                            // even if something else cleared the flag.
                            mDataLoader = new AsyncDataLoader();
                            mDataLoader.execute();
                        }
                        // The converter is set up after the dialog choice in every branch, using
                        // fonturl only when it is present and non-empty.
                        if (info.has("fonturl") && info.optString("fonturl").length()>0) {
                            JChineseConvertor.getInstance().init(this, info.optString("fonturl"));
                        }
                        else {
                            JChineseConvertor.getInstance().init(this, null);
                        }

                    }
                    else {
                        JChineseConvertor.getInstance().init(this, null);
                        mDataLoader = new AsyncDataLoader();
                        mDataLoader.execute();
                    }

                }
                else {
                    JChineseConvertor.getInstance().init(this, null);
                    mDataLoader = new AsyncDataLoader();
                    mDataLoader.execute();
                }
            }
            break;

            default:
                break;
        }
    }

    /** Compares dotted versions part by part as numbers; a missing or empty part counts as 0. */
    static int compareVersion(String a, String b) {
        // Example: "1.2b.3" against "1.2" gives parts 1,2,3 versus 1,2,0, so the result is
        // positive. Each part is cut at its first non-digit, so "rc1" becomes empty and counts as
        // 0. A digit run too large for int makes parseInt throw NumberFormatException.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length || i < y.length; i++) {
            String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "", q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
            int d = Integer.compare(p.isEmpty() ? 0 : Integer.parseInt(p), q.isEmpty() ? 0 : Integer.parseInt(q));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    @Override
    public void taskIsCanceled(TaskType type) {
    }

    /**
     * Inflated once and reused by every showListResultDialog call.
     */
    View view_list=null;
    /**
     * Holds the most recent list dialog; the cancel button and back-key handler close whatever
     * this points to at the time.
     */
    BaseTransparentDialog dialog_update_list=null;

    /**
     * isCanDismiss decides whether a cancel button exists; without it the alert offers only the
     * update button, as for a forced update. That button closes the alert, as AlertDialog buttons
     * do, and opens the store list.
     */
    public void showUpdateDialog(boolean isCanDismiss, final String url, final String description) {
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        final AlertDialog dia=alert.create();
        dia.setMessage(description);
        dia.setIcon(R.drawable.alert_dialog_icon);
        dia.setTitle(getString(R.string.check_new_version));
        dia.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.update),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Two parallel arrays: each URL gets a configtype query and pairs with the store
                // name at the same index.
                showListResultDialog(new String[]{url+"?configtype=2",url+"?configtype=1"},new String[]{"Google Play","安卓市場"});
            }
        });
        if(isCanDismiss)
        dia.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling an optional update resumes startup: mUpdate goes back to true so
                // finishLoading can navigate, the bar reappears and a fresh loader runs.
                dialog.cancel();
                mUpdate = true;
                progressBar.setVisibility(View.VISIBLE);
                mDataLoader = new AsyncDataLoader();
                mDataLoader.execute();
            }
        });
        dia.show();
    }

    public void showListResultDialog(final String[] urls,final String[] names) {
        // The reused view is detached from its previous dialog first, since a view can have only
        // one parent at a time.
        if(view_list==null) {
            view_list= View.inflate(mContext, R.layout.dialog_update_list, null);
        }
        else {
            Utils.removeParent(view_list);
        }
        ListView lv=(ListView)view_list.findViewById(R.id.lv);
        BaseAdapter adapter=new BaseAdapter() {

            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public Object getItem(int position) {
                return urls[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v;
                // Recycles convertView when the list offers one; only the name text is set.
                if(convertView==null) {
                    v=View.inflate(StartActivity.this, R.layout.item_update, null);
                }
                else {
                    v=convertView;
                }
                TextView tv=(TextView)v.findViewById(R.id.textView);
                tv.setText(names[position]);

                return v;
            }
        };
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens its URL with ACTION_VIEW and leaves the list dialog open.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urls[position]));
                startActivity(intent);
            }
        });
        view_list.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_update_list.cancel();
            }
        });
        // A new dialog is built on every call, while view_list is shared between them.
        dialog_update_list=new BaseTransparentDialog(mContext, R.style.dialog_bg_full);
        dialog_update_list.setCanceledOnTouchOutside(false);
        dialog_update_list.setCancelable(true);
        dialog_update_list.setView(view_list);
        dialog_update_list.show();
        dialog_update_list.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Cancels on the first back press only; returning false still lets the dialog
                // handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
                    dialog_update_list.cancel();
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the version check that init started, since it reports to this activity.
        DataLoader.getInstance(this).cancelTask(TaskType.TaskType_CheckAppVersion);
    }
}
