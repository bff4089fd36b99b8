/*
 * Home menu for the default user type, with six buttons that open modules in Main, except that
 * sales may go straight to SaleCenter. showViews reads each module's permission from the UserAuth
 * login bundle. It shows the normal icon and makes the button clickable, or shows the "_no" icon
 * and makes it unclickable; the member button is always on. showViews runs on activity creation,
 * on resume and when Index forwards a new intent. A click that passes the guard first disables
 * every button, and showViews turns them back on, by permission, at the next resume.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.PageFunction;

public class IndexDefault extends BasicFragment
{
    public static final String TAG = "IndexDefault";
    
    private Button vIconProduct;//商品按钮

    
    private Button vIconSales;//销售按钮
    private Button vIconReport;//报表按钮
    private Button vIconChain;//连锁按钮
    private Button vMember;//会员按钮
    private Button vIconSetting;//设置按钮
    
    /**
     * 返回一个 program的XMl
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.index_default, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        isDestroy = false;
        
        // Runs here rather than in onCreateView because initView looks the buttons up through the
        // activity, and by now the inflated view is in the container.
        initView();
        showViews();
    }

    /**
     * 获取按钮,div并同时添加点击监听器 Initialize.
     */
    private void initView()
    {
        
        // The ids are looked up in the whole activity window, not in this fragment's own view.
        vIconProduct = (Button)getActivity().findViewById(R.id.index_product);//获取商品按钮
        
        vIconSales = (Button)getActivity().findViewById(R.id.index_sales);//销售按钮
        vIconReport = (Button)getActivity().findViewById(R.id.index_report);//报表按钮
        vIconChain = (Button)getActivity().findViewById(R.id.index_chain);//连锁按钮
        vMember = (Button)getActivity().findViewById(R.id.index_member);//会员按钮
        vIconSetting = (Button)getActivity().findViewById(R.id.index_setting);//设置按钮
        
        vIconProduct.setOnClickListener(new Clicks());//商品
        vIconSales.setOnClickListener(new Clicks());//销售
        vIconReport.setOnClickListener(new Clicks());//报表
        vIconChain.setOnClickListener(new Clicks());//连锁
        vIconSetting.setOnClickListener(new Clicks());//设置
        vMember.setOnClickListener(new Clicks());//会员
        
    }
    
    @SuppressLint("NewApi")
    private void showViews()
    {
        if (UserAuth.validLogin())
        {
            Bundle LoginInfo = UserAuth.getLoginInfo();
            // Permissions are ints keyed by the module id as a string. A missing key reads as 0
            // and so disables the button.
            int productPermission = LoginInfo.getInt(Commission.MODULE_ID_PRODUCT+"");
            
            // Example: a product value of 0 gives icon_product_no and an unclickable button; a
            // value of 1 or more gives icon_product and a clickable one.
            if (productPermission > 0)
            {
                vIconProduct.setBackground(getResources().getDrawable(R.drawable.icon_product));
                vIconProduct.setClickable(true);
            }
            else
            {
                vIconProduct.setBackground(getResources().getDrawable(R.drawable.icon_product_no));
                vIconProduct.setClickable(false);
            }
            
            
            if (LoginInfo.getInt(Commission.MODULE_ID_SALES+"") > 0)
            {
                vIconSales.setBackground(getResources().getDrawable(R.drawable.icon_sales));
                vIconSales.setClickable(true);
            }
            else
            {
                vIconSales.setBackground(getResources().getDrawable(R.drawable.icon_sales_no));
                vIconSales.setClickable(false);
            }
            
            if (LoginInfo.getInt(Commission.MODULE_ID_REPORT+"") > 0)
            {
                vIconReport.setBackground(getResources().getDrawable(R.drawable.icon_report));
                vIconReport.setClickable(true);
            }
            else
            {
                vIconReport.setBackground(getResources().getDrawable(R.drawable.icon_report_no));
                vIconReport.setClickable(false);
            }
            
            {
                // Member has no permission check, so it always gets the normal icon and is always
                // clickable.
                vMember.setBackground(getResources().getDrawable(R.drawable.icon_member));
                vMember.setClickable(true);
            }
            
            if (LoginInfo.getInt(Commission.MODULE_ID_CHAIN+"") > 0)
            {
                vIconChain.setBackground(getResources().getDrawable(R.drawable.icon_chain));
                vIconChain.setClickable(true);
            }
            else
            {
                vIconChain.setBackground(getResources().getDrawable(R.drawable.icon_chain_no));
                vIconChain.setClickable(false);
            }
            
            if (LoginInfo.getInt(Commission.MODULE_ID_SETTING+"") > 0)
            {
                vIconSetting.setBackground(getResources().getDrawable(R.drawable.icon_setting));
                vIconSetting.setClickable(true);
            }
            else
            {
                vIconSetting.setBackground(getResources().getDrawable(R.drawable.icon_setting_no));
                vIconSetting.setClickable(false);
            }
        
        }
        
    }
    
    private void validClicks(Boolean valid)
    {
        // In this class it is only called with false; showViews is what makes the buttons
        // clickable again.
        vIconProduct.setClickable(valid);//商品
        vIconSales.setClickable(valid);//销售
        vIconReport.setClickable(valid);//报表
        vIconChain.setClickable(valid);//连锁
        vIconSetting.setClickable(valid);//设置
        vMember.setClickable(valid);//会员
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Re-applies permissions, which also turns back on the buttons the last click disabled,
        // when the user comes back from Main or SaleCenter.
        showViews();
        
    }
    
    public void onNewIntent()
    {
        // Called by Index.onNewIntent so the icons match the current login info.
        showViews();
    }
    
    /**
     * 跳转至 Main 并改变左边菜单状态
     * @param module 调用的id
     * @param className 自动点击某个 @＝null 则不 动作
     * */
    private void goMain(int module, String className)
    {
        Intent mintent = new Intent(this.getActivity(), Main.class);
        mintent.putExtra("com.solritro.food.pages.Main.module_key", module);
        // A null className leaves class_key out entirely. Product passes null; setting passes an
        // empty string, so the extra is still put.
        if (className != null)
        {
            mintent.putExtra("com.solritro.food.pages.Main.class_key", className);
        }
        startActivity(mintent);
        this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    /**
     * 点击事件 监听器.
     */
    private class Clicks implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // A click is dropped when the fragment is destroyed or detached, or while an update is
            // pending with version state 1, the same state in which Index launches UpdateApp. In
            // that case the buttons stay clickable.
            if (isDestroy
                    || IndexDefault.this.getActivity() == null
                    || (PageFunction.hasUpdateVersion(IndexDefault.this.getActivity().getApplicationContext())
                            && UserAuth.getVersionState() == 1))
            {
                return;
            }
            
            removeLoading();

            closeShoftInputMode();
            
            // Disables all six before navigating, so quick repeated taps cannot open several
            // screens.
            validClicks(false);
            
            int id = v.getId();
            Intent mintent;
            switch (id)
            {
            case R.id.index_product://商品
                goMain(Main.MODULE_PRODUCT, null);
                return;
            
                
            case R.id.index_sales://销售
                Bundle LoginInfo = UserAuth.getLoginInfo();
                int salesPermission = LoginInfo.getInt(Commission.MODULE_ID_SALES+"");
                // Sales permission is a bit mask. With the SALES_SALE bit set, the user goes
                // straight to SaleCenter; otherwise Main opens on the sales module with the member
                // entry chosen.
                if ((salesPermission & Commission.SALES_SALE) > 0)
                {
                    mintent = new Intent(IndexDefault.this.getActivity(), SaleCenter.class);
                    startActivity(mintent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                else
                {
                    goMain(Main.MODULE_SALES, LeftMenuSales.CLASS_MEMBER);
                }
                return;
                
            case R.id.index_report://报表
                goMain(Main.MODULE_REPORT, LeftMenuReport.CLASS_SALESDATA);
                return;
                
            case R.id.index_member://会员
                goMain(Main.MODULE_MEMBER, LeftMenuMenbershipManagement.CLASS_MEMBERSHIP_MANAGEMENT);
                return;
            
            case R.id.index_chain://连锁
                goMain(Main.MODULE_CHAIN, LeftMenuChain.CLASS_SHOPS);
                return;
            
            case R.id.index_setting://设置
                goMain(Main.MODULE_SETTING, "");
                return;
            
            }
            
        }
    }//button click listener
    
    
}
