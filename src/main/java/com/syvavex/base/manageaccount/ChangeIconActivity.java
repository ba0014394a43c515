/*
 * Lets the user pick an avatar, either one custom picture slot or a stock face, and then save the
 * choice. currentIcon holds the chosen slot, with 0 or -1 meaning the custom picture; it starts
 * from the avatar_id extra, is changed by taps on the image views and by a gallery pick, and
 * decides on submit whether the custom bitmap is uploaded or a change_face request is sent.
 * customIconBitmap is shared by initControls, the gallery result and the upload task, which clears
 * it after a successful upload.
 */
package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.sebbia.utils.MessageBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class ChangeIconActivity extends BaseActivity {

	/**
	 * Number of slots in icons: slot 0 is the custom picture, slots 1 to 29 are stock faces.
	 */
	private static final int		avatarCount = 30;
	/**
	 * Side in pixels of the square that a picked gallery image is scaled to before upload.
	 */
	private static final int		iconWidth = 31;
	ImageView						customIcon;
	
	private ImageView[]				icons = new ImageView[avatarCount];
	
	private Bitmap					customIconBitmap = null;
	
    /**
     * Request code that ties the gallery pick to onActivityResult.
     */
    private final int				IMAGE_UPLOAD = 1;
    
    /**
     * 0 or -1 selects the custom picture; 1 to 29 select a stock face.
     */
    private int						currentIcon = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_icon_layout);        
        // Must be set before initControls, which uses it to decide which slot gets the border;
        // getExtras is dereferenced without a check.
        currentIcon = getIntent().getExtras().getInt("avatar_id");
		// Avatar.initAvatars runs first because initControls calls Avatar.downloadImage and
		// Avatar.setAvatar.
		Avatar.initAvatars(this);
		initControls();
    }
    
    private void initControls()
    {
    	customIcon = (ImageView) findViewById(R.id.customIcon);
    	icons[0] = customIcon;
    	icons[1] = (ImageView) findViewById(R.id.imageView1);
    	icons[2] = (ImageView) findViewById(R.id.imageView2);
    	icons[3] = (ImageView) findViewById(R.id.imageView3);
    	icons[4] = (ImageView) findViewById(R.id.imageView4);
    	icons[5] = (ImageView) findViewById(R.id.imageView5);
    	icons[6] = (ImageView) findViewById(R.id.imageView6);
    	icons[7] = (ImageView) findViewById(R.id.imageView7);
    	icons[8] = (ImageView) findViewById(R.id.imageView8);
    	icons[9] = (ImageView) findViewById(R.id.imageView9);
    	icons[10] = (ImageView) findViewById(R.id.imageView10);
    	icons[11] = (ImageView) findViewById(R.id.imageView11);
    	icons[12] = (ImageView) findViewById(R.id.imageView12);
    	icons[13] = (ImageView) findViewById(R.id.imageView13);
    	icons[14] = (ImageView) findViewById(R.id.imageView14);
    	icons[15] = (ImageView) findViewById(R.id.imageView15);
    	icons[16] = (ImageView) findViewById(R.id.imageView16);
    	icons[17] = (ImageView) findViewById(R.id.imageView17);
    	icons[18] = (ImageView) findViewById(R.id.imageView18);
    	icons[19] = (ImageView) findViewById(R.id.imageView19);
    	icons[20] = (ImageView) findViewById(R.id.imageView20);
    	icons[21] = (ImageView) findViewById(R.id.imageView21);
    	icons[22] = (ImageView) findViewById(R.id.imageView22);
    	icons[23] = (ImageView) findViewById(R.id.imageView23);
    	icons[24] = (ImageView) findViewById(R.id.imageView24);
    	icons[25] = (ImageView) findViewById(R.id.imageView25);
    	icons[26] = (ImageView) findViewById(R.id.imageView26);
    	icons[27] = (ImageView) findViewById(R.id.imageView27);
    	icons[28] = (ImageView) findViewById(R.id.imageView28);
    	icons[29] = (ImageView) findViewById(R.id.imageView29);
    	
    	// For the custom slot the current picture is downloaded only if no bitmap is held yet, and
    	// slot 0 gets the border here because a currentIcon of -1 never matches the loop's i ==
    	// currentIcon test.
    	if (currentIcon == -1 || currentIcon == 0)
    	{
    		if (customIconBitmap == null)
    			customIconBitmap = Avatar.downloadImage();
    		customIcon.setImageBitmap(customIconBitmap);
    		customIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
    	}
    	
    	// Slot 0 keeps its custom picture while slots 1 to 29 each get stock face i at medium
    	// size; every slot gets the same click listener.
    	for (int i=0; i<avatarCount; i++)
    	{
    		if (i>0)
    			Avatar.setAvatar(Player.AvatarSize.MEDIUM,
    					icons[i], i);
    		if (i == currentIcon)
    			icons[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
    		icons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the border from slots 1 to 29 and records the tapped slot; a tap on
					// the custom view sets -1, since the loop starts at 1. Example: tapping
					// imageView7 sets currentIcon to 7, then slot 0's border is cleared and the
					// tapped view gets the border.
					for (int i = 1; i<avatarCount; i++)
					{
						icons[i].setBackgroundDrawable(null);
						if (v == icons[i])
							currentIcon = i;
						if (v == customIcon)
							currentIcon = -1;
					}
					customIcon.setBackgroundDrawable(null);
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
				}      		
    		});
    	}
    }
    
    public void choosePictureClick(View v) {
		// Opens the gallery; the chosen image comes back to onActivityResult under IMAGE_UPLOAD.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, IMAGE_UPLOAD);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case IMAGE_UPLOAD:
			// A null intent ends this case with the selection and bitmap unchanged.
			if (imageReturnedIntent != null) {
				Uri contentURI = Uri.parse(imageReturnedIntent
						.getDataString());
				ContentResolver resolver = getContentResolver();
				try {
					InputStream input = resolver
							.openInputStream(contentURI);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// An inSampleSize of 8 decodes at one eighth of each side, e.g. a 4000x3000
					// photo becomes 500x375, before the final scale to 31x31.
					options.inSampleSize = (1 << 3);
					customIconBitmap = BitmapFactory.decodeStream(input,
							null, options);
					input.close();
					if (customIconBitmap != null) {
						// The decoded image is stretched to 31 by 31 without filtering, whatever
						// its aspect ratio.
						customIconBitmap = Bitmap.createScaledBitmap(
								customIconBitmap, iconWidth, iconWidth, false);
					} else {
						// A null decode is raised as FileNotFoundException, an IOException, so the
						// catch below shows it like a read failure.
						throw new FileNotFoundException(
								"File not found or has wrong extension!");
					}
					customIcon.setImageBitmap(customIconBitmap);
					customIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
					for (int i = 1; i<avatarCount; i++)
					{
						icons[i].setBackgroundDrawable(null);
					}
					// The picked picture selects the custom slot, so the next submit uploads it
					// instead of sending change_face.
					currentIcon = -1;
				} catch (IOException e) {
					MessageBox.show(ChangeIconActivity.this,
							R.string.error, e.getMessage());
				}
			}
			break;
		}

	}
    
    public void sumbitButtonClick(View v) {
        AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
        ProgressDialog		progressDialog;
        
        @Override
        protected Map<String, String> doInBackground(Void... arg0) {
			Map<String, String> params = new HashMap<String, String>();
			// The id sent is the slot, which shows the face with that id: slot 5 sends "5".
			params.put("id", Integer.toString(currentIcon));
			Map<String, String> map = null;
			try {
				map = ApiWrapper.api_request_ex("change_face", params);
			} catch (Exception e) {

			}
			return map;
        }

        @Override
        protected void onPreExecute() {
                progressDialog = ProgressDialog.show(
                		ChangeIconActivity.this, getResources().getString(R.string.loading),
                		getResources().getString(R.string.wait));
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                if (result != null) {
                        // Here code is compared as the string "0", so "00" would not count as
                        // success, unlike the parseInt check of the other account screens.
                        if (result.get("code").equals("0")) {
                                Intent intent = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
    							intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
    							ChangeIconActivity.this.setResult(RESULT_OK, intent);
    							ChangeIconActivity.this.finish();
                        } else {
                                MessageBox.show(ChangeIconActivity.this,
                                                R.string.error,
                                                result.get("descr"));
                        }
                } else {
                        MessageBox
                                        .show(ChangeIconActivity.this,
                                                        R.string.error,
                                                        R.string.try_again);
                }
        }
		};

		// Upload path for the custom picture. A failed upload (null) shows the try-again error and
		// keeps the picture; otherwise the bitmap is released and the screen finishes with RESULT_OK.
		AsyncTask<Void, Void, HttpResponse> uploadTask = new AsyncTask<Void, Void, HttpResponse>() {
			ProgressDialog		progressDialog;

			@Override
			protected HttpResponse doInBackground(Void... params) {
				HttpResponse result = null;
				try {
					// Exceptions leave result null; any non-null response is treated as success
					// without its status being inspected.
					result = ApiWrapper.uploadIcon(customIconBitmap);
				} catch (Exception e) {

				}
				return result;
			}

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(
                		ChangeIconActivity.this, getResources().getString(R.string.loading),
                		getResources().getString(R.string.wait));
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(HttpResponse result) {
				super.onPostExecute(result);
				if (result == null) {
					progressDialog.dismiss();
					MessageBox.show(ChangeIconActivity.this, R.string.error, R.string.try_again);
					return;
				}
				customIconBitmap = null;
				progressDialog.dismiss();
				Intent intent = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
				intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
				ChangeIconActivity.this.setResult(RESULT_OK, intent);
				ChangeIconActivity.this.finish();
			}
		};

		// The custom slot (0 or -1) uploads the bitmap, or opens the gallery while there is none.
		// Any stock slot only sends change_face with its id.
		if ((currentIcon == -1) || (currentIcon == 0))
		{
			if (customIconBitmap == null)
				choosePictureClick(v);
			else
				uploadTask.execute();
		} 
		else
        	async.execute();
	}
}
