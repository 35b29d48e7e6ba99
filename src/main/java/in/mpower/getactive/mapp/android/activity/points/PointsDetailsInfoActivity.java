/*
 * Shows a breakdown of points passed in as JSON under the intent extra "POINT_DETAIL": a formatted
 * total and a vertical list of detail entries. onCreate loads the data before building the views,
 * because initialiseView reads pointDetailData.
 */
package in.mpower.getactive.mapp.android.activity.points;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.data.PointDetailData;
import in.mpower.getactive.mapp.android.activity.points.Adapters.PointDetailInfoAdapter;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class PointsDetailsInfoActivity extends AppCompatActivity {


    /**
     * Parsed from the launching intent; stays null if there is no intent.
     */
    private PointDetailData pointDetailData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_detail_info_activity);
        loadFromIntent();
        initialiseView();
    }

    void initialiseView() {
        TextView totalPointsView = findViewById(R.id.total_points_tv);
        RecyclerView pointsList = findViewById(R.id.points_rv);

        totalPointsView.setText(FormatterUtil.formatNumber(Long.valueOf(pointDetailData.getTotalPoints())));

        pointsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Each detail entry becomes one row of the vertical list, in the order getDetailInfos
        // returns them.
        pointsList.setAdapter(new PointDetailInfoAdapter(this, pointDetailData.getDetailInfos()));

        // The back view closes this screen with finish().
        findViewById(R.id.back_iv).setOnClickListener(view -> finish());

    }

    void loadFromIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            pointDetailData = JSONAdapter.toObjectSafe(intent.getStringExtra("POINT_DETAIL"), PointDetailData.class);
        }
    }
}
