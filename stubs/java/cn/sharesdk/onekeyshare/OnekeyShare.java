// Stand-in for ShareSDK's one-key share panel (served only from Mob's own repository): a plain list of the platforms.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.ArrayList;
import java.util.List;

/**
 * show() lists the platforms that are not hidden, then the custom entries. A platform row shares the
 * text through that platform; a custom row calls its own listener. The stand-in platforms share text
 * only, so the link, image and location setters are accepted and not used; there is no edit page,
 * SSO or second theme either.
 */
public class OnekeyShare {
    /**
     * The panel offers only these four platforms, in this order; ShareSDK's own panel lists every
     * platform the app has configured for the SDK.
     */
    private static final String[] PLATFORMS = {Facebook.NAME, Twitter.NAME, QQ.NAME, Wechat.NAME};

    private final List<String> mHidden = new ArrayList<String>();
    private final List<Bitmap> mLogos = new ArrayList<Bitmap>();
    private final List<String> mLabels = new ArrayList<String>();
    private final List<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();
    private String mTitle;
    private String mText;

    public void setSilent(boolean silent) {
    }

    public void setTheme(OnekeyShareTheme theme) {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void addHiddenPlatform(String name) {
        mHidden.add(name);
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        mLogos.add(logo);
        mLabels.add(label);
        mListeners.add(listener);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setUrl(String url) {
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
    }

    public void setLatitude(float latitude) {
    }

    public void setLongitude(float longitude) {
    }

    public void show(Context context) {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // mTitle becomes the title of this dialog, whereas in ShareSDK's OnekeyShare setTitle sets
        // the title of the shared content, which platforms such as QQ and WeChat show with it;
        // here only mText reaches the platform.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(mTitle).setView(rows).create();
        for (final String name : PLATFORMS) {
            if (mHidden.contains(name)) {
                continue;
            }
            addRow(rows, name, null).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Platform.ShareParams params = new Platform.ShareParams();
                    params.setText(mText);
                    ShareSDK.getPlatform(name).share(params);
                }
            });
        }
        for (int i = 0; i < mLabels.size(); i++) {
            final View.OnClickListener listener = mListeners.get(i);
            addRow(rows, mLabels.get(i), mLogos.get(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClick(v);
                }
            });
        }
        dialog.show();
    }

    private static TextView addRow(LinearLayout rows, String label, Bitmap logo) {
        TextView row = new TextView(rows.getContext());
        row.setText(label);
        row.setTextSize(18);
        int pad = (int) (16 * rows.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        if (logo != null) {
            row.setCompoundDrawablePadding(pad);
            row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(rows.getResources(), logo), null, null, null);
        }
        rows.addView(row);
        return row;
    }
}
