/*
 * Shows a map of field labels to values as label/value rows in a RecyclerView, with row positions
 * taken from a key array built once in the constructor. Binding relabels one key, blanks missing
 * values and trims ".0" from whole numbers. It colors phone, email and "http" values blue and
 * gives each value a click handler. Phone taps open a dialog whose Call button either places the
 * call or asks the host Activity for CALL_PHONE under request code 101.
 */
package com.pelmebex.badgermap.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the data fields of a selected account as label/value rows; phone, email and link values are clickable
 */

public class AccountsDetailAdapter extends RecyclerView.Adapter<AccountsDetailAdapter.ViewHolder> implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * The constructor replaces this with the caller's map, so rows follow the key order of the map
	 * passed in.
	 */
	Map<String, String> dataFieldValue = new LinkedHashMap<>();
	Context ctx;
	public static final int PERMISSIONS_REQUEST_PHONE_CALL = 101;
	/**
	 * The map must keep its size after construction, since getItemCount reads the map while
	 * binding indexes this array.
	 */
	String[] dfKeys;

	public AccountsDetailAdapter(Map<String, String> dataFieldValue, Context ctx) {
		this.ctx = ctx;
		this.dataFieldValue = dataFieldValue;
		dfKeys = dataFieldValue.keySet().toArray(new String[0]);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView txtLabel, txtValue;
		RelativeLayout accountDetailsLayout;

		public ViewHolder(View view) {
			super(view);
			txtLabel = view.findViewById(R.id.textViewLabel);
			txtValue = view.findViewById(R.id.textViewValue);
			accountDetailsLayout = view.findViewById(R.id.accountDetailsLayout);
		}
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_account_details, viewGroup, false);
		return new ViewHolder(view);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
		// Only the first position gets an 8 top margin on its value view.
		if (position == 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.txtValue.getLayoutParams();
			params.setMargins(0, 8, 0, 0);
			viewHolder.txtValue.setLayoutParams(params);
		}
		// Rows whose key is null are left as they are before any text is set.
		if (dfKeys[position] == null) return;

		Log.i("@AccountsDetailsAdapter","onBindViewHolder Label: "+dfKeys[position]);
		if(dfKeys[position].equalsIgnoreCase("Days Until Follow-up")){
			viewHolder.txtLabel.setText("Follow-up Date");
		}else {
			viewHolder.txtLabel.setText("" + dfKeys[position]);
		}
		// A Java null and the literal text "null" both show as an empty value.
		if (dataFieldValue.get(dfKeys[position]) == null || dataFieldValue.get(dfKeys[position]).equalsIgnoreCase("null")) {
			viewHolder.txtValue.setText("");
		} else {
			// Whole-number floats lose their fraction, e.g. "12.0" parses to 12.0f, rounds to 12
			// and shows "12". Text that fails to parse, such as "v1.0", is shown unchanged.
			if(dataFieldValue.get(dfKeys[position]).endsWith(".0")){
				try {
					int val = Math.round(Float.valueOf(dataFieldValue.get(dfKeys[position])));
					viewHolder.txtValue.setText(""+val);
				} catch (Exception e) {
					viewHolder.txtValue.setText(dataFieldValue.get(dfKeys[position]));
				}
			}else{
				viewHolder.txtValue.setText(dataFieldValue.get(dfKeys[position]));
			}
		}
		// The label test reads the displayed label, so a "Days Until Follow-up" key is tested as
		// "Follow-up Date". The test ignores case, so "PHONE" counts.
		if(viewHolder.txtLabel.getText().toString().equalsIgnoreCase("phone") || viewHolder.txtLabel.getText().toString().equalsIgnoreCase("Email") || viewHolder.txtValue.getText().toString().startsWith("http")){
			viewHolder.txtValue.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlue));
		}

		// The checks run in the same order as the coloring test: phone label, then email label,
		// then an "http" value. A phone row whose value starts with "http" therefore opens the
		// dialer dialog.
		viewHolder.txtValue.setOnClickListener(v -> {

			if(viewHolder.txtLabel.getText().toString().equalsIgnoreCase("phone")) {
				showAlertDialogForPhone(ctx, viewHolder.txtValue.getText().toString());
			}else if(viewHolder.txtLabel.getText().toString().equalsIgnoreCase("Email")){
				CommonFunctions.sendEmail(ctx,viewHolder.txtValue.getText().toString());
			}else if(viewHolder.txtValue.getText().toString().startsWith("http")){
				CommonFunctions.openUrl(ctx, viewHolder.txtValue.getText().toString());
			}
		});
	}


	@Override
	public int getItemCount() {
		return dataFieldValue.size();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Matches the code that requestPhoneCallPermission sends.
		if (requestCode == PERMISSIONS_REQUEST_PHONE_CALL) {
			if (grantResults.length > 0) {
				int perCall = grantResults[0];
			}
		}
	}

	private void showAlertDialogForPhone(final Context context, final String mobileNum){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(mobileNum);
		builder.setCancelable(true);
		// With CALL_PHONE granted, it starts an ACTION_CALL to a "tel:" URI and closes the dialog.
		// Without it, it requests the permission and leaves the dialog open.
		builder.setPositiveButton("Call",
				(dialog, id) -> {
					if (checkPhoneCallPermission()) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + mobileNum));
						context.startActivity(callIntent);
						dialog.cancel();
					} else {
						requestPhoneCallPermission();
					}
				});
		builder.setNegativeButton("Cancel",
				(dialog, id) -> dialog.cancel());

		AlertDialog alert = builder.create();
		alert.show();
	}

	@VisibleForTesting
	private boolean checkPhoneCallPermission(){
		// True only when the check returns PERMISSION_GRANTED.
		int permissionPhoneCall = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE);
		if (permissionPhoneCall == PackageManager.PERMISSION_GRANTED) {
			// we already have permission
			return true;
		}

		// no permission - must request
		return false;
	}

	/**
	 * ctx must be an Activity, or the cast throws ClassCastException. The result goes to that
	 * Activity's onRequestPermissionsResult with code 101.
	 */
	@VisibleForTesting
	private void requestPhoneCallPermission(){
		((Activity) ctx).requestPermissions(new String[]
				{
						Manifest.permission.CALL_PHONE
				},PERMISSIONS_REQUEST_PHONE_CALL);
	}
}
