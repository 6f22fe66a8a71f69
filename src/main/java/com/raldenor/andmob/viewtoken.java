/*
 * Shows a token's details as six label/value rows under a header, from a profile passed in the
 * "profileData" extra as encoded bytes. onCreate decodes the profile, copies six fields into a
 * static array and puts "Unknown" in for any empty one. ProfileAdapter then reads the labels and
 * values by row position.
 */
package com.raldenor.andmob;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class viewtoken extends ListActivity {
	/**
	 * The row labels, whose order matches the indices of attrvalues.
	 */
	static final String[] keywords = new String [] {
		"Label",
		"App",
		"Token SN",
		"Service URL",
		"App URL",
		"Expire date"
	}; 
	
	/**
	 * Filled in by onCreate and read by ProfileAdapter.getView for each row.
	 */
	private static String[] attrvalues = new String [6];

	
	private Profile mTokenProfile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewtoken);
		
		TextView header = new TextView(this);
		header.setText("Token Information");
		
		ListView list = getListView();
		list.addHeaderView(header);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			byte []value = extras.getByteArray("profileData");
			mTokenProfile = new Profile();
			mTokenProfile.decode(value);
		}
		
		attrvalues[0] = mTokenProfile.getLabel();
		attrvalues[1] = mTokenProfile.m_strAppName;
		attrvalues[2] = mTokenProfile.m_strTokenSN;
		attrvalues[3] = mTokenProfile.m_strServiceURL;
		attrvalues[4] = mTokenProfile.m_strAppURL;
		// The expiry date is shown in its toString form.
		attrvalues[5] = mTokenProfile.m_expiryDate.toString();
		for( int i = 0; i < 6; i++){
			// An empty field is shown as "Unknown" rather than as a blank row.
			if( attrvalues[i].equals("")){
				attrvalues[i] = "Unknown";
			}
		}

		fillData();
	}


	private void fillData() {
			setListAdapter(new ProfileAdapter(this, mTokenProfile));
	}

	private class ProfileAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;

		public ProfileAdapter(Context context, Profile profile) {
			mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call. The list adds the header's offset itself, so
			// position 0 here is the first label.
			convertView = inflater.inflate(R.layout.token_info_row, null);
			TextView nameText = (TextView) convertView.findViewById(R.id.tokeninfo_name);
			TextView valueText = (TextView) convertView.findViewById(R.id.tokeninfo_value);
			nameText.setText(keywords[position]);
			valueText.setText(attrvalues[position]);
			return convertView;
		}

		/**
		 * One row for each label, six in all.
		 */
		public int getCount() {
			return keywords.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

	}
}
