package com.lorrorix.slidemenu;

/**
 * Callbacks of the slide menu.
 * 
 * An activity implementing the "OnSlideMenuItemClickListener" interface will receive the callbacks.
 */
public interface SlideMenuInterface {
	public interface OnSlideMenuItemClickListener {
		/**
		 * Called when the menu header is clicked; ActivityBase opens the profile screen from it.
		 */
		public void onHeaderClick();
		/**
		 * menu item selected callback from the slide menu
		 * @param itemId the item id from your xml resource
		 */
		public void onSlideMenuItemClick(int itemId);
		
	}
}
