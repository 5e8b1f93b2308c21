/*
 * Applies the same shell as BaseActivity to a PreferenceActivity. Each content view is placed in
 * the content frame of a shared layout with a title bar and extra area, and the standard title and
 * options menu are replaced. A NeteaseMenu from the onCreateOptionsNeteaseMenu hook gets key
 * events ahead of a BaseTabActivity parent and default handling. Every layout overload ends in the
 * three-argument setContentView, which inflates the shared layout on first use, so the title-bar
 * methods need that call first. There is no getter or setter for the menu, so the hook in onCreate
 * is the only place one is set.
 */
package com.netease.util.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.util.task.BaseDataAsyncTask;
import com.netease.util.view.menu.MenuBuilder;
import com.netease.util.view.menu.NeteaseMenu;

public class BasePreferenceActivity extends PreferenceActivity implements BaseDataAsyncTask.DataAsyncCallback {
    private LayoutInflater mInflater;
    private View mBaseContainer;
    private FrameLayout mContent, mTitleBar, mExtra;
    private NeteaseMenu mMenu;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Assigned ahead of super.onCreate so the setContentView overloads can inflate with it.
        mInflater = LayoutInflater.from( this );
        super.onCreate( savedInstanceState );
        MenuBuilder menu = new MenuBuilder( this );
        // The subclass hook is called from here, so anything it reads must be ready before this
        // class's onCreate runs. A null mMenu means no menu.
        if( onCreateOptionsNeteaseMenu( menu ) ) {
            mMenu = new NeteaseMenu( this, menu );
        }
    }

    @Override
    public void setContentView( int layoutResID ) {
        View view = mInflater.inflate( layoutResID, null );
        setContentView( view );
    }

    @Override
    public void setContentView ( View view ) {
        setContentView( view, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
    }

    @Override
    public void setContentView ( View view, ViewGroup.LayoutParams params ) {
        // mContent, mTitleBar and mExtra are null until the first call here.
        if( mBaseContainer == null ) {
            initBaseView();
        }
        mContent.removeAllViews();
        mContent.addView( view, params );
        // The shared container, not the given view, becomes the window content on every call.
        super.setContentView( mBaseContainer );
    }

    /**
     * Empty, so standard titles, including those from setTitle(int), never reach the screen.
     */
    @Override
    public void setTitle( CharSequence title ) {
    }

    @Override
    public void setTitle( int titleId ) {
        setTitle( getText( titleId ) );
    }

    public void setNetEaseTitle( int resId ) {
        setNetEaseTitle( getText( resId ) );
    }

    public void setNetEaseTitle( CharSequence title ) {
        // Needs a prior setContentView, which creates mTitleBar.
        TextView tv = (TextView) mTitleBar.findViewById( R.id.base_title_bar_title );
        tv.setText( title );
    }

    public void setNetEaseTitleGravity( int gravity ) {
        TextView tv = (TextView) mTitleBar.findViewById( R.id.base_title_bar_title );
        tv.setGravity( gravity );
    }

    public void setNetEaseTitleIcon( int resId ) {
        setNetEaseTitleIcon( getResources().getDrawable( resId ) );
    }

    public void setNetEaseTitleIcon( Drawable icon ) {
        ImageView iv = (ImageView) mTitleBar.findViewById( R.id.base_title_bar_icon );
        iv.setImageDrawable( icon );
        // The icon view is visible when an icon is given and GONE for null.
        iv.setVisibility( icon != null ? View.VISIBLE : View.GONE );
    }

    public void setNetEaseTitleBarVisibility( int visibility ) {
        mTitleBar.setVisibility( visibility );
    }

    public void setNetEaseProgressBarVisibility( int visibility ) {
        ProgressBar pb = (ProgressBar) mTitleBar.findViewById( R.id.base_title_bar_pb );
        pb.setVisibility( visibility );
    }

    public void setNetEaseTitleBarExtra( int layoutResID ) {
        View view = mInflater.inflate( layoutResID, null );
        setNetEaseTitleBarExtra( view );
    }

    public void setNetEaseTitleBarExtra( View view ) {
        setNetEaseTitleBarExtra( view, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
    }

    public void setNetEaseTitleBarExtra( View view, ViewGroup.LayoutParams params ) {
        // The frame is shown before its child is swapped, so the extra area appears on first use.
        mExtra.setVisibility( View.VISIBLE );
        mExtra.removeAllViews();
        mExtra.addView( view, params );
    }

    private void initBaseView() {
        mBaseContainer = mInflater.inflate( R.layout.base_container_layout, null );
        mTitleBar = (FrameLayout) mBaseContainer.findViewById( R.id.base_title_bar );
        mContent = (FrameLayout) mBaseContainer.findViewById( R.id.base_content );
        mExtra = (FrameLayout) mBaseContainer.findViewById( R.id.base_title_bar_extra );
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
        if( willDispatchKeyEvent( event ) ) {
            return true;
        } else {
            Activity parent = getParent();
            // A parent tab activity's menu is asked second, after this activity's own menu.
            if( parent != null && parent instanceof BaseTabActivity ) {
                if( ((BaseTabActivity) parent).willDispatchKeyEvent( event ) ) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent( event );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return false;
    }

    public boolean willDispatchKeyEvent( KeyEvent event ) {
        // Short-circuits to false when no menu was created.
        return isNeteaseMenu() && mMenu.dispatchKeyEvent( event );
    }

    public boolean isNeteaseMenu() {
        return mMenu != null;
    }

    public boolean onCreateOptionsNeteaseMenu( Menu menu ) {
        return false;
    }

    /**
     * No-op callbacks for background tasks, keyed by what; override them as needed.
     */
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

    /**
     * Toast helpers; the one-argument forms use LENGTH_SHORT.
     */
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
}
