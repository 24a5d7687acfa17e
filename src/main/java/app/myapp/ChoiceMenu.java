/*
 * Presents an Android Menu as an AlertDialog list of single- or multi-choice checked text rows,
 * one per ChoiceItem. show() builds the dialog only when the menu is marked stale. It clears the
 * item list, asks Callback.canOpen, and then wires an adapter plus click, dismiss and key
 * listeners. Clicks toggle checkable items and go to Callback.onItemSelected, and a true result
 * closes the dialog. On dismiss the menu reports to Callback.onMenuClosed. It posts a delayed
 * show() when dismissWith(true) asked for it, or when setPendingReopen(true) met a selection or
 * the back key. The group, shortcut and submenu methods of Menu return null, false or 0, or do
 * nothing.
 */
package app.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lb.myapp.ldosbox.R;

public class ChoiceMenu implements Menu {
	/**
	 * Shared by every ChoiceMenu, so automatically assigned item ids differ across menus; ids
	 * passed explicitly to add() are not checked against them.
	 */
	private static int nextId = 0;
	private List<ChoiceItem> items = new ArrayList<ChoiceItem>();
	private ListAdapter adapter;
	private Activity activity;
	private Callback callback;
	private boolean needsRebuild = true;
	/**
	 * pendingReopen is set from outside via setPendingReopen; dismissRequested is true only when
	 * dismissWith(true) closed the dialog; itemSelected records that a click closed the menu or
	 * the back key was pressed. All three steer what the dismiss listener does.
	 */
	private boolean pendingReopen, dismissRequested, itemSelected;
	/**
	 * Cleared in the dismiss listener before any reopen is posted, so the delayed show() is not
	 * turned away by its own guard.
	 */
	private boolean showing = false;   // If menu currently showing
	private boolean singleChoice = false;
	/**
	 * Forced back to true by every show(), so setResetOnDismiss(false) must be called after show()
	 * to keep the built dialog and items for the next opening.
	 */
	private boolean resetOnDismiss = true;
	/**
	 * Built by show() and kept until the menu is marked stale; it is null before the first
	 * successful build.
	 */
	private AlertDialog dialog;
	protected Handler handler = new Handler();
	
	/**
	 * Opens as a multi-choice list.
	 */
	public ChoiceMenu(final Callback callback){
		this(callback, false);
	}

	public ChoiceMenu(final Callback callback, boolean singleChoice){
		this.callback = callback;
		activity = callback.getActivity();
		this.singleChoice = singleChoice;
	}

	static int allocateId() {
		// Pre-increment, so the first id handed out is 1 and 0 is never allocated.
		return ++nextId;
	}
	
	private void scheduleReopen() {
		// Re-open the menu after a short delay
		handler.postDelayed(new Runnable() { public void run() {
			// Runs after the dismiss listener has set showing to false, so this call is not
			// ignored.
			show();
		}}, 50);
	}
	
	public ChoiceItem addItem(int resId) {
		ChoiceItem item = new ChoiceItem(activity);
		item.setTitle(activity.getResources().getString(resId));
		items.add(item);
		return item;
	}

	/**
	 * groupId and order are not stored; items keep insertion order, and findItem and removeItem
	 * match on itemId only.
	 */
	public ChoiceItem addItem(int groupId, int itemId, int order, int titleRes) {
		ChoiceItem item = new ChoiceItem(activity, itemId);
		item.setTitle(titleRes);
		items.add(item);
		return item;
	}

	public ChoiceItem addItem(int groupId, int itemId, int order, CharSequence title) {
		ChoiceItem item = new ChoiceItem(activity, itemId);
		item.setTitle(title);
		items.add(item);
		return item;
	}
	
	public ChoiceItem addItem(CharSequence title) {
		ChoiceItem item = new ChoiceItem(activity);
		item.setTitle(title);
		items.add(item);
		return item;
	}
	
	public void setSingleChoice(boolean is) {
		singleChoice = is;
	}
	
	/*------------------------------------------------------------------
	 * 
	 * Implements standard methods of Menu
	 * 
	 *-----------------------------------------------------------------*/
	
	
	public MenuItem add(int resId) {
		return addItem(resId);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return addItem(groupId, itemId, order, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return addItem(groupId, itemId, order, title);
	}

	@Override
	public MenuItem add(CharSequence title) {
		return addItem(title);
	}

	@Override
	public int addIntentOptions(int group, int id, int order,
			ComponentName caller, Intent[] specifics, Intent intent, int flags,
			MenuItem[] outSpecificItems) {
		// Not used
		return 0;
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		// Not used
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		// Not used
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order,
			CharSequence title) {
		// Not used
		return null;
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		// Not used
		return null;
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public void close() {
		dismissWith(false);
	}

	/**
	 * The flag is stored before dismissing because the dismiss listener reads it. With true,
	 * onMenuClosed gets shouldReopen and show() is posted again after 50 ms. Needs a dialog built
	 * by an earlier show().
	 */
	public void dismissWith(boolean reopen) {
		dismissRequested = reopen;
		dialog.dismiss();
	}
	
	@Override
	public MenuItem findItem(int id) {
		return findItemById(id);
	}
	
	public ChoiceItem findItemById(int id) {
		// Returns the first item with that id, or null when none matches.
		for(ChoiceItem item : items) {
			if(item.itemId == id) return item;
		}
		return null;
	}

	@Override
	public MenuItem getItem(int index) {
		return getItemAt(index);
	}

	public void show(){
		// A second call while the dialog is up does nothing.
		if(!showing){
			// Per-opening flags start clear, so a previous opening's selection or reopen request
			// does not carry into this one.
			itemSelected = false;
			dismissRequested = false;
			setResetOnDismiss(true);
			// When the menu is not stale, the previously built dialog is shown again as is, with
			// its adapter and listeners.
			if(needsRebuild){
				needsRebuild = false;
				// The list is emptied just before canOpen, which is the point where the callback
				// can add this opening's items; the adapter below wraps this same list.
				items.clear();
				// A refused opening leaves the rebuild pending, so the next show() asks again.
				if(!callback.canOpen(this)) {
					needsRebuild = true;
					return;
				}
				int baseResId = singleChoice ? android.R.layout.select_dialog_singlechoice :
					android.R.layout.select_dialog_multichoice;
				adapter = new ArrayAdapter<ChoiceItem>(activity, baseResId, android.R.id.text1, items){
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Each row is inflated from the same platform layout chosen above and then
						// styled from the ChoiceItem at that position.
						View view = LayoutInflater.from(activity).inflate(singleChoice ?
								android.R.layout.select_dialog_singlechoice :
								android.R.layout.select_dialog_multichoice, parent, false );
						CheckedTextView textView = view.findViewById(android.R.id.text1);
						ChoiceItem item = items.get(position);
						textView.setText(item.getTitle());
						textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null,null,null);
						textView.setEnabled(item.enabled);
						// A textStyle or textColor of 0 means unset and leaves the layout default,
						// so a fully transparent color cannot be applied.
						if(item.textStyle != 0)
							textView.setTypeface(null, item.textStyle);
						if(item.textColor != 0)
							textView.setTextColor(item.textColor);
						// For non-checkable items, the check mark slot shows the app's submenu
						// drawable or an empty PaintDrawable. The row is then set checked so that
						// slot draws in its checked state.
						if(item.checkable){
							textView.setChecked(item.checked);
						}else{
							if(item.isSubmenuFlagged()){
								textView.setCheckMarkDrawable(R.drawable.sdl_popup_submenu);
							}else{
								textView.setCheckMarkDrawable(new PaintDrawable());
							}
							textView.setChecked(true);
						}
						// 10 dp rounded to pixels, e.g. density 2.625 gives 26.25 + 0.5 = 26.75,
						// truncated to 26.
						int dpPadding = (int) (10*activity.getResources().
								getDisplayMetrics().density+0.5f); // Convert padding to pixels
						textView.setCompoundDrawablePadding(dpPadding);
						return view;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setAdapter(adapter, null);
				dialog = builder.create();
				// Clicks are handled here rather than through the builder, so the dialog stays
				// open unless onItemSelected returns true.
				dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ChoiceItem item = items.get(position);
						// Disabled rows ignore clicks.
						if(!item.enabled) return;
						// The check state flips before the callback so the callback sees the new
						// value.
						if(item.checkable) item.checked = !item.checked;
						if(callback.onItemSelected(ChoiceMenu.this, item)){
							itemSelected = true;
							dialog.dismiss();
						}else{
							// When the menu stays open, the clicked row is updated in place with
							// the toggled state.
							CheckedTextView textView = (CheckedTextView) view;
							if(item.checkable) textView.setChecked(item.checked);
						}
					}
				});
				// A touch outside closes the menu without setting itemSelected, so onMenuClosed
				// gets false unless dismissWith(true) was used.
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Marks the menu stale so the next show() refills items through canOpen,
						// unless setResetOnDismiss(false) was called during this opening.
						if(resetOnDismiss) markStale();
						showing = false;
						callback.onMenuClosed(ChoiceMenu.this, itemSelected || dismissRequested);
						// pendingReopen is consumed by any dismissal. With pendingReopen set, a
						// selection reopens the menu, while an outside tap only clears the flag.
						// dismissWith(true) reopens in every case.
						if(pendingReopen || dismissRequested){
							pendingReopen = false;
							if(itemSelected || dismissRequested) scheduleReopen();
						}
					}
				});
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Back counts as a selection for onMenuClosed and the reopen logic;
						// returning false lets the dialog still handle the key and close.
						if(keyCode == KeyEvent.KEYCODE_BACK) itemSelected = true;
						return false;
					}
				});
			}
			dialog.show();
			showing = true;
		}
	}
	
	public void setResetOnDismiss(boolean is) {
		resetOnDismiss = is;
	}
	
	public ChoiceItem getItemAt(int index) {
		return items.get(index);
	}
	
	public void markStale() {
		needsRebuild = true;
	}
	
	public void setPendingReopen(boolean is){
		pendingReopen = is;
	}
	

	@Override
	public boolean hasVisibleItems() {
		// False for an empty menu.
		for(ChoiceItem item : items) if(item.isVisible()) return true;
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		// Not used
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		// Not used
		return false;
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		// Not used
		return false;
	}

	@Override
	public void removeGroup(int groupId) {
		// Not used
	}

	@Override
	public void removeItem(int id) {
		// Removes every item with that id, through the iterator so the list can shrink while being
		// walked.
		for(Iterator<ChoiceItem> it = items.iterator(); it.hasNext();){
			if(it.next().itemId == id) it.remove();
		}
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		// Not used
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		// Not used
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		// Not used
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
		// Not used
	}

	@Override
	public int size() {
		return items.size();
	}
	
	
	/**
	 * getActivity is called once, in the constructor. canOpen runs on each rebuilding show(),
	 * right after the items are cleared. onItemSelected runs on each click of an enabled row, and
	 * onMenuClosed on every dismissal.
	 */
	public interface Callback {
		public Activity getActivity();
		public void onMenuClosed(ChoiceMenu menu, boolean shouldReopen); // last param=true if an item was selected or a reopen was requested
		// Return false to keep the menu from opening
		public boolean canOpen(ChoiceMenu menu);
		// Return true if need to close menu
		public boolean onItemSelected(ChoiceMenu menu, ChoiceItem item);
	}


	/**
	 * Non-static inner class. Equality is by itemId alone, so items with the same id compare equal
	 * whatever their titles.
	 */
	public class ChoiceItem implements MenuItem {
		private Activity activity;
		private Drawable icon;
		private boolean enabled = true;
		private boolean visible = true;
		private boolean checkable = false, checked = false;
		private String title;
		private int itemId, textColor;
		private boolean submenu;
		/**
		 * Typeface style bits; only setItalic adds to it here.
		 */
		private int textStyle;
		
		public ChoiceItem(Activity context) {
			// Takes the next id from the counter shared by all menus.
			this(context, allocateId());
		}
		
		public ChoiceItem(Activity context, int id) {
			activity = context;
			itemId = id;
		}

		/*------------------------------------------
		 * 
		 * Implementing additional methods 
		 * 
		 *-----------------------------------------*/
		
		public void markAsSubmenu() {
			submenu = true;
		}
		
		public void setTextColor(int color) {
			textColor = color;
		}
		
		public boolean isSubmenuFlagged() {
			return submenu;
		}

		public void setItalic() {
			// ORs the bit in, so calling it twice has the same effect as once.
			textStyle |= Typeface.ITALIC;
		}

		/*------------------------------------------
		 * 
		 * Implementing standard methods 
		 * 
		 *-----------------------------------------*/
		@Override
		public boolean collapseActionView() {
			return false;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof ChoiceItem && 
					((ChoiceItem)o).itemId == itemId);
		}

		@Override
		public boolean expandActionView() {
			return false;
		}

		@Override
		public ActionProvider getActionProvider() {
			return null;
		}

		@Override
		public View getActionView() {
			return null;
		}

		@Override
		public char getAlphabeticShortcut() {
			return 0;
		}

		@Override
		public int getGroupId() {
			return 0;
		}

		@Override
		public Drawable getIcon() {
			return icon;
		}

		@Override
		public Intent getIntent() {
			return null;
		}

		@Override
		public int getItemId() {
			return itemId;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override
		public char getNumericShortcut() {
			return 0;
		}

		@Override
		public int getOrder() {
			return 0;
		}

		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		@Override
		public CharSequence getTitle() {
			return title;
		}

		@Override
		public CharSequence getTitleCondensed() {
			return "";
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public boolean isCheckable() {
			return checkable;
		}

		@Override
		public boolean isChecked() {
			return checked;
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public boolean isVisible() {
			return visible;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			return this;
		}

		@Override
		public MenuItem setActionView(int resId) {
			return this;
		}

		@Override
		public MenuItem setActionView(View view) {
			return this;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			return this;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			this.checkable = checkable;
			return this;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			this.checked = checked;
			return this;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		@Override
		public MenuItem setIcon(int iconRes) {
			// Loads the drawable at once through the activity's resources.
			icon = activity.getResources().getDrawable(iconRes);
			return this;
		}

		@Override
		public MenuItem setIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			return this;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			return this;
		}

		@Override
		public MenuItem setOnActionExpandListener(
				OnActionExpandListener listener) {
			return this;
		}

		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			return this;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			return this;
		}

		@Override
		public void setShowAsAction(int actionEnum) {
		}

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return this;
		}

		@Override
		public MenuItem setTitle(int title) {
			// The resource string is resolved now, not when the row is drawn.
			this.title = activity.getResources().getString(title);
			return this;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			// Stored as a plain String, so spans in a styled CharSequence are dropped.
			this.title = title.toString();
			return this;
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {
			return this;
		}

		@Override
		public MenuItem setVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		@Override
		public String toString() {
			return title;
		}

	}
}
