/*
 * Menu that Index shows for user type 3. It has three buttons, and each opens Main on the delivery
 * module with a different entry chosen. The buttons are looked up through the activity after its
 * view is attached. A click disables all three so repeated taps cannot start Main twice, and
 * onResume enables them again. No permissions are read here.
 */
package com.solritro.food.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solritro.food.pages.lib.BasicFragment;

public class IndexDelivery extends BasicFragment
{
    
    private Button vIconReserve;//库存按钮
    private Button vIconPicking;//拣货按钮
    private Button vIconTransfer;//调拨按钮
    
    /**
     * 返回一个 program的XMl
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment manager adds the view to index_main itself.
        return inflater.inflate(R.layout.index_delivery, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        isDestroy = false;
        
        // Runs after activity creation because the lookups go through the activity window, which
        // holds the inflated view only by then.
        initView();
    }

    /**
     * 获取按钮,div并同时添加点击监听器 Initialize.
     */
    private void initView()
    {
        vIconReserve = (Button)getActivity().findViewById(R.id.index_reserve);//库存按钮
        vIconPicking = (Button)getActivity().findViewById(R.id.index_picking);//拣货按钮
        vIconTransfer = (Button)getActivity().findViewById(R.id.index_transfer);//调拨按钮
        
        vIconReserve.setOnClickListener(new Clicks());//库存
        vIconPicking.setOnClickListener(new Clicks());//拣货
        vIconTransfer.setOnClickListener(new Clicks());//调拨
    }
    
    private void validClicks(Boolean valid)
    {
        vIconReserve.setClickable(valid);//库存
        vIconPicking.setClickable(valid);//拣货
        vIconTransfer.setClickable(valid);//调拨
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Turns back on the buttons the last click disabled before leaving for Main.
        validClicks(true);
    }
    /**
     * 跳转至 Main 并改变左边菜单状态
     * @param module 调用的id
     * @param className 自动点击某个
     * */
    private void goMain(int module, String className)
    {
        Intent mintent = new Intent(this.getActivity(), Main.class);
        mintent.putExtra("com.solritro.food.pages.Main.module_key", module);
        // class_key is always put, even when className is null.
        mintent.putExtra("com.solritro.food.pages.Main.class_key", className);
        startActivity(mintent);
        this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * 点击事件 监听器.
     */
    private class Clicks implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // This guard checks only isDestroy; the click goes ahead whatever the update or
            // version state.
            if (isDestroy)
            {
                return;
            }
            
            removeLoading();
            closeShoftInputMode();
            
            // All three are disabled before startActivity, so a second tap in the same frame finds
            // them unclickable.
            validClicks(false);
            
            int id = v.getId();//点击的 btn 的id
            
            switch (id) {
            case R.id.index_reserve://库存
                goMain(Main.MODULE_DELIVERY, LeftMenuDelivery.CLASS_RESERVE);
                return;
            case R.id.index_picking://拣货
                goMain(Main.MODULE_DELIVERY, LeftMenuDelivery.CLASS_PICKING);
                return;
            case R.id.index_transfer://调拨
                goMain(Main.MODULE_DELIVERY, LeftMenuDelivery.CLASS_TRANSFER);
                return;
            default:
                return;
            }

        }
    }//button click listener
    
    
    
}
