/*
 * Shows an Activity's options menu as a full-width popup at the bottom of the screen, in place of
 * the platform panel. It takes its items from a MenuBuilder, registers itself as that builder's
 * callback, and routes preparing, opening, item selection and closing back through the Activity's
 * panel methods. The menu key toggles the popup. The back key either drops from expanded to icon
 * mode or closes the menu. mIsInExpandedMode chooses which view the builder produces on each open
 * and is reset whenever the menu closes fully.
 */
package com.netease.util.view.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.netease.book.R;
import com.netease.util.Logger;

/**
 * Netease menu implementation for built-in menu types.
 * 
 */
public class NeteaseMenu extends PopupWindow implements MenuBuilder.Callback{
        
    /**
     * Prefix for debug log messages.
     */
    private static final String TAG = "NeteaseMenu";
    
    /** parent activity**/
    private Activity mActivity;
    /** content view**/
    private View mParent;
    /** menu frame contain menu items**/
    private MenuFrame mContent;
    /** feature id passed to the activity's panel callbacks**/
    private int mFeatureId = Window.FEATURE_OPTIONS_PANEL;
    /**flag of menu mode**/
    private boolean mIsInExpandedMode;
    /**menu builder**/
    private MenuBuilder mMenuBuilder;
        
    /**
     * mParent is looked up once here and later anchors showAtLocation, so the activity's content
     * view should already exist; the popup is focusable so that key events reach MenuFrame.
     */
    public NeteaseMenu(Activity activity,MenuBuilder menu) {
        super(activity);
        mActivity = activity;
        mParent = activity.findViewById(android.R.id.content);
        mMenuBuilder = menu;
        mMenuBuilder.setCallback(this);
        mContent = new MenuFrame(activity);
        setContentView(mContent);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(null);
        update();        
    }
    
    /**
     * Popup root that applies the full-width background and gives the outer menu first claim on
     * key events and outside touches.
     */
    private class MenuFrame extends FrameLayout{

        public MenuFrame(Context context) {
            super(context);
            setBackgroundResource(R.drawable.menu_background_fill_parent_width);
        }
        
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (NeteaseMenu.this.dispatchKeyEvent(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {  
            int x = (int) event.getX();  
            int y = (int) event.getY();  
              
            // A down event outside the frame's bounds, e.g. y = -10 above its top, closes the
            // whole menu and consumes the event.
            if (event.getAction() == MotionEvent.ACTION_DOWN &&  
                    (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {  
                NeteaseMenu.this.close(true);
                return true;
            }else if(event.getAction() == MotionEvent.ACTION_OUTSIDE){  
            	NeteaseMenu.this.close(true);
                return true;  
            }    
          
            return super.onTouchEvent(event);
        }
    }
    
    public boolean dispatchKeyEvent(KeyEvent event){
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            // With no visible items both keys are left unhandled, so an empty menu never opens and
            // back falls through to the Activity.
            if(mMenuBuilder.getVisibleItems() == null || mMenuBuilder.getVisibleItems().size() ==0)
                return false;            
            if(keyCode == KeyEvent.KEYCODE_MENU){
                // Only the first down press toggles; the up event and key repeats are still
                // consumed, so nothing else reacts to the menu key.
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    toggle();
                }
                return true;
            }else if(keyCode == KeyEvent.KEYCODE_BACK && isShowing()){
                if (mIsInExpandedMode) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        // From expanded mode, back switches to icon mode through reopen instead of
                        // closing.
                        reopen();
                    }
                    return true;
                }else{
                    if (action == KeyEvent.ACTION_DOWN) {
                        close(true);
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    public Menu getMenu() {
        return mMenuBuilder;
    }
    
    /**
     * Hides without notifying the Activity, flips the mode, then shows again, so the same popup
     * switches between icon and expanded views.
     */
    public void reopen() {
        close(false);
        mIsInExpandedMode = !mIsInExpandedMode;
        open();
    }
    
    public void toggle() {
        if (isShowing()) {
            close(true);
        }else{
            open();
        }
    }
    
    public void open(){
        // The Activity can veto at either step: if onPreparePanel or onMenuOpened returns false,
        // nothing is shown. The content is rebuilt on each open, so changes made in onPreparePanel
        // appear.
        if (mActivity.onPreparePanel(mFeatureId, mContent, mMenuBuilder)) {
            if(mActivity.onMenuOpened(mFeatureId, mMenuBuilder)){
                mContent.removeAllViews();
                View menuView = mMenuBuilder.getMenuView(
                        mIsInExpandedMode ? MenuBuilder.TYPE_EXPANDED : MenuBuilder.TYPE_ICON,
                        mContent);
                mContent.addView(menuView);
                // getMenuView must return a MenuView; its animation style is set before update and
                // show so that the popup uses it.
                setAnimationStyle(((MenuView) menuView).getWindowAnimations());
                update();
                // Anchored to the bottom of the content view at offset 0,0; the width comes from
                // the FILL_PARENT set in the constructor.
                showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
            }
        }
    }
    
    /**
     * True resets to icon mode and tells the Activity through onOptionsMenuClosed; false only
     * hides the popup, which is how reopen uses it.
     */
    public void close(boolean allMenusAreClosing) {
        if(allMenusAreClosing){
            mIsInExpandedMode = false;
            mActivity.onOptionsMenuClosed(mMenuBuilder);
        }
        dismiss();
    }

    /* (non-Javadoc)
     * @see com.netease.util.view.menu.MenuBuilder.Callback#onCloseMenu(com.netease.util.view.menu.MenuBuilder, boolean)
     */
    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        close(allMenusAreClosing);
    }

    /* (non-Javadoc)
     * @see com.netease.util.view.menu.MenuBuilder.Callback#onCloseSubMenu(com.netease.util.view.menu.SubMenuBuilder)
     */
    @Override
    public void onCloseSubMenu(SubMenuBuilder menu) {
        
    }

    /* (non-Javadoc)
     * @see com.netease.util.view.menu.MenuBuilder.Callback#onMenuItemSelected(com.netease.util.view.menu.MenuBuilder, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // TAG and the message are joined with no separator.
        Logger.d(TAG + "onMenuItemSelected");
        // The selection goes to the Activity under the options-panel feature id, and the
        // Activity's result is returned to the builder.
        return mActivity.onMenuItemSelected(mFeatureId,item);
    }

    /* (non-Javadoc)
     * @see com.netease.util.view.menu.MenuBuilder.Callback#onMenuModeChange(com.netease.util.view.menu.MenuBuilder)
     */
    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        reopen();
    }

    /* (non-Javadoc)
     * @see com.netease.util.view.menu.MenuBuilder.Callback#onSubMenuSelected(com.netease.util.view.menu.SubMenuBuilder)
     */
    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        Logger.d(TAG + "onSubMenuSelected");
        // Sub-menus are not opened here; the selection is reported as not handled.
        return false;
    }

}
