/*
 * Hosts the app's screens as tabs of a TabHost and keeps which tabs are shown and which one is
 * selected in static fields, so that state outlives any single instance of the activity. Other
 * code changes that state through the static setTabVisible, switchToTab and setProgressViewVisible
 * methods, or through an Intent delivered to onNewIntent. Each of these updates the static state,
 * and the views are redrawn only when the instance held in currentInstance is resumed. onResume
 * reconciles the tab set with the TCP connection and the player's table, then redraws everything.
 * It also keeps an invitation-count badge on the INVITES tab in step with the data provider while
 * resumed.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

import org.acra.ErrorReporter;

public class TabBarActivity extends TabActivity implements DataProvider.OnInvitationsListChangeListener
{
    /**
     * Each constant binds a TabHost tag, title and icon resources and the activity shown in the
     * tab. Declaration order matters: tabs are added in values() order, and ordinals are then used
     * as TabWidget child indexes.
     */
    public static enum Tab
    {
    	LOGIN("login", R.string.tab_login, R.drawable.tab4, LoginActivity.class),
        MAIN_HALL("main hall", R.string.tab_main_hall, R.drawable.tab1, MainHallActivity.class),
        /**
         * The game activity class is asked of the factory once, when the enum class is first
         * initialized, so the factory must already be usable by then.
         */
        GAME("game", R.string.tab_game, R.drawable.tab3, AbstractGameFactory.getInstance().getGameActivityClass()),
        INVITES("invites", R.string.tab_invites, R.drawable.tab2, InvitesActivity.class);

        private String tag;
        private int titleRes;
        private int iconRes;
        private Class<? extends Activity> activity;

        private Tab(String tag, int titleRes, int iconRes, Class<? extends Activity> activity)
        {
            this.tag = tag;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.activity = activity;
        }
        
        /**
         * Linear search that maps a TabHost tag back to its constant; an unknown tag gives null.
         */
        private static Tab fromTag(String tag)
        {
        	for(int i = 0; i < values().length; i++)
        	{
        		Tab t = values()[i];
        		if(t.tag.equals(tag))
        		{
        			return t;
        		}
        	}
        	
        	return null;
        }
    }

    public static final String INTENT_PARAM_REMOVE_SCREENS = "intent_param_remove_screens";
    public static final String INTENT_PARAM_ADD_SCREENS = "intent_param_add_screens";
    public static final String INTENT_PARAM_CLEAR = "intent_param_clear";
    public static final String INTENT_PARAM_SWITCH_TO_TAB = "intent_param_switch_to_tab";

    public static final int TAB_BAR_HEIGHT_DP = 48;
    /**
     * Converts the 48 dp bar height to pixels using the screen density, rounded; at density 1.5
     * this gives 72 px. It is computed once at class load, so the application instance must exist
     * by then.
     */
    public static final int TAB_BAR_HEIGHT_PX = Math.round(TAB_BAR_HEIGHT_DP * BaseApplication.getInstance().getResources().getDisplayMetrics().density);

    private TabHost tabHost;

    /**
     * Static so that the selection survives the activity being destroyed and recreated; onCreate
     * only seeds these fields while visibleTabs is still null.
     */
    private static Tab currentSelectedTab;
    private static EnumSet<Tab> visibleTabs;

    private ViewGroup container;
    private boolean tabWidgetVisible = true;
    /**
     * True between onResume and onPause. The static methods redraw views only while this is set,
     * and onResume applies whatever changed in the meantime.
     */
    private boolean isVisible;

    private TextView invitationsCountBadge;

    /**
     * Adds the tab to or removes it from visibleTabs, and redraws the tab bar only when the set
     * actually changed and the activity is resumed. It must be called after the first onCreate,
     * because visibleTabs and currentInstance are null before it.
     */
    public static void setTabVisible(Tab tab, boolean visible)
    {
        boolean changesMade = false;

        if(visibleTabs.contains(tab))
        {
            if(!visible)
            {
                visibleTabs.remove(tab);
                changesMade = true;
            }
        }
        else
        {
            if(visible)
            {
                visibleTabs.add(tab);
                changesMade = true;
            }
        }

        TabBarActivity activity = currentInstance.get();
        if(changesMade && activity != null && activity.isVisible)
        {
            activity.refreshTabsVisibility();
        }
    }

    public static void switchToTab(Tab tab)
    {
        // Selecting a hidden tab is rejected. The visible tab names and the TCP connection state
        // are attached to the crash report first, so the exception carries that context.
        if(!visibleTabs.contains(tab))
        {
        	ErrorReporter rep = ErrorReporter.getInstance();
        	StringBuilder  builder = new StringBuilder();
        	for(Tab t : visibleTabs)
        		builder.append(t.toString());
        	
        	rep.putCustomData("visible_tabs", builder.toString());
        	rep.putCustomData("tcp_state", Boolean.toString(TCPClient.getSharedClient().isConnected()));
            throw new IllegalStateException("Cannot switch to invisible tab: " + tab);
        }
        // Only a real change reaches the TabHost; while paused, the new selection is just stored
        // and is applied by switchToCurrentTab in onResume.
        if(currentSelectedTab != tab)
        {
            currentSelectedTab = tab;
            TabBarActivity activity = currentInstance.get();
            if(activity != null && activity.isVisible)
            {
                activity.switchToCurrentTab();
                activity.refreshIsFullscreen();
                // Entering the game tab also clears the tab-widget visibility flag; the same step
                // follows every path here that selects GAME.
                if(currentSelectedTab == Tab.GAME)
                	activity.setTabWidgetVisibile(false, false);
            }
        }
    }

    private static boolean progressViewVisible = false;
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private static Runnable hideProgressView = new Runnable()
    {
        @Override
        public void run()
        {
            setProgressViewVisible(false);
        }
    };

    public static void setProgressViewVisible(boolean visible)
    {
        // XOR is true only when the requested state differs from the stored one, so repeated calls
        // with the same value do not redraw.
        boolean changesMade = progressViewVisible ^ visible;

        progressViewVisible = visible;

        // Each call drops any pending auto-hide. Showing again restarts the 10000 ms timer, so the
        // overlay hides itself 10 seconds after the last show unless it is hidden earlier.
        mainThreadHandler.removeCallbacks(hideProgressView);
        if(visible)
        {
            mainThreadHandler.postDelayed(hideProgressView, 10000);
        }

        TabBarActivity activity = currentInstance.get();
        if(changesMade && activity != null && activity.isVisible)
        {
            activity.refreshProgressViewVisibility();
        }
    }

    private RelativeLayout progressContainer;

    /**
     * Weak so the static field does not keep a destroyed activity alive; each static method here
     * checks get() for null before using the result.
     */
    private static WeakReference<TabBarActivity> currentInstance;

    public static TabBarActivity getCurrentInstance()
    {
        return currentInstance.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        Avatar.initAvatars(this);

        // Points the static methods at this newest instance.
        currentInstance = new WeakReference<TabBarActivity>(this);

        // the TabHost that contains the tabs
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        container = (ViewGroup)findViewById(android.R.id.tabcontent);

        progressContainer = (RelativeLayout)findViewById(R.id.progressContainer);

        // First creation in the process: only the login tab is shown and selected.
        if(visibleTabs == null)
        {
            visibleTabs = EnumSet.of(Tab.LOGIN);
            currentSelectedTab = Tab.LOGIN;
        }

        // Create tabs
        for(Tab tab : Tab.values())
        {
            Intent intent = new Intent(this, tab.activity);
            View listTabView = createTabView(this, getString(tab.titleRes), getResources().getDrawable(tab.iconRes));
            TabHost.TabSpec listTabSpec = tabHost.newTabSpec(tab.tag);
            listTabSpec.setIndicator(listTabView);
            listTabSpec.setContent(intent);

            tabHost.addTab(listTabSpec);
        }

        // Relies on that ordinal-to-child mapping to find the badge view inside the INVITES
        // indicator.
        invitationsCountBadge = (TextView)tabHost.getTabWidget().getChildAt(Tab.INVITES.ordinal()).findViewById(R.id.badge);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                // Keeps the static selection in sync when the user taps a tab, not only when code
                // switches tabs.
                currentSelectedTab = Tab.fromTag(tabId);
                refreshIsFullscreen();
                if(currentSelectedTab == Tab.GAME)
                	setTabWidgetVisibile(false, false);
            }
        });

        refreshIsFullscreen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // isVisible is still false here, so the static setters called below change only the static
        // state; the views are redrawn once at the end.
        boolean shouldResetActiveTab = false;
        BaseTable myTable = TCPClient.getSharedClient().getDataProvider().getMyTable();
        if(myTable == null && visibleTabs.contains(Tab.GAME))
        {
            setTabVisible(Tab.GAME, false);
            shouldResetActiveTab = true;
        }

        boolean tcpConnected = TCPClient.getSharedClient().isConnected();
        // Without a connection, both MAIN_HALL and INVITES are hidden and LOGIN is shown.
        if(!tcpConnected && visibleTabs.contains(Tab.MAIN_HALL))
        {
            // Example: disconnected with no table and {MAIN_HALL, GAME, INVITES} visible, the set
            // becomes {LOGIN}, and the reset below selects LOGIN.
            setTabVisible(Tab.LOGIN, true);
            setTabVisible(Tab.INVITES, false);
            setTabVisible(Tab.MAIN_HALL, false);
            shouldResetActiveTab = true;
        }

        if(shouldResetActiveTab)
        {
            // EnumSet iterates in ordinal order, so this picks the first declared visible tab,
            // which is LOGIN whenever it is shown.
            switchToTab(visibleTabs.iterator().next());
        }
        // Catches a selection left on another tab when login is the only tab shown.
        if(currentSelectedTab != Tab.LOGIN && visibleTabs.size() == 1 && visibleTabs.contains(Tab.LOGIN))
        {
            switchToTab(Tab.LOGIN);
        }

        // Marked visible before the refreshes, so static calls from here on redraw directly.
        isVisible = true;
        refreshTabsVisibility();
        refreshIsFullscreen();
        switchToCurrentTab();

        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        // Registered only while resumed and removed in onPause. The current list is applied at
        // once, because changes made while paused were not delivered.
        data.addOnInvitationsListChangeListener(this);
        onInvitationsListChanged(data.getInvitationsList());

        refreshProgressViewVisibility();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isVisible = false;

        TCPClient.getSharedClient().getDataProvider().removeOnInvitationsListChangeListener(this);
    }

    private void refreshIsFullscreen()
    {
        // Sets the content container's top margin to 0 and pulls the tab widget up by its own
        // height with a negative top margin.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
    	params.topMargin = 0;

    	params = (RelativeLayout.LayoutParams) tabHost.getTabWidget().getLayoutParams();
    	params.topMargin = -TAB_BAR_HEIGHT_PX;
    }

    public boolean isTabWidgetVisible()
    {
    	return tabWidgetVisible;
    }
    
    public void setTabWidgetVisibile(boolean visible, boolean animated)
    {
    	if(tabWidgetVisible != visible)
    	{
    		tabWidgetVisible = visible;
    	}
    }
    
    private void refreshTabsVisibility()
    {
        for(int i = 0; i < Tab.values().length; i++)
        {
            Tab tab = Tab.values()[i];
            boolean tabVisible = visibleTabs.contains(tab);
            // GONE removes a hidden tab's indicator from layout rather than leaving an empty slot,
            // while the tab itself stays in the TabHost.
            tabHost.getTabWidget().getChildAt(i).setVisibility(tabVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshProgressViewVisibility()
    {
        progressContainer.setVisibility(progressViewVisible ? View.VISIBLE : View.GONE);
    }

    private void switchToCurrentTab()
    {
        tabHost.setCurrentTabByTag(currentSelectedTab.tag);
    }

    private View createTabView(Context context, String text, Drawable icon)
    {
        // Inflated without a parent; the TabHost attaches the view once it is set as the
        // indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabText);
        tv.setText(text);
        ImageView im = (ImageView) view.findViewById(R.id.tabImage);
        im.setImageDrawable(icon);
        return view;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Callers must pass EnumSet<Tab> extras; any other Serializable type fails this cast.
        @SuppressWarnings("unchecked")
        EnumSet<Tab> tabsToAdd = (EnumSet<Tab>)intent.getSerializableExtra(INTENT_PARAM_ADD_SCREENS);
        @SuppressWarnings("unchecked")
        EnumSet<Tab> tabsToRemove = (EnumSet<Tab>)intent.getSerializableExtra(INTENT_PARAM_REMOVE_SCREENS);
        boolean shouldClear = intent.getBooleanExtra(INTENT_PARAM_CLEAR, false);

        // The steps run as clear, then add, then remove, so a tab named in both the add and remove
        // extras ends hidden.
        if(shouldClear)
        {
            visibleTabs.clear();
        }

        if(tabsToAdd != null)
        {
            visibleTabs.addAll(tabsToAdd);
        }

        if(tabsToRemove != null)
        {
            visibleTabs.removeAll(tabsToRemove);
        }

        Tab tabToFocus = (Tab)intent.getSerializableExtra(INTENT_PARAM_SWITCH_TO_TAB);
        // An explicit target is selected directly, without the visibility check that switchToTab
        // applies.
        if(tabToFocus != null)
        {
            currentSelectedTab = tabToFocus;
            switchToCurrentTab();
            refreshIsFullscreen();
            if(currentSelectedTab == Tab.GAME)
            	setTabWidgetVisibile(false, false);
        }
        else if(!visibleTabs.contains(currentSelectedTab))
        {
            // When the current tab has just been hidden, the lowest-ordinal visible tab is chosen
            // instead.
            for(int i = 0; i < Tab.values().length; i++)
            {
                Tab tab = Tab.values()[i];
                if(visibleTabs.contains(tab))
                {
                    tabToFocus = tab;
                    break;
                }
            }
            currentSelectedTab = tabToFocus;
            switchToCurrentTab();
            refreshIsFullscreen();
            return;
        }
    }

    @Override
    public void onInvitationsListChanged(List<BaseTable> newList)
    {
        // An empty list hides the badge with INVISIBLE, which keeps its space; otherwise the badge
        // shows the count, for example "3" for three invitations.
        int activeInvites = newList.size();

        if(activeInvites == 0)
            invitationsCountBadge.setVisibility(View.INVISIBLE);
        else
        {
            invitationsCountBadge.setVisibility(View.VISIBLE);
            invitationsCountBadge.setText(Integer.toString(activeInvites));
        }
    }
}
