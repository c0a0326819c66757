package com.zenrotro.contactstask.storage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import documents.DocumentsProviderStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The phone's storage in these tests: a primary volume and maybe an SD card, in folders the test makes. */
final class Phone {
	static final String SD = "1A2B-3C4D";

	static File primary;
	static File sdCard;

	static void storage(File folder, boolean withSdCard) {
		Application app = RuntimeEnvironment.getApplication();
		primary = new File(folder, "emulated");
		primary.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(primary.toPath());
		StorageManager storage = app.getSystemService(StorageManager.class);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", primary, "Internal",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
		DocumentsProviderStandIn provider = DocumentsProviderStandIn.register().mount("primary", primary);
		if (withSdCard) {
			sdCard = new File(folder, SD);
			sdCard.mkdirs();
			shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(SD, sdCard, "SD card",
					Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(SD).build());
			provider.mount(SD, sdCard);
		}
	}

	static Uri tree(String documentId) {
		return DocumentsContract.buildTreeDocumentUri(DocumentsProviderStandIn.AUTHORITY, documentId);
	}

	/** The user answers the picker the activity started last (a null uri: cancelled); returns the picker's intent. */
	static Intent pick(Activity activity, Uri picked) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				picked == null ? null : new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		return started.intent;
	}
}
