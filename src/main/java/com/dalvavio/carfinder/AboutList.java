/*
 * Shows a four-row information list with the app version, this installation's ID and two links,
 * and opens the terms or privacy page in BrowserActivity when row 2 or 3 is tapped. The adapter's
 * constructor builds all row texts once and reads instanceId, so onCreate has to set that field
 * before it creates the adapter.
 */
package com.dalvavio.carfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AboutList extends Activity {
	private String tou = "http://appserver.example/carfinder/tou";
	private String privacy = "http://appserver.example/carfinder/privacy";
	private String instanceId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_list);
		instanceId = Installation.id(this);

		ListView lv = (ListView) findViewById(R.id.aboutList);

		lv.setAdapter(new EfficientAdapter(this));
		lv.setTextFilterEnabled(true);
		lv.setBackgroundResource(R.drawable.infobg);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions match the DATA indexes in the adapter; rows 0 and 1 only show text, so
				// taps on them fall through the switch and do nothing.
				switch (position) {
				case 2:
					showBrowserContents(tou);
					break;
				case 3:
					showBrowserContents(privacy);
					break;
				}
			}
		});
	}

	protected void showBrowserContents(String webPage) {
		Intent intent = new Intent(this, BrowserActivity.class);
		// The page address reaches the browser screen as the "link" string extra.
		intent.putExtra("link", webPage);
		startActivity(intent);
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			Resources r = getResources();
			// DATA is already allocated here, because field initializers run before the
			// constructor body even though the field is declared further down.
			DATA[0] = r.getString(R.string.version) + " : " + getString(R.string.app_version);
			DATA[1] = r.getString(R.string.instance_id) + " : " + instanceId;
			DATA[2] = r.getString(R.string.terms_and_conditions);
			DATA[3] = r.getString(R.string.privacy);
		}

		private String[] DATA = new String[4];

		public int getCount() {
			return DATA.length;
		}

		public Object getItem(int position) {
			// Returns the index rather than the row text; nothing in this class reads items back.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row view is inflated only when no recycled one is passed in, and its TextView
			// is kept in the tag so later reuse skips findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text,
						null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(DATA[position]);

			return convertView;
		}

		class ViewHolder {
			TextView text;
		}
	}
}
