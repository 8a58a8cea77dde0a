/*
 * Lets the user review and adjust how content will be shared before sending: the whole album or
 * the selected items as a new album, image size, location data, download permission and password.
 * onCreate builds its state from the saved bundle or the launch intent, loads the size option list
 * and renders each row. Each row opens a settings activity, and the result is written back into
 * fields and the row is redrawn. Send checks account state and session, logs an analytics event
 * and starts StartShareAppActivity with a ShareSettings built from the fields. The busy and
 * launching flags keep only one child screen pending at a time.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import app.model.ShareSettings;
import com.velviro.gadget.mypt.model.ShareOptions;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.support.SessionManager;
import app.util2.DateUtil;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.StringUtils;
import com.velviro.gadget.mypt.util.ViewUtils;

public class ShareContentsCheckActivity extends Activity {
 
    /**
     * Request codes for child activities; onActivityResult dispatches on them.
     */
    private static final int ACTIVITY_REQUEST_CODE_ITEM_SETTING = 1;
    private static final int ACTIVITY_REQUEST_CODE_SIZE_SETTING = 2;
    private static final int ACTIVITY_REQUEST_CODE_PASSWORD_SETTING = 3;
    private static final int ACTIVITY_REQUEST_CODE_SHARE = 4;
 
    /**
     * Dialog ids passed to DialogHelper and built in onCreateDialog; only the image information
     * dialog also needs a Bundle of arguments.
     */
    private static final int DIALOG_REQUEST_CODE_IMAGE_INFOMATION = 229;
    private static final int DIALOG_REQUEST_CODE_IMAGESIZE_HELP = 235;
    private static final int DIALOG_REQUEST_CODE_ORIGINAL_IMAGE_HELP = 236;
    private static final int DIALOG_REQUEST_CODE_PASSWORD_HELP = 237;
    private static final int DIALOG_REQUEST_CODE_DOWN_HELP = 234;
    private static final int DIALOG_REQUEST_CODE_LOCATION_HELP = 240;
    private static final int DIALOG_REQUEST_ACCOUNT_INFO_CHANGED = 304;
    private static final int DIALOG_REQUEST_ACCOUNT_INFO_OF_OTHERS_CHANGED = 321;
    
    /**
     * Row 0 means share the existing album and row 1 means share the selected items. This choice
     * decides which size list is loaded and which share path Send takes. disabledRow names the row
     * the item setting screen must not offer, and -1 means none.
     */
    private int selectedRow = -1;
    private int disabledRow = -1;
    private boolean isLocation = true;
    private boolean allowDownload = true;
    /**
     * Index into sizeValues; -1 means nothing is chosen yet, and updateSizeView then resolves it
     * to the default size.
     */
    private int sizePosition = -1;
    /**
     * An empty password means sharing without one.
     */
    private String password = "";
    /**
     * Default album name for the items path, built from today's date in loadState; it is used
     * whenever newAlbumName is empty.
     */
    private String date = "";
    private String newAlbumName = "";
    private ItemGroup album;
    private String[] itemIds;    	 
   	/**
   	 * Set when a settings screen opens and cleared by that screen's result handler; while set,
   	 * back and the other settings rows do nothing.
   	 */
   	private boolean busy = false;
   	/**
   	 * Guard used by the startActivityForResult override; cleared in onActivityResult and onResume.
   	 */
   	private boolean launching;
   	private boolean isPremium = false;
   	
   	/**
   	 * String resource ids of the size labels for the current row, so each value can be compared
   	 * with R.string ids and passed to getString.
   	 */
   	private int[] sizeValues = null;
   	private SizeOptionList sizeOptions;
   	
   	private CheckBox locationCheck;
   	private CheckBox downloadCheck;
 
    /**
     * Copies the caller's address, subject and body extras and the current choices into shareInfo.
     * The image size token comes from the label currently shown in text3, so updateSizeView must
     * have set that label first. For example, a label equal to the jpeg medium or medium string
     * gives "screen". Any label not matched, including original data and raw tiff, gives
     * "original".
     */
    private ShareSettings fillShareInfo(final ShareSettings shareInfo){
    	    	
    	shareInfo.setAddress(getIntent().getStringExtra("EXTRA_ADDRESS_KEY"));
    	shareInfo.setSubject(getIntent().getStringExtra("EXTRA_SUBJECT_KEY"));
    	shareInfo.setBody(getIntent().getStringExtra("EXTRA_BODY_KEY"));
    	// A checked location box means keep the location, so the remove flag is its inverse; this
    	// reads the checkbox, not the isLocation field.
    	shareInfo.setRemoveLocation(!locationCheck.isChecked());
    	final String title = ((TextView)findViewById(R.id.text3)).getText().toString();    	
    	if (title.equals(getString(R.string.share_setting_image_size_jpeg_original_data)))
    		shareInfo.setImageSize("originaljpeg");
    	else if (title.equals(getString(R.string.share_setting_image_size_jpeg_large)) || title.equals(getString(R.string.share_setting_image_size_large)))
    		shareInfo.setImageSize("print");
    	else if (title.equals(getString(R.string.share_setting_image_size_jpeg_medium)) || title.equals(getString(R.string.share_setting_image_size_medium)))
    		shareInfo.setImageSize("screen");    	
    	else
    		shareInfo.setImageSize("original");
    	
    	shareInfo.setAllowDownload(allowDownload);
    	shareInfo.setPassword(password);
    	shareInfo.setShareAppPackageName(getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
    	
    	return shareInfo;
    }

    /**
     * Picks one of eight event numbers from three inputs: in-app or external target package,
     * allowDownload, and whether a password is set. For example, an external share with download
     * allowed and a password gives 9. A package that matches neither test logs nothing.
     */
    private void logShareEvent() {
        if (StringUtils.isInAppShare(getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"))) {
            if (allowDownload) {
                if (TextUtils.isEmpty(password)) {
                    Analytics.trackEvent(4);
                } else {
                    Analytics.trackEvent(8);
                }
            } else {
                if (TextUtils.isEmpty(password)) {
                    Analytics.trackEvent(2);
                } else {
                    Analytics.trackEvent(6);
                }
            }
        } else if (StringUtils.isExternalAppShare(getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"))) {
            if (allowDownload) {
                if (TextUtils.isEmpty(password)) {
                    Analytics.trackEvent(5);
                } else {
                    Analytics.trackEvent(9);
                }
            } else {
                if (TextUtils.isEmpty(password)) {
                    Analytics.trackEvent(3);
                } else {
                    Analytics.trackEvent(7);
                }
            }
        }
    }
    
    /**
     * On OK, applies the row and album name returned by the item setting screen. It then reloads
     * the size list, because album and item lists differ, and carries the chosen size over by its
     * value rather than its index. For example, a size at index 2 of the album list that is found
     * at index 1 of the item list gives sizePosition 1.
     */
    private void handleItemResult(int resultCode, Intent data) {
    	// Cleared on any result, including cancel, so the rows respond again.
    	busy = false;
		if (resultCode == Activity.RESULT_OK) {
			
    		int row;
    		String name;
    		{
    			Bundle bundle = data.getExtras();
    			row = bundle.getInt("EXTRA_POSITION");
    			name = bundle.getString("EXTRA_NEW_ALBUM_NAME");
    		}
    		
    		setSelectionText(row, name);
    		
    		// Read before loadSizeOptions replaces sizeValues; afterwards the old index would
    		// point into the new list.
    		final int value = sizeValues[sizePosition];
    		loadSizeOptions();
    		{
    			// Stays -1 if the old size is missing from the new list, or if it needs premium
    			// and the user lacks it; updateSizeView then picks the default.
    			sizePosition = -1;
    			for (int i=0; i<sizeValues.length; i++) {
    				if (value == sizeValues[i]) {
    					// selectedRow was just set by setSelectionText, so these gold flags belong
    					// to the list loadSizeOptions has just loaded.
    					if (selectedRow == 1)
    						sizePosition = (!sizeOptions.getItemSizeNeedsGold()[i] || isPremium)? i : -1;
    					else
    						sizePosition = (!sizeOptions.getAlbumSizeNeedsGold()[i] || isPremium)? i : -1;
    					
    					break;
    				}
    			}
    		}
    		
    		updateSizeView();
    		// Whether location is forced or available depends on the row, so the checkbox is
    		// re-evaluated after the change.
    		updateLocationCheck();
		}
    }

    private void handlePasswordResult(int resultCode, Intent data) {
    	busy = false;
    	if (resultCode == Activity.RESULT_OK) {
    		// Stored as returned; an empty value turns the password off in updatePasswordView.
    		password = data.getExtras().getString("EXTRA_SHAREPASSWORD");
    		updatePasswordView();
    	}
    }

    private void handleSizeResult(int resultCode, Intent data) {
    	busy = false;
    	if (resultCode == Activity.RESULT_OK) {
    		// The index refers to the list sent by openSizeSetting, which is the current
    		// sizeValues as long as the row has not changed since.
    		sizePosition = data.getExtras().getInt("EXTRA_SELECTED_INDEX");
    		updateSizeView();
    	}
    }
    
   
    /**
     * 直接アルバムをシェアする
     */
    private void startShareAlbum(){
    	// Album path: the existing album's id and name identify what is shared.
    	final ShareSettings shareInfo = new ShareSettings();
    	shareInfo.setAlbumId(album.getId());
    	shareInfo.setAlbumName(album.getName());
    	fillShareInfo(shareInfo);
    	
		final Intent intent = new Intent(this, StartShareAppActivity.class);
        // 0 marks the album path, matching selectedRow 0; the item path below sends 1.
        intent.putExtra("EXTRA_SHARE_DATA", 0);
        intent.putExtra("EXTRA_SHARE_INFO", shareInfo);
        intent.putExtra("EXTRA_ITEM_ID_LIST", itemIds);
        intent.putExtra("EXTRA_INPUTED_COMMENT", getIntent().getStringExtra("EXTRA_INPUTED_COMMENT"));
        intent.putExtra("EXTRA_LOCATION", isLocation);
        intent.putExtra("EXTRA_ALLOW_DOWNLOAD", allowDownload);
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
        intent.putExtra("EXTRA_SHARE_APP_NAME", getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
        
        // The outcome returns under ACTIVITY_REQUEST_CODE_SHARE and is handled in
        // onActivityResult.
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SHARE);
    }
    
    /**
     * アイテムをシェアするアルバムに追加してからシェアする
     */
    private void startShareItems(){
    	    	
    	// Item path: no album id is set; the album name is the user's new name, or the date-based
    	// default when none was given.
    	final ShareSettings shareInfo = new ShareSettings();
    	shareInfo.setItemIds(itemIds);
    	shareInfo.setAlbumName(TextUtils.isEmpty(newAlbumName)? date : newAlbumName);
    	fillShareInfo(shareInfo);
    	
		final Intent intent = new Intent(this, StartShareAppActivity.class);
        intent.putExtra("EXTRA_SHARE_DATA", 1);
        intent.putExtra("EXTRA_SHARE_INFO", shareInfo);
        intent.putExtra("EXTRA_ITEM_ID_LIST", itemIds);
        intent.putExtra("EXTRA_INPUTED_COMMENT", getIntent().getStringExtra("EXTRA_INPUTED_COMMENT"));
        intent.putExtra("EXTRA_LOCATION", isLocation);
        intent.putExtra("EXTRA_ALLOW_DOWNLOAD", allowDownload);
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
        intent.putExtra("EXTRA_SHARE_APP_NAME", getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
        
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SHARE);
    }

    /**
     * Rebuilds the option list from itemIds and keeps the album list for row 0 and the item list
     * for any other row. It must run after selectedRow is set and before updateSizeView or
     * updateLocationCheck, which read both fields.
     */
    private void loadSizeOptions() {
    	sizeOptions = new SizeOptionList(this, itemIds);
    	
		if (selectedRow == 0)
			sizeValues = sizeOptions.getAlbumSizeTexts();
		else
			sizeValues = sizeOptions.getItemSizeTexts();
    }
    
    /**
     * Fills the fields in layers. Intent and repository defaults come first, then a saved bundle
     * overrides them on recreation. Without a bundle, the extras that onBackPressed returns to the
     * caller override them instead. disabledRow is always recomputed from the intent and never
     * restored.
     */
    private void loadState(final Bundle bundle) {
    	
    	// Premium membership unlocks the gold-only sizes and the download switch.
    	isPremium = ItemRepository.getMembership().isGold();
    	
    	// Computed each time the screen is created, but replaced by the saved value on restore so
    	// the default name stays fixed within a session.
    	date = getString(R.string.album_for_share, DateUtil.formatDateLocalized(System.currentTimeMillis(), false));
    	
    	album = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
    	itemIds = getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST");

    	// Rows offered: after an upload, items only; with items given, items, plus the album row
    	// if the album can be shared as an album; with no items, the album only.
    	if (getIntent().getBooleanExtra("EXTRA_HAS_UPLOADED", false)) {
    		selectedRow = 1;
    		disabledRow = 0;
    	} else if (itemIds != null) {
    		selectedRow = 1;
    		if (album.isShareableAsAlbum())
    			disabledRow = -1;
    		else
    			disabledRow = 0;
    	} else {
    		selectedRow = 0;
    		disabledRow = 1;
    	}
    	
    	final ShareOptions shareOptions = ItemRepository.getShareOptions();
    	
    	// Repository preferences give the starting location and download choices.
    	isLocation = shareOptions.isLocationEnabled();
		allowDownload = shareOptions.isAllowDownload();
    	
    	if (bundle != null) {

        	// A saved bundle takes precedence over intent extras.
        	selectedRow = bundle.getInt("STATE_KEY_SHARE_DATA_SELECTED_ROW");
        	isLocation = bundle.getBoolean("STATE_KEY_IS_LOCATION");
        	allowDownload = bundle.getBoolean("STATE_KEY_IS_ALLOW_DOWN");
        	sizePosition = bundle.getInt("STATE_KEY_SHARE_SIZE_SELECTPOSITION");
        	
        	password = bundle.getString("STATE_KEY_SHARE_PASSWORD");
        	date = bundle.getString("STATE_KEY_DATE");
        	newAlbumName = bundle.getString("STATE_KEY_NEW_ALBUM_NAME");   

    	} else if (getIntent().hasExtra("EXTRA_SHARE_DATA_SELECTED_ROW")) {
    		
        	// These keys mirror those written by onBackPressed, so choices survive leaving and
        	// reopening. Missing individual extras fall back to false or 0 here, not to repository
        	// preferences.
        	selectedRow = getIntent().getIntExtra("EXTRA_SHARE_DATA_SELECTED_ROW", -1);
        	isLocation = getIntent().getBooleanExtra("EXTRA_IS_LOCATION", false);
        	allowDownload = getIntent().getBooleanExtra("EXTRA_IS_ALLOW_DOWN", false);
        	sizePosition = getIntent().getIntExtra("EXTRA_SHARE_SIZE_SELECTPOSITION", 0);
        	
        	password = getIntent().getStringExtra("EXTRA_SHARE_PASSWORD");
        	date = getIntent().getStringExtra("EXTRA_DATE");
        	newAlbumName = getIntent().getStringExtra("EXTRA_NEW_ALBUM_NAME");
        	
    	}
    }

    private void openItemSetting() {    	
    	if (!busy) {
    		busy = true;
    		
    		final Intent intent = new Intent(this, ShareItemSettingActivity.class);
            intent.putExtra("EXTRA_DISABLED_ROW", disabledRow);
            intent.putExtra("EXTRA_SELECTED_ROW", selectedRow);
            intent.putExtra("EXTRA_SELECTED_ITEM_COUNT", (itemIds != null)? itemIds.length : 0);
            // The album count is sent as 0 when the album row is disabled.
            intent.putExtra("EXTRA_SELECTED_ALBUM_ITEM_COUNT", (disabledRow != 0)? album.getItemCount() : 0);
            intent.putExtra("EXTRA_SELECTED_ALBUM_NAME", album.getName());
            intent.putExtra("EXTRA_NEW_ALBUM_NAME", newAlbumName);

            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ITEM_SETTING);
    	}
    }
    
    private void openPasswordSetting() {
    	if (!busy) {
    		busy = true;
    		
    		final Intent intent = new Intent(this, SharePasswordSettingActivity.class);
            intent.putExtra("EXTRA_SHAREPASSWORD", password);
            intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PASSWORD_SETTING);
    	}
    }

    private void openSizeSetting() {
    	if (!busy) {
    		busy = true;
    		
    		final Intent intent = new Intent(this, ShareSizeSettingActivity.class);
            // Texts, images and gold flags are parallel arrays for the current row, and the
            // returned index refers to them.
            intent.putExtra("EXTRA_TEXTS", (selectedRow == 0)? sizeOptions.getAlbumSizeTexts() : sizeOptions.getItemSizeTexts());
            intent.putExtra("EXTRA_IMAGES", (selectedRow == 0)? sizeOptions.getAlbumSizeImages() : sizeOptions.getItemSizeImages());
            intent.putExtra("EXTRA_NEEDS_GOLDS", (selectedRow == 0)? sizeOptions.getAlbumSizeNeedsGold() : sizeOptions.getItemSizeNeedsGold());   
            intent.putExtra("EXTRA_SELECTED_INDEX", sizePosition);
            intent.putExtra("EXTRA_CONTAINS_NO_THUMB_RAW_TIFF", sizeOptions.containsNoThumbRawTiff());
            // The album row always reports that raw or tiff files may be present.
            intent.putExtra("EXTRA_MAY_CONTAINS_RAW_TIFF", (selectedRow == 0)? true : sizeOptions.mayContainRawTiff());
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SIZE_SETTING);
    	}
    }

    /**
     * Sets selectedRow and newAlbumName from the position and redraws the data row. Position 1
     * shows the quoted custom name, or the unquoted date default, with the item count. Any other
     * position shows the album name with its item count. For example, position 1 with an empty
     * name resets newAlbumName to "" and shows the date with the count.
     */
    private void setSelectionText(final int position, final String albumName) {
    	final TextView text2 = (TextView)findViewById(R.id.text2);
        final ImageView image2 = (ImageView)findViewById(R.id.image2);
        final ImageView attention2 = (ImageView)findViewById(R.id.attention2);
        
    	if (position == 1) {
    		selectedRow = 1;
    		if (!TextUtils.isEmpty(albumName)) {
    			newAlbumName = albumName;
    			text2.setText(getString(R.string.format_quoted_string_and_parenthesized_integer, newAlbumName, itemIds.length));
    		} else {
    			newAlbumName = "";
    			text2.setText(getString(R.string.format_string_and_parenthesized_integer, date, itemIds.length));
    		}
			image2.setImageResource(R.drawable.icon_share_items);
			attention2.setVisibility(View.VISIBLE);
    	} else {
    		selectedRow = 0;

			text2.setText(getString(R.string.format_quoted_string_and_parenthesized_integer, album.getName(), album.getItemCount()));
			image2.setImageResource(R.drawable.icon_share_album);
			attention2.setVisibility(View.GONE);
    	}
    }
    
    private void setupViews() {
    	
        // In-app shares show a back button and others a cancel button, matching the animations
        // chosen in finish.
        if (StringUtils.isInAppShare(getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"))) {
        	findViewById(R.id.top_back_stub).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.top_cancel_stub).setVisibility(View.VISIBLE);
        } 
        
        setSelectionText(selectedRow, newAlbumName);
        
        // Runs before locationCheck is assigned; it does not touch the checkbox.
        updateSizeView();
        
        // Assigned before updateLocationCheck, which dereferences it.
        locationCheck = ((CheckBox)findViewById(R.id.check4));
        updateLocationCheck();
    
        downloadCheck = ((CheckBox)findViewById(R.id.check5));
        ImageView gold5 = (ImageView)findViewById(R.id.gold5);
        downloadCheck.setChecked(allowDownload);
        // Without premium, download is shown as locked on with a gold badge, and a tap on the row
        // shows a help dialog instead.
        if (!isPremium) {
        	downloadCheck.setChecked(true);
        	downloadCheck.setEnabled(false);
        	downloadCheck.setClickable(false);
        	findViewById(R.id.text5).setEnabled(false);
        	gold5.setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.text5).setEnabled(true);
        	gold5.setVisibility(View.INVISIBLE);
        }
        
        updatePasswordView();
        
    }

    /**
     * Three states: location forced gives checked, locked and an attention icon. Location info
     * present, or the album row, gives the isLocation value and an editable box. Otherwise the box
     * is unchecked and locked. isLocation itself is not changed here.
     */
    private void updateLocationCheck() {
    	final ImageView attention4 = (ImageView)findViewById(R.id.attention4);

		if (sizeOptions.isLocationForced()) {
			attention4.setVisibility(View.VISIBLE);
			
			locationCheck.setChecked(true);
			locationCheck.setEnabled(false);
		} else if (sizeOptions.hasLocationInfo() || selectedRow == 0) {
			attention4.setVisibility(View.GONE);
			
			locationCheck.setChecked(isLocation);
			locationCheck.setEnabled(true);
		} else {
			attention4.setVisibility(View.GONE);
			
			locationCheck.setChecked(false);
			locationCheck.setEnabled(false);
		}
    }

    /**
     * The attention icon appears only when no password is set.
     */
    private void updatePasswordView() {
    	final TextView text6 = (TextView)findViewById(R.id.text6);
        final ImageView attention6 = (ImageView)findViewById(R.id.attention6);
        
        if (TextUtils.isEmpty(password)) {
			text6.setText(R.string.share_setting_password_off);
			attention6.setVisibility(View.VISIBLE);
		} else { 
			text6.setText(R.string.share_setting_password_on); 
			attention6.setVisibility(View.GONE);
		}		          
    }

    /**
     * When sizePosition is -1, it looks up the default size id in sizeValues and stores its index.
     * For example, a default found at index 0 gives 0. If the default is absent, the index stays
     * -1 while size still holds the default id. The icon is chosen by tier: original or raw gives
     * the original icon, jpeg original the large icon, jpeg large or large the medium icon, and
     * anything else the small icon.
     */
    private void updateSizeView() {
    	
    	int size = 0;
    	
		if (sizePosition == -1) { 
			if (selectedRow == 1) {
				size = sizeOptions.getDefaultItemSize(isPremium);
			} else {
				size = sizeOptions.getDefaultAlbumSize(isPremium);
			}

			for (int i=0; i<sizeValues.length; i++) {
				if (size == sizeValues[i]) {
					sizePosition = i;
					break;
				}
			}
		} else {
			size = sizeValues[sizePosition];
		}

		final ImageView image3 = (ImageView)findViewById(R.id.image3);
		// These label comparisons work because sizeValues holds string resource ids.
		if (size == R.string.share_setting_image_size_original_data || size == R.string.share_setting_image_size_raw_tiff) {
			image3.setImageResource(R.drawable.icon_share_size_original);
		} else if (size == R.string.share_setting_image_size_jpeg_original_data) {
			image3.setImageResource(R.drawable.icon_share_size_large);
		} else if (size == R.string.share_setting_image_size_jpeg_large || size == R.string.share_setting_image_size_large) {
			image3.setImageResource(R.drawable.icon_share_size_medium);
		} else {
			image3.setImageResource(R.drawable.icon_share_size_small);
		}
		
		((ImageView)findViewById(R.id.attention3)).setVisibility(
				sizeOptions.containsNoThumbRawTiff() || (sizeOptions.mayContainRawTiff() && size != R.string.share_setting_image_size_original_data && size != R.string.share_setting_image_size_raw_tiff) || (selectedRow == 0 && size != R.string.share_setting_image_size_original_data && size != R.string.share_setting_image_size_raw_tiff) ?
						View.VISIBLE : View.GONE);
		
		// With a single option there is nothing to choose, so the arrow is hidden and the row is
		// disabled.
		if (sizeValues.length == 1) {
			((ImageView)findViewById(R.id.arrow3)).setVisibility(View.INVISIBLE);
			findViewById(R.id.layout3).setEnabled(false);
		} else {
			((ImageView)findViewById(R.id.arrow3)).setVisibility(View.VISIBLE);
			findViewById(R.id.layout3).setEnabled(true);
		}

    	((TextView)findViewById(R.id.text3)).setText(getString(size));
    }

    /**
     * Plays the close animation after super.finish: vertical for shares that are not in-app,
     * horizontal for in-app shares.
     */
    @Override
    public void finish(){
    	super.finish();

    	if (!StringUtils.isInAppShare(getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"))) {
    		overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
    	} else {
    		overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    	}
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Clears the launch guard so the next child screen can open.
    	launching = false;
        switch (requestCode) {
           case ACTIVITY_REQUEST_CODE_ITEM_SETTING:
        	   handleItemResult(resultCode, data);
        	   break;
           case ACTIVITY_REQUEST_CODE_PASSWORD_SETTING:
        	   handlePasswordResult(resultCode, data);
        	   break;
           case ACTIVITY_REQUEST_CODE_SIZE_SETTING:
        	   handleSizeResult(resultCode, data); 
        	   break;
           case ACTIVITY_REQUEST_CODE_SHARE:
        	   // Finishes with the share result on success. On cancel it also finishes, unless the
        	   // caller passed EXTRA_FINISH_WHEN_CANCELED as false, in which case the user stays
        	   // to adjust.
        	   if (resultCode == Activity.RESULT_OK || getIntent().getBooleanExtra("EXTRA_FINISH_WHEN_CANCELED", true)) {
	           	   setResult(resultCode);
	           	   finish();
        	   }
       		   break;
           default:
        	   break;
        }
    }

    public void onBackButtonClick(final View v) {
        // Ignored while a settings screen is pending.
        if (!isFinishing() && !busy) {
        	onBackPressed();
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Returns the current choices under RESULT_CANCELED using the extra keys loadState reads,
    	// so the caller can reopen this screen with the same settings.
    	if (!busy) {
	    	final Intent intent = new Intent();
	    	intent.putExtra("EXTRA_SHARE_DATA_SELECTED_ROW", selectedRow);
	    	intent.putExtra("EXTRA_DATE", date);
	    	intent.putExtra("EXTRA_NEW_ALBUM_NAME", newAlbumName);
	    	intent.putExtra("EXTRA_IS_LOCATION", isLocation);
	    	intent.putExtra("EXTRA_IS_ALLOW_DOWN", allowDownload);
	    	intent.putExtra("EXTRA_SHARE_SIZE_SELECTPOSITION", sizePosition);
	    	intent.putExtra("EXTRA_SHARE_PASSWORD", password);
	        setResult(RESULT_CANCELED, intent);
        	super.onBackPressed();
    	}
    }

    public void onCancelButtonClick(final View v) {
        // Cancel behaves exactly like back.
        onBackButtonClick(v);
    }
 
    @Override
    public void onCreate(final Bundle savedInstanceState) {
 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_contents_check);
        // Order matters: loadState sets selectedRow, loadSizeOptions needs it, and setupViews
        // needs sizeOptions and sizeValues.
        loadState(savedInstanceState);
        loadSizeOptions();
        setupViews();
        
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
    	Dialog dialog = null;
    	switch (id) {
    		case DIALOG_REQUEST_CODE_IMAGESIZE_HELP:
    		case DIALOG_REQUEST_CODE_ORIGINAL_IMAGE_HELP:
    		case DIALOG_REQUEST_CODE_PASSWORD_HELP:
    		case DIALOG_REQUEST_CODE_DOWN_HELP:
    		case DIALOG_REQUEST_CODE_LOCATION_HELP:
    		case DIALOG_REQUEST_ACCOUNT_INFO_OF_OTHERS_CHANGED:
    		case DIALOG_REQUEST_ACCOUNT_INFO_CHANGED:
    			dialog = DialogHelper.createDialog(id, this);
    			break;
    		// Needs the title and detail Bundle supplied by onDataAttentionClick; unknown ids
    		// return null.
    		case DIALOG_REQUEST_CODE_IMAGE_INFOMATION:
    			dialog = DialogHelper.createDialog(id, this, args.getString("DIALOG_ARG_IMAGEINFO_TITLE"), args.getString("DIALOG_ARG_IMAGEINFO_DETAIL"));
    			break;
			default:
				break;
    	}
    	
    	return dialog;
    }

    public void onDataAttentionClick(final View v) {
    	if (!isFinishing()) {
    		final String detail = getString(R.string.message_share_items_description, itemIds.length);
    		final Bundle bundle = new Bundle(2);
    		// An empty title leaves only the detail text, which includes the item count.
    		bundle.putString("DIALOG_ARG_IMAGEINFO_TITLE", "");
    		bundle.putString("DIALOG_ARG_IMAGEINFO_DETAIL", detail);
    		DialogHelper.showDialog(DIALOG_REQUEST_CODE_IMAGE_INFOMATION, bundle, ShareContentsCheckActivity.this);
    	}
    }

    public void onDataClick(final View v) {
		if (!isFinishing()) {
			openItemSetting();
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the view tree from the root after the base teardown.
    	ViewUtils.releaseViews(findViewById(R.id.root));
    }

    public void onDownloadCheckClick(final View v) {
    	if (!isFinishing()) {
    		// The field changes only on user clicks, so it follows the box only while the box is
    		// enabled.
    		allowDownload = downloadCheck.isChecked();
    	}
    }

    public void onDownloadClick(final View v) {
    	if (!isFinishing()) {
    		// Only non-premium users get a response: the download help dialog.
    		if (!isPremium) {
    			DialogHelper.showDialog(DIALOG_REQUEST_CODE_DOWN_HELP, this);
    		}
    	}
    }

    public void onLocationAttentionClick(final View v) {
    	if (!isFinishing()) {
    		DialogHelper.showDialog(DIALOG_REQUEST_CODE_LOCATION_HELP, this);
    	}
    }

    public void onLocationCheckClick(final View v) {
    	if (!isFinishing()) {
    		// Stored for the share intent; fillShareInfo reads the checkbox itself.
    		isLocation = locationCheck.isChecked();
    	}
    }
    
    public void onPasswordAttentionClick(View v) {
    	if (!isFinishing()) {
    		DialogHelper.showDialog(DIALOG_REQUEST_CODE_PASSWORD_HELP, this);
    	}
    }
    
    public void onPasswordClick(final View v) {
		if (!isFinishing()) {
			openPasswordSetting();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Also cleared here so launches work again after returning to this screen.
    	launching = false;
        // Maintenance is checked before session validity, so only one dialog shows.
        if(ItemRepository.getAccountState().isUnderMaintenance()){
            DialogHelper.showDialog(DIALOG_REQUEST_ACCOUNT_INFO_OF_OTHERS_CHANGED, this);
        }else if(!SessionManager.isSessionValid()){
            DialogHelper.showDialog(DIALOG_REQUEST_ACCOUNT_INFO_CHANGED, this);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    	// Saves the same fields that loadState restores; album, itemIds and disabledRow are
    	// rebuilt from the intent instead.
    	super.onSaveInstanceState(outState);
		outState.putInt("STATE_KEY_SHARE_DATA_SELECTED_ROW", selectedRow);
		outState.putString("STATE_KEY_DATE", date);
		outState.putString("STATE_KEY_NEW_ALBUM_NAME", newAlbumName);
		outState.putBoolean("STATE_KEY_IS_LOCATION", isLocation);
		outState.putBoolean("STATE_KEY_IS_ALLOW_DOWN", allowDownload);
		outState.putInt("STATE_KEY_SHARE_SIZE_SELECTPOSITION", sizePosition);
		outState.putString("STATE_KEY_SHARE_PASSWORD", password);
    }

    public void onSendButtonClick(final View v) {
        if (!isFinishing()) {
            // Repeats the onResume account checks at send time; only when both pass is the event
            // logged and the share started.
            if(ItemRepository.getAccountState().isUnderMaintenance()){
                DialogHelper.showDialog(DIALOG_REQUEST_ACCOUNT_INFO_OF_OTHERS_CHANGED, this);
            }else if(!SessionManager.isSessionValid()){
                DialogHelper.showDialog(DIALOG_REQUEST_ACCOUNT_INFO_CHANGED, this);
            }else{
                logShareEvent();

                // Row 0 takes the album path; any other value takes the items path.
                if (selectedRow == 0)
                    startShareAlbum();
                else
                    startShareItems();
            }
        }
    }

    public void onSizeAttentionClick(final View v) {
    	if (!isFinishing()) {
    		// The help choice repeats the attention icon condition, apart from the case of raw or
    		// tiff files without thumbnails.
    		final int size = sizeValues[sizePosition];
    		if ((sizeOptions.mayContainRawTiff() && size != R.string.share_setting_image_size_original_data && size != R.string.share_setting_image_size_raw_tiff) || (selectedRow == 0 && size != R.string.share_setting_image_size_original_data && size != R.string.share_setting_image_size_raw_tiff)) {
    			DialogHelper.showDialog(DIALOG_REQUEST_CODE_IMAGESIZE_HELP, this);
    		} else {
    			DialogHelper.showDialog(DIALOG_REQUEST_CODE_ORIGINAL_IMAGE_HELP, this);
    		}
    	}
    }
    
    public void onSizeClick(final View v) {
    	if (!isFinishing()) {
			openSizeSetting();
    	}
    }
    
    /**
     * Guards every launch from this activity, including the share. A second call while one is
     * pending, or while finishing, is silently dropped.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode){
    	if (!launching && !isFinishing()) {
    		launching = true;
        	super.startActivityForResult(intent, requestCode);
    	}
    }
    
}
