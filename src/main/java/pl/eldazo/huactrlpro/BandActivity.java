/*
 * Lets the user choose a band set and a network mode, then hands the choice back to the calling
 * activity as a result. The pending band choice lives in current as a "kind;label;hex" string,
 * where kind "l" means a predefined entry from the sBand spinner and "m" means a manual set built
 * from the checkboxes in glBand, whose band hex values are summed as a BigInteger. Listeners keep
 * the checkbox grid, the sBand spinner and the recent-choice spinner in step, each recomputing
 * current when it changes. Apply returns the extras "band" and "type", while the reconnect button
 * returns a reconnect marker plus the "hex" of a saved cell id.
 */
package pl.eldazo.huactrlpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BandActivity extends FragmentActivity {

	private Activity activity;
	private Spinner sBand,sBandRecent;
	private GridLayout glBand;
	/**
	 * Raw entries from app.getRecent(), each "kind;label;hex"; recent spinner position p maps to
	 * index p-1 because position 0 is the "current" item.
	 */
	private ArrayList<String> recentVals= new ArrayList<>();
	/**
	 * Pending band choice in the "kind;label;hex" form, rewritten by every spinner and checkbox
	 * listener.
	 */
	private String current;
	private String initial="";
	private MyApp app;
	/**
	 * Mode code taken from modes by the checked radio button's index; an empty app.netMode becomes
	 * "00".
	 */
	private String netmode="00";
	/**
	 * Set while code changes checkboxes for a predefined band, so the checkbox click handler does
	 * not reset sBand to position 0.
	 */
	boolean disCheckbox=false;
	
	/**
	 * Indexed by child position in rgType, so the order must match the order of the radio buttons
	 * in the layout.
	 */
	private String[] modes={"00","02","0302","03","0403","04"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app=(MyApp) getApplication();
		if (app.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// The theme is set before super.onCreate and setContentView so that the inflated views
		// pick it up.
		setTheme(app.themeRes);
		activity=this;
		super.onCreate(savedInstanceState);
		activity.setContentView(R.layout.activity_band);
		final Button btnApply=activity.findViewById(R.id.btnBandApply);
		final Button btnCancel=activity.findViewById(R.id.btnBandCancel);

		final Button btnReconnectEnbid=activity.findViewById(R.id.btnReconnectEnbid);

		final Button btnClearEnbid=activity.findViewById(R.id.btnClearEnbid);
		final Button btnSaveEnbid=activity.findViewById(R.id.btnSaveEnbid);

		// The cell id buttons stay disabled unless a current band is known, which enables them
		// below.
		btnSaveEnbid.setEnabled(false);
		btnClearEnbid.setEnabled(false);
		btnReconnectEnbid.setEnabled(false);

		glBand=findViewById(R.id.glBand);
		// One checkbox per entry of R.array.bands, tagged with its 1-based position; the label
		// text is later parsed for the band number.
		glBand.removeAllViews();
		List<String> list = Arrays.asList(getResources().getStringArray(R.array.bands));
		int i=0;
		for (String text : list) {
			CheckBox c=new CheckBox(activity);
			c.setTag(i+1);
			c.setText(text);
			i++;
			glBand.addView(c);
		}
		sBand=findViewById(R.id.sBand);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, app.getBandNames(app.getBands()));
		sBand.setAdapter(adapter);

		sBandRecent=findViewById(R.id.sBandRecent);


		final RadioGroup rg=findViewById(R.id.rgType);
		netmode=app.netMode;
		if (netmode.equals("")) netmode="00";
		final String initialMode=netmode;
		List<String> mlist = Arrays.asList(modes);
		List<RadioButton> rb = new ArrayList();
		for(int k = 0; k < rg.getChildCount(); k++){
			if (rg.getChildAt(k) instanceof RadioButton) {
				rb.add((RadioButton) rg.getChildAt(k));
			}
		}

		if (rb.size() > 0) {
			// The radio button at the same index as netmode in modes is checked; if netmode is not
			// in modes, no button is checked and no listener is attached, so netmode keeps its
			// value.
			int cpos = mlist.indexOf(netmode);
			if (cpos >= 0) {
				RadioButton selv = rb.get(cpos);
				if (selv != null) selv.setChecked(true);
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton rb=findViewById(checkedId);
						int nid=rg.indexOfChild(rb);
						// indexOfChild counts every child of the group, so the mode index assumes
						// the group holds only radio buttons.
						netmode = modes[nid];
					}
				});
			}
		}
		sBandRecent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int val,
					long arg3) {
				// Position 0 reads the choice from the widgets; any other position takes the
				// stored recent entry.
				if (val==0) {
					current=GetBandValue();
				} else current=recentVals.get(val-1);
				// A value ending in ";0" has no band bits set, so it is replaced by the AUTO
				// entry.
				if (current.endsWith(";0")) current="l;AUTO;7FFFFFFFFFFFFFFF";
				// The first selection fixes the initial value, and Apply returns a result when
				// the final choice differs from it or the network mode has changed.
				if (initial=="") initial=current;

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		ArrayList<String> rlist=new ArrayList();
		rlist.add(getResources().getString(R.string.current));
		// Recent entries are separated by '|'; the spinner shows only the label field, e.g.
		// "l;Name;1A" shows "Name".
		String recent=app.getRecent();

		if (recent !="") {
			String[] recents=recent.split("\\|");
			for (String r:recents) {
				recentVals.add(r);
				rlist.add(r.split(";")[1]);
			}
		}

		ArrayAdapter<String> adpRecent = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rlist);
		sBandRecent.setAdapter(adpRecent);

		String currentBand=app.currentBand;
		// Save needs only a known band; reconnect and clear also need a stored cell id.
		if (currentBand != "") {
			btnSaveEnbid.setEnabled(true);
			btnReconnectEnbid.setEnabled(!app.getEnbid().equals(""));
			btnClearEnbid.setEnabled(!app.getEnbid().equals(""));
			List<Band> bands = app.getBands();

			if (recentVals.size() > 0) {
				String[] sel = recentVals.get(0).split(";");
				int pbandpos=app.getIndexByHex(bands,currentBand);

				// Boxes are checked from the current hex in every branch; sBand is moved to a
				// predefined entry here when the newest recent entry is a predefined one with the
				// same hex or the hex matches a predefined band.
				if ((currentBand.equals(sel[2]) && (sel[0].equals("l"))) || (pbandpos >= 0)) {
					CheckBoxByVal(app.currentBand);
					sBand.setSelection(pbandpos);
				} else CheckBoxByVal(app.currentBand);
			} else {
				CheckBoxByVal(app.currentBand);
				int bandpos=app.getIndexByHex(bands,currentBand);
				if (bandpos>=0) sBand.setSelection(bandpos);
			}

		}
		sBand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
				// Position 0 is the manual choice; a predefined entry checks the boxes that make
				// up its hex, with disCheckbox set around the change.
				if (pos>0) {
					disCheckbox = true;
					List<Band> bl = app.getBands();
					CheckBoxByVal(bl.get(pos).hex);
					disCheckbox = false;
				}
				// For pos greater than 0 this yields "l;name;hex"; for 0 it sums the checked
				// boxes.
				current=GetBandValue();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		CheckBox cb=findViewById(R.id.cbShow);
		cb.setChecked(app.getBtnReconnectVisible());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				app.setBtnReconnectVisible(b);
			}
		});
		CheckBox acb=findViewById(R.id.cbAuto);
		acb.setChecked(app.getBtnReconnectAuto());
		acb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				app.setBtnReconnectAuto(b);
			}
		});
		btnApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A manual choice with no boxes is first recomputed from the widgets, then falls
				// back to AUTO.
				if (current.endsWith(";0")) current=GetBandValue();
				if (current.endsWith(";0")) current="l;AUTO;7FFFFFFFFFFFFFFF";
				// With neither the band nor the mode changed, no result is set and the activity
				// finishes with the default RESULT_CANCELED.
				if (!current.equals(initial) || !netmode.equals(initialMode)) {
					Intent i=new Intent();
					i.putExtra("band",current);
					i.putExtra("type",netmode);
					setResult(Activity.RESULT_OK,i);
				}
				finish();
			}
		});

		btnReconnectEnbid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A stored cell id must have exactly three ';'-separated fields; the first is
				// turned into a band hex and sent as "hex", while "band" carries the reconnect
				// string.
				if (!app.getEnbid().equals("")) {
					String[] enbid=app.getEnbid().split(";");
					if (enbid.length==3) {
						String hexid=app.GetBandHex(enbid[0]);
						current=getResources().getString(R.string.reconnect);
						Intent i=new Intent();
						i.putExtra("band",current);
						i.putExtra("type",netmode);
						i.putExtra("hex",hexid);
						setResult(RESULT_OK,i);
						finish();
					} else {
						Toast.makeText(activity,getResources().getString(R.string.cant_reconnect), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity,getResources().getString(R.string.cant_reconnect), Toast.LENGTH_LONG).show();
				}
			}
		});
		btnClearEnbid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing removes the stored cell id and disables reconnect; save stays enabled.
				app.setEnbid("");
				btnReconnectEnbid.setEnabled(false);
			}
		});
		btnSaveEnbid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Saving uses the live cell id, needs three fields and a band hex that is neither
				// empty nor "n", and stores it only after the user confirms.
				if (!app.currentEnbid.equals("")) {
					String[] enbid=app.currentEnbid.split(";");
					if (enbid.length==3) {

						String hexid=app.GetBandHex(enbid[0]);
						if  ((!hexid.equals("")) && (!hexid.equals("n"))) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle(R.string.save_cell);
							final TextView tv=new TextView(activity);
							final LinearLayout ll=new LinearLayout(activity);
							tv.setText(getResources().getString(R.string.save_cell_msg, enbid[0], enbid[1], enbid[2]));
							LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins(10,10,10,10);
							ll.addView(tv,layoutParams);
							alert.setView(ll);
							alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									app.setEnbid(app.currentEnbid);
									btnReconnectEnbid.setEnabled(true);
								}
							});
							alert.setNegativeButton(getResources().getString(R.string.no), null);
							alert.show();
						} else {
							Toast.makeText(activity, getResources().getString(R.string.cant_save_cell_unsupported_bands), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(activity, getResources().getString(R.string.cant_save_cell_wait_for_info), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity,getResources().getString(R.string.cant_save_cell_wait_for_info), Toast.LENGTH_LONG).show();
				}
			}
		});


		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel sets RESULT_CANCELED explicitly, so no earlier result is returned.
				activity.setResult(RESULT_CANCELED);
				finish();

			}
		});
		// A tap on any checkbox switches sBand to the manual position 0 and rebuilds current from
		// the boxes.
		for (int i2=0;i2<glBand.getChildCount();i2++) {
			((CheckBox) glBand.getChildAt(i2)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!disCheckbox) sBand.setSelection(0);
					current=GetBandValue();
				}
			});
		}
	}

	/**
	 * Clears every box, then, walking the band list from its last entry backwards, subtracts each
	 * band's hex whenever the remainder stays non-negative and checks that band, stopping at zero.
	 * For example, 5 with band hexes 4 and 1 checks both, leaving 0. A parse failure is swallowed
	 * and leaves the boxes as they are at that moment.
	 */
	private void CheckBoxByVal(String val) {
		try {
			BigInteger bValue;
			bValue = new BigInteger(val, 16);

			disCheckbox=true;
			for (int i=0;i<glBand.getChildCount();i++) {
				((CheckBox) glBand.getChildAt(i)).setChecked(false);
			}
			disCheckbox=false;

			if (bValue.compareTo(BigInteger.ZERO) >= 0) {
				List<String> list = Arrays.asList(getResources().getStringArray(R.array.bands));
				Collections.reverse(list);
				for (int i = 0; i < list.size(); i++) {
					BigInteger curHex;
					int bandid = Integer.parseInt(list.get(i).substring(1).split("-")[0]);
					String cHex = app.getHexByBandNo(bandid);
					curHex = new BigInteger(cHex, 16);
					if (bValue.subtract(curHex).compareTo(BigInteger.ZERO) >= 0) {
						bValue = bValue.subtract(curHex);
						CheckByText(list.get(i));
					}
					if (bValue.compareTo(BigInteger.ZERO) == 0) {
						break;
					}
				}
			}
		} catch (Exception e) {}
	}
	/**
	 * Checks every box whose text up to the first space equals txt.
	 */
	private void CheckByText(String txt) {
		for (int i=0;i<glBand.getChildCount();i++) {
			CheckBox cb=(CheckBox) glBand.getChildAt(i);
			if (cb.getText().toString().split(" ")[0].equals(txt)) {
				cb.setChecked(true);
			}
		}
	}
	/**
	 * textid is a decimal band number; its hex comes from app.getHexByBandNo.
	 */
	private BigInteger GetHexByBand(String textid) {
		BigInteger curHex;
		int bandid=Integer.parseInt(textid);
		String cHex=app.getHexByBandNo(bandid);
		curHex=new BigInteger(cHex,16);
		return curHex;
	}
	/**
	 * In manual mode the checked labels are joined with " + " and their hexes summed, e.g. hexes 1
	 * and 4 give "m;A + B;5"; no checked box gives a value ending ";0". Otherwise the entry of
	 * app.getBands() at the spinner position is used, so the adapter order must match that list.
	 */
	private String GetBandValue() {
		BigInteger val=BigInteger.ZERO;
		String txt="";
		if (sBand.getSelectedItemPosition()==0) {
			for (int i=0;i<glBand.getChildCount();i++) {
				CheckBox c=(CheckBox) glBand.getChildAt(i);
				if (c.isChecked()) {
					String text=c.getText().toString();
					String band=text.substring(1).split("-")[0];
					txt=txt+((txt=="") ? "" : " + ")+text;
					val = val.add(GetHexByBand(band));
				}
			}
			return "m;"+txt+";"+val.toString(16);
		} else {
			int bindex=sBand.getSelectedItemPosition();
			Band b=app.getBands().get(bindex);
			return "l;"+b.name+";"+b.hex;
		}
	}

}
