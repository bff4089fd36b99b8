/*
 * Provides the screen for entering one purchased product. The user finds a product by barcode
 * (typed, scanned or picked from a filter list) or by name. A worker thread reads the matching
 * rows from the local database, and the UI thread then does one of three things: it opens a spec
 * picker when several rows match, prompts to create a product when none match, or fills the price
 * panel and the loading panel from the chosen row. The result rows live in mProducts and the
 * chosen row in mDetail; both are written on the worker thread and read after the result is posted
 * back. Picker fragments report back through setResults, and pressing finish merges the row and
 * the entered prices into the static Purchase.PRODUCT_MAP, keyed by the MD5 of the spec serial,
 * before closing with RESULT_OK.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.AutoSearchProductName;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.PurFixPrice;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.zxing.CaptureActivity;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Listens to the window title bar and to both autosearch helpers, so barcode and name matches
 * arrive through the callbacks further down.
 */
public class PurchaseNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener,
        AutoSearchProduct.OnAutoSearchProductListener, AutoSearchProductName.OnAutoSearchProductNameListener {

    private static final String TAG = "PurchaseNew";

    /**
     * Task key for a lookup by barcode, optionally narrowed to one spec serial; the code and
     * serial are read from the task's args bundle.
     */
    static final int ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_CODE = 0;

    /**
     * Task key for a lookup by product name; the task ignores its args and takes the name from the
     * name field at run time.
     */
    static final int ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME = 1;

    /**
     * Argument keys read in onActivityCreated and by the delay handler; an EDIT action needs both
     * code and serial, or the activity is finished.
     */
    public static final String PARAMETER_PRODCODE = "com.solritro.food.pages.PurchaseNew.PARAMETER_PRODCODE";

    public static final String PARAMETER_PRODNAME = "com.solritro.food.pages.PurchaseNew.PARAMETER_PRODNAME";

    public static final String PARAMETER_PRODSN = "com.solritro.food.pages.PurchaseNew.PARAMETER_PRODSN";

    public static final String PARAMETER_ACTION = "com.solritro.food.pages.PurchaseNew.PARAMETER_ACTION";

    /**
     * Value of PARAMETER_ACTION that switches the screen to edit mode; any other value keeps add
     * mode.
     */
    public static final String VALUE_ACTION_EDIT = "EDIT";

    /**
     * Set true inside the bundle returned under the "bundle" extra when finish succeeds.
     */
    public static final String PARAMS_FINISH = "com.solritro.food.pages.PurchaseNew.FINISH";

    /**
     * Request code for the barcode scanner activity, matched in onActivityResult.
     */
    public static final int _RESULT_SCANNER = 1;

    public static final int PAGE_WIDTH = 615;

    /**
     * Request codes handled in onActivityResult: REULTNAME also needs a true "result" extra and
     * reads "name", while NAME_RESULT reads "resultNames".
     */
    private final int REULTNAME = 2;
    private final int NAME_RESULT = 3;

    private EditText vProdcode;

    private EditText vProdname;

    private EditText vSupplier;

    private EditText vLocation;

    private Button vProdscanning;

    private Button vProdsearch;

    private AutoSearchProduct mASP;

    private AutoSearchProductName mASPN;

    /**
     * All rows from the last lookup; more than one row means the product has several specs, and a
     * picker is shown.
     */
    private List<ContentValues> mProducts;

    /**
     * Row currently shown and saved: set to the first row of each non-empty lookup, replaced by
     * filterDetail after a spec pick, and left as it was when a lookup returns nothing.
     */
    private ContentValues mDetail;

    /**
     * Price, count and date panel; it also remembers which spec serial it last showed, which
     * getProductDetailFinish compares to decide whether to reset supplier and warehouse.
     */
    private PurFixPrice fixPrice;

    /**
     * True in edit mode; read by initView and onTitle, so it is set before either runs.
     */
    private boolean isUpdata = false;

    private PurchaseProductLoading mProductLoading;

    private LinearLayout vProductLoading;

    /**
     * Cache mapping unit id to unit name, loaded on the worker thread only while it is null or
     * empty.
     */
    private LinkedHashMap<Integer, String> mUnit;

    private LinearLayout vProductPriceMsg;

    /**
     * Builds the mDelay handler: each message reruns a lookup for the code and serial given in the
     * fragment arguments, and does nothing unless both are non-empty. Example: arguments with code
     * "A1" and no serial stop at the empty check.
     */
    private void initDelay() {
        mDelay = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isDestroy) return;
                super.handleMessage(msg);
                String prodcode = "";
                String prodsn = "";
                if (getArguments().containsKey(PARAMETER_PRODCODE)) {
                    prodcode = getArguments().getString(PARAMETER_PRODCODE);
                }
                if (getArguments().containsKey(PARAMETER_PRODSN)) {
                    prodsn = getArguments().getString(PARAMETER_PRODSN);
                }
                if (prodcode.equals("") || prodsn.equals("")) return;
                Bundle args = new Bundle();
                args.putString("prodcode", prodcode);
                args.putString("prodsn", prodsn);
                switch (msg.what) {
                // 商品基础信息
                case ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_CODE:

                    // ThreadTask starts its worker thread from its constructor, so creating it is
                    // enough to launch the query.
                    new ThreadTask(ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_CODE, args);
                    break;

                // 商品基础信息
                case ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME:

                    // This task reads the name field rather than the prodcode and prodsn put into
                    // args above.
                    new ThreadTask(ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME, args);
                    break;

                default:
                    break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.purchase_new, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared when the activity is created; the async paths check this flag before touching
        // views.
        isDestroy = false;
        String name = null;
        if (getArguments() != null) {
            if (getArguments().containsKey(PARAMETER_ACTION)) {
                isUpdata = getArguments().getString(PARAMETER_ACTION).equals(VALUE_ACTION_EDIT);
                // goBack finishes the activity, but the setup below still runs in this call.
                if (!getArguments().containsKey(PARAMETER_PRODCODE)
                        || !getArguments().containsKey(PARAMETER_PRODSN))
                    goBack();
                if (getArguments().containsKey(PARAMETER_PRODNAME))
                    name = getArguments().getString(PARAMETER_PRODNAME);
            }
        }
        // Order matters: initView needs isUpdata and finds the views that initAuto binds, and the
        // edit prefill below uses mASPN.
        initDelay();

        initView();

        initAuto();
        // 编辑
        if (isUpdata && name != null) {
            // Edit mode shows the passed name without firing the name search, then loads the exact
            // code and serial.
            mASPN.setTextNoWather(name, false);
            getProductByProdcode(getArguments().getString(PARAMETER_PRODCODE), getArguments().getString(PARAMETER_PRODSN));
        }
        // Restores the last matched barcode when the code field loses focus.
        prodcodeFocusChange();
    }

    /**
     * Looks up the form views from the host activity, switches between add and edit layouts, wires
     * the click handler, and builds the price panel.
     */
    protected void initView() {
        vProdcode = (EditText) getActivity().findViewById(R.id.purchaseNew_prodcode);
        vProdname = (EditText) getActivity().findViewById(R.id.purchaseNew_prodname);
        vSupplier = (EditText) getActivity().findViewById(R.id.purchaseNew_supplier);
        vLocation = (EditText) getActivity().findViewById(R.id.purchaseNew_warehouse);
        vProdscanning = (Button) getActivity().findViewById(R.id.purchaseNew_scanner);
        vProdsearch = (Button) getActivity().findViewById(R.id.purchaseNew_prodname_select);
        vProductLoading = (LinearLayout) getActivity().findViewById(R.id.purchaseNew_setting);
        // Edit mode locks the product: the barcode row and the name search button are hidden, and
        // the name field cannot take focus.
        if (isUpdata) {
            ((RelativeLayout) getActivity().findViewById(R.id.purchaseNew_barcode)).setVisibility(View.GONE);
            vProdsearch.setVisibility(View.GONE);
            vProdname.setFocusable(false);
            vProdname.setBackgroundColor(getResources().getColor(R.color.bgcolor_windowbg));
            TextView textView = (TextView) getActivity().findViewById(R.id.purchaseNew_prodname_xh);
            textView.setVisibility(View.INVISIBLE);
        } else {
            ((RelativeLayout) getActivity().findViewById(R.id.purchaseNew_barcode)).setVisibility(View.VISIBLE);
            vProdsearch.setVisibility(View.VISIBLE);
            vProdname.setFocusable(true);
            vProdname.setBackgroundResource(R.drawable.input_bg_corner);
            TextView textView = (TextView) getActivity().findViewById(R.id.purchaseNew_prodname_xh);
            textView.setVisibility(View.VISIBLE);
        }
        vProdname.setPadding(0, 0, 10, 0);
        // Each new form starts on warehouse key 2, which hides the in-store tip.
        setLocation(2);
        vProdscanning.setOnClickListener(new Clicks());

        vProdsearch.setOnClickListener(new Clicks());

        vSupplier.setOnClickListener(new Clicks());

        vLocation.setOnClickListener(new Clicks());
        
        vProdcode.setFocusable(true);
        vProdcode.setFocusableInTouchMode(true);
        vProdcode.requestFocus();

        // The price panel is created here, and its layout is added into the price container;
        // setSystemDate fills its date.
        fixPrice = new PurFixPrice(getActivity());
        vProductPriceMsg = (LinearLayout) getActivity().findViewById(R.id.purchaseNew_price);
        vProductPriceMsg.addView(fixPrice.getLayout());
        fixPrice.setSystemDate();
    }

    /**
     * Shows the in-store tip only for key 1, writes the warehouse name, and keeps the key in the
     * view tag, which onFinishClick saves as location.
     */
    private void setLocation(int key) {
        if (key == 1) {
            ((TextView) getActivity().findViewById(R.id.purchaseNew_instore_tips)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) getActivity().findViewById(R.id.purchaseNew_instore_tips)).setVisibility(View.GONE);
        }
        vLocation.setText(SelectWarehouse.getWareHouseName(key));
        vLocation.setTag(key);
    }

    private void setSupplier(String name) {
        vSupplier.setText(name);
    }

    /**
     * Returns the trimmed supplier text; input made only of spaces gives an empty string.
     */
    public String getSupplier() {
        return vSupplier.getText().toString().trim().length() > 0 ? vSupplier.getText().toString().trim() : "";
    }

    /**
     * Binds barcode autosearch to the code field, and name autosearch to the name field and its
     * search button; both report back through this fragment's callbacks.
     */
    private void initAuto() {
        mASP = new AutoSearchProduct(getActivity(), vProdcode);
        mASP.setListener(this);
        mASPN = new AutoSearchProductName(getActivity(), vProdname, vProdsearch);
        mASPN.setListener(this);
    }

    /**
     * The code field's tag holds the barcode of the last loaded product. Leaving the field with
     * other text puts that barcode back without firing the watcher; for example, tag "123" with
     * typed "1239" reverts to "123".
     */
    private void prodcodeFocusChange() {
        vProdcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean state) {
                if (!state && v.getTag() != null) {
                    if (!mASP.getText().equals(v.getTag())){
                        mASP.setTextNoWather((String) v.getTag(), false);
                    }
                }
            }
        });
    }

    /**
     * Fills the form from mDetail on the UI thread. A spec already in Purchase.PRODUCT_MAP gets
     * its saved values back; otherwise the panel takes the database values. Supplier and warehouse
     * are reset only when the serial differs from the one the panel last showed, so reloading the
     * same spec keeps the user's choices.
     */
    private void getProductDetailFinish() {
        if (isDestroy) return;
        if (mDetail != null && mDetail.size() > 0) {
            // Same key that onFinishClick writes: the MD5 of the spec serial.
            String mapKey = MD5.md5(mDetail.getAsString("pd_prodsn"));
            
            if (Purchase.PRODUCT_MAP != null && Purchase.PRODUCT_MAP.containsKey(mapKey)) {
                ContentValues values = Purchase.PRODUCT_MAP.get(mapKey);
                fixPrice.setViewValuesFromPRODUCT_MAP(values);
                
                if (!mDetail.getAsString("pd_prodsn").equals(fixPrice.getSn())) {
                    setLocation(values.getAsInteger("location"));
                    setSupplier(values.getAsString("pp_supplier"));
                    fixPrice.setSn(mDetail.getAsString("pd_prodsn"));
                }
            } else {
                fixPrice.setViewDataFromMDetail(mDetail);
                
                if (!mDetail.getAsString("pd_prodsn").equals(fixPrice.getSn())) {
                    setLocation(2);
                    setSupplier("");
                    fixPrice.setSn(mDetail.getAsString("pd_prodsn"));
                }
            }
            
            // A new loading panel is built for each finished lookup and laid into the settings
            // container.
            mProductLoading = new PurchaseProductLoading(getActivity(), mDetail);
            mProductLoading.setLayout(vProductLoading);
            mProductLoading.load();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Starts a background lookup by barcode; a null serial returns every spec of the code, and a
     * serial narrows it to that spec.
     */
    private void getProductByProdcode(String prodcode, String prodsn) {
        Bundle args = new Bundle();
        args.putString("prodcode", prodcode);
        args.putString("prodsn", prodsn);
        new ThreadTask(ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_CODE, args);
    }

    /**
     * Runs on the worker thread and opens and releases its own database helper for each call. Code
     * lookups use the join query and name lookups use ProductDetail.
     */
    private void queryProductDetail(String product, Boolean isCode) {
        DatabaseHelper dh = getDh();
        if (isCode) {
            mProducts = ProductDetailJoinProductBaseInfo.queryByProdcode(dh.getDb(), product);
        } else {
            mProducts = ProductDetail.queryByProdname(dh.getDb(), product);
        }
        dbDestory(dh);
        // Only a non-empty result replaces mDetail; an empty one leaves the previous row in place.
        if (mProducts != null && mProducts.size() > 0) {
            mDetail = mProducts.get(0);
        } 
    } 
    
    /**
     * A null serial falls back to the two-argument query. The name task passes an empty serial, so
     * name lookups come here and use the join query by name, where the serial plays no part.
     */
    private void queryProductDetail(String product, String prodsn, Boolean isCode) {
        if (prodsn == null) {
            queryProductDetail(product, isCode);
        } else {
            DatabaseHelper dh = getDh();
            if (isCode) {
                mProducts = ProductDetailJoinProductBaseInfo.queryByProdcodeAndProdsn(dh.getDb(), product, prodsn);
            } else {
                mProducts = ProductDetailJoinProductBaseInfo.queryByProdname(dh.getDb(), product);
            }
            dbDestory(dh);
            if (mProducts != null && mProducts.size() > 0) {
                mDetail = mProducts.get(0);
            } 
        }
    }


    /**
     * Loads the unit id to name map; called on the worker thread.
     */
    private void queryUnit() {
        DatabaseHelper dh = getDh();
        mUnit = CheapType.queryUnit(dh.getDb());
        dbDestory(dh);
    }

    /**
     * Opens the spec picker with the JSON built from all rows, after closing the keyboard; the
     * chosen serial comes back through setResults under the SelectProductAttr replace key.
     */
    private void selectSnProduct(String json, String prodcode, String prodsn) {
        if (isDestroy) return;
        closeShoftInputMode();
        Bundle args = new Bundle();
        // CLASS_KEY names this page and CLASS_REPLACE_KEY names the picker; setResults compares
        // the replace key as a string, so these literals must match there.
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProductAttr");
        args.putString("com.solritro.food.pages.SelectProductAttr.ATTR", json);
        args.putString("com.solritro.food.pages.SelectProductAttr.PRODCODE", prodcode);
        args.putString("com.solritro.food.pages.SelectProductAttr.PRODSN", prodsn);
        Fragment fragment = new SelectProductAttr();
        fragment.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(fragment, false);
    }

    /**
     * Opens the supplier picker; setResults stores the returned id in the field tag and the
     * returned name as its text.
     */
    private void selectSupplier() {
        Bundle args = new Bundle();
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectSupplier");
        Fragment fragment = new SelectSupplier();
        fragment.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(fragment, false);
    }
    
    /**
     * Opens the warehouse picker with its return option turned off; the chosen key comes back to
     * setLocation.
     */
    private void selectWarehouse(){
        Bundle args = new Bundle();
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectWarehouse");
        args.putBoolean("com.solritro.food.pages.SelectWarehouse.SHOW_RETURN", false);
        Fragment fragment = new SelectWarehouse();
        fragment.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(fragment, false);
    }

    /**
     * Opens the product filter list; the code and serial it returns are looked up through
     * setResults.
     */
    private void filterProduct() {
        Bundle args = new Bundle();
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "FilterProduct");
        Fragment fragment = new FilterProduct();
        fragment.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(fragment, false);
    }

    
    /**
     * Opens the product creation page prefilled with the typed code and name; on return,
     * setResults looks up the new code.
     */
    private void newProduct(String prodcode, String prodname) {
        Bundle args = new Bundle();
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "ProductNew");
        args.putString(ProductNew.PARAMS_PRODCODE, prodcode);
        args.putString(ProductNew.PARAMS_PRODNAME, prodname);
        Fragment fragment = new ProductNew();
        fragment.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(fragment, false);
    }


    /**
     * Prompts that no product matched and offers to create one from the current code and name
     * text.
     */
    private void getCodeVerification() {
        mPrompt = new Prompt(getActivity(), vProdsearch)
                .setCloseButton(getResources().getString(R.string.cancel), null)
                .setText(getResources().getString(R.string.purchaseNew_no_product))
                .setSureButton(getResources().getString(R.string.add), new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (isDestroy) return;
                        newProduct(mASP.getText(), mASPN.getText());
                    }
                })
                .show();
    }

    /**
     * Cancels the loading panel and both autosearch helpers so that none of them keeps working
     * after the view goes.
     */
    private void destroy() {
        if (mProductLoading != null) mProductLoading.cancel();
        if (mASP != null) mASP.cancel();
        if (mASPN != null) mASPN.cancel();
    }

    @Override
    public void onDestroyView() {
        destroy();
        super.onDestroyView();
        System.gc();
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isDestroy) return;
        // Name results and request code -1 close the name search before anything else.
        if ((requestCode == REULTNAME || requestCode == -1) && mASPN != null) {
            mASPN.cancel();
        }
        
        // Without result data there is nothing more to read.
        if (requestCode == -1 || data == null)
            return;
        
        // A name result is applied only with a true "result" extra and a non-empty name; the code
        // field is cleared so the name lookup can fill it in.
        if (requestCode == REULTNAME && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("name");
            Boolean result = data.hasExtra("result") ? data.getBooleanExtra("result", false)
                    : false;
            if (result && !name.equals("")) {
                mASPN.removeSearchTips();
                mASPN.setTextNoWather(name, true);
                mASP.setTextNoWather("", false);
                new ThreadTask(ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME, null);
            }
            return;
        }
        
        // A canceled request leaves the scanner result ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        
        // Scanned codes are trimmed, and an empty scan does nothing.
        if (_RESULT_SCANNER == requestCode) {
            String prodcode = "";
            if (data.hasExtra("value")) {
                prodcode += data.getStringExtra("value").trim();
            }
            if (prodcode.length() > 0) {
                mASP.setTextNoWather(prodcode, true);
                // Skips the lookup when the scan equals the barcode already loaded, for example
                // tag "690" with scan "690".
                if (vProdcode.getTag() == null || !vProdcode.getTag().equals(prodcode)) {
                    getProductByProdcode(prodcode, null);
                }
            }
        } else if (NAME_RESULT == requestCode && resultCode == Activity.RESULT_OK) { //选择商品
            // A name picked from a list is handled as in the REULTNAME branch, but read from
            // "resultNames".
            String name = data.getStringExtra("resultNames");
            if (!name.equals("")) {
                mASPN.removeSearchTips();
                mASPN.setTextNoWather(name, true);
                mASP.setTextNoWather("", false);
                new ThreadTask(ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME, null);
            }
        }
    }

    /**
     * 返回
     */
    @Override
    public void onBackClick() {
        goBack();
    }

    /**
     * Finishes the host activity with a slide-out animation and sets no result.
     */
    private void goBack() {
        if (isDestroy) return;
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.goout_right);
    }

    /**
     * 确定
     */
    @Override
    public void onConfirmClick() {
    }

    /**
     * 完成
     */
    @Override
    public void onFinishClick() {
        // Checks the login first, then needs a loaded product and complete price input; either
        // failure shows its message in a prompt and keeps the screen open.
        if (isDestroy) return;

        UserAuth.validToLogin(getActivity());
        String mesg = null;
        if (mDetail == null || mDetail.size() == 0) {
            mesg = "请先提取商品";
        }
        // A non-null text from hasNotInput becomes the error shown to the user.
        if (mesg == null && mDetail != null && mDetail.size() > 0) {
            if (fixPrice != null) {
                mesg = fixPrice.hasNotInput();
            } else {
                // Without a price panel nothing is saved and no prompt is shown.
                Log.v(TAG, "onFinishClick fixPrice null");
                return;
            }
        } else {
            Log.v(TAG, "onFinishClick mDetail null");
        }
        if (mesg == null) {
            if (mDetail != null && mDetail.size() > 0) {
                // Entries are keyed by the MD5 of the spec serial, so saving the same spec again
                // overwrites its values instead of adding another entry.
                String key = MD5.md5(mDetail.getAsString("pd_prodsn"));

                // The shared map is created on the first save.
                if (Purchase.PRODUCT_MAP == null) {
                    Purchase.PRODUCT_MAP = new LinkedHashMap<String, ContentValues>();
                }

                if (!Purchase.PRODUCT_MAP.containsKey(key)) {
                    Purchase.PRODUCT_MAP.put(key, new ContentValues());
                }
                Purchase.PRODUCT_MAP.get(key).put("pd_prodcode", mDetail.getAsString("pd_prodcode"));
                Purchase.PRODUCT_MAP.get(key).put("pd_prodsn", mDetail.getAsString("pd_prodsn"));
                Purchase.PRODUCT_MAP.get(key).put("pd_prodname", mDetail.getAsString("pd_prodname"));
                Purchase.PRODUCT_MAP.get(key).put("pd_unit", mDetail.getAsInteger("pd_unit"));
                Purchase.PRODUCT_MAP.get(key).put("pd_unitname", mDetail.getAsString("pd_unitname"));
                Purchase.PRODUCT_MAP.get(key).put("pb_attrid1", mDetail.getAsInteger("pb_attrid1"));
                Purchase.PRODUCT_MAP.get(key).put("pb_attrid2", mDetail.getAsInteger("pb_attrid2"));
                Purchase.PRODUCT_MAP.get(key).put("pb_attrid3", mDetail.getAsInteger("pb_attrid3"));
                Purchase.PRODUCT_MAP.get(key).put("pb_attrid4", mDetail.getAsInteger("pb_attrid4"));
                Purchase.PRODUCT_MAP.get(key).put("pb_attrid5", mDetail.getAsInteger("pb_attrid5"));
                Purchase.PRODUCT_MAP.get(key).put("pb_attrid6", mDetail.getAsInteger("pb_attrid6"));
                // Price, amount and date come from the panel, and the rest of the product data
                // comes from mDetail.
                Purchase.PRODUCT_MAP.get(key).put("pp_buyprice", fixPrice.getDoublePurchasePrice());
                Purchase.PRODUCT_MAP.get(key).put("pp_buyamount", fixPrice.getDoublePurchaseCount());
                Purchase.PRODUCT_MAP.get(key).put("pp_buydate", fixPrice.getTextViewDate());
                Purchase.PRODUCT_MAP.get(key).put("pd_fixprice", mDetail.getAsInteger("pd_fixprice"));
                Purchase.PRODUCT_MAP.get(key).put("pd_fixuser", mDetail.getAsString("pd_fixuser"));
                Purchase.PRODUCT_MAP.get(key).put("pp_supplier", vSupplier.getText().toString().trim());
                // Without a warehouse tag, the location is saved as 1.
                Purchase.PRODUCT_MAP.get(key).put("location", vLocation.getTag() == null ? 1 : (Integer) vLocation.getTag());
                Purchase.PRODUCT_MAP.get(key).put("pd_sellprice", fixPrice.getDoubleFixedPrice());
                Purchase.PRODUCT_MAP.get(key).put("pd_discount", fixPrice.getPercentDiscount());
                // The database sell price and discount are kept under _old keys beside the edited
                // ones.
                Purchase.PRODUCT_MAP.get(key).put("pd_sellprice_old", mDetail.getAsDouble("pd_sellprice"));
                Purchase.PRODUCT_MAP.get(key).put("pd_discount_old", mDetail.getAsDouble("pd_discount"));
            }
        }
        if (mesg != null) {
            mPrompt = new Prompt(getActivity(), vProdsearch)
                    .setSureButton(getResources().getString(R.string.confirm), null).setText(mesg)
                    .show();
        } else {
            // On success the caller gets RESULT_OK, with PARAMS_FINISH true inside the "bundle"
            // extra.
            Bundle res = new Bundle();
            res.putBoolean(PARAMS_FINISH, true);
            Intent intent = new Intent();
            intent.putExtra("bundle", res);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            getActivity().overridePendingTransition(0, R.anim.goout_right);
        }
    }

    /**
     * 取消
     */
    @Override
    public void onCloseClick() {
    }

    /**
     * 完整输入匹配到商品后回调
     */
    @Override
    public void onAutoSearchProductItemSelected(String prodcode) {
        // A full barcode match loads every spec of that code, so several specs lead to the picker.
        if (isDestroy) return;
        getProductByProdcode(prodcode, null);
    }

    /**
     * 匹配到商品后回调
     */
    @Override
    public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
        if (isDestroy) return;
        getProductByProdcode(prodcode, null);
    }

    /**
     * 匹配到商品及规格后回调
     */
    @Override
    public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
        // Code plus serial loads just that spec and skips the picker unless several rows still
        // come back.
        if (isDestroy) return;
        getProductByProdcode(prodcode, prodsn);
    }

    /**
     * 完整输入匹配到商品出错回调
     */
    @Override
    public void onAutoSearchProductError(String mesg) {
    }

    /**
     * 输入条码回调
     */
    @Override
    public void onAutoSearchProductTextChange(String txt) {
        if (isDestroy) return;
        // Typing a barcode hides the name search tips.
        mASPN.removeSearchTips();
    }

    /**
     * 完整输入匹配到商品名后回调
     */
    @Override
    public void onAutoSearchProductNameItemSelected(String s) {
        if (isDestroy) return;
        // The selected name is not passed on; the task reads the name field instead.
        new ThreadTask(ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME, null);
    }

    /**
     * 完整输入匹配到商品名出错回调
     */
    @Override
    public void onAutoSearchProductNameError(String mesg) {
    }

    /**
     * 输入商品名回调
     */
    @Override
    public void onAutoSearchProductNameTextChange(String name) {
    }


    /**
     * 在自动匹配商品名称或商品条码未找到匹配的商品回调
     */
    @Override
    public void onAutoSearchNoProduct(String result) {
        if (isDestroy) return;
        // No match from either search offers to create the product.
        getCodeVerification();
    }


    /**
     * 标题设置
     */
    @Override
    public void onTitle() {
        // Sets the title bar text to the edit title or the new-entry title, according to the mode.
        if (isDestroy) return;
        if (isUpdata) {
            ((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.purchaseNew_title_edit));
        } else {
            ((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.purchaseNew_title));
        }
    }

    /**
     * 获取类名
     */
    @Override
    public String getClassName() {
        return TAG;
    }
    
    /**
     * Runs one lookup per instance on a new thread started from the constructor, then hands the
     * outcome to the UI thread. rc.mesg carries the spec JSON when more than one row matched and
     * stays null otherwise.
     */
    private class ThreadTask {

        public ThreadTask(final int what, final Bundle args) {
            if (isDestroy) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroy) return;
                    BasicFragment.ResultClass rc = new ResultClass();
                    rc.result = true;
                    rc.mesg = null;
                    switch (what) {
                    case ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_CODE:
                        queryProductDetail(args.getString("prodcode"), args.getString("prodsn"), true);
                        // Unit names are loaded once and reused by later lookups.
                        if (mUnit == null || mUnit.size() == 0) {
                            queryUnit();
                        }
                        putInUnitName();

                        // Example: three rows for one code produce a JSON for the picker, while
                        // one row leaves rc.mesg null.
                        if (mProducts != null) {
                            if (mProducts.size() > 1) {
                                rc.mesg = SelectProductAttr.getAttrJson(mProducts);
                            }
                        }
                        break;

                    case ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME:
                        queryProductDetail(mASPN.getText(), "", false);
                        if (mUnit == null || mUnit.size() == 0) {
                            queryUnit();
                        }
                        putInUnitName();

                        if (mProducts != null) {
                            if (mProducts.size() > 1) {
                                rc.mesg = SelectProductAttr.getAttrJson(mProducts);
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    // Posted after the query, so mProducts and mDetail are already set when the UI
                    // thread reads them.
                    runOnUiThread(what, rc);
                }
            }).start();
        }

        /**
         * Adds pd_unitname to each row from the unit cache, using "--" for a unit id the cache
         * does not hold.
         */
        private void putInUnitName() {
            if (mProducts == null) return;
            for (int i = 0; i < mProducts.size(); i++) {
                int unit = mProducts.get(i).getAsInteger("pd_unit");
                if (mUnit != null && mUnit.containsKey(unit)) {
                    mProducts.get(i).put("pd_unitname", mUnit.get(unit));
                } else {
                    mProducts.get(i).put("pd_unitname", "--");
                }
            }
        }

        /**
         * Handles the result on the UI thread after clearing the loading indicator: several rows
         * open the spec picker with an empty serial, at least one row fills the form, and no rows
         * offers to create the product.
         */
        private void runOnUiThread(final int what, final BasicFragment.ResultClass rc) {
            if (isDestroy) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroy) return;
                    removeLoading();
                    switch (what) {
                    case ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_CODE:
                        if (rc.mesg != null && mProducts != null && mProducts.size() > 1) {
                            selectSnProduct(rc.mesg, mProducts.get(0).getAsString("pd_prodcode"), "");
                        } else if (mProducts != null && mProducts.size() > 0 && mDetail != null
                                && mDetail.size() > 0) {
                            mASPN.setTextNoWather(mDetail.getAsString("pd_prodname"), false);
                            // The tag records the loaded barcode for the focus listener and the
                            // scanner duplicate check.
                            vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
                            getProductDetailFinish();
                        } else {
                            getCodeVerification();
                        }
                        
                        break;
                        
                    case ASYNCTASK_KEY_QUERY_PRODUCTDETAIL_NAME:
                        // Name lookups put the found barcode into the code field before the picker
                        // may open.
                        if (mProducts != null && mProducts.size() > 0 && mDetail != null && mDetail.size() > 0) {
                            mASP.setTextNoWather(mDetail.getAsString("pd_prodcode"), false);
                            vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
                        }
                        if (rc.mesg != null && mProducts != null && mProducts.size() > 1) {
                            selectSnProduct(rc.mesg, mProducts.get(0).getAsString("pd_prodcode"), "");
                        } else if (mProducts != null && mProducts.size() > 0 && mDetail != null
                                && mDetail.size() > 0) {
                            getProductDetailFinish();
                        } else {
                            getCodeVerification();
                        }
                        
                        break;
                        
                    default:
                        break;
                    }
                }
            });
        }
    }
    
    /**
     * Makes the row with the given serial current. Returns false for a null serial, no rows or no
     * match, leaving mDetail unchanged.
     */
    private Boolean filterDetail(String prodsn) {
        if (isDestroy) return false;
        if (mProducts == null || prodsn == null)
            return false;
        for (int i = 0; i < mProducts.size(); i++) {
            if (mProducts.get(i).getAsString("pd_prodsn").equals(prodsn)) {
                mDetail = mProducts.get(i);
                return true;
            }
        }
        return false;
    }
    

    /**
     * Receives picker results and dispatches on the replace key each launcher set; bundles without
     * that key, or with a name not listed here, are ignored.
     */
    @Override
    public void setResults(Bundle bundle) {
        if (isDestroy) return;
        if (bundle.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY")) {
            String replace = bundle
                    .getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
            if (replace.equals("SelectWarehouse")) {
                int location = bundle.getInt("com.solritro.food.pages.SelectWarehouse.KEY");
                setLocation(location);
                return;
            }
            
            if (replace.equals("SelectSupplier")) {
                vSupplier.setTag(bundle.getInt("com.solritro.food.pages.SelectSupplier.KEY"));
                vSupplier.setText(bundle.getString("com.solritro.food.pages.SelectSupplier.NAME"));
                return;
            }
            
            if (replace.equals("SelectProductAttr")) {
                String prodsn = bundle.getString("com.solritro.food.pages.SelectProductAttr.PRODSN");
                // The form is filled only when the chosen serial is among the loaded rows.
                if (filterDetail(prodsn)) {
                    mASPN.setTextNoWather(mDetail.getAsString("pd_prodname"), false);
                    vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
                    getProductDetailFinish();
                }
                return;
            }

            if (replace.equals("FilterProduct")) {
                if (isDestroy) return;
                String prodcode = bundle.getString("com.solritro.food.pages.FilterProduct.PRODCODE");
                String prodsn = bundle.getString("com.solritro.food.pages.FilterProduct.PRODSN");
                // Sets the code text without firing the search, then looks up that code and
                // serial.
                mASP.setTextNoWather(prodcode, false);
                getProductByProdcode(prodcode, prodsn);
                return;
            }
            
            if (replace.equals("ProductNew")) {
                if (isDestroy) return;
                String prodcode = bundle.getString(ProductNew.PARAMS_PRODCODE);
                // Puts the new product's code into the field and loads all of its specs.
                mASP.setTextNoWather(prodcode, true);
                getProductByProdcode(prodcode, null);
                return;
            }
        }
    }

    /**
     * Shared click handler for the scanner button, the name search button, and the supplier and
     * warehouse fields; it closes the keyboard and any open autosearch list before acting.
     */
    private class Clicks implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isDestroy) return;
            closeShoftInputMode();
            if (mASP != null) mASP.cancel();
            if (mASPN != null) mASPN.cancel();
            switch (v.getId()) {
            case R.id.purchaseNew_scanner:
                Intent intent = new Intent();
                intent.setClass(getActivity(), CaptureActivity.class);
                // REORDER_TO_FRONT brings an existing scanner activity forward instead of starting
                // another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, _RESULT_SCANNER);
                break;
            case R.id.purchaseNew_prodname_select:
                filterProduct();
                break;
            case R.id.purchaseNew_supplier:
                selectSupplier();
                break;
            case R.id.purchaseNew_warehouse:
                selectWarehouse();
            }
        }
    }
}
