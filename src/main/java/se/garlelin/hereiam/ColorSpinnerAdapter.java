/*
 * Renders a spinner whose items are color names. Both view methods lowercase the item, match it
 * against a fixed set of names and pick a background value and a text color, falling back to a
 * transparent entry for any other name. The drop-down rows show the localized color name, while
 * the closed spinner always shows the same widget_color label in the chosen colors. Rows are
 * recycled: a layout is inflated only when no view is passed in.
 */
package se.garlelin.hereiam;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public final class ColorSpinnerAdapter extends ArrayAdapter implements SpinnerAdapter {
	/**
	 * Kept to inflate rows and to read the localized strings.
	 */
	private Context context;

	public ColorSpinnerAdapter(Context context, List objects) {
		// The color_spinner layout serves both the closed view and every drop-down row, and it
		// must contain the tvSpinner text view.
		super(context, R.layout.color_spinner, objects);

		this.context = context;
	}

	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.color_spinner, null);
		}

		int mainColor;
		int textColor = Color.WHITE;
		String text;
		// Each item must be a non-null String; matching is case-insensitive, so "Blue" and "BLUE"
		// both reach the blue branch.
		String color = ((String) getItem(position)).toLowerCase();
		TextView textView = (TextView) convertView.findViewById(R.id.tvSpinner);

		if ("black".equals(color)) {
			mainColor = -518185699;
			text = context.getString(R.string.color_black);
		} else if ("blue".equals(color)) {
			mainColor = -519531846;
			text = context.getString(R.string.color_blue);
		} else if ("green".equals(color)) {
			mainColor = -509817039;
			text = context.getString(R.string.color_green);
		} else if ("pink".equals(color)) {
			mainColor = -508351092;
			text = context.getString(R.string.color_pink);
		} else if ("purple".equals(color)) {
			mainColor = -514124164;
			text = context.getString(R.string.color_purple);
		} else if ("red".equals(color)) {
			mainColor = -508818411;
			text = context.getString(R.string.color_red);
		} else if ("turquoise".equals(color)) {
			mainColor = -519538556;
			text = context.getString(R.string.color_turquoise);
		} else if ("gold".equals(color)) {
			mainColor = -507271857;
			text = context.getString(R.string.color_gold);
		} else if ("white".equals(color)) {
			// White and yellow replace the default white text with the RGB value (26, 156, 203);
			// the other named colors keep white text.
			mainColor = -504105995;
			textColor = Color.rgb(26, 156, 203);
			text = context.getString(R.string.color_white);
		} else if ("yellow".equals(color)) {
			mainColor = -503851256;
			textColor = Color.rgb(26, 156, 203);
			text = context.getString(R.string.color_yellow);
		} else if ("gray".equals(color)) {
			mainColor = -513382810;
			text = context.getString(R.string.color_gray);
		} else if ("brown".equals(color)) {
			mainColor = -514245094;
			text = context.getString(R.string.color_brown);
		} else {
			// Any unmatched name, such as a misspelled one, lands here with the transparent label
			// and dark text from RGB (51, 51, 0).
			mainColor = 0x33FFFFFF;
			textColor = Color.rgb(51, 51, 0);
			text = context.getString(R.string.color_transparent);
		}

		textView.setText(text);
		textView.setBackgroundColor(mainColor);
		textView.setTextColor(textColor);

		return convertView;
	}

	/**
	 * Uses the same color matching as getDropDownView, but the label is fixed, so the closed
	 * spinner shows the selection only through its colors.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.color_spinner, null);
		}

		int mainColor;
		int textColor = Color.WHITE;
		String color = ((String) getItem(position)).toLowerCase();
		TextView textView = (TextView) convertView.findViewById(R.id.tvSpinner);

		// This chain repeats the one in getDropDownView; a color added or changed there must be
		// changed here too, or the closed spinner shows the fallback colors for it.
		if ("black".equals(color)) {
			mainColor = -518185699;
		} else if ("blue".equals(color)) {
			mainColor = -519531846;
		} else if ("green".equals(color)) {
			mainColor = -509817039;
		} else if ("pink".equals(color)) {
			mainColor = -508351092;
		} else if ("purple".equals(color)) {
			mainColor = -514124164;
		} else if ("red".equals(color)) {
			mainColor = -508818411;
		} else if ("turquoise".equals(color)) {
			mainColor = -519538556;
		} else if ("gold".equals(color)) {
			mainColor = -507271857;
		} else if ("white".equals(color)) {
			mainColor = -504105995;
			textColor = Color.rgb(26, 156, 203);
		} else if ("yellow".equals(color)) {
			mainColor = -503851256;
			textColor = Color.rgb(26, 156, 203);
		} else if ("gray".equals(color)) {
			mainColor = -513382810;
		} else if ("brown".equals(color)) {
			mainColor = -514245094;
		} else {
			mainColor = 0x33FFFFFF;
			textColor = Color.rgb(51, 51, 0);
		}
		textView.setText(context.getString(R.string.widget_color));
		textView.setBackgroundColor(mainColor);
		textView.setTextColor(textColor);

		return convertView;
	}

}
