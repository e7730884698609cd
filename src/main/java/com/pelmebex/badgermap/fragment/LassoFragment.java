package com.pelmebex.badgermap.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.badgermap.R;

/**
 * Lasso selection screen with its own toolbar and text actions.
 */
public class LassoFragment extends Fragment {
    Toolbar toolbar;
    TextView textClear, textBulkEdit, textCreateRoute, textSelectedAccounts;
    RecyclerView recyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lasso, container, false);
        initUi(view);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Without this, the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        initListener();

        return view;
    }

    private void initListener() {
        // The navigation button only appears once an icon is set, so the listener below would have
        // nothing to attach to without it.
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Close", Toast.LENGTH_SHORT).show();
            }
        });

        textClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Clear", Toast.LENGTH_SHORT).show();
            }
        });

        textBulkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Bulk Edit", Toast.LENGTH_SHORT).show();
            }
        });

        textCreateRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Create Route", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initUi(View view) {
        textClear = view.findViewById(R.id.textClear);
        textBulkEdit = view.findViewById(R.id.textBulkEdit);
        textCreateRoute = view.findViewById(R.id.textCreateRoute);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);
        textSelectedAccounts = view.findViewById(R.id.textSelectedAccounts);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the route edit menu, whose action_edit item is handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_route_edit, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            Toast.makeText(getContext(), "Edit", Toast.LENGTH_SHORT).show();
        }
        // Control falls through to super even after action_edit is handled, so the return value is
        // always the base result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
