/*
 * Hosts the home screen for a logged-in user. About 500 ms after create or resume, it places
 * IndexDefault in index_main, then swaps in the menu fragment for the user type found in
 * UserAuth's login info. The handler from initDelay runs these delayed messages, and each one is
 * ignored once isDestroy is set. On resume it logs the user out when the local database is
 * missing; otherwise, when an update is pending and the version state is 1, it opens UpdateApp.
 * New intents are passed on to the title bar and IndexDefault so they can refresh.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.ForegroundService;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.UpdateApp;

/**
 * 框架act，用于 显示顶部菜单栏，和 显示各种页面下的列表
 * */
public class Index extends BasicActivity
{
    /**
     * Loads the home menu (IndexDefault, then the menu of the user's type) 500 ms after create or
     * resume of a logged-in user; onPause cancels it.
     */
    private static final int DELAYRUN_WHAT_LOADMENU = 1;
    /**
     * Sent 5000 ms after onResume starts UpdateApp. Its handler sets the version state to 0, so
     * later resumes skip updatApp until the state is 1 again.
     */
    private static final int DELAYRUN_WHAT_INIT_NEW_VERSION = 2;
    public static final String TAG = "Index";
    /**
     * User type whose menu is in index_main. It starts at 0, which matches the IndexDefault added
     * first, and only notifyUserTypeChange changes it, just before it replaces the menu.
     */
    private int mCurrentUserType = 0;
    
    private void initDelay()
    {
        // A no-argument Handler binds to the looper of the thread calling onCreate, the main
        // thread, so handleMessage may run fragment transactions.
        mDelay = new Handler(){//延迟执行
            
            public void handleMessage(Message msg)
            {
                // A delayed message can still arrive after destruction; returning here keeps it
                // from touching fragments or UserAuth state.
                if (isDestroy)
                {
                    return;
                }
                
                switch (msg.what)
                {
                case DELAYRUN_WHAT_LOADMENU:
                    
                    // IndexDefault is added only when the container is empty, so the load
                    // scheduled on each resume never stacks a second menu over the one shown.
                    if (UserAuth.validLogin() && getFragmentManager().findFragmentById(R.id.index_main) == null)
                    {
                        setDefaultMenu(new IndexDefault());
                    }
                    // Runs even when nothing was added, so a user type that changed while the
                    // activity was away gets its menu.
                    notifyUserTypeChange();
                    
                    break;
                case DELAYRUN_WHAT_INIT_NEW_VERSION:
                    
                    UserAuth.setVersionState(0);
                    
                    break;
                }//end switch
                
            }//end handle
        };//end Handler
        
    }
    
    private void cleanUp() {
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        isDestroy = false;
        
        setCanBack(false);
        
        initDelay();
        
        // Scheduled whether or not anyone is logged in; the handler checks login itself when the
        // message arrives.
        setLoadMenuDelayMessage();
    }
    
    protected void setLoadMenuDelayMessage()
    {
        setDelayMessage(DELAYRUN_WHAT_LOADMENU, 500);
    }
    
    protected void removeLoadMenuDelayMessage()
    {
        removeDelayMessage(DELAYRUN_WHAT_LOADMENU);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return its extras instead of those
        // the activity started with.
        setIntent(intent);
        
        // Each fragment is cast only after an instanceof check, because index_main may hold a
        // purchase or delivery menu, which has no onNewIntent.
        if (this.getFragmentManager().findFragmentById(R.id.index_titlebar) instanceof TitleBar)
        {
            ((TitleBar)this.getFragmentManager().findFragmentById(R.id.index_titlebar)).onNewIntent();
        }
        
        if (this.getFragmentManager().findFragmentById(R.id.index_main) instanceof IndexDefault)
        {
            ((IndexDefault)this.getFragmentManager().findFragmentById(R.id.index_main)).onNewIntent();
        }
        
    }
    
    /**
     * 加载默认菜单
     * */
    private void setDefaultMenu(Fragment fm)
    {
        FragmentTransaction mFt = this.getFragmentManager().beginTransaction();
        
        mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        
        // Uses add, not replace, because the caller has already checked that index_main is empty.
        // The tag is the same one replaceMenu uses.
        mFt.add(R.id.index_main, fm, "index_main");//加入fragemnt
        mFt.commit();//显示
        
        
    }
    
    /**
     * rep fm 并播放动画
     * @param isUp 进出 动画方式
     * */
    private void replaceMenu(Fragment fm, Boolean isUp)
    {
        FragmentTransaction mFt = this.getFragmentManager().beginTransaction();
        // The old menu leaves before the new one looks its icons up through the activity by the
        // same ids, as in Main.
        mFt.setReorderingAllowed(false);
        
        // isUp only decides which pair of enter and exit animator resources plays.
        if (!isUp)//不是向上
        {
            mFt.setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_down);
        }
        else
        {
            mFt.setCustomAnimations(R.animator.slide_in_down, R.animator.slide_out_up);
        }
        mFt.replace(R.id.index_main, fm, "index_main");//加入fragemnt
        mFt.commit();//显示
        
    }
    
    /**
     * 用户身份变更后，按变更后的用户类型替换 index_main，并播放上下不同的进退动画
     * */
    protected void notifyUserTypeChange()
    {
        if (isDestroy)
        {
            return;
        }
        
        if (UserAuth.validLogin())//已经登录
        {
            Bundle b = UserAuth.getLoginInfo();
            int usertype = 0;
            // A login bundle without usertype counts as type 0.
            if (b.containsKey("usertype"))
            {
                usertype = b.getInt("usertype");
            }
            
            // Types 0 and 1 count as one group, so moving between them in either direction keeps
            // the current menu. For example, current 0 and new 1 returns here, while current 3 and
            // new 0 goes on to replace.
            if ((mCurrentUserType == 0 || mCurrentUserType == 1) && (usertype == 0 || usertype == 1))
            {
                return;
            }
            
            if (usertype == mCurrentUserType)//和已存在的一样，直接返回
            {
                return;
            }
            
            // Example: from 0 to 3, getIsUp keeps its default of true, so IndexDelivery comes in
            // with slide_in_down and slide_out_up.
            Boolean isUp = getIsUp(mCurrentUserType, usertype);
            
            // Any type other than 0, 1 or 3 keeps this IndexDefault.
            Fragment fm = new IndexDefault();
            
            if (usertype == 0)
            {
                fm = new IndexDefault();
            }
            else if (usertype == 1)
            {
                fm = new IndexPurchase();
            }
            else if (usertype == 3)
            {
                fm = new IndexDelivery();
            }
            
            // Set before the transaction, so a repeated call with the same type stops at the
            // equality check above.
            mCurrentUserType = usertype;
            replaceMenu(fm, isUp);
            
        }
    }
    
    private synchronized void updatApp()
    {
        if (UserAuth.validLogin())
        {
            Bundle b = UserAuth.getLoginInfo();
            final Intent intent;
            ForegroundService.removeListener();
            intent = new Intent(this, UpdateApp.class);
            // merchantid and version come from the current session. FLAG_ACTIVITY_REORDER_TO_FRONT
            // brings an UpdateApp already in the task to the front instead of starting another.
            intent.putExtra("merchantid", b.getInt("merchantid"));
            intent.putExtra("version", UserAuth.getVersion());
            intent.putExtra("bug", 0);
            intent.putExtra("user", "");
            intent.putExtra("password", "");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
          
    }
    
    /**
     * 切换用户类型时的动画是否向上
     * */
    private Boolean getIsUp(int oldType, int newType)
    {
        // Only old type 1 with new type 1 gives false. Every other pair, such as 0 to 3 or 3 to 0,
        // gives true.
        Boolean isUp = true;
        if (oldType == 0)
        {
            if (newType == 1)
            {
                isUp = true;
            }
        }
        else if (oldType == 1 && newType == 1)
        {
            isUp = false;
        }
        return isUp;
    }
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (UserAuth.validLogin())
        {
            setLoadMenuDelayMessage();
            // When the local database is missing, the user is logged out and the update check is
            // skipped.
            if (!DatabaseHelper.dbExists())
            {
                UserAuth.loginOut(this);
            }
            else if (PageFunction.hasUpdateVersion(this.getApplicationContext())
                    && UserAuth.getVersionState() == 1)
            {
                updatApp();
                // While the state stays 1 for these 5 s, IndexDefault ignores every button click.
                setDelayMessage(DELAYRUN_WHAT_INIT_NEW_VERSION, 5000);
            }
        }//end if vadiLogin
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        
        // Cancelling the pending load keeps the menu from being swapped while paused; onResume
        // schedules it again.
        removeLoadMenuDelayMessage();
        
        Log.d(TAG, "onPause");
    }


    @Override
    protected void onDestroy() {
        cleanUp();
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
