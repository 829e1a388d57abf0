/*
 * Feeds a pager from a list of PageInfo entries. Each position gets a new PageFragment built from
 * that entry's layout id, and its title comes from the same entry.
 */
package se.garlelin.hereiam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class PageAdapter extends FragmentPagerAdapter
{
	private List pages = new ArrayList();
	
	public PageAdapter(final FragmentManager fragmentManager, final List pages)
	{
		super(fragmentManager);
		
		this.pages = pages;
	}
	
	@Override
	public final int getCount() 
	{
		// A null list counts as zero pages rather than failing.
		return pages != null ? pages.size() : 0;
	}
	
	@Override
	public final Fragment getItem(final int pageNumber) 
	{
		// The list is untyped, so every entry must be a PageInfo or this cast throws.
		return PageFragment.newInstance((PageInfo)pages.get(pageNumber));
	}
	
	@Override
	public final CharSequence getPageTitle(final int pageNumber)
	{
		final PageInfo tab = (PageInfo)pages.get(pageNumber);		   
		return tab.getTitle();
	}
}
