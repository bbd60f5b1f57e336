/*
 * Adapts a list of Item objects to list rows in one of two layouts, chosen once at construction.
 * If an evidence list is given, each row pairs the item at a position with the evidence item at
 * the same index. Otherwise each row shows one item's text. Displayed text goes through
 * TextResources.getHighlightedSpannable, so starred segments appear highlighted.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import edu.umich.imlc.wecollabrify.R;

import java.util.ArrayList;

// Array Adapter for different concepts views
public class ChartAdapter extends ArrayAdapter<Item> {
  
  int text_view_e_column;
  int text_view_l_column;
  LayoutInflater mInflater;
  Context context;
  public ArrayList<Item> evidence_column;
  Boolean hasE;

  public ChartAdapter(Context context_, int textViewResourceId, ArrayList<Item> items,
      ArrayList<Item> evidence_column_) {
    super(context_, textViewResourceId, items);
    mInflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context_;
    this.evidence_column = evidence_column_;    
    // A null evidence list selects the single-text layout for every row. Because the choice never
    // changes afterwards, a recycled convertView always already has the matching layout.
    hasE = (this.evidence_column != null);
  }

  public View getView(final int position, View convertView, ViewGroup parent) {

    if (convertView == null) { // convert the template xml into view for processing
      if (hasE) {
        convertView = mInflater.inflate(R.layout.kwl_adapter_list_item_el, null);
      } else {
        convertView = mInflater.inflate(R.layout.kwl_adapter_list_item, null);
      }
    }
     
    if (hasE) {
      // creates a custom view, where there are texts associated with each view and it allows us to
      // customize each line.
      Item learning_item = getItem(position);
      String l_text = learning_item.getText(), e_text = "";
      // The evidence list may be shorter than the item list, and rows past its end get an empty
      // evidence cell. For example, with 5 items and 3 evidence items, positions 3 and 4 show "".
      int size = evidence_column.size();
      if (size > position) {
        Item evidence_item = evidence_column.get(position);
        e_text = evidence_item.getText();
      }

      TextView e_col = (TextView) convertView.findViewById(R.id.adapter_list_e_textview);
      TextView l_col = (TextView) convertView.findViewById(R.id.adapter_list_l_textview);

      l_col.setText(TextResources.getHighlightedSpannable(l_text, this.context));
      e_col.setText(TextResources.getHighlightedSpannable(e_text, this.context));
    } else {
      Item current_item = getItem(position);
      TextView cText = (TextView) convertView.findViewById(R.id.pli_text);
      
      // This view gets the raw text with the stars still in it, while cText gets the highlighted
      // version with the stars stripped.
      TextView oText = (TextView) convertView.findViewById(R.id.pli_text_original);
      oText.setText(current_item.getText());
      
      cText.setText(TextResources.getHighlightedSpannable(current_item.getText(), context));
    }

    return convertView;
  }
}
