/*
 * Screen that shows a health risk assessment result passed in as JSON under the intent extra
 * "RESULT". onCreate parses that string into a submit result, takes its report, shows the BMI with
 * two decimals and hands the report's risk list to an inner RecyclerView adapter. The adapter
 * binds each risk to a card whose title, advice, level label, colours and icon depend on the
 * risk's type and level. If the extra fails Assert.isValid, hraReport stays null, and neither the
 * list nor the BMI view is filled.
 */
package in.mpower.getactive.mapp.android.survey.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.model.HRAReport;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HRAReportActivity extends AppCompatActivity {

    private HRAReport hraReport;
    private RecyclerView hraReportItemsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hra_report);

        // The cast to HRAReport assumes that, for this screen, getReport on the parsed result
        // holds that type.
        if (Assert.isValid(getIntent().getStringExtra("RESULT")))
            hraReport = (HRAReport) JSONAdapter.toObjectSafe(getIntent().getStringExtra("RESULT"), SurveySubmitResult.class).getReport();

        // Uses AndroidUtils to change fonts to MONT_B across the whole content view; it must come
        // after setContentView so the view hierarchy exists.
        AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.MONT_B);


        hraReportItemsView = findViewById(R.id.hraReportItems);
        TextView bmiView = findViewById(R.id.BMIView);
        // The back arrow behaves like the system back action.
        findViewById(R.id.back_iv).setOnClickListener(view -> onBackPressed());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        hraReportItemsView.setLayoutManager(layoutManager);

        // Without a report no adapter is set, so the list stays empty and the BMI text keeps
        // whatever the layout gives it.
        if (hraReport != null) {
            HRAReportAdapter adapter = new HRAReportAdapter(hraReport.getRisks());
            hraReportItemsView.setAdapter(adapter);
            // The pattern always prints two decimals and makes integer digits optional: a BMI of
            // 22.456 shows as 22.46, and 0.5 would show as .50.
            DecimalFormat decimalFormat = new DecimalFormat("##.00");
            bmiView.setText(decimalFormat.format(hraReport.getBmi()));
        }
    }

    /**
     * Adapter with one card per risk, each inflated from the hra_report layout and coloured by
     * setRiskLevelViews.
     */
    class HRAReportAdapter extends RecyclerView.Adapter<HRAReportAdapter.ViewHolder> {

        /**
         * The empty list is replaced by the constructor argument, which may be null; getItemCount
         * treats null as zero rows.
         */
        private List<HRAReport.Risk> risks = new ArrayList<>();

        public HRAReportAdapter(List<HRAReport.Risk> risks) {
            this.risks = risks;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.hra_report, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder != null) {
                // Stores the current risk in the shared item field before binding;
                // setRiskLevelViews receives it as an argument anyway.
                item = risks.get(position);

                holder.adviceContent.setText(item.getReportAdvice());
                // The title is the enum name plus " RISK", so HEART gives "HEART RISK".
                holder.title.setText(item.getRiskType().name() + " " + "RISK");

                setRiskLevelViews(item, holder);
            }
        }

        /**
         * Sets the level text, then picks the outer circle, title bar, level circle and text
         * colour by level, and finally the icon by type. Holders are recycled, so a level or type
         * not listed in these switches keeps whatever drawables the holder showed for its previous
         * row.
         */
        private void setRiskLevelViews(HRAReport.Risk item, ViewHolder holder) {
            holder.riskLevelText.setText(item.getRiskLevel().name());

            switch (item.getRiskLevel()) {
                case LOW:
                    holder.riskOC.setBackgroundResource(R.drawable.outer_circle_green);
                    holder.title.setBackgroundResource(R.drawable.g2_top_rounded_bar_green);
                    holder.riskLevel.setBackgroundResource(R.drawable.g2_circle_green);
                    holder.riskLevelText.setTextColor(ContextCompat.getColor(HRAReportActivity.this, R.color.g2_green));
                    break;
                case MEDIUM:
                    holder.riskOC.setBackgroundResource(R.drawable.outer_circle_yellow);
                    holder.title.setBackgroundResource(R.drawable.g2_top_rounded_bar_yellow);
                    holder.riskLevel.setBackgroundResource(R.drawable.g2_circle_yellow);
                    // For MEDIUM, the text colour comes from the g2_login_bg colour resource
                    // rather than a yellow one.
                    holder.riskLevelText.setTextColor(ContextCompat.getColor(HRAReportActivity.this, R.color.g2_login_bg));
                    break;
                case HIGH:
                    holder.riskOC.setBackgroundResource(R.drawable.outer_circle_red);
                    holder.title.setBackgroundResource(R.drawable.g2_top_rounded_bar_red);
                    holder.riskLevel.setBackgroundResource(R.drawable.g2_circle_red);
                    holder.riskLevelText.setTextColor(ContextCompat.getColor(HRAReportActivity.this, R.color.g2_red));
                    break;
            }

            switch (item.getRiskType()) {
                case NUTRITION:
                    holder.riskLevel.setImageResource(R.drawable.nutrition_risk_icon);
                    break;
                case STRESS:
                    holder.riskLevel.setImageResource(R.drawable.stress_risk_icon);
                    break;
                case HEART:
                    holder.riskLevel.setImageResource(R.drawable.heart_risk_icon);
                    break;
                case FITNESS:
                    holder.riskLevel.setImageResource(R.drawable.fitness_risk_icon);
                    break;
                case DIABETES:
                    holder.riskLevel.setImageResource(R.drawable.diabetes_risk_icon);
                    break;
                case SUBSTANCE:
                    holder.riskLevel.setImageResource(R.drawable.substance_risk_icon);
                    break;
            }
        }

        private HRAReport.Risk item;

        @Override
        public int getItemCount() {
            return risks != null ? risks.size() : 0;
        }

        /**
         * Caches the card's five views once, so binding does not search the hierarchy again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView adviceContent;
            private ImageView riskLevel;
            private TextView riskLevelText;
            private FrameLayout riskOC;

            public ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                adviceContent = itemView.findViewById(R.id.adviceContent);
                riskLevel = itemView.findViewById(R.id.riskLevel);
                riskLevelText = itemView.findViewById(R.id.riskLevelText);
                riskOC = itemView.findViewById(R.id.riskOC);

                // The CABIN font is applied once per created holder, not again on each rebind.
                AndroidUtils.changeFontsWithTags(HRAReportActivity.this, (ViewGroup) itemView, AndroidUtils.Font.CABIN);
            }
        }
    }
}
