package com.pelmebex.badgermap.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.HistoryDetailsAdapter;
import com.pelmebex.badgermap.fragment.HistoryDetailFragment;

/**
 * Shows one check-in from the history tab: the "on <date> at <time> by <name>" line from the
 * "createdByText" extra, and HistoryDetailFragment with the entry's fields from the
 * "historyDetailObject" extra.
 */
public class HistoryDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        initUi();

        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(HistoryDetailsAdapter.HISTORY_DETAIL_OBJECT,
                    getIntent().getSerializableExtra(HistoryDetailsAdapter.HISTORY_DETAIL_OBJECT));
            HistoryDetailFragment historyDetailFragment = new HistoryDetailFragment();
            historyDetailFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayoutHistoryDetail, historyDetailFragment)
                    .commit();
        }
    }

    private void initUi() {
        Toolbar toolbar = findViewById(R.id.toolbarHistoryDetail);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
        toolbar.setNavigationOnClickListener(view -> finish());
        TextView textCreatedBy = findViewById(R.id.textCreatedBy);
        // The text is null when the entry's date could not be parsed.
        textCreatedBy.setText(getIntent().getStringExtra("createdByText"));
    }
}
