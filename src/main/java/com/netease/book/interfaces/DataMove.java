package com.netease.book.interfaces;

/**
 * Contract for moving page data between positions and keeping the page set in step after moves and
 * additions.
 */
public interface DataMove {
	
	/**
	 * Move the data to the empty position given.
	 * @param from the position that data originally at.
	 * @param to the position where the data goes to.
	 * @return the final position that data stayed at.
	 */
	int moveToEmptyPosition(int from, int to);
	
	/**
	 * Move the data from the one position to the other.
	 * @param from the position that data originally at
	 * @param to the position that data goes to
	 */
	void move(int from, int to);
	
	/**
	 * When page added, call this method to notify the DataMove.
	 * @param position the position of the new page.
	 */
	void onAddPage(int position);
	
	/**
	 * Tells the DataMove to refresh its pages.
	 */
	void updatePages();
	
}
