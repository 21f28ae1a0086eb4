/*
 * Shows a swipeable set of tutorial cards in a ViewPager, with a dot image that tracks the current
 * page and an action-bar title that follows the page's navigation item. The launching intent picks
 * the set. One carrying NAVI_PAGE_INDEX gets seven cards, hides the skip button and opens at that
 * page. Any other intent gets six cards and a visible skip button. setUpPager fills the dot fields
 * and dotsSelected that the adapter and onPageSelected read. Skipping marks the tutorial as shown
 * and returns RESULT_OK.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.object.NavigationItems;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Page indices matched in getNavigationChildItem; pages 1 to 3 have no constant and fall to
     * the default How2Play.
     */
    public static final int HOW_TO_PLAY_INDEX = 0;
    public static final int WHERE_TO_PLAY_INDEX = 4;
    public static final int SAFETY_WARNING_INDEX = 5;
    public static final int HOW_SCORING_WORKS = 6;

    /**
     * Dot images for the six-page set, one per page; entry i is shown in nav when page i is
     * selected, with DOTS_6_BASE in navBase.
     */
    private static final int[] DOTS_6 = {
            R.drawable.dots_6_1,
            R.drawable.dots_6_2,
            R.drawable.dots_6_3,
            R.drawable.dots_6_4,
            R.drawable.dots_6_5,
            R.drawable.dots_6_6
    };
    private static final int DOTS_6_BASE = R.drawable.dots_6_base;

    private static final int[] DOTS_7 = {
            R.drawable.dots_7_1,
            R.drawable.dots_7_2,
            R.drawable.dots_7_3,
            R.drawable.dots_7_4,
            R.drawable.dots_7_5,
            R.drawable.dots_7_6,
            R.drawable.dots_7_7
    };
    private static final int DOTS_7_BASE = R.drawable.dots_7_base;

    /**
     * Card images indexed by page position; the six-page set only reaches the first six.
     */
    private static final int[] INTRO_CARD_RES_IDS = {
            R.drawable.introcard_01,
            R.drawable.introcard_02,
            R.drawable.introcard_03,
            R.drawable.introcard_04,
            R.drawable.introcard_05,
            R.drawable.introcard_06,
            R.drawable.introcard_07
    };

    private ViewPager pager;
    private ImageView nav;
    private ImageView navBase;
    /**
     * Either DOTS_6 or DOTS_7; its length is the adapter's page count and it is indexed by the
     * selected position.
     */
    private int[] dotsSelected;
    private Button skipBtn;
    private ProgressBar progress;

    /**
     * Item the title currently reflects; updateNavigationTitle compares against it to avoid
     * rewriting the title.
     */
    private NavigationItems.NavigationChildItem currentChildItem;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set first so that leaving any way other than the skip button reports a cancel.
        setResult(RESULT_CANCELED);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial_activity);

        nav = ((ImageView) findViewById(R.id.tutorialNav));
        navBase = ((ImageView) findViewById(R.id.dots_base));

        skipBtn = (Button) findViewById(R.id.intro_skip_button);
        skipBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Preferences.getInstance(getApplicationContext()).setTutorialShown(true);
                setResult(RESULT_OK);
                finish();
            }
        });

        progress = (ProgressBar) findViewById(R.id.tutorialProgress);

        // Must run after nav, navBase and skipBtn are found, since setUpPager writes to them, and
        // before setAdapter, since getCount reads dotsSelected.
        int pageNum = setUpPager(getIntent());

        setUpNavigationDrawer(pageNum);

        pager = (ViewPager) findViewById(R.id.tutorialPager);
        pager.setOffscreenPageLimit(2);
        pager.setOnPageChangeListener(this);
        pager.setAdapter(new IntroPagerAdapter());
        pager.setCurrentItem(pageNum);

        // Setting item 0 on a new pager leaves its current page unchanged, so no selection
        // callback fires; calling it directly sets the first dot and plays the swipe sound.
        if (pageNum == 0)
            onPageSelected(0);

        // Before the first draw, makes the pager square by giving it a height equal to its
        // measured width, e.g. 720 pixels wide becomes 720 by 720.
        final ViewTreeObserver observer = pager.getViewTreeObserver();
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        boolean alive = false;

                        // The captured observer can stop being alive, and its methods then throw,
                        // so in that case the listener is removed through the pager's current
                        // observer instead.
                        if (observer != null && observer.isAlive()) {
                            alive = true;
                            observer.removeOnPreDrawListener(this);
                        }

                        final ViewGroup.LayoutParams params = pager.getLayoutParams();
                        if (alive) {
                            params.width = pager.getMeasuredWidth();
                            params.height = pager.getMeasuredWidth();
                        } else {
                            pager.getViewTreeObserver().removeOnPreDrawListener(this);

                            params.width = pager.getMeasuredWidth();
                            params.height = pager.getMeasuredWidth();
                        }
                        pager.setLayoutParams(params);

                        // Returning false cancels this draw so the frame is laid out again at the
                        // new size.
                        return false;
                    }
                });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position must be below the length of the current dot set.
        nav.setImageResource(dotsSelected[position]);
        play(GameOnApplication.Sfx.SWIPE);

        updateNavigationTitle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setUpNavigationDrawer(int pageIndex) {
        // Recorded before the drawer is built, so selecting the same page later leaves the title
        // alone.
        currentChildItem = getNavigationChildItem(pageIndex);
        setUpNavigationDrawer(NavigationItems.NavigationGroupItem.Play, currentChildItem, progress);
    }

    private NavigationItems.NavigationChildItem getNavigationChildItem(int pageIndex) {
        NavigationItems.NavigationChildItem item = null;
        switch (pageIndex) {
            case TutorialActivity.HOW_TO_PLAY_INDEX:
                item = NavigationItems.NavigationChildItem.How2Play;
                break;
            case TutorialActivity.WHERE_TO_PLAY_INDEX:
                item = NavigationItems.NavigationChildItem.Where2Play;
                break;
            case TutorialActivity.SAFETY_WARNING_INDEX:
                item = NavigationItems.NavigationChildItem.SafetyWarning;
                break;
            case TutorialActivity.HOW_SCORING_WORKS:
                item = NavigationItems.NavigationChildItem.HowScoringWorks;
                break;
            default:
                item = NavigationItems.NavigationChildItem.How2Play;
                break;
        }
        return item;
    }

    private void updateNavigationTitle(int pageIndex) {
        final NavigationItems.NavigationChildItem item = getNavigationChildItem(pageIndex);
        // Title views are only touched when the item changes, e.g. swiping from page 1 to page 2
        // keeps How2Play and does nothing.
        if (currentChildItem != item) {
            currentChildItem = item;
            View mTitle = findViewById(R.id.abTitle);
            if (mTitle != null) {
                final TextView mTitleText = (TextView) mTitle.findViewById(R.id.title);
                if (mTitleText != null) {
                    mTitleText.setText(currentChildItem.label.toUpperCase());
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setUpPager can switch between the 6- and 7-page sets, changing getCount, so the adapter
        // is told its data changed before the pager moves to the page.
        int pageNum = setUpPager(intent);
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(pageNum);
    }

    private int setUpPager(Intent intent) {
        // Start page when no index extra is present.
        int pageNum = 0;
        Bundle extras = intent.getExtras();
        // The key's presence alone picks the seven-page set; a key with no int value still starts
        // at page 0.
        if (extras != null && extras.containsKey(NavigationItems.NAVI_PAGE_INDEX)) {
            navBase.setImageResource(DOTS_7_BASE);
            dotsSelected = DOTS_7;
            nav.setImageResource(dotsSelected[0]);
            skipBtn.setVisibility(View.INVISIBLE);
            pageNum = intent.getExtras().getInt(NavigationItems.NAVI_PAGE_INDEX, 0);
        } else {
            navBase.setImageResource(DOTS_6_BASE);
            dotsSelected = DOTS_6;
            nav.setImageResource(dotsSelected[0]);
        }

        return pageNum;
    }

    public class IntroPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return dotsSelected.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public synchronized Object instantiateItem(ViewGroup container, int position) {
            View mScroll = getLayoutInflater().inflate(R.layout.intro_card, container, false);

            ImageView mCard = (ImageView) mScroll.findViewById(R.id.introcardImg);
            // position must be below seven, the number of card images.
            mCard.setImageResource(INTRO_CARD_RES_IDS[position]);

            ViewPager pager = (ViewPager) container;
            pager.addView(mScroll, 0);
            return mScroll;
        }

        @Override
        public synchronized void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem, so removing it drops that page.
            container.removeView((View) object);
        }
    }
}
