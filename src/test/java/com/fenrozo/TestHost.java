package com.fenrozo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.fenrozo.service.LocalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves to the test: Android creates LocalService when it is
 * started and hands its binder to every bindService.
 */
public class TestHost {
	public static LocalService StartLocalService() {
		// Only onCreate runs here; the start request itself is not replayed.
		LocalService service = Robolectric.buildService(LocalService.class).create().get();
		// Every later bindService for LocalService's component gets this instance's binder, so
		// call this before the code that binds.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LocalService.class), service.onBind(null));
		return service;
	}
}
