/*
 * Shows a game's screenshots in a spaced gallery, opened at the screenshot index passed in the
 * intent. The game arrives serialized under CURRENT_GAME, and the adapter loads its screenshots
 * through an image cache. Retry restarts the screen, and the offline listener returns to the main
 * tabs.
 */
package com.welberex.activities.information;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.activities.MainTabActivity;
import com.welberex.core.utils.ImageAdapter;
import com.welberex.entity.GameInfo;
import com.welberex.utils.ImageCacheController;

public class ScreenViewerActivity extends BaseActivity {

	private static final String SCREEN_TAG = "screen";

	private ImageAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_viewer);

		// Without the extra, the gallery opens at the first screenshot, index 0.
		Integer position = getIntent().getIntExtra(SCREEN_TAG, 0);
		GameInfo game = (GameInfo) getIntent().getSerializableExtra(CURRENT_GAME);
		Gallery g = (Gallery) findViewById(R.id.screens);
		g.setSpacing(40);
		ImageCacheController imgCacheContr = new ImageCacheController(this);
		mAdapter = new ImageAdapter(game.getScreenshots(), this, imgCacheContr);
		g.setAdapter(mAdapter);
		g.setSelection(position);

	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	protected void onResume(){
		super.onResume();

	}

	@Override
	protected View.OnClickListener getRetryBtnListener() {
		return new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Retry starts this screen again as a new task, with the same game and screenshot,
				// and closes the current instance.
				Intent intent = new Intent(getApplicationContext(),ScreenViewerActivity.class);
				// Copying every extra of the current intent keeps both the game and the screenshot
				// position for the restarted screen.
				intent.putExtras(getIntent());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();			
			}
			
		};
	}

	@Override
	protected View.OnClickListener getOfflineModeListener() {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				Intent intent = new Intent(ScreenViewerActivity.this,MainTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				processOfflineModeEnabling();
			}
		};
	}
	
	public void onPause(){
		super.onPause();
		// Finishing on pause means the viewer never stays in the back stack once another screen
		// covers it.
		finish();
	}
}
