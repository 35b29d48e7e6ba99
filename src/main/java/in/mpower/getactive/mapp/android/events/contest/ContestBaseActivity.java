/*
 * Shared base for contest screens: subclasses set their layout first, then call the two protected
 * helpers, which read everything from the launching intent's extras. The description helper
 * renders styled HTML in a WebView, falling back to a caller-supplied default text. The prizes
 * helper parses JSON maps keyed by rank into a row of prize medals and, when winners exist, a list
 * of winner rows with names, ordinals and pictures. The image-loader options field is filled by
 * the winners setup and then read by each winner row.
 */
package in.mpower.getactive.mapp.android.events.contest;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.CustomImageLoadingListener;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.R;

import java.util.Map;

public class ContestBaseActivity extends AbstractBaseActivity {

    /**
     * Intent extra keys that the launcher of a contest screen fills; prizes and winners arrive as
     * JSON strings.
     */
    public static final String KEY_PRIZES = "KEY_PRIZES";
    public static final String KEY_WINNERS = "KEY_WINNERS";
    public static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_URL = "KEY_URL";
    /**
     * Set only in setPrizesAndWinners when winners exist, before any winner row is built, because
     * addWinner passes it to the image loader.
     */
    private DisplayImageOptions options;

    @Override
    protected void handleDataRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Wraps the description in a body tag with justified grey text and side padding of 5dp
     * converted to pixels for this device, then loads it into the layout's WebView.
     */
    protected void setContestInfoWebView(String defaultDesc) {
        String description = getIntent().getStringExtra(KEY_DESCRIPTION);
        if (!Assert.isValid(description))
            description = defaultDesc;
        StringBuilder descSB = new StringBuilder();
        descSB
                .append("<body style=\"text-align:justify;font-size: large;padding: 0 " + AndroidUtils.dpToPx(5, this) + ";color:#636363;\">")
                .append(description)
                .append("</body>");
        String html = String.valueOf(Html.fromHtml("<![CDATA[" + descSB.toString() + "]]>"));
        final WebView webView = (WebView) findViewById(R.id.webView);
        // Wide viewport plus overview mode scale the page to fit the screen width; pinch zoom
        // stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultFontSize(30);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadData(html,
                "text/html", "utf-8");
    }

    /**
     * Needs a layout that has heading, prize_medals_layout, winnerHeader and winnerLayout views. A
     * parse failure is only logged, and if the prizes JSON fails, the winners JSON is never read.
     */
    protected void setPrizesAndWinners() {
        String title = getIntent().getStringExtra(KEY_TITLE);
        if (Assert.isValid(title)) {
            title = title.toUpperCase();
            TextView heading = findViewById(R.id.heading);
            heading.setText(title);
        }
        String prizes = getIntent().getStringExtra(KEY_PRIZES);
        String winners = getIntent().getStringExtra(KEY_WINNERS);
        try {
            // Keys are ranks and values are prize amounts, e.g. {"1":500,"2":300} gives two
            // medals.
            Map<Integer, Integer> prizeMap = (Map<Integer, Integer>) JSONAdapter.toObject(prizes, new TypeToken<Map<Integer, Integer>>() {
            }.getType());
            if (prizeMap != null && prizeMap.size() > 0) {
                createPrizemedals(prizeMap);
            }
            Map<Integer, WinnerItem> winnerMap = (Map<Integer, WinnerItem>) JSONAdapter.toObject(winners, new TypeToken<Map<Integer, WinnerItem>>() {
            }.getType());
            if (winnerMap != null && winnerMap.size() > 0) {
                options = AndroidUtils.initImageLoader(this);
                findViewById(R.id.winnerHeader).setVisibility(View.VISIBLE);
                findViewById(R.id.winnerLayout).setVisibility(View.VISIBLE);
                createWinnerSection(winnerMap);
            }
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up keys 1 through the map size, so rows appear in rank order; e.g. keys {1,2,3} add
     * three rows for ranks 1, 2 and 3.
     */
    protected void createWinnerSection(Map<Integer, WinnerItem> items) throws DataAdapterException {
        LinearLayout layout = findViewById(R.id.winnerLayout);
        for (int index = 1; index <= items.size(); index++) {
            WinnerItem item = items.get(index);
            addWinner(index, item, layout);
        }
    }

    /**
     * Ranks whose last two digits fall in 10 to 19 take "th". For example, 11 gives val 11 and
     * last digit 1, and 11-1 = 10, so "th"; 21 gives 21-1 = 20, so "st"; 112 gives val 12 and 12-2
     * = 10, so "th".
     */
    private String getOrdinalForRank(int rank) {
        int val = rank % 100;
        int lastDigit = rank % 10;
        if (val - lastDigit == 10) {
            return "th";
        } else {
            switch (lastDigit) {
                case 1:
                    return "st";
                case 2:
                    return "nd";
                case 3:
                    return "rd";
            }
        }
        return "th";
    }

    /**
     * Inflates one winner row showing the prize in rupees, the name, and the rank with its ordinal
     * suffix.
     */
    private void addWinner(int rank, WinnerItem item, LinearLayout layout) {
        LinearLayout medalView = (LinearLayout) getLayoutInflater().inflate(R.layout.event_winner_view, layout, false);
        TextView prizeMoney = medalView.findViewById(R.id.prizeMoney);
        prizeMoney.setText("\u20B9 " + item.getPrize());
        TextView name = medalView.findViewById(R.id.winnerName);
        name.setText(item.getName());
        TextView rankText = medalView.findViewById(R.id.winnerRank);
        rankText.setText("" + rank);
        TextView rankOrdinal = medalView.findViewById(R.id.rankOrdinal);
        rankOrdinal.setText("" + getOrdinalForRank(rank));
        ImageView profileImage = medalView.findViewById(R.id.winnerImage);
        int resId = 0;
        // Only a gender of "f" (any case) gets the female placeholder; otherwise resId stays 0 and
        // the layout's own image is kept.
        if ("f".equalsIgnoreCase(item.getGender())) {
            resId = R.drawable.event_default_pic_female;
        } else {
            resId = 0;
        }
        if (resId > 0)
            profileImage.setImageDrawable(ContextCompat.getDrawable(this, resId));
        // Any remote picture is loaded asynchronously and replaces the placeholder through the
        // listener once it arrives.
        if (Assert.isValid(item.getPic())) {
            ImageLoader.getInstance().loadImage(CommonUtil.getImageUrl(item.getPic()), options, new CustomImageLoadingListener(profileImage, CommonUtil.getImageUrl(item.getPic())));
        }
        AndroidUtils.changeFonts(this, medalView, AndroidUtils.Font.MONT_B);
        layout.addView(medalView);
    }

    /**
     * Same 1-to-size key walk as the winners, so medals appear in rank order.
     */
    protected void createPrizemedals(Map<Integer, Integer> items) throws DataAdapterException {

        LinearLayout layout = findViewById(R.id.prize_medals_layout);
        for (int index = 1; index <= items.size(); index++) {
            addPrizeMedal(index, items.get(index), layout);
        }
    }

    private void addPrizeMedal(int position, Integer prize, LinearLayout layout) {

        LinearLayout medalView = (LinearLayout) getLayoutInflater().inflate(R.layout.event_medal_view, layout, false);
        TextView prizeMoney = medalView.findViewById(R.id.prizeMoney);
        prizeMoney.setText("\u20B9 " + prize);
        // Only positions 1 to 5 have medal drawables; from position 6 on, 0 comes back and the
        // layout's default image remains.
        int imageId = getPrizeMedalImage(position);
        if (imageId > 0) {
            ImageView medalImage = medalView.findViewById(R.id.medalImage);
            medalImage.setImageDrawable(ContextCompat.getDrawable(this, imageId));
        }
        AndroidUtils.changeFonts(this, medalView, AndroidUtils.Font.MONT_B);
        layout.addView(medalView);
    }

    private int getPrizeMedalImage(Integer position) {
        switch (position) {
            case 1:
                return R.drawable.first_prize;
            case 2:
                return R.drawable.second_prize;
            case 3:
                return R.drawable.third_prize;
            case 4:
                return R.drawable.fourth_prize;
            case 5:
                return R.drawable.fifth_prize;
            default:
                return 0;
        }
    }
}
