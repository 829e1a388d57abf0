/*
 * Shows the help screens as swipeable pages, each with a title and a layout, in a ViewPager with a
 * title indicator above it. The action bar's home button closes the activity.
 */
package se.garlelin.hereiam;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabsPager extends SherlockFragmentActivity {

	PageAdapter pagerAdapter;
	ViewPager pager;
	PageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}


		setContentView(R.layout.fragment_tabs_pager);
        setTitle(getString(R.string.general_help));


		// Page order follows insertion: overview, send by request, widget configuration, sending,
		// widget icons, about, then the changelog last.
		List pages = new ArrayList();
		
		PageInfo overviewPage = new PageInfo(getString(R.string.help_overview_header), R.layout.help_overview);
		
		PageInfo sendByRequestPage = new PageInfo(getString(R.string.send_by_request_name), R.layout.help_sbr);
		
		PageInfo widgetConfigPage = new PageInfo(getString(R.string.help_widget_config_header), R.layout.help_widget_config);
		
		PageInfo sendingPage = new PageInfo(getString(R.string.help_sending_messages_header), R.layout.help_send);

		PageInfo widgetIconsPage = new PageInfo(getString(R.string.help_widget_icons_header), R.layout.help_indicators);
		
		PageInfo aboutPage = new PageInfo(getString(R.string.help_about_header), R.layout.help_about);
		
		pages.add(overviewPage);
		pages.add(sendByRequestPage);

		pages.add(widgetConfigPage);
		pages.add(sendingPage);
		pages.add(widgetIconsPage);
		pages.add(aboutPage);
		
		PageInfo changelogPage = new PageInfo(getString(R.string.help_changelog_header), R.layout.changelog);
		
		pages.add(changelogPage);


		this.pagerAdapter = new PageAdapter(
		getSupportFragmentManager(), 
		pages);

		this.pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(this.pagerAdapter);
		this.indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		// The indicator is attached after the pager has its adapter, so it reads the page titles
		// from it.
		indicator.setViewPager(this.pager);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the home item is handled here; every other item returns false.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return false;
	    }
	}





}
