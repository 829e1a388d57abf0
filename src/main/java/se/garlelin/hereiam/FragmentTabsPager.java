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

/**
 * Help screen: pages swiped in a ViewPager, with a title indicator above them.
 */
public class FragmentTabsPager extends SherlockFragmentActivity {

	PageAdapter pagerAdapter;
	ViewPager pager;
	PageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar ab = getSupportActionBar();
		
		// The up arrow is shown only when an action bar is present.
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}


		setContentView(R.layout.fragment_tabs_pager);
        setTitle(getString(R.string.general_help));


		// Pages appear in the order added, with the changelog last.
		List pages = new ArrayList();
		
		PageInfo p0 = new PageInfo(getString(R.string.help_overview_header), R.layout.help_overview);
		
		PageInfo p1 = new PageInfo(getString(R.string.send_by_request_name), R.layout.help_sbr);
		
		PageInfo p2 = new PageInfo(getString(R.string.help_widget_config_header), R.layout.help_widget_config);
		
		PageInfo p3 = new PageInfo(getString(R.string.help_sending_messages_header), R.layout.help_send);

		PageInfo p5 = new PageInfo(getString(R.string.help_widget_icons_header), R.layout.help_indicators);
		
		PageInfo p6 = new PageInfo(getString(R.string.help_about_header), R.layout.help_about);
		
		pages.add(p0);
		pages.add(p1);

		pages.add(p2);
		pages.add(p3);
		pages.add(p5);
		pages.add(p6);
		
		PageInfo p7 = new PageInfo(getString(R.string.help_changelog_header), R.layout.changelog);
		
		pages.add(p7);


		this.pagerAdapter = new PageAdapter(
		getSupportFragmentManager(), 
		pages);

		this.pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(this.pagerAdapter);
		// The indicator is bound only after the pager has its adapter, because the indicator
		// throws for a pager without one.
		this.indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(this.pager);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Up simply closes the screen; other items return false so they stay unhandled.
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return false;
	    }
	}





}
