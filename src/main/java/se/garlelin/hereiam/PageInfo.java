/*
 * Holds a tab title and the layout id its page inflates; neither changes after construction.
 */
package se.garlelin.hereiam;

public final class PageInfo
{
	private String title;

	private int layoutId;

	public PageInfo(String title, int layoutId)
	{
		this.title = title;
		this.layoutId = layoutId;
	}
	
	public final String getTitle()
	{
		return this.title;
	}
	
	public final int getLayoutId()
	{
		return this.layoutId;
	}	
}
