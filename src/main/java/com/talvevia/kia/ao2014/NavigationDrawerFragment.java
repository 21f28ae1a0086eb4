/*
 * Builds a navigation drawer as an expandable list of group and child entries taken from shared
 * static lists, and turns taps on them into starting another activity, finishing the current one,
 * or a deferred Facebook logout. The host activity must call setUp after onCreateView, passing the
 * drawer layout and the group and child entry of the screen it shows. Those attached entries steer
 * every click decision and the action bar title. Group clicks record the clicked group, and the
 * drawer toggle's onDrawerClosed then launches OnCourt or performs the logout. Selected positions
 * survive instance-state saves, and a default shared preference records whether the drawer was
 * ever opened.
 */
package com.talvevia.kia.ao2014;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.facebook.FacebookActivity;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationChildItem;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION_GROUP = "selected_navigation_drawer_position_group";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SELECTED_POSITION_CHILD = "selected_navigation_drawer_position_child";

    /**
     * Shared preference tracking whether the user has opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mDrawer;

    private ExpandableListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Both positions stay 0 unless a saved Bundle restores them in onCreate.
     */
    private int mCurrentSelectedPositionGroup = 0;
    private int mCurrentSelectedPositionChild = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private List<NavigationGroupItem> groupDataList;
    private HashMap<NavigationGroupItem, List<NavigationChildItem>> childDataMap;
    private View abTitle;

    private NavigationDrawerListAdapter listAdapter;

    /**
     * Entries for the screen hosting this fragment, set in setUp; a null child means the host is a
     * group page rather than a child page.
     */
    NavigationGroupItem attachedNaviGroupItem;
    NavigationChildItem attachedNaviChildItem;
    /**
     * Last group tapped, including the group of a tapped child; onDrawerClosed reads it to decide
     * whether to launch OnCourt and clears it only in that case.
     */
    private NavigationGroupItem mClickedNavigationGroupItem;
    private ProgressBar mProgress;

    public ArrayList<Object> menuItems;

    private final Handler handler = new Handler();

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on every create; it stays false when the preference was never written.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPositionGroup = savedInstanceState.getInt(STATE_SELECTED_POSITION_GROUP);
            mCurrentSelectedPositionChild = savedInstanceState.getInt(STATE_SELECTED_POSITION_CHILD);
            mFromSavedInstanceState = true;
        }

        // The adapter keeps these same references, so the drawer shows whatever the shared lists
        // hold when the adapter queries them.
        groupDataList = NavigationItems.navigationGroupItemList;
        childDataMap = NavigationItems.navigationChildItemMap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout's root view must be an ExpandableListView or this cast fails.
        mDrawerListView = (ExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        listAdapter = new NavigationDrawerListAdapter(groupDataList, childDataMap);

        setUpDrawerEventHandler();

        mDrawerListView.setAdapter(listAdapter);

        // Expands each group the adapter reports; when logged out the adapter hides the last
        // group, so that one is not counted here.
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            mDrawerListView.expandGroup(i);
        }

        mDrawerListView.setItemChecked(mCurrentSelectedPositionChild, true);

        // Inflated without a parent and attached later as the action bar's custom view in setUp,
        // which therefore depends on onCreateView having run first.
        abTitle = inflater.inflate(R.layout.actionbar_title, null);

        return mDrawerListView;
    }

    private void setUpDrawerEventHandler() {
        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                mCurrentSelectedPositionGroup = groupPosition;

                NavigationGroupItem navigationGroupItem = groupDataList.get(groupPosition);
                mClickedNavigationGroupItem = navigationGroupItem;

                // A group with no target class does nothing, and the drawer stays open.
                if (navigationGroupItem.clazz != null) {
                    // A target class of BaseActivity marks the logout entry; logOut only raises a
                    // flag, and the logout itself runs in onDrawerClosed after closeDrawers below.
                    if (navigationGroupItem.clazz == BaseActivity.class) {

                        logOut();
                    } else if (attachedNaviGroupItem != navigationGroupItem || attachedNaviChildItem != null) {

                        // OnCourt is started once the drawer has closed
                        if(navigationGroupItem != NavigationGroupItem.OnCourt) {

                            // Coming from a child page, tapping Play finishes the current activity
                            // instead of starting a new one.
                            if (attachedNaviChildItem != null && mClickedNavigationGroupItem == NavigationGroupItem.Play) {

                                getActivity().finish();
                            } else {

                                Intent startActivityIntent = new Intent(getActivity(), navigationGroupItem.clazz);

                                // Reached only when the host is not a child page, because a host
                                // child page with Play clicked took the branch above; CLEAR_TOP
                                // drops any activities above an existing Play instance in the
                                // task.
                                if (navigationGroupItem == NavigationGroupItem.Play && attachedNaviChildItem == null) {

                                    startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }

                                startActivity(startActivityIntent);
                                // The condition reduces to "the host is not the Play group page".
                                // Example: on the Play group page with no child, the page stays
                                // under the new activity; on a Play child page or any other page,
                                // the current activity finishes.
                                if (attachedNaviGroupItem != NavigationGroupItem.Play || (attachedNaviGroupItem == NavigationGroupItem.Play && attachedNaviChildItem != null)) {

                                    getActivity().finish();
                                }
                            }
                        }
                    }

                    // Closing fires onDrawerClosed, which handles the deferred OnCourt launch and
                    // logout.
                    mDrawerLayout.closeDrawers();
                }

                // Returning true consumes the click, so tapping a group header never collapses it
                // and the groups expanded in onCreateView stay open.
                return true;
            }
        });
        mDrawerListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });
        mDrawerListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });
        mDrawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                mCurrentSelectedPositionGroup = groupPosition;
                mCurrentSelectedPositionChild = childPosition;

                // Assumes the map holds a child list for the clicked group; a missing key makes
                // this lookup throw.
                NavigationChildItem navigationChildItem = childDataMap.get(groupDataList.get(groupPosition)).get(childPosition);

                mClickedNavigationGroupItem = groupDataList.get(groupPosition);

                if (navigationChildItem.clazz != null) {

                    // A BaseActivity target marks a child with no real screen yet, so only a toast
                    // is shown.
                    if (navigationChildItem.clazz == BaseActivity.class) {

                        Toast.makeText(getActivity(), groupDataList.get(groupPosition) + " : " + childDataMap.get(groupDataList.get(groupPosition)).get(childPosition) + "! Please add the correct activity", Toast.LENGTH_SHORT).show();
                    } else {

                        // Tapping the child page already shown just closes the drawer.
                        if (attachedNaviChildItem == navigationChildItem) {
                            mDrawerLayout.closeDrawers();
                        } else {
                            mDrawerLayout.closeDrawers();
                            Intent startActivityIntent = new Intent(getActivity(), navigationChildItem.clazz);

                            // The page index extra tells the target activity which of its pages to
                            // show.
                            startActivityIntent.putExtra(NavigationItems.NAVI_PAGE_INDEX, navigationChildItem.pageIndex);

                            // Same rule as for groups: the current activity finishes unless it is
                            // the Play group page with no child attached. Finishing before
                            // startActivity still lets the new activity start.
                            if (attachedNaviGroupItem != NavigationGroupItem.Play || attachedNaviChildItem != null) {

                                getActivity().finish();
                            }
                            startActivity(startActivityIntent);
                        }
                    }
                }
                // Returning false reports the click as not handled.
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * False until setUp has supplied the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, View drawer, NavigationGroupItem naviGroupItem, NavigationChildItem naviChildItem, ProgressBar progress) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawer = drawer;

        // A transparent scrim keeps the content behind an open drawer from being dimmed.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));

        attachedNaviGroupItem = naviGroupItem;
        attachedNaviChildItem = naviChildItem;

        mProgress = progress;

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.

        ActionBar actionBar = getActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView title = (TextView) abTitle.findViewById(R.id.title);

        // The two terms-and-conditions children take fixed string resources; any other child, or
        // the group when no child is given, shows its label in upper case, so naviGroupItem must
        // be non-null whenever naviChildItem is null.
        if (naviChildItem != null) {

            if (naviChildItem == NavigationItems.NavigationChildItem.CompetitionTermsAndConditions) {
                title.setText(getResources().getText(R.string.txt_title_competition_tc));
            }
            else if (naviChildItem == NavigationItems.NavigationChildItem.ApplicationTermsAndConditions) {
                title.setText(getResources().getText(R.string.txt_title_tc));
            }
            else {
                title.setText(naviChildItem.label.toUpperCase());
            }

        } else {
            title.setText(naviGroupItem.label.toUpperCase());
        }

        actionBar.setCustomView(abTitle);
        // Tapping the title toggles the drawer view passed in as drawer, not the fragment
        // container that isDrawerOpen checks.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(mDrawer))
                    mDrawerLayout.closeDrawer(mDrawer);
                else
                    mDrawerLayout.openDrawer(mDrawer);
            }
        });

        // Passes the app's drawer icon and two accessibility strings; its overrides below carry
        // the deferred navigation logic.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), mDrawerLayout, true,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // The drawer can close after the fragment is detached, when getActivity would be
                // null, so the callback stops early.
                if (!isAdded()) {
                    return;
                }

                // OnCourt launches only from another screen; the progress bar shows while it
                // starts, the username is passed along, and NO_HISTORY keeps that activity out of
                // the back stack once the user leaves it. The finish rule matches the group click
                // handler.
                if (mClickedNavigationGroupItem == NavigationGroupItem.OnCourt) {
                    if (attachedNaviGroupItem != mClickedNavigationGroupItem) {
                        mProgress.setVisibility(View.VISIBLE);

                        Intent startActivityIntent = new Intent(getActivity(), mClickedNavigationGroupItem.clazz);
                        startActivityIntent.putExtra(Constants.COURT_USERNAME, ((GameOnApplication) getActivity().getApplicationContext()).getUsername());

                        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(startActivityIntent);

                        if (attachedNaviGroupItem != NavigationGroupItem.Play || (attachedNaviGroupItem == NavigationGroupItem.Play && attachedNaviChildItem != null)) {

                            getActivity().finish();
                        }
                    }
                    // Cleared so later closes of the drawer do not launch OnCourt again.
                    mClickedNavigationGroupItem = null;
                }

                if (logoutOnDrawerClosed) {
                    // The flag is cleared first so each logout request runs once.
                    logoutOnDrawerClosed = false;
                    ((GameOnApplication) getActivity().getApplicationContext()).logoutFromFacebook();

                    // The refresh makes the list ask getGroupCount again, and that count depends
                    // on the login state.
                    listAdapter.notifyDataSetChanged();

                    // Hosts that are FacebookActivity instances get notified so they can react to
                    // the logout.
                    if (FacebookActivity.class.isInstance(getActivity())) {
                        ((FacebookActivity) getActivity()).onLogout();
                    }
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // The first manual open stores the flag; commit writes it synchronously.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the indicator is synced after the layout has restored whether the
                // drawer is open.
                mDrawerToggle.syncState();
            }
        });

        // Registers the toggle so open and close events reach the overrides above; this replaces
        // any drawer listener set before.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These values come back through onCreate when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION_GROUP, mCurrentSelectedPositionGroup);
        outState.putInt(STATE_SELECTED_POSITION_CHILD, mCurrentSelectedPositionChild);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Relies on setUp having created the toggle; mDrawerToggle is null before then.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home/up tap by opening or closing the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {

        // The host must be an ActionBarActivity, or this cast throws.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    private BaseActivity getBaseActivity() {

        // Returns null rather than throwing when the host is some other activity type.
        return (getActivity() instanceof BaseActivity) ? (BaseActivity) getActivity() : null;
    }

    private boolean isLoggedIn() {

        // The application context must be GameOnApplication, where the login state is kept.
        return  ((GameOnApplication) getActivity().getApplicationContext()).isLoggedIn();
    }

    /**
     * Raised by logOut and cleared in onDrawerClosed once the logout has run.
     */
    private boolean logoutOnDrawerClosed = false;

    // The actual logout happens once the drawer has closed
    private void logOut() {
        logoutOnDrawerClosed = true;
    }

    public class NavigationDrawerListAdapter extends BaseExpandableListAdapter {

        /**
         * Initialized when the adapter is built, so the adapter has to be created while the
         * fragment is attached.
         */
        private LayoutInflater inflater = getActivity().getLayoutInflater();

        private List<NavigationGroupItem> _groupDataList; // header titles
        // child data in format of header title, child title
        private HashMap<NavigationGroupItem, List<NavigationChildItem>> _childDataMap;

        public NavigationDrawerListAdapter(List<NavigationGroupItem> listDataHeader,
                                           HashMap<NavigationGroupItem, List<NavigationChildItem>> listChildData) {
            this._groupDataList = listDataHeader;
            this._childDataMap = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Looks up the group's child list, then indexes it; a group absent from the map throws
            // here.
            return this._childDataMap.get(this._groupDataList.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            NavigationChildItem childItem = (NavigationChildItem) getChild(groupPosition, childPosition);

            // Child rows use a single layout, so a recycled view is reused as it is.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drawer_list_child, parent, false);
            }

            TextView childTextView = (TextView) convertView.findViewById(R.id.navi_list_child_text);

            childTextView.setText(childItem.label);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this._childDataMap.get(this._groupDataList.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._groupDataList.get(groupPosition);
        }

        // The last group is only shown while logged in
        @Override
        public int getGroupCount() {
            // Example: with six groups the list shows six when logged in and five when logged out,
            // hiding the final entry.
            return isLoggedIn() ? this._groupDataList.size() : this._groupDataList.size() - 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            NavigationGroupItem groupItem = (NavigationGroupItem) getGroup(groupPosition);
            View view;

            // The Play group uses a separate top layout; since two layouts are in use, a new view
            // is inflated each time instead of reusing convertView.
            if (groupItem == NavigationGroupItem.Play) {
                view = inflater.inflate(R.layout.drawer_list_group_top, parent, false);
            } else {
                view = inflater.inflate(R.layout.drawer_list_group, parent, false);
            }

            TextView groupTextView = (TextView) view.findViewById(R.id.navi_list_group_text);

            groupTextView.setText(groupItem.label);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Every child is selectable, so the child click listener fires for every row.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Callbacks interface for navigation drawer item selection.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    public void disableDrawer() {

        // Keeps the drawer shut and blocks opening it by swipe; mDrawerLayout is only set once
        // setUp has run.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void enableDrawer() {

        // Restores normal opening and closing after disableDrawer.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public static interface DrawerStatusListener {

        public void onDrawerStatusChanged(boolean open);
    }
}
