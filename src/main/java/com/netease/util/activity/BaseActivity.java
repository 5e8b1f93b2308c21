/*
 * Base activity that wraps every content view in a shared layout holding a title bar, an extra
 * area and a content frame. It also replaces the system options menu with a NeteaseMenu built
 * through a subclass hook. All layout calls funnel into the three-argument setContentView, which
 * inflates the shared layout once and swaps only the content frame's child, so the title-bar
 * setters work only after the first setContentView. Key events go first to this activity's menu,
 * then to a BaseTabActivity parent's menu, then to normal handling.
 */
package com.netease.util.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class BaseActivity extends Activity implements BaseDataAsyncTask.DataAsyncCallback {

    private LayoutInflater mInflater;
    private View mBaseContainer;
    private FrameLayout mContent, mTitleBar, mExtra;
    private NeteaseMenu mMenu;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The inflater is set before anything else runs, since every setContentView overload
        // inflates through it.
        mInflater = LayoutInflater.from( this );
        super.onCreate( savedInstanceState );
        MenuBuilder menu = new MenuBuilder( this );
        // The hook runs inside this onCreate, before any subclass code that follows its super
        // call. A menu exists only when the hook returns true; otherwise mMenu stays null.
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
        // The shared layout is inflated once, so later calls keep the title bar and its state and
        // replace only the content frame's child.
        if( mBaseContainer == null ) {
            initBaseView();
        }
        mContent.removeAllViews();
        mContent.addView( view, params );
        super.setContentView( mBaseContainer );
    }

    /**
     * Left empty, so titles set the standard way, including through setTitle(int) below, are not
     * shown; the title bar is driven by setNetEaseTitle.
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

    /**
     * Like the other title-bar setters, this needs setContentView to have run first, because
     * mTitleBar is set only in initBaseView.
     */
    public void setNetEaseTitle( CharSequence title ) {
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
        // A null icon hides the view with GONE, so it takes no space.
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

    /**
     * The extra frame is made visible and its previous child is replaced.
     */
    public void setNetEaseTitleBarExtra( View view, ViewGroup.LayoutParams params ) {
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
            // When this activity is hosted as a tab, the tab activity's menu gets the key next,
            // before default handling.
            if( parent != null && parent instanceof BaseTabActivity ) {
                if( ((BaseTabActivity) parent).willDispatchKeyEvent( event ) ) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent( event );
    }

    /**
     * Returning false keeps the system options menu from showing; NeteaseMenu takes its place.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return false;
    }

    public boolean willDispatchKeyEvent( KeyEvent event ) {
        // True only when a menu exists and that menu consumed the event.
        return isNeteaseMenu() && mMenu.dispatchKeyEvent( event );
    }

    public boolean isNeteaseMenu() {
        return mMenu != null;
    }

    public boolean onCreateOptionsNeteaseMenu( Menu menu ) {
        return false;
    }

    public NeteaseMenu getmMenu() {
        return mMenu;
    }

    /**
     * Passing null turns off menu key handling, since isNeteaseMenu then returns false.
     */
    public void setmMenu( NeteaseMenu mMenu ) {
        this.mMenu = mMenu;
    }

    /**
     * Empty defaults for the async-task callback; subclasses override the ones they need and tell
     * tasks apart by what.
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
