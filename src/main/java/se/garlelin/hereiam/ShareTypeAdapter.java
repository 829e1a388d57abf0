/*
 * Spinner adapter that shows ContactItem entries as an icon next to a name, with the same
 * sharetype_spinner layout for both the closed spinner and its drop-down list. The list given to
 * the constructor is kept and extended in place, so both views read their items from it through
 * getItem.
 */
package se.garlelin.hereiam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

public final class ShareTypeAdapter extends ArrayAdapter implements SpinnerAdapter {

  private Context context;
  /**
   * The same list object is handed to the ArrayAdapter superclass, so items added here are the
   * ones getItem returns.
   */
  private List shareTypes;

  public ShareTypeAdapter(Context context, List shareTypes) {
    super(context, R.layout.sharetype_spinner, shareTypes);
    this.shareTypes = shareTypes;
    this.context = context;
  }

  @Override
public final void addAll(Collection shareTypes) {
    // Each element is cast to ContactItem, so an element of another type throws ClassCastException
    // partway through the loop.
    for (ContactItem shareType : (Collection<ContactItem>) shareTypes) {
      this.shareTypes.add(shareType);
    }
    // Observers are notified once, after all items have been added.
    notifyDataSetChanged(); 
  }

  @Override
public final View getDropDownView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused as it is; a new row is inflated only when none is given.
    if (convertView == null) {
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = li.inflate(R.layout.sharetype_spinner, null);
    }

    ImageView iv = (ImageView) convertView.findViewById(R.id.ivShareIcon);
    TextView tv = (TextView) convertView.findViewById(R.id.tvShareName);

    // getItem reads the shared list, so the position has to be within its current size.
    iv.setImageDrawable(((ContactItem) getItem(position)).getIcon());
    tv.setText(((ContactItem) getItem(position)).getName());

    return convertView;
  }
  
  @Override
public final View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = li.inflate(R.layout.sharetype_spinner, null);
    }

    ImageView iv = (ImageView) convertView.findViewById(R.id.ivShareIcon);
    TextView tv = (TextView) convertView.findViewById(R.id.tvShareName);

    iv.setImageDrawable(((ContactItem) getItem(position)).getIcon());
    tv.setText(((ContactItem) getItem(position)).getName());

    return convertView;
  }
}
