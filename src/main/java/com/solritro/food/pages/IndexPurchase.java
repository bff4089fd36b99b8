/*
 * Menu that Index shows for user type 1. Its product, purchase, inventory and barcode buttons each
 * open Main on their own module. The lifecycle matches IndexDelivery: buttons are found through
 * the activity once it is created, a click disables all four before starting Main, and onResume
 * enables them again. No permission or update state is checked.
 */
package com.solritro.food.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solritro.food.pages.lib.BasicFragment;

public class IndexPurchase extends BasicFragment
{
    private Button vIconProduct;//商品按钮
    private Button vIconPurchase;//采购按钮
    private Button vIconReserve;//库存按钮
    private Button vIconBarcode;//条码按钮
    
    /**
     * 返回一个 program的XMl
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment manager adds the view to index_main itself.
        return inflater.inflate(R.layout.index_purchase, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        isDestroy = false;
        
        initView();
    }
    
    /**
     * 获取按钮,div并同时添加点击监听器 Initialize.
     */
    private void initView()
    {
        // index_product is also an IndexDefault id; this lookup through the activity relies on the
        // order set in Index.replaceMenu.
        vIconProduct = (Button)getActivity().findViewById(R.id.index_product);//商品按钮
        vIconPurchase = (Button)getActivity().findViewById(R.id.index_purchase);//采购按钮
        vIconReserve = (Button)getActivity().findViewById(R.id.index_reserve);//库存按钮
        vIconBarcode = (Button)getActivity().findViewById(R.id.index_barcode);//条码按钮
        
        vIconProduct.setOnClickListener(new Clicks());//商品
        vIconPurchase.setOnClickListener(new Clicks());//采购
        vIconReserve.setOnClickListener(new Clicks());//库存
        vIconBarcode.setOnClickListener(new Clicks());//条码
        
    }
    
    private void validClicks(Boolean valid)
    {
        vIconProduct.setClickable(valid);//商品
        vIconPurchase.setClickable(valid);//采购
        vIconReserve.setClickable(valid);//库存
        vIconBarcode.setClickable(valid);//条码
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Turns back on the buttons the last click disabled, once the user returns from Main.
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
        // className is put even when empty; product and barcode pass an empty string, purchase and
        // inventory a named entry.
        mintent.putExtra("com.solritro.food.pages.Main.class_key", className);
        startActivity(mintent);
        this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    /**
     * 点击事件 监听器.
     */
    private class Clicks implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isDestroy)
            {
                return;
            }
            
            removeLoading();
            closeShoftInputMode();
            
            // Disables all four first, so repeated taps before Main appears cannot start it twice.
            validClicks(false);
            
            int id = v.getId();//点击的 btn 的id
            
            switch (id) {
            case R.id.index_product://商品
                goMain(Main.MODULE_PRODUCT, "");
                return;
            case R.id.index_purchase://采购
                goMain(Main.MODULE_PURCHASE, LeftMenuPurchase.CLASS_PURCHASE);
                return;
            case R.id.index_reserve://库存
                // The reserve button opens the inventory module, not a reserve module, with the
                // inventory entry chosen.
                goMain(Main.MODULE_INVENTORY, LeftMenuReserve.CLASS_INVENTORY);
                return;
                
            case R.id.index_barcode://条码
                goMain(Main.MODULE_BARCODE, "");
                return;

            default:
                return;
            }
        }
    }//button click listener
    
}
