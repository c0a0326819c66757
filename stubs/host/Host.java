package host;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host automation app, which is not here. It plays the host's part of the
 * plug-in protocol: it opens an edit screen and takes its result, fires a setting with a
 * completion intent and receives the completion, asks a condition and reads the answer, and catches
 * REQUEST_QUERY. It also runs the services the plug-in starts, as the phone's system would.
 */
public final class Host {
	public static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	public static final String CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	public static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
	public static final String REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
	public static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
	private static final String COMPLETED = "host.action.COMPLETED";
	/** Every capability of HOST.md: variables returned, replaced and asked for, synchronous, pass-through. */
	public static final int ALL_CAPABILITIES = 2 | 8 | 16 | 32 | 64;

	/** What the host learns from one firing. */
	public static final class Completion {
		/** The fire receiver's answer to the ordered broadcast (3: the result comes later). */
		public int receiverCode;
		/** RESULT_CODE of the completion intent, or null when none came. */
		public Integer resultCode;
		public Bundle variables;
	}

	private Host() {
	}

	/** Opens a plug-in edit screen as the host does, with a saved bundle (or null) and the host's variables. */
	public static <T extends Activity> ActivityController<T> edit(Class<T> screen, boolean condition, Bundle saved, String... variables) {
		Intent intent = new Intent(condition ? "com.twofortyfouram.locale.intent.action.EDIT_CONDITION"
				: "com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setClassName("com.zenrotro.contactstask", screen.getName())
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Host > Task")
				.putExtra(CAPABILITIES, ALL_CAPABILITIES)
				.putExtra(RELEVANT_VARIABLES, variables);
		if (saved != null) intent.putExtra(BUNDLE, saved);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Presses the screen's save item; returns the result intent when the screen answered RESULT_OK, else null. */
	public static Intent save(Activity screen) {
		screen.onMenuItemSelected(0, new RoboMenuItem(screen.getResources().getIdentifier(
				"twofortyfouram_locale_menu_save", "id", screen.getPackageName())));
		ShadowLooper.idleMainLooper();
		return shadowOf(screen).getResultCode() == Activity.RESULT_OK ? shadowOf(screen).getResultIntent() : null;
	}

	/** Fires a saved setting as an ordered broadcast with a completion intent, then runs the started services. */
	public static Completion fire(Context context, Bundle saved) {
		Completion completion = new Completion();
		BroadcastReceiver onCompleted = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				completion.resultCode = intent.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0);
				completion.variables = intent.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
			}
		};
		context.registerReceiver(onCompleted, new IntentFilter(COMPLETED), Context.RECEIVER_EXPORTED);
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.setPackage("com.zenrotro.contactstask")
				.putExtra(BUNDLE, saved)
				.putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
						new Intent(COMPLETED).toUri(Intent.URI_INTENT_SCHEME));
		context.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				completion.receiverCode = getResultCode();
			}
		}, null, 0, null, null);
		ShadowLooper.idleMainLooper();
		runStartedServices(context);
		context.unregisterReceiver(onCompleted);
		return completion;
	}

	/** Runs each started IntentService's work, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices(Context context) {
		Intent started;
		while ((started = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
			try {
				Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
				Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Asks a saved condition, passing data through as REQUEST_QUERY handed it; returns the result code. */
	public static int query(Context context, Bundle saved, Bundle passThrough) {
		final int[] code = {0};
		Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
				.setPackage("com.zenrotro.contactstask")
				.putExtra(BUNDLE, saved)
				.putExtra(CAPABILITIES, ALL_CAPABILITIES);
		if (passThrough != null) query.putExtra(PASS_THROUGH, passThrough);
		context.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				code[0] = getResultCode();
			}
		}, null, 0, null, null);
		ShadowLooper.idleMainLooper();
		return code[0];
	}

	/** Starts catching REQUEST_QUERY; the list fills with the pass-through data of each one. */
	public static List<Bundle> catchRequestQuery(Context context) {
		List<Bundle> caught = new ArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				caught.add(intent.getBundleExtra(PASS_THROUGH));
			}
		}, new IntentFilter("com.twofortyfouram.locale.intent.action.REQUEST_QUERY"), Context.RECEIVER_EXPORTED);
		return caught;
	}
}
