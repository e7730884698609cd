/*
 * Shows an invite screen with a back toolbar and a button that, when online, fetches the user's
 * referral link from the server and opens an email chooser with a prewritten message containing
 * that link. onCreateView binds the views first and then attaches the listeners that use them.
 */
package com.pelmebex.badgermap.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

public class ShareBadgerFragment extends Fragment {
    Toolbar toolbar;
    Button btnInviteByEmail;
    ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_badger, container, false);
        initUi(view);
        initListener();
        return view;
    }

    private void initListener() {
        // Back commits a removal transaction and then pops the back stack; the pop reverses the
        // last back-stack entry, and that is what leaves this screen.
        toolbar.setNavigationOnClickListener(c -> {
            FragmentManager fragmentManager = ShareBadgerFragment.this.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(new ShareBadgerFragment());
            transaction.commit();
            fragmentManager.popBackStack();
        });
        btnInviteByEmail.setOnClickListener(c -> {
            // The request runs only online. Offline, the no-connection toast shows.
            if(!Network.isOffline(getContext()))
                getReferralUrl();
            else
                Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
        });
    }

    private void getReferralUrl() {
        // The progress bar is shown for the request and hidden in the response callback and the
        // message-error callback.
        progressBar.setVisibility(View.VISIBLE);
        Log.i("@url", "getReferralUrl: " + "https://api.fieldapp.example/api/2/referrals/");
        VolleyUtils.GET_METHOD_JSON(getContext(), "https://api.fieldapp.example/api/2/referrals/", new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "getReferralUrl: " + message);
                progressBar.setVisibility(View.GONE);
                // The error message from the request is shown to the user as a toast.
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "getReferralUrl: " + response);
                progressBar.setVisibility(View.GONE);
                // The reply is read as a user object, and only its referral_url is used, in the
                // message body.
                BadgerUser user = new Gson().fromJson(response.toString(), BadgerUser.class);
                // A mailto URI with an empty address asks for email apps and leaves the recipient
                // for the user to enter.
                Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this out");
                // The link is appended after the fixed text, so it ends the body.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "\n" +
                        "\n" +
                        "I've been using this app, the Fieldmate Planner, and I thought it would be useful to you. It puts my customers on a map, gives me tools to organize my schedule, and generally makes the planning aspects of the job easier and more organized — saves a ton of time.\n\n" +
                        "Click here to check it out and get a free trial:\n"+user.referral_url);
                startActivity(Intent.createChooser(shareIntent, "Choose an Email client :"));

            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * The toolbar's back icon is set here, before initListener attaches the back handler.
     */
    private void initUi(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        btnInviteByEmail = view.findViewById(R.id.btnInviteByEmail);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
