/*
 * Adds list-style single or multiple choice to a RecyclerView and routes row clicks to the holder
 * and to one listener. Checked positions live in a SparseBooleanArray here, not in the adapter.
 * Rows show their state by reading isItemChecked when setItemChecked makes the adapter rebind
 * them. Every constructor calls routeItemClicks, so each attached child gets the click and long
 * click listeners whichever constructor inflation uses.
 */
package com.zenrotro.smartrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that keeps a choice mode and the checked positions, and routes item clicks to the
 * SelectableViewHolder and to an OnItemClickListener.
 */
public class SmartRecycleView extends RecyclerView {

   public interface OnItemClickListener {

      void onItemClick(RecyclerView recyclerView, View view, int position);

      void onItemLongClick(RecyclerView recyclerView, View view, int position);

   }

   /**
    * Only checked positions are kept as keys. They are adapter positions and this class never
    * shifts them when items are inserted or removed.
    */
   private final SparseBooleanArray checkedItems=new SparseBooleanArray();
   /**
    * Only CHOICE_MODE_SINGLE changes behaviour. In any other mode any number of positions can be
    * checked.
    */
   private int choiceMode=AbsListView.CHOICE_MODE_NONE;
   private OnItemClickListener itemClickListener;

   public SmartRecycleView(Context context) {
      super(context);
      routeItemClicks();
   }

   public SmartRecycleView(Context context,AttributeSet attrs) {
      super(context,attrs);
      routeItemClicks();
   }

   public SmartRecycleView(Context context,AttributeSet attrs,int defStyle) {
      super(context,attrs,defStyle);
      routeItemClicks();
   }

   private void routeItemClicks() {

      // The holder's own callback runs before the external listener, so the listener sees any
      // state the holder has just changed.
      final View.OnClickListener click=v -> {
         final ViewHolder holder=getChildViewHolder(v);
         if (holder instanceof SelectableViewHolder) ((SelectableViewHolder)holder).onItemClick(v);
         // NO_POSITION can come back for a view whose item is being removed. The external listener
         // is then skipped, but the holder was already called.
         final int position=getChildAdapterPosition(v);
         if (itemClickListener!=null && position!=NO_POSITION) itemClickListener.onItemClick(this,v,position);
      };

      final View.OnLongClickListener longClick=v -> {
         final ViewHolder holder=getChildViewHolder(v);
         if (holder instanceof SelectableViewHolder) ((SelectableViewHolder)holder).onItemLongClick(v);
         final int position=getChildAdapterPosition(v);
         if (itemClickListener!=null && position!=NO_POSITION) itemClickListener.onItemLongClick(this,v,position);
         // Returning true consumes the long press, so no ordinary click follows it.
         return true;
      };

      addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
         @Override
         public void onChildViewAttachedToWindow(View view) {
            // Listeners are set on every attach, so both new and recycled rows get them.
            view.setOnClickListener(click);
            view.setOnLongClickListener(longClick);
         }

         @Override
         public void onChildViewDetachedFromWindow(View view) {
            // They are cleared on detach, so a detached view can't report clicks.
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
         }
      });

   }

   public void setOnItemClickListener(OnItemClickListener listener) {
      itemClickListener=listener;
   }

   public int getChoiceMode() {
      return choiceMode;
   }

   public void setChoiceMode(int choiceMode) {
      this.choiceMode=choiceMode;
   }

   public int getCheckedItemCount() {
      // Unchecked positions are deleted, so every entry left is checked.
      return checkedItems.size();
   }

   public boolean isItemChecked(int position) {
      // A position with no key reads as false, which is also how unchecking is stored.
      return checkedItems.get(position);
   }

   /**
    * In single choice mode, checking a position unchecks the others, and their rows are always
    * rebound. notify only decides whether the given position is rebound.
    */
   public void setItemChecked(int position,boolean checked,boolean notify) {

      if (checked && choiceMode==AbsListView.CHOICE_MODE_SINGLE) {
         // The loop walks backwards so that removeAt does not shift entries it has not visited
         // yet. Example: in single mode with {2, 5} checked, setItemChecked(7, true, false)
         // removes 5 then 2, rebinds both rows, then stores 7 without rebinding it.
         for (int i=checkedItems.size()-1;i>=0;i--) {
            final int other=checkedItems.keyAt(i);
            // The target position is left in place, so re-checking an already checked row removes
            // nothing.
            if (other==position) continue;
            checkedItems.removeAt(i);
            // The rebinds are skipped when no adapter is set.
            if (getAdapter()!=null) getAdapter().notifyItemChanged(other);
         }
      }

      // Unchecking deletes the key rather than storing false, which keeps getCheckedItemCount
      // equal to the map's size.
      if (checked) checkedItems.put(position,true);
      else checkedItems.delete(position);

      if (notify && getAdapter()!=null) getAdapter().notifyItemChanged(position);

   }

   public void toggleItemChecked(int position,boolean notify) {
      // Reads the current state first, so in single mode toggling an unchecked row also clears the
      // previously checked one.
      setItemChecked(position,!isItemChecked(position),notify);
   }
}
