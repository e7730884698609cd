/*
 * Hosts a two-page pager, with the current route on page 0 and saved routes on page 1, linked both
 * ways to a tab strip. It also drives a toolbar action button whose job depends on the page. On
 * page 0 it clears the stored route, asking to save first if that route is unsaved. On page 1 it
 * swaps in an edit toolbar whose close and delete buttons drive the saved list's selection mode.
 * The adapter stores both page fragments in fields, and the methods here reach into their public
 * views, while setMenuIconVisibility keeps the toolbar, the host badge and the current page in
 * step with the route held in BadgerPreferences.
 */
package com.pelmebex.badgermap.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RoutesFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private TabLayout tabLayout;
    public Toolbar toolbar;
    public TextView toolbar_title;
    public TextView imgMenuNew;
    ConstraintLayout constraintToolbar;
    ImageView imgClose;
    ImageView imgDelete;
    /**
     * Filled by the adapter when page 0 is created or looked up, so it stays null until the pager
     * has built that page; most uses check for null first.
     */
    public CurrentRouteFragment currentRouteFragment;
    SectionsPagerAdapter mSectionsPagerAdapter;
    public ViewPager mViewPager;
    Context context;
    private BottomNavigationView bottom_navigation_view_route;
    public SavedRouteFragment savedRouteFragment;
    /**
     * Last page reported by onPageSelected, starting at 0; the onPageSelected parameter of the
     * same name shadows it, hence the qualified assignments there.
     */
    int tabPosition = 0;
    public ProgressBar progressBar;

    public RoutesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes, container, false);
        initUi(view);

        // Leaves edit mode: brings back the normal toolbar, turns selection off in the saved list,
        // hides its include view and lets swipe-to-refresh work again.
        imgClose.setOnClickListener(view1 -> {
            constraintToolbar.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            imgMenuNew.setVisibility(View.VISIBLE);
            if (savedRouteFragment != null) {
                savedRouteFragment.getVisibilityAdapter(false);
                savedRouteFragment.include.setVisibility(View.GONE);
                savedRouteFragment.swipeToRefreshSavedRoutes.setEnabled(true);
            }
        });

        // Deletes through the saved page, then leaves edit mode much as close does; with no saved
        // page yet the click does nothing at all.
        imgDelete.setOnClickListener(view1 -> {
            if (savedRouteFragment != null) {
                savedRouteFragment.deleteSavedRoute();
                toolbar.setVisibility(View.VISIBLE);
                constraintToolbar.setVisibility(View.GONE);
                imgMenuNew.setVisibility(View.VISIBLE);
                savedRouteFragment.getVisibilityAdapter(false);
                savedRouteFragment.swipeToRefreshSavedRoutes.setEnabled(true);
            }
        });

        // onPageSelected does not fire for the page shown first, so page 0's button action is
        // installed here up front.
        if (tabPosition == 0) {
            imgMenuNew.setOnClickListener(view1 -> {
                // Clicks do nothing until page 0 exists and holds a route. An unsaved route gets
                // the save prompt, while a saved one is cleared from preferences at once and the
                // toolbar is refreshed.
                if (currentRouteFragment != null && currentRouteFragment.currentRoute != null) {
                    if (!currentRouteFragment.currentRoute.isSaved) {
                        getDialogForSavedRoute();
                    } else {
                        BadgerPreferences.setBadgerRoute(getContext(), null);
                        setMenuIconVisibility();
                    }
                }
            });
        }


        // The child fragment manager keeps both pages nested in this fragment, so they are kept
        // and restored along with it.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Together with the next line this syncs both ways: swiping moves the tab indicator, and
        // tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onPageSelected(int tabPosition) {

                // The title comes from the stored route name, URL-decoded as UTF-8, so
                // "Morning+Loop" shows as "Morning Loop". UTF-8 support is required on Java, so
                // the catch only logs.
                if (getContext() != null) {
                    BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
                    if (badgerRoute != null) {
                        try {
                            toolbar_title.setText("" +
                                    URLDecoder.decode(badgerRoute.getName(), "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Log.i("@exception", "Exception: " + e);
                        }
                    } else {
                        toolbar_title.setText("Unnamed Route");
                    }
                }

                if (savedRouteFragment != null) {
                    savedRouteFragment.include.setVisibility(View.GONE);
                }

                // For page 0, setMenuIconVisibility below may replace the title just set.
                if (tabPosition == 0) {
                    // instantiateItem hands back the fragment the manager already holds and
                    // refreshes the field. Calling onResume directly makes the page reload its
                    // content each time it is selected.
                    CurrentRouteFragment fragment =
                            (CurrentRouteFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, tabPosition);
                    if (fragment != null) {
                        fragment.onResume();
                    }

                    RoutesFragment.this.tabPosition = tabPosition;

                    imgMenuNew.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            R.drawable.toolbar_toolbar_new_1_2, 0, 0, 0);
                    imgMenuNew.setText("NEW");
                    constraintToolbar.setVisibility(View.GONE);
                    toolbar.setVisibility(View.VISIBLE);
                    imgMenuNew.setVisibility(View.VISIBLE);

                    setMenuIconVisibility();

                    // Reinstalled on every return to page 0 because selecting page 1 replaces this
                    // listener with the edit action.
                    imgMenuNew.setOnClickListener(view -> {
                        if (currentRouteFragment != null && currentRouteFragment.currentRoute != null) {
                            if (!currentRouteFragment.currentRoute.isSaved) {
                                getDialogForSavedRoute();
                            } else {
                                BadgerPreferences.setBadgerRoute(getContext(), null);
                                setMenuIconVisibility();
                            }
                        }
                    });
                } else {
                    progressBar.setVisibility(View.GONE);
                    SavedRouteFragment fragment =
                            (SavedRouteFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, tabPosition);
                    if (fragment != null) {
                        fragment.onResume();
                    }
                    RoutesFragment.this.tabPosition = tabPosition;
                    imgMenuNew.setText("EDIT");
                    imgMenuNew.setVisibility(View.VISIBLE);
                    imgMenuNew.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    // Edit mode stops any running refresh and disables swipe-to-refresh while
                    // items are selectable; close and delete turn it back on.
                    imgMenuNew.setOnClickListener(view -> {
                        if (savedRouteFragment != null) {
                            savedRouteFragment.swipeToRefreshSavedRoutes.setRefreshing(false);
                            savedRouteFragment.swipeToRefreshSavedRoutes.setEnabled(false);
                            savedRouteFragment.getVisibilityAdapter(true);
                        }
                        constraintToolbar.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.GONE);
                        imgMenuNew.setVisibility(View.GONE);
                    });

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }


    /**
     * Refreshes page 0 unless AppData's lasso flag is set, in which case it only clears the flag.
     * With the flag true, the first call skips the reload and sets it false, and the next call
     * reloads. A null page also clears the flag.
     */
    public void reLoadCurrentRouteFragment() {
        CurrentRouteFragment fragment = (CurrentRouteFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if (fragment != null && !AppData.getInstance().isCallFromLassoActivity()) {
            fragment.onResume();
        } else {
            AppData.getInstance().setCallFromLassoActivity(false);
        }
    }

    /**
     * Same lookup as above for page 1, always reloading when the page exists.
     */
    public void reLoadSavedRouteFragment() {
        SavedRouteFragment fragment = (SavedRouteFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
        if (fragment != null) {
            fragment.onResume();
        }
    }

    /**
     * YES relies on currentRouteFragment being non-null; both callers check that before showing
     * the dialog. NO discards the stored route and refreshes the toolbar.
     */
    public void getDialogForSavedRoute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("You haven't saved");
        builder.setMessage("You haven't saved your current route,\n do you want to save first?");

        builder.setPositiveButton("YES", (dialog, which) -> {
            currentRouteFragment.openSaveRouteActivity();
            dialog.dismiss();
        });
        builder.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
            BadgerPreferences.setBadgerRoute(getContext(), null);
            setMenuIconVisibility();
        });

        builder.show();
    }

    @SuppressLint("SetTextI18n")
    public void setMenuIconVisibility() {
        if (getContext() != null) {
            BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
            if (badgerRoute != null && badgerRoute.getWaypoints() != null && (badgerRoute.getWaypoints().size() > 0)) {

                // Casts the host to MainActivity to reach its badge, so the fragment assumes it
                // lives in that activity.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).badge.setVisibility(View.VISIBLE);
                }

                imgMenuNew.setVisibility(View.VISIBLE);

                // An empty name falls back to the default title instead of decoding to an empty
                // string.
                if (badgerRoute.getName().isEmpty()) {
                    toolbar_title.setText("Unnamed Route");
                } else {
                    try {
                        toolbar_title.setText("" +
                                URLDecoder.decode(badgerRoute.getName(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.i("@exception", "Exception: " + e);
                    }
                }

                if (currentRouteFragment != null) {
                    currentRouteFragment.filledRoute.setVisibility(View.VISIBLE);
                    currentRouteFragment.swipeToRefreshCurrentRoute.setVisibility(View.VISIBLE);
                    currentRouteFragment.emptyRoute.setVisibility(View.GONE);
                }

            } else {
                imgMenuNew.setVisibility(View.GONE);
                toolbar_title.setText("Unnamed Route");
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).badge.setVisibility(View.GONE);
                }

                if (currentRouteFragment != null) {
                    currentRouteFragment.filledRoute.setVisibility(View.GONE);
                    currentRouteFragment.swipeToRefreshCurrentRoute.setVisibility(View.GONE);
                    currentRouteFragment.emptyRoute.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds the views that every listener in onCreateView uses, so it must run before they are set
     * up.
     */
    private void initUi(View view) {
        toolbar = view.findViewById(R.id.toolbar_route);
        toolbar_title = view.findViewById(R.id.toolbar_title);
        imgMenuNew = view.findViewById(R.id.imgMenuNew);
        constraintToolbar = view.findViewById(R.id.constraintToolbar);
        imgClose = view.findViewById(R.id.imgClose);
        imgDelete = view.findViewById(R.id.imgDelete);

        mViewPager = view.findViewById(R.id.viewpager_lazy_route);
        tabLayout = view.findViewById(R.id.tabs_route);
        progressBar = view.findViewById(R.id.progressBar);

    }

    /**
     * Moving to a different page fires onPageSelected, which redoes the toolbar for that page.
     */
    public void selectTab(int position) {
        mViewPager.setCurrentItem(position);
    }

    /**
     * The stored route may have changed while the fragment was away, so the toolbar and page state
     * are rebuilt on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMenuIconVisibility();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onRoutesFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement the listener interface; any other host fails at attach time with a
     * RuntimeException.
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

    /**
     * Clearing the listener turns onButtonPressed into a no-op once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    public interface OnFragmentInteractionListener {
        void onRoutesFragmentInteraction(Uri uri);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when it holds no fragment for the position under
         * its tag. A position above 1 would return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // These fields are filled here and in instantiateItem, which also hands back a
                    // fragment the manager already held under its tag, such as a restored one.
                    currentRouteFragment = new CurrentRouteFragment();
                    return currentRouteFragment;
                case 1:
                    savedRouteFragment = new SavedRouteFragment();
                    return savedRouteFragment;

            }
            return null;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (position == 0) {
                currentRouteFragment = (CurrentRouteFragment) page;
            } else {
                savedRouteFragment = (SavedRouteFragment) page;
            }
            return page;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
