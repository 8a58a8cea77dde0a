/*
 * Shows the details of one item, looked up by the id passed in the launching intent: a list of
 * label and value rows, a header with the editable title and tag, and, when the item has
 * coordinates, a map centred on it. populateView builds everything once in onCreate, and
 * buildInfoRows turns the item into row maps through one small builder per field. Title and tag
 * edits run as child screens whose results are written back into the header. The launchPending
 * flag, shared by startActivityForResult, onResume and onActivityResult, blocks a second launch
 * while one is still pending.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.overlay.ItemOverlay;
import com.velviro.gadget.mypt.data.ItemRepository;
import app.util2.DateUtil;
import app.util2.ValueFormatter;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;
import com.velviro.gadget.mypt.view.GroupedListViewCell;
import com.velviro.gadget.mypt.view.MultiGestureMapView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends MapActivity because the layout holds a map view, and it handles row clicks on the info
 * list itself.
 */
public class ItemInfoActivity extends MapActivity implements AdapterView.OnItemClickListener {

	/**
	 * Read once from the intent in onCreate, then passed on to both edit screens so they work on
	 * the same item.
	 */
	private String itemId;
	/**
	 * True from a successful launch until the result comes back or this screen resumes; while
	 * true, further launches are ignored.
	 */
	private boolean launchPending;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_info);

		// The id must be set before populateView, which loads the item with it.
		itemId = getIntent().getStringExtra("EXTRA_ITEM_ID");

		populateView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the guard when returning to the foreground, so a launch that never delivered a
		// result cannot block later launches.
		launchPending = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and hands the layout's root view to the release helper.
		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Uses the same padding rule as populateView: 20 dp of left and right padding on the map
		// and move cells in landscape and none in portrait, with top and bottom kept. At a density
		// of 1.5, 20 dp becomes 30 px.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.map_block).setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.map_block).getPaddingTop(),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.map_block).getPaddingBottom());
			findViewById(R.id.move_block).setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.move_block).getPaddingTop(),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.move_block).getPaddingBottom());
		} else {
			findViewById(R.id.map_block).setPadding(0, findViewById(R.id.map_block).getPaddingTop(), 0, findViewById(R.id.map_block).getPaddingBottom());
			findViewById(R.id.move_block).setPadding(0, findViewById(R.id.move_block).getPaddingTop(), 0, findViewById(R.id.move_block).getPaddingBottom());
		}

		// Re-layout the header texts for the new orientation
		View header = findViewById(android.R.id.list).findViewById(R.id.list_header);

		// The header lives inside the list, so its two text views are found through the list and
		// asked to measure again at the new width.
		header.findViewById(R.id.title_detail).requestLayout();
		header.findViewById(R.id.tag_detail).requestLayout();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Must follow super.onBackPressed, because it applies to the transition started as the
		// screen finishes.
		overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
	}

	private void populateView() {
		Item item = ItemRepository.getItem(itemId);

		// List view
		ListView listView = (ListView) findViewById(android.R.id.list);

		// Inflated with no parent, since the ListView takes ownership when it is added as a
		// header.
		View headerView = getLayoutInflater().inflate(R.layout.item_info_list_header, null);
		((TextView) headerView.findViewById(R.id.title_detail)).setText(item.getTitle());
		((TextView) headerView.findViewById(R.id.tag_detail)).setText(item.getTag());
		View footerView = getLayoutInflater().inflate(R.layout.item_info_list_footer, null);

		// Header and footer are added with isSelectable false, so tapping them does not trigger
		// onItemClick; the title and tag are edited through onTitleClick and onTagClick instead.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);

		// information rows
		ArrayList listValues = buildInfoRows(item);

		// Adapter
		ItemInfoAdapter adapter = new ItemInfoAdapter(this, listValues, R.layout.item_info_list_row, new String[] { "TITLE", "DETAIL" }, new int[] {
				R.id.title, R.id.detail });
		listView.setAdapter(adapter);

		// The click handler reads the texts from the tapped row's views, so the header's shift of
		// list positions does not matter.
		listView.setOnItemClickListener(this);

		// Map view
		if (!Float.isNaN(item.getLatitude()) && !Float.isNaN(item.getLongitude())) {
			// When the caller allows moving, the map cell keeps only its top corners rounded so
			// the move cell sits below it; otherwise the map cell is rounded on all corners and
			// the move cell is hidden.
			if (getIntent().getBooleanExtra("EXTRA_CAN_MOVE_MAPVIEW", false)) {
				((GroupedListViewCell) findViewById(R.id.map_block)).setRoundedCorners(true, false);
			} else {
				((GroupedListViewCell) findViewById(R.id.map_block)).setRoundedCorners(true, true);
				((GroupedListViewCell) findViewById(R.id.move_block)).setVisibility(View.GONE);
			}

			// Calculate padding
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Same padding rule as onConfigurationChanged, applied for the orientation at
				// creation time.
				findViewById(R.id.map_block).setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.map_block).getPaddingTop(),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.map_block).getPaddingBottom());
				findViewById(R.id.move_block).setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.move_block).getPaddingTop(),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), findViewById(R.id.move_block).getPaddingBottom());
			} else {
				findViewById(R.id.map_block).setPadding(0, findViewById(R.id.map_block).getPaddingTop(), 0, findViewById(R.id.map_block).getPaddingBottom());
				findViewById(R.id.move_block).setPadding(0, findViewById(R.id.move_block).getPaddingTop(), 0, findViewById(R.id.move_block).getPaddingBottom());
			}

			MultiGestureMapView mapView = (MultiGestureMapView) findViewById(R.id.map);
			ItemOverlay itemOverlay = new ItemOverlay(this);
			// Zoom level 16 is set before the overlay is added and the map is centred.
			mapView.getController().setZoom(16);

			// add the overlay before setting its items
			if (!mapView.getOverlays().contains(itemOverlay)) {
				mapView.getOverlays().add(itemOverlay);
			}

			// The overlay is given this one item and it is marked selected, so the item is the
			// only marker shown.
			itemOverlay.setItems(null, new Item[] { item });

			itemOverlay.setSelectedId(item.getId());

			// Centring is skipped when the item has no GeoPoint, and the map then keeps its
			// default centre.
			GeoPoint geoPoint = item.getGeoPoint();
			if (geoPoint != null) {
				mapView.getController().setCenter(geoPoint);
			}

		} else {
			((GroupedListViewCell) findViewById(R.id.map_block)).setVisibility(View.GONE);
			((GroupedListViewCell) findViewById(R.id.move_block)).setVisibility(View.GONE);
		}

	}

	/**
	 * Rows appear in a fixed order, and each builder returns null to leave its row out, so a row
	 * appears only when its field holds a usable value. File size and image size are left out
	 * completely when the item's file info is hidden.
	 */
	private ArrayList buildInfoRows(Item item) {
		ArrayList listData = new ArrayList();

		// file name
		HashMap e = fileNameEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// shooting date
		e = shootingDateEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// uploaded date
		e = uploadedDateEntry(item);
		if (e != null) {
			listData.add(e);
		}

		if (!item.isFileInfoHidden()) {
			// file size
			e = fileSizeEntry(item);
			if (e != null) {
				listData.add(e);
			}

			// image size
			e = imageSizeEntry(item);
			if (e != null) {
				listData.add(e);
			}
		}

		// maker
		e = makerEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// model
		e = cameraEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// lens
		e = lensEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// focal length
		e = focalLengthEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// F number
		e = apertureEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// shutter speed
		e = shutterSpeedEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// exposure bias
		e = exposureBiasEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// ISO
		e = isoEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// flash
		e = flashEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// white balance - key
		e = whiteBalanceKeyEntry(item);
		// Only one white balance row is shown. The text key wins, and the numeric type and index
		// are used only when no key is present.
		if (e != null) {
			listData.add(e);
		} else {
			// white balance - index
			e = whiteBalanceIndexEntry(item);
			if (e != null) {
				listData.add(e);
			}
		}

		// picture control
		e = pictureControlEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// base
		e = baseEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// quick setting
		e = quickSettingEntry(item);
		if (e != null) {
			listData.add(e);
		}

		// poi
		e = poiEntry(item);
		if (e != null) {
			listData.add(e);
		}

		return listData;
	}

	private HashMap fileNameEntry(Item item) {
		HashMap h = null;

		// TextUtils.isEmpty treats null and "" alike, so a missing name and a blank one both drop
		// the row.
		if (!TextUtils.isEmpty(item.getFileName())) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.sort_by_file_name));
			h.put("DETAIL", item.getFileName());
		}

		return h;
	}

	private HashMap shootingDateEntry(Item item) {
		HashMap h = null;

		// A date of 0 means unset. The shooting date is formatted with the flag true and the
		// upload date with false.
		if (item.getShootingDate() != 0) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.shooting_date));
			h.put("DETAIL", DateUtil.formatDateLocalized(item.getShootingDate(), true));
		}

		return h;
	}

	private HashMap uploadedDateEntry(Item item) {
		HashMap h = null;

		if (item.getUploadedDate() != 0) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.sort_by_uploaded_date));
			h.put("DETAIL", DateUtil.formatDateLocalized(item.getUploadedDate(), false));
		}

		return h;
	}

	private HashMap fileSizeEntry(Item item) {
		HashMap h = null;

		// Sizes of zero or less are left out.
		if (item.getFileSize() > 0) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.sort_by_file_size));
			h.put("DETAIL", ValueFormatter.formatFileSize(item.getFileSize(), false));
		}

		return h;
	}

	private HashMap imageSizeEntry(Item item) {
		HashMap h = null;

		// Both dimensions must be positive. For example, 4000 by 3000 is shown as "4000×3000",
		// using the multiplication sign U+00D7.
		if (item.getWidth() > 0 && item.getHeight() > 0) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_image_size));
			h.put("DETAIL", item.getWidth() + "\u00D7" + item.getHeight());
		}

		return h;
	}

	private HashMap makerEntry(Item item) {
		HashMap h = null;

		if (!TextUtils.isEmpty(item.getMaker())) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_maker));
			h.put("DETAIL", item.getMaker());
		}

		return h;
	}

	private HashMap cameraEntry(Item item) {
		HashMap h = null;

		if (!TextUtils.isEmpty(item.getCameraModel())) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_camera));
			h.put("DETAIL", item.getCameraModel());
		}

		return h;
	}

	private HashMap lensEntry(Item item) {
		HashMap h = null;

		if (!TextUtils.isEmpty(item.getLens())) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_lens));
			h.put("DETAIL", item.getLens());
		}

		return h;
	}

	private HashMap focalLengthEntry(Item item) {
		HashMap h = null;

		// The formatter decides whether the raw value can be shown, and an empty result drops the
		// row. The aperture, shutter and exposure builders below follow the same pattern.
		String value = ValueFormatter.formatFocalLength(item.getFocalLength());
		if (!TextUtils.isEmpty(value)) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_focal_length));
			h.put("DETAIL", value);
		}

		return h;
	}

	private HashMap apertureEntry(Item item) {
		HashMap h = null;

		String value = ValueFormatter.formatAperture(item.getFNumber(), true);
		if (!TextUtils.isEmpty(value)) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_f_number));
			h.put("DETAIL", value);
		}

		return h;
	}

	private HashMap shutterSpeedEntry(Item item) {
		HashMap h = null;

		String value = ValueFormatter.formatShutter(item.getShutterSpeed(), true);
		if (!TextUtils.isEmpty(value)) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_shutter_speed));
			h.put("DETAIL", value);
		}

		return h;
	}

	private HashMap exposureBiasEntry(Item item) {
		HashMap h = null;

		String value = ValueFormatter.formatExposure(item.getExposureBias());
		if (!TextUtils.isEmpty(value)) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_exposure_bias_value));
			h.put("DETAIL", value);
		}

		return h;
	}

	private HashMap isoEntry(Item item) {
		HashMap h = null;

		// -1 marks an unknown ISO, and any other value is shown as a plain number.
		if (item.getIso() != -1) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_iso));
			h.put("DETAIL", String.valueOf(item.getIso()));
		}

		return h;
	}

	/**
	 * Builds the flash row from the EXIF flash bits (red-eye reduction and flash mode).
	 */
	private HashMap flashEntry(Item item) {
		HashMap h = null;
		String value = "";

		int flashValue = item.getFlash();
		if (flashValue != -1) {
			// No row is built unless at least one of the bits in 0x58 is set. Bit 0x40 adds the
			// red-eye line, and the pair of bits in 0x18 selects one of three modes (0x08, 0x10 or
			// 0x18). For example, 0x49 gives the red-eye text and the 0x08 mode text on two lines.
			if ((flashValue & 0x58) != 0) {
				if ((flashValue & 0x40) != 0) {
					value = getString(R.string.item_info_flash_red_eye_reduction);
				}

				// A newline goes in front of the mode text only when the red-eye text is already
				// there, so a single line never starts with a blank line.
				if ((flashValue & 0x18) == 0x8) {
					value += (value.length() > 0 ? "\n" + getString(R.string.item_info_flash_force_luminescence) : getString(R.string.item_info_flash_force_luminescence));
				} else if ((flashValue & 0x18) == 0x10) {
					value += (value.length() > 0 ? "\n" + getString(R.string.item_info_flash_force_non_luminescence) : getString(R.string.item_info_flash_force_non_luminescence));
				} else if ((flashValue & 0x18) == 0x18) {
					value += (value.length() > 0 ? "\n" + getString(R.string.item_info_flash_flash_auto_luminescence) : getString(R.string.item_info_flash_flash_auto_luminescence));
				}

				h = new HashMap(3);
				h.put("TITLE", getString(R.string.item_info_flash));
				h.put("DETAIL", value);
				// Stored as a string because every value in the row map is a string. It lets the
				// row show both lines.
				h.put("MAX_LINE", String.valueOf(2));
			}
		}

		return h;
	}

	private HashMap whiteBalanceKeyEntry(Item item) {
		HashMap h = null;

		String value = item.getWhiteBalanceKey();
		// Keys that are only whitespace are treated as absent. The trimmed key is looked up in a
		// pair of parallel resource arrays, and when no entry matches, the raw trimmed key is
		// shown.
		if (!TextUtils.isEmpty(value) && value.trim().length() > 0) {
			final String[] KEYS = getResources().getStringArray(R.array.item_info_wbm_keys);
			final String[] STRINGS = getResources().getStringArray(R.array.item_info_wbm_strings);

			String displayedValue = value.trim();
			// The loop assumes the string array is at least as long as the key array at any index
			// that matches.
			for (int i = 0; i < KEYS.length; i++) {
				if (KEYS[i].equals(displayedValue)) {
					displayedValue = STRINGS[i];
					break;
				}
			}

			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_white_balance));
			h.put("DETAIL", displayedValue);
		}

		return h;
	}

	private HashMap whiteBalanceIndexEntry(Item item) {
		HashMap h = null;

		String value = null;

		// Type 0 is shown as auto. Type 1 is shown through its index, and any other type gives no
		// row.
		if (item.getWhiteBalanceType() == 0) {
			value = getString(R.string.item_info_wb_string_auto);
		} else if (item.getWhiteBalanceType() == 1) {
			// Indexes 1 to 16 are 1-based entries in the resource array, so index 3 reads element
			// 2. Values outside that range fall back to the manual text.
			if (!(1 <= item.getWhiteBalanceIndex() && item.getWhiteBalanceIndex() <= 16)) {
				value = getString(R.string.item_info_wb_string_manual);
			} else {
				value = getResources().getStringArray(R.array.item_info_wb)[item.getWhiteBalanceIndex() - 1];
			}
		}

		if (value != null) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_white_balance));
			h.put("DETAIL", value);
		}

		return h;
	}

	private HashMap pictureControlEntry(Item item) {
		HashMap h = null;

		if (!TextUtils.isEmpty(item.getPictureControl())) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_picture_control));
			h.put("DETAIL", item.getPictureControl().trim());
		}

		return h;
	}

	private HashMap baseEntry(Item item) {
		HashMap h = null;

		if (!TextUtils.isEmpty(item.getPictureControlBase())) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_base));
			h.put("DETAIL", item.getPictureControlBase().trim());
		}

		return h;
	}

	private HashMap quickSettingEntry(Item item) {
		HashMap h = null;
		String value = null;

		// If either flag is "1", value stays null and the row is hidden. Modes "0" and "1" show a
		// level, mode "2" shows "-", and any other mode hides the row.
		if ("1".equals(item.getQuickSettingDisabledFlag()) || "1".equals(item.getQuickSettingUnsupportedFlag())) {
			value = null;
		} else if ("0".equals(item.getQuickSettingMode()) || "1".equals(item.getQuickSettingMode())) {
			// Starts at -1, so a level that is missing or not a number falls outside the accepted
			// range and prints "-".
			int editIndex = -1;
			try {
				editIndex = Integer.parseInt(item.getQuickSettingLevel());
			} catch (NumberFormatException e) {
				// Do nothing
			}

			// Levels 126 to 130 are centred on 128 and shown with a sign: 130 gives "+2", 128
			// gives "0" and 126 gives "-2".
			if (126 <= editIndex && editIndex <= 130) {
				editIndex -= 128;
				value = (editIndex > 0 ? "+" : "") + String.valueOf(editIndex);
			} else {
				value = "-";
			}
		} else if ("2".equals(item.getQuickSettingMode())) {
			value = "-";
		}

		if (value != null) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_quick_setting));
			h.put("DETAIL", value);
		}

		return h;
	}

	private HashMap poiEntry(Item item) {
		HashMap h = null;

		if (!TextUtils.isEmpty(item.getPoi())) {
			h = new HashMap(2);
			h.put("TITLE", getString(R.string.item_info_poi));
			h.put("DETAIL", item.getPoi());
		}

		return h;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Reads the title and detail from the tapped row's own text views instead of from the
		// adapter.
		String title = ((TextView) view.findViewById(R.id.title)).getText().toString();
		String detail = ((TextView) view.findViewById(R.id.detail)).getText().toString();

		Bundle args = new Bundle();
		args.putString("DIALOG_ARG_IMAGEINFO_TITLE", title);
		args.putString("DIALOG_ARG_IMAGEINFO_DETAIL", detail);

		// The texts travel in a Bundle, and onCreateDialog uses the same id 229 to build the
		// dialog from those arguments.
		DialogHelper.showDialog(229, args, this);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case 229:
			// Any other id returns null.
			dialog = DialogHelper.createDialog(id, this, args.getString("DIALOG_ARG_IMAGEINFO_TITLE"), args.getString("DIALOG_ARG_IMAGEINFO_DETAIL"));
			break;
		default:
			break;
		}

		return dialog;
	}

	public void onTitleClick(View view) {
		Intent intent = new Intent(this, EditItemTitleActivity.class);
		intent.putExtra("EXTRA_ITEM_ID", itemId);
		// Request code 1 tells onActivityResult to put the returned text into the title.
		startActivityForResult(intent, 1);
	}

	public void onTagClick(View view) {
		Intent intent = new Intent(this, EditItemTagActivity.class);
		intent.putExtra("EXTRA_ITEM_ID", itemId);
		// Request code 2 tells onActivityResult to put the returned text into the tag.
		startActivityForResult(intent, 2);
	}

	public void onCompleteButtonClick(View view) {
		onBackPressed();
	}

	/**
	 * Finishes this screen with the result that asks the caller to move to the item.
	 * 
	 * @param view
	 */
	public void onMoveClick(View view) {
		// The isFinishing check stops a second tap from setting the result and finishing again
		// while the screen is already closing.
		if (!this.isFinishing()) {
			// Result code 1 is the value the caller receives from this button.
			this.setResult(1);
			this.finish();
			// Passing zero for both animations closes the screen with no transition.
			this.overridePendingTransition(0, 0);
		}
	}

	/* Diminish duplicate launch-up issue */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Ignores the request while a launch is pending or the screen is finishing. The
		// onTitleClick and onTagClick launches go through this override.
		if (!launchPending && !isFinishing()) {
			launchPending = true;
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of any kind ends the pending launch. The header is updated only on RESULT_OK,
		// using the text returned under the request's extra key.
		launchPending = false;

		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				((TextView) findViewById(R.id.title_detail)).setText(data.getStringExtra("EXTRA_RETURN_EDIT_TITLE"));
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				((TextView) findViewById(R.id.tag_detail)).setText(data.getStringExtra("EXTRA_RETURN_EDIT_TAG"));
			}
		}
	}

}
