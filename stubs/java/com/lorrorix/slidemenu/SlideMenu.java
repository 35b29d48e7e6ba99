// Stand-in for the SlideMenu library (com.lorrorix.slidemenu): a panel sliding in from the left over the activity, with a header (image, text) and the items of a menu resource.
package com.lorrorix.slidemenu;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SlideMenu {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final Activity activity;
    private final SlideMenuInterface.OnSlideMenuItemClickListener callback;
    private final int duration;
    private final FrameLayout overlay;
    private final LinearLayout panel;
    private final ImageView headerImage;
    private final TextView headerText;

    public SlideMenu(Activity activity, int menuResource, SlideMenuInterface.OnSlideMenuItemClickListener callback, int slideDuration) {
        this.activity = activity;
        this.callback = callback;
        this.duration = slideDuration;
        int pad = px(16);
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x80000000);
        overlay.setOnClickListener(v -> hide());
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        headerImage = new ImageView(activity);
        header.addView(headerImage, new LinearLayout.LayoutParams(px(48), px(48)));
        headerText = new TextView(activity);
        headerText.setPadding(pad, 0, 0, 0);
        header.addView(headerText);
        header.setOnClickListener(v -> {
            hide();
            callback.onHeaderClick();
        });
        panel.addView(header);
        XmlResourceParser parser = activity.getResources().getXml(menuResource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    addItem(parser.getAttributeResourceValue(ANDROID_NS, "id", 0),
                            titleRes != 0 ? activity.getText(titleRes) : parser.getAttributeValue(ANDROID_NS, "title"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("unreadable menu resource " + menuResource, e);
        } finally {
            parser.close();
        }
        overlay.addView(panel, new FrameLayout.LayoutParams(px(260), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addItem(int itemId, CharSequence title) {
        TextView item = new TextView(activity);
        item.setText(title);
        item.setPadding(px(16), px(12), px(16), px(12));
        item.setOnClickListener(v -> {
            hide();
            callback.onSlideMenuItemClick(itemId);
        });
        panel.addView(item);
    }

    private int px(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public void setHeaderImage(Drawable drawable) {
        headerImage.setImageDrawable(drawable);
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
    }

    public void show() {
        if (overlay.getParent() != null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.setTranslationX(-px(260));
        panel.animate().translationX(0).setDuration(duration);
    }

    private void hide() {
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
