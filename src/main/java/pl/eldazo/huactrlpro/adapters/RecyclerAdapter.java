/*
 * Backs an editable list of IPv4 address ranges in a RecyclerView, where each row is a map with
 * "from" and "to" keys. Holders limit both fields to partial dotted addresses. Typing in the start
 * field copies its text into the end field, and each change to the end field writes a fresh map
 * for that row back into the adapter's own list. AddNew appends an empty range, the row button
 * deletes its range, and GetResult hands back the edited list.
 */
package pl.eldazo.huactrlpro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import pl.eldazo.huactrlpro.R;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
	/**
	 * Working copy of the ranges; edits and deletions change this list rather than the caller's.
	 */
	private ArrayList<HashMap<String, String>> list;
	private Context context;
	private RecyclerView recyclerView;

	private int lastFocussedPosition = -1;
	private Handler handler = new Handler();

	public boolean editMode = true;
	public boolean lock = false;
	public boolean lockPhoto = false;

	public Dictionary<Integer, Integer> qImgList = new Hashtable<Integer, Integer>();

	int curRow = -1;

	/**
	 * Returns the live working list, not a copy, so later edits keep showing through it.
	 */
	public ArrayList<HashMap<String, String>> GetResult() {
		return list;
	}

	public RecyclerAdapter(Context context, View view, ArrayList<HashMap<String, String>> list) {
		this.context = context;
		recyclerView = (RecyclerView) view;
		// Shallow copy: the row maps stay shared with the caller until an edit replaces one with a
		// new map.
		this.list = new ArrayList<HashMap<String, String>>(list);
	}

	/**
	 * Turns item animations on with the default animator, or off by clearing it.
	 */
	public void Animate(boolean f) {
		if (f)
			recyclerView.setItemAnimator(new DefaultItemAnimator());
		else
			recyclerView.setItemAnimator(null);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_list, parent, false);
		return new ViewHolder(v);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
		final HashMap<String, String> result = getItem(i);
		if (result != null) {

			// Stores the position that the listeners attached below use to find this row's entry.
			viewHolder.ID = i;
			viewHolder.startIP.setText(result.get("from"));
			// The end value is set after the start value because, once the watchers exist, setting
			// startIP mirrors it into endIP. This order leaves endIP with the stored "to", and the
			// end watcher then writes from and to back unchanged.
			viewHolder.endIP.setText(result.get("to"));
			if (editMode && viewHolder.init) {
				// Watchers go on once per holder; they read ID, so a recycled holder keeps them.
				// Typing a start address mirrors it into the end address
				viewHolder.startIP.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						viewHolder.endIP.setText(s);
					}
				});

				viewHolder.endIP.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						HashMap<String, String> r = new HashMap<String, String>();
						r.put("from", viewHolder.startIP.getText().toString());
						r.put("to", s.toString());
						list.set(viewHolder.ID, r);
					}
				});

				viewHolder.tvLLDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal shifts later rows down, so the full refresh rebinds every
						// visible holder and updates its ID.
						list.remove(viewHolder.ID);
						notifyDataSetChanged();
					}
				});
			}

			viewHolder.init = false;
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Appends a blank range and refreshes the list so the new empty row appears last.
	 */
	public void AddNew() {
		HashMap<String, String> r = new HashMap<String, String>();
		r.put("from", "");
		r.put("to", "");
		list.add(r);
		notifyDataSetChanged();
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public HashMap<String, String> getItem(int index) {
		return list.get(index);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private EditText startIP;
		private EditText endIP;
		private ImageButton tvLLDel;
		private int ID;
		/**
		 * True until the first bind, so the watchers and click listener are attached to each
		 * holder only once.
		 */
		private boolean init = true;

		public ViewHolder(View v) {
			super(v);

			// Only accepts input that keeps the text a (partial) IPv4 address with octets up to 255
			InputFilter[] filters = new InputFilter[] {
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
											   Spanned dest, int dstart, int dend) {
						// Deletions have an empty source and pass without checks, so text can
						// always be cleared.
						if (end > start) {

							String destTxt = dest.toString();
							// Builds the text as it would read after the edit; for example, dest
							// "192.16" with "8" typed at the end gives "192.168".
							String resultingTxt = destTxt.substring(0, dstart)
								+ source.subSequence(start, end)
								+ destTxt.substring(dend);
							if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
								// Returning an empty string drops the typed input and leaves the
								// field unchanged.
								return "";
							} else {
								// split drops trailing empty pieces, so "10." yields just "10" and
								// no empty octet reaches parseInt; "192.256" is rejected here on
								// 256.
								String[] splits = resultingTxt.split("\\.");
								for (String t : splits) {
									if (Integer.parseInt(t) > 255) {
										return "";
									}
								}
							}
						}
						// Null accepts the source as typed.
						return null;
					}
				}
			};

			startIP = v.findViewById(R.id.startIP);
			endIP = v.findViewById(R.id.endIP);
			tvLLDel = v.findViewById(R.id.tvLLDel);

			startIP.setFilters(filters);
			endIP.setFilters(filters);
		}
	}
}
