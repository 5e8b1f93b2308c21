/*
 * Base tab host that shares BaseActivity's NeteaseMenu scheme and tells tab activities when they
 * are shown or hidden. Key events go first to the current tab's BaseActivity menu, then to this
 * activity's own menu, then to default handling. It registers itself as the tab-change listener
 * and remembers the last tab id. That lets each change notify the outgoing activity before the
 * incoming one.
 */
package com.netease.util.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.netease.util.task.BaseDataAsyncTask;
import com.netease.util.view.menu.MenuBuilder;
import com.netease.util.view.menu.NeteaseMenu;

public class BaseTabActivity extends TabActivity implements BaseDataAsyncTask.DataAsyncCallback, TabHost.OnTabChangeListener {
    /**
     * Implemented by a tab's activity to learn when its tab becomes current (true) or stops being
     * current (false).
     */
    public static interface OnTabShowOrHideListener {
        public void onShowOrHide( boolean isShow );
    }

    private NeteaseMenu mMenu;
    /**
     * Id of the tab shown before the next change; null until the first onTabChanged.
     */
    private String mCurrentTab;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Registering here routes every later tab change through onTabChanged.
        getTabHost().setOnTabChangedListener( this );
        MenuBuilder menu = new MenuBuilder( this );
        if( onCreateOptionsNeteaseMenu( menu ) ) {
            mMenu = new NeteaseMenu( this, menu );
        }
    }

    public void makeFullScreen( boolean isFull ) {
        if( isFull ) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        } else {
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        Activity child = getCurrentActivity();
        // The child's menu is asked before this activity's menu, so a tab screen with its own menu
        // handles keys first.
        if( child != null && child instanceof BaseActivity ) {
            if( ((BaseActivity) child).willDispatchKeyEvent( event ) ) {
                return true;
            }
        }

        if( willDispatchKeyEvent( event ) ) {
            return true;
        }

        return super.dispatchKeyEvent( event );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return false;
    }

    public boolean willDispatchKeyEvent( KeyEvent event ) {
        return isNeteaseMenu() && mMenu.dispatchKeyEvent( event );
    }

    public boolean isNeteaseMenu() {
        return mMenu != null;
    }

    public boolean onCreateOptionsNeteaseMenu( Menu menu ) {
        return false;
    }

    @Override
    public void onCancelled( int what ) {
    }

    @Override
    public void onPostExecute( int what, Object result ) {
    }

    @Override
    public void onPreExecute( int what ) {
    }

    @Override
    public void onProgressUpdate( int what, Object data ) {
    }

    public void Tips( String info, int duration ) {
        Toast.makeText( this, info, duration ).show();
    }

    public void Tips( String info ) {
        Tips( info, Toast.LENGTH_SHORT );
    }

    public void Tips( int resid ) {
        Tips( resid, Toast.LENGTH_SHORT );
    }

    public void Tips( int resid, int duration ) {
        Toast.makeText( this, resid, duration ).show();
    }

    @Override
    public void onTabChanged( String tabId ) {
        // On the first change there is no previous tab, so only the new activity is notified.
        if( !TextUtils.isEmpty( mCurrentTab ) ) {
            Activity preAct = getLocalActivityManager().getActivity( mCurrentTab );
            // A null lookup, or an activity without the interface, fails instanceof and is
            // skipped.
            if( preAct instanceof OnTabShowOrHideListener ) {
                ((OnTabShowOrHideListener) preAct).onShowOrHide( false );
            }
        }

        Activity curAct = getCurrentActivity();
        if( curAct instanceof OnTabShowOrHideListener ) {
            ((OnTabShowOrHideListener) curAct).onShowOrHide( true );
        }

        // Stored last, so the next change can look up this tab's activity as the one being left.
        mCurrentTab = tabId;
    }
}
