/*
 * Launches the audio and gallery screens through Robolectric's activity setup and checks that
 * titles, controls and lists come up from the app's resources and layouts. For the audio screen
 * both services are built first and their binders registered with serveBind, so the screen's binds
 * connect as it starts.
 */
package com.dornenex.onepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts each screen as the launcher does: the build, the manifest and the resources hold. */
@RunWith(RobolectricTestRunner.class)
public class BuildAndStartTest {

	@Test
	public void audioScreenStartsWithToolbarAndControls() {
		// Robolectric connects a bind only to a binder the host hands it: the services' own.
		Application app = RuntimeEnvironment.getApplication();
		// The player is bound with the START action intent, the cache service with a plain intent
		// to its class.
		serveBind(new Intent("com.dornenex.onepiece.audio.action.START", null, app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get());
		serveBind(new Intent(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get());

		Audio461902 activity = Robolectric.buildActivity(Audio461902.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Both titles come from string resources.
		assertEquals(activity.getString(R.string.Audio461902_activity_title),
				activity.getSupportActionBar().getTitle().toString());
		assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
		// A fresh screen shows play and hides pause.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(activity.findViewById(R.id.recycler) instanceof RecyclerView);
	}

	@Test
	public void galleryScreenStartsWithToolbarAndGrid() {
		Gallery184077 activity = Robolectric.buildActivity(Gallery184077.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.Gallery184077_activity_title),
				activity.getSupportActionBar().getTitle().toString());
		RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
		// The grid is not empty and has one cell per entry of the photo index array.
		assertTrue(recycler.getAdapter().getItemCount() > 0);
		assertEquals(activity.getResources().getStringArray(R.array.Gallery184077_photo_index_files).length,
				recycler.getAdapter().getItemCount());
	}

	/**
	 * Registers the service's binder under the intent's component, passing the same intent to
	 * onBind.
	 */
	private static void serveBind(Intent intent, Service service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
	}
}
