/*
 * Shows one page inflated from a layout id and keeps that id across recreation through the saved
 * state. The about layout gets a version line and translator credits as HTML with tappable links,
 * and the changelog layout hides its rate view. Instances must come from newInstance, since the
 * layout id is set there rather than through fragment arguments.
 */
package se.garlelin.hereiam;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public final class PageFragment extends SherlockFragment
{
	/**
	 * Layout resource to inflate; it stays zero until newInstance sets it or the saved state
	 * restores it.
	 */
	private int layoutId;
	
	/**
	 * Only the layout id is copied, and the saved state keeps it. The title is read by the adapter,
	 * not by the fragment.
	 */
	public final static PageFragment newInstance(final PageInfo info)
	{
		final PageFragment fragment = new PageFragment();		
		fragment.layoutId = info.getLayoutId();		
		return fragment;
	}
	
	@Override
	public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState)
	{
		// A fragment that the system rebuilt, e.g. after a rotation, takes its layout from the saved
		// state.
		if (savedInstanceState != null)
		{
			// If the key is absent, the value set by newInstance stays.
			layoutId = savedInstanceState.getInt("layoutId", layoutId);
		}
		
		// With false, nothing is attached here, because the fragment manager adds the returned
		// view to the container itself.
		final View pageView = layoutInflater.inflate(layoutId, viewGroup, false);
		
		if (layoutId == R.layout.help_about)
		{
			final TextView tvAbout = (TextView)pageView.findViewById(R.id.tvAbout);
			final TextView tvAboutTranslations = (TextView)pageView.findViewById(R.id.tvAboutTranslations);
					
			if (tvAbout != null)
			{
				try
				{					
					// Reads this app's own version name; if the package lookup fails, the catch
					// below leaves the view's text as it was.
					final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					
					String appVersion = packageInfo.versionName;
					
					if (appVersion != null)
					{
						appVersion = "Share Where " + appVersion + "<br />Created by: <b>Erik Lindqvist</b>";
						
						// Makes the links in the HTML text respond to taps.
						tvAbout.setMovementMethod(LinkMovementMethod.getInstance()); 
						tvAbout.setText(Html.fromHtml(appVersion));
					}			
				}
				catch (final PackageManager.NameNotFoundException e) { }
			}
			
			if (tvAboutTranslations != null)
			{
				tvAboutTranslations.setMovementMethod(LinkMovementMethod.getInstance());
				tvAboutTranslations.setText(Html.fromHtml(
						"<u>Translators</u><br />"
						+ "Chinese: <b>Li Wen</b><br />"
						+ "Dutch: <b>Jan Bakker</b><br />"
						+ "English: <b>Erik Lindqvist</b><br />"
						+ "French: <b>Paul Martin</b><br />"
						+ "German: <b>Hans Weber</b><br />"
						+ "Hindi: <b>Ravi Kumar</b><br />"
						+ "Italian: <b>Marco Rossi</b><br />"
						+ "Japanese: Anonymous<br />"
						+ "Korean: Anonymous<br />"
						+ "Polish: <b>Piotr Nowak</b><br />"
						+ "Portuguese: <b>Joao Silva</b><br />"
						+ "Russian: <b>Anya</b><br />"
						+ "Spanish: <b>Carlos Ruiz</b><br />"
						+ "Swedish: <b>Erik Lindqvist</b><br />"
						+ "<br />If you want to help me with translating Share Where to other languages or if you find any translation errors, please <a href=\"mailto:translate@contact.example?subject=Translate Share Where&body=To Language: \">send me an email</a>."));
			}
		}
		else if (layoutId == R.layout.changelog)
		{
			final TextView rateApp = (TextView)pageView.findViewById(R.id.rateApp);			
			// The changelog layout must contain this view, or this call throws a
			// NullPointerException.
			rateApp.setVisibility(View.GONE);
		}
			
		return pageView;
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreateView reads back.
		outState.putInt("layoutId", layoutId);
		setUserVisibleHint(true);
	}	 
}
