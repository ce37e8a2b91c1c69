/*
 * Builds each row of the freight bill list from a FreightBillList: an optional completed heading,
 * the bill number, origin and destination with display dates, and colour-coded tracking, status
 * update and rate confirmation lines. getView inflates or reuses a row view, finds its seven text
 * views, applies the bold or regular face loaded once in the constructor, then sets text, colour
 * and visibility from the bill's fields, calling formatDate for the pickup and delivery
 * timestamps.
 */
package com.evvelio.landstarconnect;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvelio.landstarhqapi.FreightBillList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the freight bill list. The adapter works on the caller's own list object, so
 * FreightBillListing refilling or clearing that list changes the rows, and clear() here empties
 * the caller's list.
 */
public class ShipmentListAdapter extends ArrayAdapter<FreightBillList> {

	/**
	 * Layout inflated for each new row; it must contain all seven TextView ids that getView looks
	 * up.
	 */
	private int mViewResourceId;
	private LayoutInflater mInflater;
	private Context mContext;

	Typeface fontRegular;
	Typeface fontBold;

	public ShipmentListAdapter(Context ctx, int viewResourceId, List<FreightBillList> freightBills) {
		super(ctx, viewResourceId, freightBills);
		mContext = ctx;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewResourceId = viewResourceId;

		// Both faces are read from assets once per adapter and shared by every row, not loaded
		// again for each getView call.
		fontRegular = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto_Regular.ttf");
		fontBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto_Bold.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows the previous bill's text, colours and visibility, so every
		// branch below sets each of these again.
		if (convertView == null) {
			// Passing parent with false takes the parent's layout parameters without attaching the
			// view; the list attaches the returned row itself.
			convertView = mInflater.inflate(mViewResourceId, parent, false);
		}

		FreightBillList fbl = getItem(position);

		TextView textViewCompletedHeading = (TextView) convertView.findViewById(R.id.textViewCompletedHeading);
		TextView textViewFreightBill = (TextView) convertView.findViewById(R.id.textViewFreightBill);
		TextView textViewOrigin = (TextView) convertView.findViewById(R.id.textViewOrigin);
		TextView textViewDestination = (TextView) convertView.findViewById(R.id.textViewDestination);
		TextView textViewTracking = (TextView) convertView.findViewById(R.id.textViewTracking);
		TextView textViewStatusUpdates = (TextView) convertView.findViewById(R.id.textViewStatusUpdates);
		TextView textViewCrcStatus = (TextView) convertView.findViewById(R.id.textViewCrcStatus);

		textViewCompletedHeading.setTypeface(fontBold);
		textViewFreightBill.setTypeface(fontBold);
		textViewOrigin.setTypeface(fontRegular);
		textViewDestination.setTypeface(fontRegular);
		textViewTracking.setTypeface(fontRegular);
		textViewStatusUpdates.setTypeface(fontRegular);
		textViewCrcStatus.setTypeface(fontRegular);

		// The first completed bill carries the heading that starts the completed part of the list.
		if (fbl.isCompletedFirstRecord) {
			textViewCompletedHeading.setVisibility(View.VISIBLE);
		} else {
			textViewCompletedHeading.setVisibility(View.GONE);
		}

		// Prefix and number are joined with one space, so prefix "A" and number "123" show as "A
		// 123".
		textViewFreightBill.setText(fbl.freightBillPrefix + " " + fbl.freightBillNumber);
		// Only the city is trimmed; two spaces separate the place from the formatted pickup date.
		textViewOrigin.setText("Origin: " + fbl.originCity.trim() + ", " + fbl.originState
				+ "  " + formatDate(fbl.pickupTimestamp));
		textViewDestination.setText("Destination: " + fbl.destinationCity.trim() + ", " + fbl.destinationState
				+ "  " + formatDate(fbl.deliveryTimestamp));

		// Tracking state, coloured as the legend explains.
		if (fbl.gpsTrackingCompleted) {
			// Completed is checked before accepted, so a bill flagged as both shows "Completed" in
			// black.
			textViewTracking.setText("Tracking: Completed");
			textViewTracking.setTextColor(mContext.getResources().getColor(R.color.black));
		} else if (fbl.gpsTrackingAccepted) {
			textViewTracking.setText("Tracking: Accepted");
			textViewTracking.setTextColor(mContext.getResources().getColor(R.color.success));
		} else {
			textViewTracking.setText("Tracking: Not Accepted");
			textViewTracking.setTextColor(mContext.getResources().getColor(R.color.error));
		}

		// Required updates that are not completed yet are still required.
		if (fbl.requiredUpdates && !fbl.requiredUpdatesCompleted) {
			// With requiredUpdates true and requiredUpdatesCompleted false the line reads Required
			// in the error colour; any other combination reads None Required.
			textViewStatusUpdates.setText("Status Updates: Required");
			textViewStatusUpdates.setTextColor(mContext.getResources().getColor(R.color.error));
		} else {
			textViewStatusUpdates.setText("Status Updates: None Required");
			textViewStatusUpdates.setTextColor(mContext.getResources().getColor(R.color.success));
		}

		// Rate confirmation status codes as CarrierRateConfirmationActivity reads them: S pending,
		// C accepted, R rejected, X cancelled. A bill without one shows no rate confirmation line.
		String crcStatus = fbl.crcStatus == null ? "" : fbl.crcStatus;
		// Made visible first because a recycled row may have been hidden by the empty-status
		// branch; only that branch hides it again.
		textViewCrcStatus.setVisibility(View.VISIBLE);
		if (crcStatus.equals("S")) {
			textViewCrcStatus.setText("Rate Confirmation: " + mContext.getString(R.string.pending_acceptance));
			textViewCrcStatus.setTextColor(mContext.getResources().getColor(R.color.info));
		} else if (crcStatus.equals("C")) {
			textViewCrcStatus.setText("Rate Confirmation: " + mContext.getString(R.string.accepted));
			textViewCrcStatus.setTextColor(mContext.getResources().getColor(R.color.success));
		} else if (crcStatus.equals("R")) {
			textViewCrcStatus.setText("Rate Confirmation: " + mContext.getString(R.string.rejected));
			textViewCrcStatus.setTextColor(mContext.getResources().getColor(R.color.error));
		} else if (crcStatus.equals("X")) {
			textViewCrcStatus.setText("Rate Confirmation: " + mContext.getString(R.string.cancelled));
			textViewCrcStatus.setTextColor(mContext.getResources().getColor(R.color.black));
		} else if (crcStatus.length() > 0) {
			// An unrecognised non-empty code is shown as it came, so "Q" reads "Rate Confirmation:
			// Q" in black.
			textViewCrcStatus.setText("Rate Confirmation: " + crcStatus);
			textViewCrcStatus.setTextColor(mContext.getResources().getColor(R.color.black));
		} else {
			textViewCrcStatus.setText("");
			textViewCrcStatus.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Server dates such as "2019-05-01T08:30:00" are shown as "05/01/2019 08:30". A value that
	 * does not parse is shown as it came.
	 */
	private String formatDate(String timestamp) {
		// A new pair of formats is built on each call, so rows share no formatter state. parse
		// reads from the start of the text and ignores what follows the minutes, so the ":00"
		// seconds are dropped.
		SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
		SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
		try {
			return displayFormat.format(serverFormat.parse(timestamp));
		} catch (ParseException e) {
			// The unparsed value is returned unchanged, so the row still shows the server's text.
			return timestamp;
		}
	}
}
