/*
 * Runs a one-screen guide tour of four drawable images in a ViewPager, with a CirclePageIndicator
 * for the current page and one button that leaves for the pet owner home screen. onCreate binds
 * views, then the click listener, then the adapter and the indicator, because each step uses
 * fields set by the one before. A page-change listener switches the button from skip to continue
 * once the last page is reached, and the back key is swallowed so that the button is the only
 * exit.
 */
package com.tellanor.droid.controller.petowner;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.viewpagerindicator.CirclePageIndicator;

public class GuideTourActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

	private final String				TAG				= getClass().getSimpleName();
	/**
	 * Drawable resource ids in page order; the array's length sets the page count, the offscreen
	 * limit and which page counts as the last.
	 */
	public static final int[]			imageUrl		= { R.drawable.img_page1, R.drawable.img_page2,
			R.drawable.img_page3, R.drawable.img_page4};
	private ViewPager					vpPager;
	private ViewPagerAdapter			viewPagerAdapter;
	private CirclePageIndicator			indicator;
	private Button						btnSkip;
	/**
	 * Latch set the first time the last page is shown; nothing resets it, so the label stays on
	 * continue even after swiping back.
	 */
	private boolean						isShowContinue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_tour);

		getViewReferences();
		setListenerOnViews();
		viewPagerSetup();
		configurePagerIndicator();
		vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// With four images the last index is 3: selecting page 3 shows continue and sets
				// the latch, and a later selection of page 1 keeps continue.
				if (position == imageUrl.length - 1) {
					btnSkip.setText(getString(R.string.continue_text));
					isShowContinue = true;
				} else {
					if (!isShowContinue)
						btnSkip.setText(getString(R.string.skip));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void configurePagerIndicator() {
		indicator.setFillColor(Color.parseColor("#FFFFFF"));
		indicator.setStrokeColor(Color.TRANSPARENT); // Supplying
														// 'Color.TRANSPARENT'
														// as the
														// value
		indicator.setPageColor(Color.parseColor("#55FFFFFF"));
		indicator.setViewPager(vpPager);
	}

	private void viewPagerSetup() {
		viewPagerAdapter = new ViewPagerAdapter();
		vpPager.setAdapter(viewPagerAdapter);
		// A limit of length minus one (3 here) keeps all four pages attached once created, so
		// pages are not destroyed and re-inflated while swiping.
		vpPager.setOffscreenPageLimit(imageUrl.length - 1);
		// Runs after setAdapter so that the indicator finds an adapter and its page count.
		indicator.setViewPager(vpPager);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAction:
			// Skip and continue lead to the same place, and this call is the tour's only way out
			// because back is ignored.
			goToPetOwnerHomeScreen(GuideTourActivity.this, false);
			break;

		default:
			break;
		}
	}

	@Override
	public void getViewReferences() {
		vpPager = (ViewPager) findViewById(R.id.vpPager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		btnSkip = (Button) findViewById(R.id.btnAction);
	}

	@Override
	public void setListenerOnViews() {
		btnSkip.setOnClickListener(this);
	}

	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrl.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated page view itself as the page key, so an
			// identity comparison is enough.
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(View collection, int pos) {

			LayoutInflater layoutInflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.guide_tour_pager_item, null);
			ImageView imgTour = (ImageView) view.findViewById(R.id.imgTour);
			ImageLoader.getInstance().displayImage("drawable://" + imageUrl[pos], imgTour);
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		/**
		 * Remove a page for the given position. The adapter is responsible for removing the view from its container,
		 * although it only must ensure this is done by the time it returns from
		 * {@link #finishUpdate(android.view.ViewGroup)}.
		 * 
		 * @param collection
		 *            The containing View from which the page will be removed.
		 * @param position
		 *            The page position to be removed.
		 * @param view
		 *            The same object that was returned by {@link #instantiateItem(View, int)}.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

	}

	/**
	 * super is not called, so the back key never finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		// do nothing.
	}

}
