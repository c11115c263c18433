/*
 * Hosts a paged tutorial: it inflates a layout with a ViewPager, a row of dot indicators and skip,
 * next and done buttons, and fills the pager with one TutorialFragment per entry of a
 * TutorialAdapter. Paging flows from the pager's scroll callback into ChangeToSite, which swaps
 * button visibility, animates the old and new dots and updates the shared site field that the
 * buttons and helpers read. open() resets everything and plays an opening animation, then starts
 * page 0's animation; skip and done play a closing animation and reset on its end. setupViewPager
 * must run before open, Reset or paging, because adapter and indicators stay null until then.
 */
package pl.belrolor.tutorialview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class tutorialView extends LinearLayout
{
    private ViewPager viewPager;
    TutorialAdapter adapter;
    LinearLayout layoutSitesCount;
    ImageView[] indicators;
    Button buttonSkip, buttonNext, buttonDone;
    /**
     * Index of the page this view treats as current; ChangeToSite moves it, Reset returns it to 0,
     * and the close and next listeners read it.
     */
    int site = 0;
    /**
     * Stays 0 when the one-argument constructor is used; the attribute is read after inflation,
     * but the dots are only tinted later in addIndicators, so the value is in place by then.
     */
    private int indicatorColor = 0;
    /**
     * Shared by the skip and done buttons: it stops the current page's animation before the whole
     * view animates out.
     */
    private OnClickListener closeListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            stopAnimation(site);
            hideView();
        }
    };
    /**
     * Only moves the pager; the scroll callback then does all bookkeeping for the new page.
     */
    private OnClickListener nextListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            NextSite();
        }
    };

    public tutorialView(Context context)
    {
        super(context);
        init(context);
    }

    public tutorialView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public tutorialView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs)
    {
        init(context);
        // Reads the colour as a plain int and falls back to gray when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TutorialView, 0, 0);
        indicatorColor = typedArray.getInt(R.styleable.TutorialView_indicatorColor, Color.GRAY);
        typedArray.recycle();
    }

    /**
     * First call builds the pages and dots; later calls keep the existing fragments, images,
     * animated flags and dots and only refresh titles and subtitles, indexing the new adapter by
     * the existing page count.
     */
    public void setupViewPager(Context context, FragmentManager fragmentManager, TutorialAdapter adapter)
    {
        this.adapter = adapter;
        ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) viewPager.getAdapter();
        if (viewPagerAdapter == null)
        {
            viewPagerAdapter = new ViewPagerAdapter(fragmentManager);
            for (int i = 0; i < adapter.getSize(); i++)
            {
                TutorialFragment tutorialFragment = new TutorialFragment();
                tutorialFragment.setFragment(adapter.getTitle(i), adapter.getSubtitle(i), adapter.getImage(i),
                        adapter.getAnimated(i));
                // Page 0 is shown without any scroll event reaching the callback, so it is the
                // only page told to animate by itself.
                if (i == 0)
                {
                    tutorialFragment.setAnimateAtStart(true);
                }
                viewPagerAdapter.addFragment(tutorialFragment, adapter.getTitle(i));
            }
            viewPager.setAdapter(viewPagerAdapter);
            // Runs after this.adapter is set, since it sizes the dot array from the adapter.
            addIndicators(context);
        } else
        {
            for (int i = 0; i < viewPagerAdapter.getCount(); i++)
            {
                TutorialFragment item = (TutorialFragment) viewPagerAdapter.getItem(i);
                item.ChangeText(adapter.getTitle(i), adapter.getSubtitle(i));
            }
        }
    }

    public void setButtonsText(String skipButton, String doneButton)
    {
        buttonSkip.setText(skipButton);
        buttonDone.setText(doneButton);
    }

    /**
     * The pager adapter hands back its stored fragment instance, so this reaches the same fragment
     * each time; an out-of-range site throws from the list lookup.
     */
    void startAnimation(int site)
    {
        ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) viewPager.getAdapter();
        TutorialFragment item = (TutorialFragment) viewPagerAdapter.getItem(site);
        item.StartAnimate();
    }

    void resetAnimation(int site)
    {
        ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) viewPager.getAdapter();
        TutorialFragment item = (TutorialFragment) viewPagerAdapter.getItem(site);
        item.ResetAnimation();
    }

    void stopAnimation(int site)
    {
        ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) viewPager.getAdapter();
        TutorialFragment item = (TutorialFragment) viewPagerAdapter.getItem(site);
        item.StopAnimate();
    }

    void init(final Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.tutorial_view, this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // The pager reports the index of the leftmost visible page, so going forward from
                // 1 to 2 the switch fires only when page 2 settles, while going back from 2 to 1
                // it fires as soon as page 1 comes into view. The new page starts animating before
                // the old one stops, and ChangeToSite runs last because it still needs the old
                // site value.
                if (position != site)
                {
                    startAnimation(position);
                    stopAnimation(site);
                    ChangeToSite(context, position);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        // Dot container that addIndicators fills; the button lookups below assume the inflated
        // layout has these ids.
        layoutSitesCount = (LinearLayout) findViewById(R.id.layoutSitesCount);
        buttonSkip = (Button) findViewById(R.id.buttonSkip);
        buttonSkip.setOnClickListener(closeListener);
        buttonNext = (Button) findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(nextListener);
        buttonDone = (Button) findViewById(R.id.buttonDone);
        buttonDone.setOnClickListener(closeListener);
    }

    /**
     * Builds one dot per page, each 5dp square: 5 times the display density, truncated, so a
     * density of 2.75 gives 13 pixels. Each dot gets weight 1 and a 1-pixel margin.
     */
    void addIndicators(final Context context)
    {
        indicators = new ImageView[adapter.getSize()];
        // Clears earlier dots so a repeated call does not stack a second row.
        layoutSitesCount.removeAllViews();
        for (int i = 0; i < adapter.getSize(); i++)
        {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.mipmap.dot);
            imageView.setColorFilter(indicatorColor);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(1, 1, 1, 1);
            int heightInPixel = (int) (5 * getResources().getDisplayMetrics().density);
            int widthInPixel = (int) (5 * getResources().getDisplayMetrics().density);
            params.height = heightInPixel;
            params.width = widthInPixel;
            params.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layoutSitesCount.addView(imageView);
            indicators[i] = imageView;
            // Dots start in their final state through the instant animations, with only the first
            // one active.
            if (i > 0)
            {
                deactivateInstantlyIndicator(context, i);
            } else
            {
                activateInstantlyIndicator(context, i);
            }
        }
    }

    /**
     * With four pages the last index is 3: reaching page 3 hides skip (keeping its space), removes
     * next and shows done. Going from 3 back to 2 takes the second branch, because the old site is
     * still 3, and restores skip and next. Going from 1 to 2 matches neither test and leaves the
     * buttons alone. With a single page, index 0 already counts as the last page.
     */
    public void ChangeToSite(Context context, int position)
    {
        if (position >= adapter.getSize() - 1)
        {
            hideView(context, buttonSkip);
            goneView(context, buttonNext);
            showView(context, buttonDone);
        }
        if (position < adapter.getSize() - 1 && site >= adapter.getSize() - 1)
        {
            showView(context, buttonSkip);
            showView(context, buttonNext);
            goneView(context, buttonDone);
        }
        // The old dot must be deactivated before site is overwritten; swapping these lines would
        // leave the old dot lit.
        deactivateIndicator(context, site);
        site = position;
        activateIndicator(context, site);
    }

    /**
     * Does not touch site; the scroll callback updates it once the pager moves.
     */
    public void NextSite()
    {
        viewPager.setCurrentItem(site + 1, true);
    }

    /**
     * Returns every page's animation and dot to the start state. The loop bound comes from the
     * adapter, so the adapter and the dot array must match in size.
     */
    public void Reset(Context context)
    {
        for (int i = 0; i < adapter.getSize(); i++)
        {
            deactivateIndicator(context, i);
            resetAnimation(i);
        }
        // site is set to 0 before the pager is moved, so the callback's position-versus-site test
        // uses the reset value.
        site = 0;
        activateIndicator(context, 0);
        showView(context, buttonSkip);
        showView(context, buttonNext);
        goneView(context, buttonDone);
        viewPager.setCurrentItem(site);
    }

    /**
     * Resets first so the view always opens on page 0 with the first-page buttons. The first
     * page's own animation is deferred until the opening animation ends.
     */
    public void open()
    {
        Reset(getContext());
        clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.open);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                tutorialView.this.startAnimation(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        setAnimation(animationSet);
        getAnimation().start();
        setVisibility(View.VISIBLE);
        setEnabled(true);
    }

    /**
     * The view is disabled and made invisible right after the closing animation starts. The reset
     * on its end prepares the pager, dots and buttons for the next open().
     */
    public void hideView()
    {
        clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.close);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                Reset(getContext());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        setAnimation(animationSet);
        getAnimation().start();
        setEnabled(false);
        setVisibility(View.INVISIBLE);
    }

    /**
     * Uses GONE so the button gives up its space in the layout, unlike hideView below, which keeps
     * it with INVISIBLE. Both disable the button so it cannot take clicks while not shown.
     */
    void goneView(Context context, View view)
    {
        view.clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.hide);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        view.setAnimation(animationSet);
        view.getAnimation().start();
        view.setVisibility(View.GONE);
        view.setEnabled(false);
    }

    void hideView(Context context, View view)
    {
        view.clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.hide);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        view.setAnimation(animationSet);
        view.getAnimation().start();
        view.setVisibility(View.INVISIBLE);
        view.setEnabled(false);
    }

    /**
     * Reverses goneView and hideView: the button becomes visible and clickable again while the
     * show animation plays.
     */
    void showView(Context context, View view)
    {
        view.clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.show);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        view.setAnimation(animationSet);
        view.getAnimation().start();
        view.setVisibility(View.VISIBLE);
        view.setEnabled(true);
    }

    /**
     * The four dot helpers differ only in the animation resource they load. The instant pair is
     * used when dots are created and the others on page changes. A dot's active or inactive look
     * comes only from these animations; no image or colour changes here.
     */
    void activateInstantlyIndicator(Context context, final int site)
    {
        indicators[site].clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.activate_instantly);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        indicators[site].setAnimation(animationSet);
        indicators[site].getAnimation().start();
    }

    void deactivateInstantlyIndicator(Context context, final int site)
    {
        indicators[site].clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.deactivate_instant);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        indicators[site].setAnimation(animationSet);
        indicators[site].getAnimation().start();
    }

    /**
     * Called by ChangeToSite for the page being left and by Reset for every page.
     */
    void deactivateIndicator(Context context, final int site)
    {
        indicators[site].clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.deactivate);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        indicators[site].setAnimation(animationSet);
        indicators[site].getAnimation().start();
    }

    void activateIndicator(Context context, final int site)
    {
        indicators[site].clearAnimation();
        Animation animationSet = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.activate);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        indicators[site].setAnimation(animationSet);
        indicators[site].getAnimation().start();
    }

    /**
     * Keeps the fragment instances and their titles in two parallel lists. getItem returns the
     * stored instance instead of creating one, which is what lets the animation helpers and
     * setupViewPager reach the same fragments later.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount()
        {
            return mFragmentList.size();
        }

        /**
         * Both lists grow together so a fragment and its title share an index; removeFragment
         * keeps the same pairing.
         */
        public void addFragment(Fragment fragment, String title)
        {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public void removeFragment(int position)
        {
            mFragmentList.remove(position);
            mFragmentTitleList.remove(position);
        }

        public void clearFragments()
        {
            // Walks from the end so each removal leaves the lower indexes unchanged.
            for (int i = mFragmentList.size() - 1; i >= 0; i--)
            {
                mFragmentList.remove(i);
                mFragmentTitleList.remove(i);
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mFragmentTitleList.get(position);
        }

        /**
         * Replaces a title in place; the index must already exist in the list.
         */
        public void setPageTitle(int position, String title)
        {
            mFragmentTitleList.set(position, title);
        }
    }
}
