/*
 * Shows links to the terms of use and the privacy policy, each opened in WebViewActivity with its
 * address passed as the "url" extra. A back arrow leaves the screen by committing a removal
 * transaction and then popping the back stack.
 */
package com.pelmebex.badgermap.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.WebViewActivity;

public class LegalFragment extends Fragment {
    Toolbar toolbar;
    TextView textTermsOfUse, textPrivacyPolicy;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal, container, false);
        initUi(view);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
        initListener();
        return view;
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(v -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(new LegalFragment());
            transaction.commit();
            // popBackStack is asynchronous, so the pop runs after this listener returns.
            fragmentManager.popBackStack();
        });

        textPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            // The address travels under the "url" key, and the terms link below uses the same key.
            intent.putExtra("url", "https://www.sales-maps.example/privacy-policy/");
            startActivity(intent);
        });

        textTermsOfUse.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", "https://www.sales-maps.example/terms-of-use/");
            startActivity(intent);
        });
    }

    private void initUi(View view) {
        textTermsOfUse = view.findViewById(R.id.textTermsOfUse);
        textPrivacyPolicy = view.findViewById(R.id.textPrivacyPolicy);
        toolbar = view.findViewById(R.id.toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
