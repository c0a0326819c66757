/*
 * Base holder that shows the checked state kept by the adapter's SmartRecycleView and turns clicks
 * into selection changes. bind applies the checked look before the subclass binds its data. A
 * plain click toggles the item only while a choice mode is active. In multiple-modal mode, a long
 * click with nothing checked checks the item, and after that plain clicks toggle.
 */
package com.zenrotro.smartrecyclerview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {

   protected final SelectableFilterAdapter adapter;

   public SelectableViewHolder(SelectableFilterAdapter adapter,View itemView) {
      super(itemView);
      this.adapter=adapter;
   }


   void bind(int position) {

      updateChecked(position);
      bindData(position);

   }

   /**
    * Binds the data of the item.
    */
   protected abstract void bindData(int position);

   protected boolean isChoiceModeEnabled() {

      // Example: SINGLE gives true; MULTIPLE_MODAL gives false with 0 checked items and true once
      // one item is checked.
      return (adapter.getSelectionView()!=null
            && adapter.getSelectionView().getChoiceMode()!=AbsListView.CHOICE_MODE_NONE
            && (adapter.getSelectionView().getChoiceMode()!=AbsListView.CHOICE_MODE_MULTIPLE_MODAL
            || adapter.getSelectionView().getCheckedItemCount()>0));

   }

   void onItemClick(View v) {

      if (isChoiceModeEnabled()) {

         // NO_POSITION is returned while the holder has no adapter position, for instance during
         // pending layout changes.
         final int position=getBindingAdapterPosition();
         if (position!=RecyclerView.NO_POSITION && adapter.getSelectionView()!=null) {

            adapter.getSelectionView().toggleItemChecked(position, false);

            // Refreshes this view directly instead of through an adapter notification.
            updateChecked(position);

         }
      }
   }

   void onItemLongClick(View v) {

      if (!isMultipleModal()) return;

      if (adapter.getSelectionView()!= null && !isChoiceModeEnabled()) {

         final int position=getBindingAdapterPosition();
         if (position!=RecyclerView.NO_POSITION) {

            adapter.getSelectionView().setItemChecked(position,true, false);

            updateChecked(position);
         }

      }
   }

   protected void updateChecked(int position) {

      if (adapter.getSelectionView()!=null) {

         boolean selected=adapter.getSelectionView().isItemChecked(position);

         // Checkable views get setChecked; other views show selection through the activated state.
         if (itemView instanceof Checkable)
            ((Checkable)itemView).setChecked(selected);
         else
            itemView.setActivated(selected);

      }
   }

   protected boolean isMultipleModal() {

      return (adapter.getSelectionView()!=null && adapter.getSelectionView().getChoiceMode()==AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

   }
}
