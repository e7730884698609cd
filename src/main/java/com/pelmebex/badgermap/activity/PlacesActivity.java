/*
 * Keeps a local SQLite table placesList (columns id, place, trueFalse) in line with the server's
 * leads and shows it as a list. onResume calls getLeads; addSelected then compares the leads with
 * the local rows, rewrites the table only when they differ, and initRecyclerView binds a
 * PlacesDBAdapter to a cursor sorted by place. Adding goes through a dialog that rejects a
 * case-insensitive duplicate, POSTs the query, stores the returned lead locally as selected, saves
 * it as the current place name and fetches again. The edit toolbar toggles the adapter's
 * checkboxes, and delete sends one request per chosen id, removing each local row once its request
 * succeeds. The database field is assigned in getValues, initRecyclerView, addSelected and
 * addItems, while updatePlacesList and the delete callback use it without opening it.
 */
package com.pelmebex.badgermap.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.PlacesDBAdapter;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacesActivity extends AppCompatActivity {
	ImageView imgClose, imgDelete;
	TextView imgMenuEdit, placeText;
	SwipeRefreshLayout mSwipeRefreshLayout;
	Button button_Create_New_Place, button_Create_New_Place_blank;
	View layoutMapPlacesBlank;
	RelativeLayout placeRelativeLayout;
	Toolbar toolBar;
	public PlacesDBAdapter adapter;
	ConstraintLayout constraintToolbar;
	ProgressBar progressBar;
	/**
	 * Each getValues call rebuilds this field, and the dialog's OK handler reads it right after
	 * calling getValues.
	 */
	private ArrayList<String> values;
	private RecyclerView recyclerViewPlaces;
	private SQLiteDatabase database;
	private SQLiteDBHelper dbHelper = new SQLiteDBHelper(PlacesActivity.this);
	private Cursor cursor;
	private ArrayList<String> ids = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new Logcat().checkLogFileSize(PlacesActivity.this);
		setContentView(R.layout.activity_places);
		initUi();

		toolBar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
		initListener();

		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
	}

	private void initListener() {
		// Tapping the background hides the soft keyboard.
		placeRelativeLayout.setOnClickListener(view -> {
			CommonFunctions.hideSoftKeyPad(PlacesActivity.this, view);
		});
		button_Create_New_Place_blank.setOnClickListener(v -> {
			showNewPlaceDialog();
		});
		imgMenuEdit.setOnClickListener(v -> {
			// Edit mode is offered only when an adapter exists, which needs the table to have had
			// at least one row at the last initRecyclerView.
			if (adapter != null) {
				adapter.setCheckBoxVisibility(true);
				constraintToolbar.setVisibility(View.VISIBLE);
			}
		});
		imgClose.setOnClickListener(v -> {
			adapter.setCheckBoxVisibility(false);
			constraintToolbar.setVisibility(View.GONE);
		});
		imgDelete.setOnClickListener(v -> {
			// The adapter's deletePlaces list supplies the ids chosen with the checkboxes.
			deletePlaces(adapter.deletePlaces);
		});

		// Refreshing is only allowed while the edit toolbar is hidden
		mSwipeRefreshLayout.setOnRefreshListener(() -> {
			if (constraintToolbar.getVisibility() == View.GONE) {
				mSwipeRefreshLayout.setRefreshing(true);
				getLeads();
			} else {
				// Otherwise the indicator started by the swipe gesture is cleared at once, so no
				// fetch runs in edit mode.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
		toolBar.setNavigationOnClickListener(v -> finish());
		button_Create_New_Place.setOnClickListener(v -> {
			showNewPlaceDialog();
		});

	}

	private void initUi() {
		recyclerViewPlaces = findViewById(R.id.recyclerViewPlaces);
		button_Create_New_Place_blank = findViewById(R.id.button_Create_New_Place_blank);
		placeText = findViewById(R.id.placeText);
		layoutMapPlacesBlank = findViewById(R.id.layoutMapPlacesBlank);
		toolBar = findViewById(R.id.toolBar);
		imgMenuEdit = findViewById(R.id.imgMenuEdit);
		mSwipeRefreshLayout = findViewById(R.id.swipeToRefresh);
		button_Create_New_Place = findViewById(R.id.button_Create_New_Place);
		constraintToolbar = findViewById(R.id.constraintToolbar);
		imgClose = findViewById(R.id.imgClose);
		imgDelete = findViewById(R.id.imgDelete);
		progressBar = findViewById(R.id.progressBar);
		placeRelativeLayout = findViewById(R.id.placeRelativeLayout);
	}

	public void deletePlaces(ArrayList<String> placeIds) {
		Log.i("@delete", "PlacesId: " + placeIds);

		// One DELETE is sent per id without waiting for the previous one, and each success runs
		// getLeads again.
		for (int i = 0; i < placeIds.size(); i++) {
			progressBar.setVisibility(View.VISIBLE);
			// The id is captured here because the callback runs later, after the loop has moved
			// on.
			String id = placeIds.get(i);
			final String url = "https://api.service.example/api/2/leads/" + placeIds.get(i) + "/";
			Log.i("@delete", "URl: " + url);
			Log.i("@delete", "Id: " + id);
			VolleyUtils.DELETE_METHOD_STRING(PlacesActivity.this, url, new VolleyResponseListener() {
				@Override
				public void onError(String message) {
					Log.i("@delete", "error: " + message);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onResponse(Object response) {
					Log.i("@delete", "deleteResp: " + response);
					// A deleted place that is the stored search stops being searched.
					Cursor deleted = database.rawQuery("select place from placesList where id = ?", new String[]{id});
					// moveToFirst is false when no local row has this id, and then the stored
					// place name is left unchanged.
					if (deleted.moveToFirst() && deleted.getString(0).equals(BadgerPreferences.getPlaceName(PlacesActivity.this))) {
						BadgerPreferences.setPlaceName(PlacesActivity.this, null);
					}
					deleted.close();
					// The local row is removed only after the server confirms; after a string
					// error it stays.
					database.execSQL("delete from placesList where id = ?", new Object[]{id});
					getLeads();
					constraintToolbar.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onError(VolleyError error) {

				}
			});


		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The server list is fetched each time the activity comes to the foreground.
		getLeads();


	}

	/**
	 * A fresh helper opens a readable database, which replaces the shared database field, and
	 * every row's place is read in table order with no sorting.
	 */
	public ArrayList<String> getValues() {
		values = new ArrayList<String>();
		database = new SQLiteDBHelper(PlacesActivity.this).getReadableDatabase();
		cursor = database.rawQuery("SELECT * FROM placesList", null);
		if (this.cursor != null) {
			if (this.cursor.moveToFirst()) {
				do {
					values.add(cursor.getString(cursor.getColumnIndex("place")));
				} while (this.cursor.moveToNext());
			}
			this.cursor.close();
		}
		return values;
	}

	private void initRecyclerView() {
		// This writable handle stays in the database field for later updates and deletes.
		database = dbHelper.getWritableDatabase();
		recyclerViewPlaces.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerViewPlaces.setLayoutManager(linearLayoutManager);
		recyclerViewPlaces.setNestedScrollingEnabled(false);
		// Each getAllItems call runs a new query, and the adapter receives the third cursor. With
		// no rows no adapter is set, so any earlier adapter stays attached.
		if (getAllItems() != null && getAllItems().getCount() > 0) {
			adapter = new PlacesDBAdapter(PlacesActivity.this, getAllItems());
			recyclerViewPlaces.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * true shows the blank layout and hides the list, header, create button and edit icon; false
	 * reverses this.
	 */
	private void setBlankScreen(boolean isOn) {
		if (!isOn) {
			layoutMapPlacesBlank.setVisibility(View.GONE);
			recyclerViewPlaces.setVisibility(View.VISIBLE);
			placeText.setVisibility(View.VISIBLE);
			button_Create_New_Place.setVisibility(View.VISIBLE);
			imgMenuEdit.setVisibility(View.VISIBLE);

		} else {
			imgMenuEdit.setVisibility(View.GONE);
			layoutMapPlacesBlank.setVisibility(View.VISIBLE);
			recyclerViewPlaces.setVisibility(View.GONE);
			placeText.setVisibility(View.GONE);
			button_Create_New_Place.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns every column and row, ordered by place ignoring case, for example "apple", "Banana",
	 * "cherry".
	 */
	private Cursor getAllItems() {

		return database.query(
				"placesList",
				null,
				null,
				null,
				null,
				null,
				"place" + " COLLATE NOCASE ASC");
	}

	private void getLeads() {
		final String url = "https://api.service.example/api/2/leads/";
		Log.i("@url", "getLeads: " + url);
		VolleyUtils.GET_METHOD_STRING(PlacesActivity.this, url, new VolleyResponseListener() {
			@Override
			public void onError(String message) {
				Log.i("@Error", "getLeads: " + message);
				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onResponse(Object response) {
				// The indicator is stopped before parsing, so it also stops when the list comes
				// back empty.
				mSwipeRefreshLayout.setRefreshing(false);
				Log.i("@response", "getLeads: " + response);

				Gson gson = new Gson();
				// A TypeToken supplies the generic List<BadgerUser> type that Gson needs because
				// of erasure.
				Type listType = new TypeToken<List<BadgerUser>>() {
				}.getType();
				List<BadgerUser> leads = gson.fromJson(response.toString(), listType);

				// A null or empty result only shows the blank screen; the local table is not
				// touched.
				if (leads != null && leads.size() > 0) {
					setBlankScreen(false);
					addSelected(leads);

				} else {
					setBlankScreen(true);
				}
			}

			@Override
			public void onError(VolleyError error) {
			}
		});
	}

	/**
	 * When the local rows hold the same ids and names as the server leads, they and their
	 * trueFalse flags are kept. Otherwise every row is deleted and rewritten.
	 */
	public void addSelected(List<BadgerUser> userList) {
		int serverCount = userList.size();
		// getValues also replaces the database field and the values list.
		int localCount = getValues().size();
		database = dbHelper.getWritableDatabase();

		// The local table is rebuilt only when it differs from the server list
		boolean same = localCount == serverCount;
		// The loop stops at the first lead with no row matching both id and place. For example,
		// local {1:"A", 2:"B"} against server {1:"A", 2:"C"} has equal counts, but i=1 finds no
		// match, so the table is rebuilt.
		for (int i = 0; same && i < serverCount; i++) {
			Cursor row = database.rawQuery("SELECT id FROM placesList WHERE id = ? AND place = ?",
					new String[]{userList.get(i).getId(), userList.get(i).getQuery()});
			same = row.getCount() > 0;
			row.close();
		}
		if (same) {
			initRecyclerView();
		} else {
			// The rebuild writes trueFalse "0" for every row, so earlier selections are lost.
			database.execSQL("delete from placesList");
			for (int i = 0; i < serverCount; i++) {
				String query = userList.get(i).getQuery();
				String id = userList.get(i).getId();

				ContentValues cv = new ContentValues();
				cv.put("id", id);
				cv.put("place", query);
				cv.put("trueFalse", "0");
				database.insert("placesList", null, cv);
			}
			initRecyclerView();

		}
	}

	private void addItems(EditText edtDialogPlaces) {
		// Blank or whitespace-only input sends nothing and just hides the progress bar the dialog
		// showed.
		if (edtDialogPlaces.getText().toString().trim().length() == 0) {
			progressBar.setVisibility(View.GONE);
			return;
		} else {
			String placesAdded = edtDialogPlaces.getText().toString().trim();

			Map<String, String> params = new HashMap<>();
			params.put("query", placesAdded);
			Log.i("@request", "Place Added: " + placesAdded);

			final String url = "https://api.service.example/api/2/leads/";
			Log.i("@url", "addItems: " + url);
			VolleyUtils.POST_METHOD_JSON(PlacesActivity.this, url, params, new VolleyResponseListener() {
				@Override
				public void onError(String message) {
					Log.i("@Error", "addItems: " + message);
					progressBar.setVisibility(View.GONE);
					Toast.makeText(PlacesActivity.this, message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponse(Object response) {
					Log.i("@response", "addItems: " + response);

					Gson gson = new Gson();
					// The response is read as the created lead, and its server id and query are
					// stored locally.
					BadgerUser lead = gson.fromJson(response.toString(), BadgerUser.class);
					database = dbHelper.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("place", lead.getQuery());
					// The new place is marked selected and also saved as both the current and the
					// previous place name.
					cv.put("trueFalse", "1");
					cv.put("id", lead.getId());
					database.insert("placesList", null, cv);

					BadgerPreferences.setPlaceName(PlacesActivity.this, lead.getQuery());
					BadgerPreferences.setPreviousPlaceName(PlacesActivity.this, lead.getQuery());
				// If the table now differs from the server list, addSelected rewrites it and this
				// row's trueFalse returns to "0".
				getLeads();
					progressBar.setVisibility(View.GONE);

				}

				@Override
				public void onError(VolleyError error) {
				}
			});
		}
	}

	private void showNewPlaceDialog() {
		final Dialog dialog = new Dialog(PlacesActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {
			View alertLayout = layoutInflater.inflate(R.layout.dialog_new_places, null);
			TextView txtOk = alertLayout.findViewById(R.id.txtOk);
			TextView txtCancel = alertLayout.findViewById(R.id.txtCancel);
			EditText edtDialogPlaces = alertLayout.findViewById(R.id.edtDialogPlaces);
			dialog.setContentView(alertLayout);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			// The dialog takes 90% of the screen width, for example 1080 px gives 972 px.
			layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.gravity = Gravity.CENTER;
			dialog.getWindow().setAttributes(layoutParams);
			dialog.show();
			txtOk.setOnClickListener(v -> {

				boolean isPlaceExists = false;
				// The stored names are reloaded so the duplicate check sees the current table.
				getValues();
				if (values != null && values.size() > 0) {
					for (int i = 0; i < values.size(); i++) {
						// The raw text is compared ignoring case, so "home" matches a stored
						// "Home".
						if (values.get(i).equalsIgnoreCase(edtDialogPlaces.getText().toString())) {
							isPlaceExists = true;
							break;
						}
					}
				}
				if (!isPlaceExists) {
					progressBar.setVisibility(View.VISIBLE);
					addItems(edtDialogPlaces);
					// The dialog closes at once, and the list updates when the asynchronous
					// response arrives.
					dialog.dismiss();

				} else {
					// For a duplicate name the dialog stays open and an alert names the duplicate.
					CommonFunctions.showAlertDialog(PlacesActivity.this, "", edtDialogPlaces.getText().toString() + " already exists");
				}
			});
			txtCancel.setOnClickListener(v -> dialog.dismiss());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void updatePlacesList(String selected, String id) {
		ContentValues cv = new ContentValues();
		cv.put("trueFalse", selected);

		// Rows are matched on the _id column, not on id, and selected is stored as given, for
		// example "0" or "1".
		database.update("placesList", cv, "_id" + "=?", new String[]{id});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_places, menu);
		return true;
	}
}
