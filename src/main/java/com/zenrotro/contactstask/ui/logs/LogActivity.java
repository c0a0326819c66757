/*
 * Shows the text produced by LogLoader in a TextView and offers menu actions to share it or to
 * clear the logs. The loader with id 0 is started in onCreate, and onLoadFinished writes its
 * result into the view. Deleting clears the logs and restarts the same loader so the view reloads.
 * Sharing sends whatever the view currently shows rather than reading the logs again.
 */
package com.zenrotro.contactstask.ui.logs;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenrotro.contactstask.R;

import loader.LogLoader;

import app.util.AppUtils;

public class LogActivity extends Activity implements LoaderManager.LoaderCallbacks<StringBuilder> {

   private TextView logView;

   @Override
   protected void onCreate(final Bundle savedInstanceState) {

         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_log);

         logView=findViewById(R.id.log);


         // initLoader reuses an existing loader with id 0 if there is one, so a configuration
         // change does not read the logs again.
         getLoaderManager().initLoader(0,null,this);


   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      getMenuInflater().inflate(R.menu.send_log, menu);
      return true;

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      switch (item.getItemId()) {

         case R.id.share_logs:
            final Intent shareIntent=new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            final String chooserTitle=getString(R.string.share_pref_title);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log)+" "+getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, logView.getText());
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            
            // If no chooser can be started the failure is ignored, and the item still counts as
            // handled.
            try {
               startActivity(Intent.createChooser(shareIntent, chooserTitle));
            }
            catch (Exception e) {
            }

            return true;
            
         case R.id.delete_logs:
            AppUtils.clearLogs();
            // restartLoader drops the old loader and asks onCreateLoader for a new one, so the
            // view shows the contents left after clearing.
            getLoaderManager().restartLoader(0, null, this);
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onLoadFinished(Loader<StringBuilder> loader, StringBuilder data) {
      logView.setText(data.toString());
   }

   @Override
   public void onLoaderReset(Loader<StringBuilder> loader) {

   }

   @Override
   public Loader<StringBuilder> onCreateLoader(int id, Bundle args) {
      return new LogLoader(this);
   }


   
}
