/*
 * Defines the app's navigation menu as two enums and two static collections that are filled once,
 * when the class loads. Each NavigationGroupItem pairs a label with the Activity class it opens,
 * and each NavigationChildItem adds a page index. The static block sets the order of the top-level
 * groups in navigationGroupItemList. It then gives each group, in navigationChildItemMap, the list
 * of child items shown under it; most of these lists are empty. Both collections are public and
 * mutable, so anything a caller adds or removes is seen by every other reader.
 */
package com.talvevia.kia.ao2014.object;

import android.app.Activity;

import com.talvevia.kia.ao2014.CompetitionTCActivity;
import com.talvevia.kia.ao2014.FriendsLeagueActivity;
import com.talvevia.kia.ao2014.LeaderBoardActivity;
import com.talvevia.kia.ao2014.MyPrizeActivity;
import com.talvevia.kia.ao2014.MyScoreActivity;
import com.talvevia.kia.ao2014.PanoramaActivity;
import com.talvevia.kia.ao2014.PlayActivity;
import com.talvevia.kia.ao2014.PrizeBoardActivity;
import com.talvevia.kia.ao2014.QuizActivity;
import com.talvevia.kia.ao2014.ResultActivity;
import com.talvevia.kia.ao2014.SpecialLeagueActivity;
import com.talvevia.kia.ao2014.TCActivity;
import com.talvevia.kia.ao2014.TutorialActivity;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.debug.ReplayTestActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationItems {
	/**
	 * Display order of the top-level entries, filled in the static block. Its positions, not the
	 * enum order, decide which child list each group is attached to below.
	 */
	public static List<NavigationGroupItem> navigationGroupItemList = new ArrayList<NavigationItems.NavigationGroupItem>();
	/**
	 * After class loading, every one of the nine groups has an entry here, so a lookup for any
	 * group returns a list, possibly empty, rather than null.
	 */
	public static HashMap<NavigationGroupItem, List<NavigationChildItem>> navigationChildItemMap = new HashMap<NavigationItems.NavigationGroupItem, List<NavigationItems.NavigationChildItem>>();
	
	static {
		navigationGroupItemList.add(NavigationGroupItem.Play);
		navigationGroupItemList.add(NavigationGroupItem.MyResult);
		navigationGroupItemList.add(NavigationGroupItem.MyFriendsLeague);
		navigationGroupItemList.add(NavigationGroupItem.SpecialLeagues);
		navigationGroupItemList.add(NavigationGroupItem.OverallLeaderboard);
		navigationGroupItemList.add(NavigationGroupItem.Kia);
		navigationGroupItemList.add(NavigationGroupItem.OnCourt);
		navigationGroupItemList.add(NavigationGroupItem.PrizeBoard);
		navigationGroupItemList.add(NavigationGroupItem.Logout);
		
		List<NavigationChildItem> playList;
		playList = new ArrayList<NavigationItems.NavigationChildItem>();
		// The Play children are added with HowScoringWorks ahead of SafetyWarning, which is not
		// their enum declaration order, so a menu built from this list differs in order from
		// getMenuLabels.
		playList.add(NavigationChildItem.How2Play);
		playList.add(NavigationChildItem.Where2Play);
		playList.add(NavigationChildItem.HowScoringWorks);
		playList.add(NavigationChildItem.SafetyWarning);
		playList.add(NavigationChildItem.ApplicationTermsAndConditions);
		
		// These groups have no submenu; their lists stay empty but are still stored, so the map
		// has an entry for every group.
		List<NavigationChildItem> myResultList = new ArrayList<NavigationItems.NavigationChildItem>();
		List<NavigationChildItem> myFriendsLeagueList = new ArrayList<NavigationItems.NavigationChildItem>();
		List<NavigationChildItem> specialLeaguesList = new ArrayList<NavigationItems.NavigationChildItem>();
		List<NavigationChildItem> overallLeaderboardList = new ArrayList<NavigationItems.NavigationChildItem>();
		List<NavigationChildItem> kiaList = new ArrayList<NavigationItems.NavigationChildItem>();
		List<NavigationChildItem> onCourtList = new ArrayList<NavigationItems.NavigationChildItem>();
		List<NavigationChildItem> prizeBoardList = new ArrayList<NavigationItems.NavigationChildItem>();
		// Prize Board is the only group other than Play that has children.
		prizeBoardList.add(NavigationChildItem.MyPrizes);
		prizeBoardList.add(NavigationChildItem.CompetitionTermsAndConditions);
		List<NavigationChildItem> logoutList = new ArrayList<NavigationItems.NavigationChildItem>();
		
		// Keys are read back from navigationGroupItemList by index, so inserting or reordering an
		// add call above changes which child list each group receives; for example, moving Logout
		// to the front would give it playList.
		navigationChildItemMap.put(navigationGroupItemList.get(0), playList);
		navigationChildItemMap.put(navigationGroupItemList.get(1), myResultList);
		navigationChildItemMap.put(navigationGroupItemList.get(2), myFriendsLeagueList);
		navigationChildItemMap.put(navigationGroupItemList.get(3), specialLeaguesList);
		navigationChildItemMap.put(navigationGroupItemList.get(4), overallLeaderboardList);
		navigationChildItemMap.put(navigationGroupItemList.get(5), kiaList);
		navigationChildItemMap.put(navigationGroupItemList.get(6), onCourtList);
		navigationChildItemMap.put(navigationGroupItemList.get(7), prizeBoardList);
		navigationChildItemMap.put(navigationGroupItemList.get(8), logoutList);
	}
	
	/**
	 * Top-level menu entries; toString returns the label, so the constants can be passed directly
	 * to anything that renders objects through toString.
	 */
	public enum NavigationGroupItem {
	    Play("Play", PlayActivity.class),
	    MyResult("My Results", MyScoreActivity.class),
	    MyFriendsLeague("My Friends League", FriendsLeagueActivity.class),
	    SpecialLeagues("Special League", SpecialLeagueActivity.class),
	    OverallLeaderboard("Overall Leaderboard", LeaderBoardActivity.class),
	    Kia("Kia Quiz", QuizActivity.class),
	    OnCourt("Put Yourself On Court", PanoramaActivity.class),
	    PrizeBoard("Prize Board", PrizeBoardActivity.class),
	    /**
	     * Logout points at BaseActivity rather than a screen of its own.
	     */
	    Logout("Logout Facebook", BaseActivity.class),
	    ;

	    public final String label;
	    public final Class<? extends Activity> clazz;

	    private NavigationGroupItem(String label, Class<? extends Activity> clazz) {
	        this.label = label;
	        this.clazz = clazz;
	    }

	    @Override
	    public String toString() {
	        return this.label;
	    }

	    /**
	     * Builds the labels in enum declaration order, not in navigationGroupItemList order; index
	     * 0 is "Play" and index 8 is "Logout Facebook".
	     */
	    public static String[] getMenuLabels() {
	        String[] menuLabels = new String[NavigationGroupItem.values().length];
	        for (int i = 0; i < menuLabels.length; i++) {
	            menuLabels[i] = NavigationGroupItem.values()[i].label;
	        }
	        return menuLabels;
	    }
	}
	
	public static final String NAVI_PAGE_INDEX = "navi_page_index";
	/**
	 * Submenu entries; the tutorial entries take their page index from TutorialActivity constants,
	 * while every other entry passes 0.
	 */
	public enum NavigationChildItem {
	    How2Play("How to Play", TutorialActivity.class, TutorialActivity.HOW_TO_PLAY_INDEX),
	    Where2Play("Where to Play", TutorialActivity.class, TutorialActivity.WHERE_TO_PLAY_INDEX),
	    SafetyWarning("Safety Warning", TutorialActivity.class, TutorialActivity.SAFETY_WARNING_INDEX),
	    HowScoringWorks("How Scoring Works", TutorialActivity.class, TutorialActivity.HOW_SCORING_WORKS),
	    /**
	     * ReplayTest and Results are declared but placed in no child list, so in this file they
	     * reach a menu only through getMenuLabels.
	     */
	    ReplayTest("Replay Test", ReplayTestActivity.class, 0),
	    Results("RESULTS", ResultActivity.class, 0),
	    ApplicationTermsAndConditions("Application Terms & Conditions", TCActivity.class, 0),
	    MyPrizes("My Prizes", MyPrizeActivity.class, 0),
	    CompetitionTermsAndConditions("Competition Terms & Conditions", CompetitionTCActivity.class, 0),
	    ;

	    public final String label;
	    /**
	     * Unlike the group enum, a child's target must extend BaseActivity.
	     */
	    public final Class<? extends BaseActivity> clazz;
	    
	    // for TutorialActivity
	    public final Integer pageIndex;

	    private NavigationChildItem(String label, Class<? extends BaseActivity> clazz, Integer pageIndex) {
	        this.label = label;
	        this.clazz = clazz;
	        this.pageIndex = pageIndex;
	    }

	    @Override
	    public String toString() {
	        return this.label;
	    }

	    /**
	     * Returns all nine labels in declaration order, including those of ReplayTest and Results,
	     * which no child list contains.
	     */
	    public static String[] getMenuLabels() {
	        String[] menuLabels = new String[NavigationChildItem.values().length];
	        for (int i = 0; i < menuLabels.length; i++) {
	            menuLabels[i] = NavigationChildItem.values()[i].label;
	        }
	        return menuLabels;
	    }
	}
}
