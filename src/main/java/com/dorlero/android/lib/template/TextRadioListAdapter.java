package com.dorlero.android.lib.template;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each item's text in the view with textViewResourceId; radio state is not set here.
 */
public class TextRadioListAdapter  extends ArrayAdapter<TextRadioItem> {

	private List<TextRadioItem> mItems = new ArrayList<TextRadioItem>();
	private Context mContext;
	private int layoutResourceId;
	private int textViewResourceId;

	public TextRadioListAdapter(
			Context _context,
			int _layoutResourceId, 
			List<TextRadioItem> _items,
			int _textViewResourceId) {
		super(_context, _layoutResourceId, _items);
		mContext = _context;
		layoutResourceId = _layoutResourceId;
		mItems  = _items;
		textViewResourceId = _textViewResourceId;
	}
	
	/**
	 * Adds to the same list the base adapter counts; the caller must call notifyDataSetChanged.
	 */
	public void addItem(TextRadioItem _item) {
		mItems.add(_item);
	}
	
	/**
	 * Puts the items into the same list the base adapter counts, copied first in case the caller
	 * passes that list itself.
	 */
	public void setItems (List<TextRadioItem> _items) {
		List<TextRadioItem> items = new ArrayList<TextRadioItem>(_items);
		clear();
		addAll(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null){
			// The context must be an Activity, or this cast throws.
			view = ((Activity)mContext).getLayoutInflater().inflate(layoutResourceId, parent, false);
		}

		TextRadioItem item = mItems.get(position);

		((TextView)view.findViewById(textViewResourceId)).setText(item.getText());

		return view;
	}
}
