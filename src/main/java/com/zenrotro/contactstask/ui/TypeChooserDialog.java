/*
 * Shows a list dialog whose choices come from the int fields named TYPE_* declared on a class
 * given by its fully qualified name, and reports the picked label to the hosting activity.
 * newInstance packs the title, class name and request code into the fragment arguments.
 * onCreateDialog reads them and builds the labels by reflection on first creation, or takes them
 * from saved state when the dialog is recreated. onSaveInstanceState stores the list for that
 * later restore. A click casts the activity to OnTypeSelectedListener, so the host must implement
 * it.
 */
package com.zenrotro.contactstask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class TypeChooserDialog extends DialogFragment implements DialogInterface.OnClickListener {
   
   public static final String TAG="TypeChooserDialog";

   public interface OnTypeSelectedListener {

      void onTypeSelected(int requestCode, String type);

   }

   private int requestCode;
   
   /**
    * Labels in the order getDeclaredFields returns them; the index of a clicked row is an index
    * into this list.
    */
   private ArrayList<String> types=new ArrayList<>();

   public static TypeChooserDialog newInstance(int requestCode, String title, String className) {

      final TypeChooserDialog fragment=new TypeChooserDialog();

      final Bundle args=new Bundle();
      args.putString("title", title);
      args.putString("class", className);
      args.putInt("req", requestCode);
      fragment.setArguments(args);

      return fragment;

   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      final AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
      b.setTitle(getArguments().getString("title"));
      requestCode=getArguments().getInt("req");
      
      if (savedInstanceState==null) {

         Class<?> c=null;
         try {
            c=Class.forName(getArguments().getString("class"));
         }
         catch (ClassNotFoundException e) {
            // When the class cannot be loaded the dialog shows only the title, without items or a
            // cancel button.
            return b.create();
         }
         
         // Collect the int constants named TYPE_* as readable labels
         for (Field f : c.getDeclaredFields()) {
            if (f.getName().startsWith("TYPE_") && f.getType().equals(Integer.TYPE)) {

               try {
                  // substring(5) drops the "TYPE_" prefix, so a field TYPE_HOME_FAX becomes the
                  // label "home fax".
                  types.add(f.getName().substring(5).toLowerCase(Locale.ENGLISH).replace("_", " "));
               }
               catch (Exception e) {}

            }
         }
      }
      else {
         types=savedInstanceState.getStringArrayList("types");
      }

      b.setItems(types.toArray(new String[types.size()]), this);
      b.setNegativeButton(android.R.string.cancel, null);

      return b.create();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
  
      super.onSaveInstanceState(outState);
      outState.putStringArrayList("types", types);
  
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {

      ((OnTypeSelectedListener)getActivity()).onTypeSelected(requestCode, types.get(which));

   }

}
