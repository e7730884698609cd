/*
 * Shows an accounts screen with two tabbed pages, an account list at position 0 and a recent list
 * at position 1, plus a search box, a voice-input button and a blank-state layout with support
 * links and a create button. onCreateView finds the views, wires the click listeners, then builds
 * the pager adapter and links pager and tabs in both directions. Each edit of the search box
 * restarts a one-second timer. When it fires, empty text reloads the account page, non-empty text
 * searches it only while tab 0 is selected, and any other tab also has its recent page filtered on
 * the main thread. The adapter keeps accountList and recentFragment pointed at the live page
 * instances that the search, page-change and reload code use, and the host activity must implement
 * OnFragmentInteractionListener.
 */
package com.pelmebex.badgermap.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.CreateAccountActivity;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AccountsFragment extends Fragment {

    /**
     * Tags the speech-recognition request so onActivityResult can pick out its result.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 11111;
    /**
     * Set in onAttach from the host activity and cleared in onDetach, so onButtonPressed does
     * nothing while detached.
     */
    private OnFragmentInteractionListener mListener;
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    /**
     * Built in getViewPagerAccountsFragment on every onCreateView; reLoadAccountList goes through
     * it to reach the pages.
     */
    public SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * These instances only exist until the pager builds its pages. SectionsPagerAdapter then
     * replaces them, so these fields point at the pages the pager holds.
     */
    public AccountList accountList = new AccountList();
    /**
     * setBlankLayouts keeps exactly one of these two visible.
     */
    public View layoutAccounts, layoutAccountsBlank;
    public EditText edt_search_account;
    ImageView imgMic;
    public FloatingActionButton fab_accounts_blank;
    public TextView textEmail, textKnowledgeBase;
    /**
     * Like accountList, replaced by the adapter with the page the pager actually holds.
     */
    public RecentFragment recentFragment = new RecentFragment();

    /**
     * Saved in onAttach and never cleared; the timer task only posts the recent-list filter when
     * it is non-null.
     */
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initUi must run before initListener and getViewPagerAccountsFragment, since both
        // dereference the view fields it fills.
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);
        CommonFunctions.setupUI(getContext(), view);
        initUi(view);
        initListener();
        getViewPagerAccountsFragment();
        return view;
    }

    private void initListener() {
        // The click can arrive after the fragment is detached, when getContext() returns null, so
        // each link action is skipped in that case.
        textEmail.setOnClickListener(v -> {
            if (getContext() != null) {
                CommonFunctions.sendEmail(getContext(), "support@company.example");
            }
        });

        textKnowledgeBase.setOnClickListener(v -> {
            if (getContext() != null) {
                CommonFunctions.openUrl(getContext(), "https://www.company.example/support/");
            }
        });
        // The cursor is hidden on page change and on the search key; tapping the box shows it
        // again.
        edt_search_account.setOnClickListener(view -> {
            edt_search_account.setCursorVisible(true);
        });
        imgMic.setOnClickListener(view -> promptSpeechInput());
        // Clears the customers held in the shared AppData singleton before opening the
        // create-account screen.
        fab_accounts_blank.setOnClickListener(view -> {
            AppData.getInstance().setCustomers(null);
            Intent intent = new Intent(getContext(), CreateAccountActivity.class);
            startActivity(intent);
        });
    }

    private void initUi(View view) {
        imgMic = view.findViewById(R.id.imgMic);
        layoutAccounts = view.findViewById(R.id.layoutAccounts);
        mViewPager = view.findViewById(R.id.viewpager_accounts);
        tabLayout = view.findViewById(R.id.tabs_account);
        layoutAccountsBlank = view.findViewById(R.id.layoutAccountsBlank);
        edt_search_account = view.findViewById(R.id.edt_search_account);
        textKnowledgeBase = view.findViewById(R.id.textKnowledgeBase);
        fab_accounts_blank = view.findViewById(R.id.fab_accounts_blank);
        textEmail = view.findViewById(R.id.textEmail);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the speech request is handled; results for any other request code are ignored.
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Takes the first recognition candidate. Setting the text fires the
                    // TextWatcher, so spoken input goes through the same delayed search as typing.
                    edt_search_account.setText(result.get(0));
                }
                break;
            }
        }
    }

    /**
     * Showing google speech input dialog
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition uses the device's default locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            // Throws ActivityNotFoundException when no speech recognizer is installed; the user
            // then sees a short toast instead.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * true shows the blank layout, and its create button only when the user holds the "create"
     * account permission; false shows the account layout and leaves the button untouched.
     */
    public void setBlankLayouts(boolean flag) {
        if (flag) {
            layoutAccountsBlank.setVisibility(View.VISIBLE);
            layoutAccounts.setVisibility(View.GONE);
            boolean isCreateAllowed = CommonFunctions.checkUserAccountPermission("create", getContext());
            if (isCreateAllowed) {
                fab_accounts_blank.setVisibility(View.VISIBLE);
            } else {
                fab_accounts_blank.setVisibility(View.GONE);
            }

        } else {
            layoutAccounts.setVisibility(View.VISIBLE);
            layoutAccountsBlank.setVisibility(View.GONE);
        }
    }

    private void getViewPagerAccountsFragment() {
        // Uses the child fragment manager because the pages are nested inside this fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // This listener and the one below keep the tabs and the pager in step in both directions.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Because getItemPosition returns POSITION_NONE, this makes the pager drop and
                // re-add its pages on every tab switch. Clearing the text then fires the watcher,
                // which reloads the account list one second later.
                mViewPager.getAdapter().notifyDataSetChanged();
                edt_search_account.setText("");
                CommonFunctions.hideSoftKeyPad(getContext(), getView());
                edt_search_account.setCursorVisible(false);
                // Returning to the account tab starts its pull-to-refresh spinner if that page's
                // view already exists.
                if (position == 0) {
                    if (accountList != null && accountList.swipeRefreshLayout != null) {
                        accountList.swipeRefreshLayout.setRefreshing(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });

        edt_search_account.addTextChangedListener(new TextWatcher() {
            // One Timer per watcher. A cancelled Timer cannot schedule again, so each edit
            // replaces it.
            private Timer timer = new Timer();
            private final long DELAY = 1000; // 1 seconds in milliseconds

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pull-to-refresh on the account page is enabled for empty text and disabled while
                // text is present on tab 0.
                if (s.toString().length() == 0) {
                    if (accountList != null && accountList.swipeRefreshLayout != null) {
                        accountList.swipeRefreshLayout.setEnabled(true);
                    }
                } else {
                    if (AccountsFragment.this.tabLayout.getSelectedTabPosition() == 0) {
                        if (accountList != null && accountList.swipeRefreshLayout != null) {
                            accountList.swipeRefreshLayout.setEnabled(false);
                        }
                    }
                }

                // Debounce: typing "a", "ab", "abc" within a second cancels the first two tasks,
                // so only one task runs, 1000 ms after the last keystroke.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's background thread and reads s when it fires,
                                // so it sees the latest text.
                                if (s.toString().length() == 0) {
                                    AppData.getInstance().setSearchEditValue(false);
                                    accountList.getCustomersList();
                                } else {
                                    if (AccountsFragment.this.tabLayout.getSelectedTabPosition() == 0) {
                                        if (accountList != null) {
                                            accountList.searchCustomers(s.toString());
                                        }
                                        AppData.getInstance().setSearchEditValue(true);
                                    }
                                }
                                // The recent-list filter is posted to the main looper, so it runs
                                // on the UI thread.
                                if (AccountsFragment.this.tabLayout.getSelectedTabPosition() != 0) {
                                    if (context != null) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                recentFragment.filterRecentContactList(context, s.toString());
                                            }
                                        });
                                    }
                                }
                            }
                        },
                        DELAY
                );
            }
        });
        // The search key only hides the keyboard and cursor and consumes the event; the search
        // itself is already driven by the watcher.
        edt_search_account.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                CommonFunctions.hideSoftKeyPad(getContext(), getView());
                edt_search_account.setCursorVisible(false);
                return true;
            }
            return false;
        });
        if (edt_search_account.getText() == null) {
            AppData.getInstance().setSearchEditValue(false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("@aaa", "OnSTart");
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onAccountsFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only logs when the fragment becomes visible with a context attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && context != null) {
            Log.i("@aaaa", "setUserVisibleHintAccountFrag");

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onAccountsFragmentInteraction(Uri uri);
    }


    /**
     * This adapter has exactly two pages. instantiateItem stores each page, new or restored, in the
     * outer fields so the search code reaches the current instances.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The pager calls this only when its fragment manager holds no fragment for the position;
         * the new instance is also stored in the outer field.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    accountList = new AccountList();
                    return accountList;
                case 1:
                    recentFragment = new RecentFragment();
                    return recentFragment;
                default:
                    return null;
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super returns the fragment the manager already holds (for example after state
            // restore) or one from getItem, so the outer fields always end up on the live page.
            Object page = super.instantiateItem(container, position);
            if (position == 0) {
                accountList = (AccountList) page;
            } else {
                recentFragment = (RecentFragment) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reports every page as changed, so notifyDataSetChanged re-adds all pages instead of
            // keeping them.
            return POSITION_NONE;
        }
    }

    /**
     * Fetches both pages through the adapter, which also refreshes the outer fields, then calls
     * onResume on the account page directly so it reloads.
     */
    public void reLoadAccountList() {
        AccountList fragment = (AccountList) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        RecentFragment recentFragment = (RecentFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
        if (fragment != null) {
            fragment.onResume();
        }
        if (recentFragment != null) {
            if (getContext() != null) {
                BadgerUser badgerUser = BadgerPreferences.getBadgerUser(getContext());
                // Clears the recent table only for a manager whose own id differs from the stored
                // subordinate id, compared case-insensitively; ids "7" and "12" clear it, while
                // "ab" and "AB" do not.
                if (badgerUser.is_manager && !badgerUser.getId().equalsIgnoreCase(BadgerPreferences.getSubordinateUserId(getContext()))) {
                    recentFragment.deleteDataFromTable();
                }
            }
        }
    }
}
