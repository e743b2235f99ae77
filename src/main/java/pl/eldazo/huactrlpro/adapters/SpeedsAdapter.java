/*
 * Fills a list of speed test results, one SpeedItem per row. Each row shows download, upload,
 * cell, operator and band text. The date reads today or yesterday when the result falls on those
 * days, and a formatted date otherwise. Tapping a row copies a multi-line summary of that result
 * to the clipboard through the application object and shows a toast.
 */
package pl.eldazo.huactrlpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import pl.eldazo.huactrlpro.MyApp;
import pl.eldazo.huactrlpro.R;
import pl.eldazo.huactrlpro.model.SpeedItem;

public class SpeedsAdapter extends ArrayAdapter<SpeedItem> {
	/**
	 * The same list given to the superclass; the count and item overrides read it directly.
	 */
	private final List<SpeedItem> SpeedList;

	/**
	 * Shared field: getView and each click handler reassign it to the row they handle.
	 */
	private SpeedItem si;

	private TextView tvSpeedDownload, tvSpeedUpload, tvSpeedISP, tvSpeedDate,
		tvSpeedTime, tvSpeedCell, tvSpeedBands;

	/**
	 * Set once when the adapter is built, so today and yesterday are fixed at that moment rather
	 * than at each redraw.
	 */
	Calendar cToday, cYester;

	public SpeedsAdapter(Context context, List<SpeedItem> items) {
		super(context, 0, items);
		this.SpeedList = items;
		cToday = Calendar.getInstance();
		cYester = Calendar.getInstance();
		// Steps back one day, and Calendar rolls over the month and year, for example from the
		// first of a month to the last day of the previous one.
		cYester.add(Calendar.DAY_OF_MONTH, -1);
	}

	@Override
	public int getCount() {
		return SpeedList.size();
	}

	@Override
	public SpeedItem getItem(int position) {
		return SpeedList.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Reuses a recycled row view when the list supplies one and inflates a new row only
		// otherwise.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.speed_layout, parent, false);
		}

		si = SpeedList.get(position);

		tvSpeedDownload = convertView.findViewById(R.id.tvSpeedDownload);
		tvSpeedUpload = convertView.findViewById(R.id.tvSpeedUpload);
		tvSpeedCell = convertView.findViewById(R.id.tvSpeedCell);
		tvSpeedISP = convertView.findViewById(R.id.tvSpeedISP);
		tvSpeedBands = convertView.findViewById(R.id.tvSpeedBands);

		tvSpeedDownload.setText(si.download);
		tvSpeedUpload.setText(si.upload);
		tvSpeedCell.setText(si.enbid);
		tvSpeedISP.setText(si.isp);
		tvSpeedBands.setText(si.bandName);

		tvSpeedTime = convertView.findViewById(R.id.tvSpeedTime);
		tvSpeedDate = convertView.findViewById(R.id.tvSpeedDate);

		Calendar c = Calendar.getInstance();
		String formatedDate = "";
		String formatedTime = "";
		// time holds epoch milliseconds as text. Without it the date and time views are emptied
		// and the copied timestamp is ", ".
		tvSpeedDate.setText("");
		tvSpeedTime.setText("");
		if (si.time != null && !si.time.equals("")) {
			// parseLong throws NumberFormatException if time is not a whole number.
			c.setTimeInMillis(Long.parseLong(si.time));
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy");
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

			formatedDate = sdfDate.format(c.getTime());
			formatedTime = sdfTime.format(c.getTime());

			// Compares day, month and year separately to tell whether the result falls on the day
			// the adapter was created.
			if(cToday.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH) &&
				cToday.get(Calendar.MONTH) == c.get(Calendar.MONTH) &&
				cToday.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
				tvSpeedDate.setText(R.string.today);
			} else if(cYester.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH) &&
				cYester.get(Calendar.MONTH) == c.get(Calendar.MONTH) &&
				cYester.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
				tvSpeedDate.setText(R.string.yesterday);
			}else {
				tvSpeedDate.setText(formatedDate);
			}

			tvSpeedTime.setText(formatedTime);
		}
		// The position is stored as the tag so the click handler reads the row that was tapped.
		convertView.setTag(position);

		// Captures the strings shown for this binding, because the listener runs later.
		final String finalFormatedDate = formatedDate;
		final String finalFormatedTime = formatedTime;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the item again from the tag rather than from the field si, which may hold
				// another row by then.
				int i = Integer.parseInt(v.getTag().toString());
				si = SpeedList.get(i);

				MyApp app = (MyApp)getContext().getApplicationContext();

				app.SetClipboard(String.format("TIME: %s\nDOWN: %s\nUP: %s\nENBID: %s\nISP: %s\n" +
						"BAND: %s", finalFormatedDate + ", " + finalFormatedTime, si.download, si.upload,
					si.enbid, si.isp, si.bandName));

				Toast.makeText(getContext(), R.string.clipboard_save, Toast.LENGTH_LONG).show();
			}
		});

		return convertView;
	}
}
