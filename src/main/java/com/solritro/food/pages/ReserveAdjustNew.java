/*
 * Shows one product's reserve quantity against its last counted quantity for a chosen warehouse.
 * Depending on the "className" argument, it either records a new stock adjustment or displays a
 * saved one read-only. onActivityCreated reads the arguments, builds the Handler, loads product
 * attributes at once and schedules a product query 500 ms later through the same Handler. The
 * query and the save both run in asyncTask, which fills mProduct, mInventory and mAdjust off the
 * UI thread; onPostExecute then reads them and calls initUi. Saving first obtains an order number
 * (cached in shared preferences or fetched from the server), sends a stockAdjust request, and only
 * when that succeeds writes local ReserveAdjust rows in one transaction. The Handler, the
 * background work and the UI callbacks check isDestroy and return early once destroy has set it.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductBaseInfo;
import com.solritro.food.pages.sql.ProductInventoryDetail;
import com.solritro.food.pages.sql.ReserveAdjust;
import com.solritro.food.pages.sql.ReserveAllocation;
import com.solritro.food.pages.sql.Warehouse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the top bar's actions: onFinishClick starts a save, onBackClick closes the host
 * activity, and onConfirmClick and onCloseClick do nothing.
 */
public class ReserveAdjustNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
    /**
     * Argument keys. WAREHOUSE selects which quantity columns are used: 1, 2, 3, or 10 for the sum
     * of all three. The boolean "className" is read into isState only when WAREHOUSE is present.
     */
    public static final String WAREHOUSE = "com.solritro.food.pages.ReserveAdjustNew.warehouse";// 仓库
    public static final String PRODUCT_CODE = "com.solritro.food.pages.ReserveAdjustNew.product_code";// 商品条码
    /**
     * PRODUCT_ORDERID is read only when PRODUCT_CODE is present. It is used as the inventory order
     * in edit mode and as the adjustment order to display in read-only mode.
     */
    public static final String PRODUCT_ORDERID = "com.solritro.food.pages.ReserveAdjustNew.product_orderid";// 商品盘点单号
    public static final String PRODUCT_SN = "com.solritro.food.pages.ReserveAdjustNew.product_sn";// 商品入库单号
    public static int PAGE_WIDTH = 615;// fragment宽度
    /**
     * The query message's what value and the query task key are both 0, so the Handler and
     * asyncTask agree on them by value.
     */
    private static final int DELAYRUN_WHAT_QUERYPRODUCT = 0;
    private static final int ASYNCTASK_KEY_QUERYPRODUCT = 0;
    private static final int ASYNCTASK_KEY_SAVEADJUST = 1;
    private String mProductCode;// 商品条码
    private String mOrderid;// 商品盘点单号
    private String mProductSn;// 商品入库单号
    /**
     * Warehouse selector passed to every query and to getReserve and getInventory; it defaults to
     * 2 when the arguments carry no WAREHOUSE.
     */
    private int mWareHouse;// 仓库 major minor1 minor2
    private TextView history_xinghao;
    /**
     * Prefix of the shared-preferences key for the cached order number. getBuyNoShare and
     * setBuyNoShare append "_merchantid_storeid", so each merchant and store keeps its own entry.
     */
    public final String SP_KEY_ORDERID = "com.solritro.food.pages.ReserveAdjustNew";// 备份上次的盘点单号
    private EditText vAdjustTo;// 调整数量
    private EditText vRemoveNum;// 出药柜
    private CheckBox vIsSale;// 是否销售
    private EditText vRemark;// 原因
    private Button vRemarkRecord;// 原因记录
    /**
     * Counted quantity for the current warehouse, set by initUi from mInventory.
     */
    private double reala_amount = 0;
    /**
     * Order number sent as WH_ORDERID in the stockAdjust request. It is filled from the cache or
     * the server by getBuyNoFromNetwork, or later by RequestOrder.
     */
    private String AdjustOrderid = null;// 调整单号
    /**
     * In edit mode this holds a Warehouse row (wh_ columns); in read-only mode it holds the merged
     * ReserveAdjust row (ra_ columns). The query methods replace this reference, so code must read
     * the field rather than keep an old copy.
     */
    private ContentValues mProduct = new ContentValues();
    /**
     * Row with the warehouse quantity columns read by getReserve and getInventory. getCustom also
     * puts a ProductBaseInfo row here, which a later inventory lookup clears and reloads.
     */
    private ContentValues mInventory = new ContentValues();
    /**
     * Earlier adjustments for this inventory order. onPostExecute only checks whether this list is
     * empty, to warn that an adjustment already exists.
     */
    private List<ContentValues> mAdjust = new ArrayList<ContentValues>();
    /**
     * Handler what value for loading product attributes; msg.obj carries the product code.
     */
    private static final int DELAYRUN_WHAT_ATTRIBUTES = 6;
    /**
     * Outcome of the last stockAdjust request or order-number lookup. doInBackground reads it to
     * decide whether the local rows are written and which reply text they parse.
     */
    private ResultClass rc;
    /**
     * True for a new, editable adjustment and false for a read-only view of a saved one; it stays
     * false when the arguments lack WAREHOUSE.
     */
    private boolean isState = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey(WAREHOUSE)) {
            mWareHouse = getArguments().getInt(WAREHOUSE);
            isState = getArguments().getBoolean("className");
        }
        else {
            mWareHouse = 2;
        }
        // In read-only mode the top bar's finish button is hidden, so the save action is not
        // offered.
        if (!isState) {
            onTitle();
        }
        return inflater.inflate(R.layout.reserve_adjust_new, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without PRODUCT_CODE, the code, order and serial stay null and onResume closes the
        // activity.
        if (getArguments() != null && getArguments().containsKey(PRODUCT_CODE)) {
            mProductCode = getArguments().getString(PRODUCT_CODE);
            mOrderid = getArguments().getString(PRODUCT_ORDERID);
            mProductSn = getArguments().getString(PRODUCT_SN);
        }
        // Cleared before any message or task is started, since each of them returns early while it
        // is true.
        isDestroy = false;
        UserAuth.validToLogin(getActivity());
        // initDelay must run first because both the delayed query and the attribute message go
        // through mDelay. initView must run before the query result arrives because initUi and the
        // save use the views it finds.
        initDelay();
        initView();
        setQueryProductDelayMessage();
        // The attribute message is sent without delay, so it is handled on the UI thread ahead of
        // the query scheduled 500 ms later.
        if (mProductCode != null && mProductCode.length() > 0) {
            Message msg = Message.obtain();
            msg.obj = mProductCode;
            msg.what = DELAYRUN_WHAT_ATTRIBUTES;
            mDelay.sendMessage(msg);
        }
    }

    @SuppressLint("HandlerLeak")
    private void initDelay() {
        mDelay = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages still queued after destroy are dropped; destroy also sets mDelay to
                // null.
                if (isDestroy) return;
                switch (msg.what) {
                    case DELAYRUN_WHAT_QUERYPRODUCT:
                        new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
                        break;
                    // The save message reuses the task key constant (1) as its what value.
                    // DELAYRUN_WHAT_ATTRIBUTES (6) must stay different from 0 and 1.
                    case ASYNCTASK_KEY_SAVEADJUST:
                        new asyncTask().execute(ASYNCTASK_KEY_SAVEADJUST);
                        break;
                    case DELAYRUN_WHAT_ATTRIBUTES:
                        SearAllData(msg.obj.toString());
                        break;
                }
            }
        };
    }

    private void initView() {
        vRemark = (EditText) getActivity().findViewById(R.id.reserveAdjustNew_desc);
        vRemarkRecord = (Button) getActivity().findViewById(R.id.reserveAdjustNew_desc_record);
        history_xinghao = (TextView) getActivity().findViewById(R.id.history_xinghao);
        // Warehouse 3 uses the remove-quantity and is-sale fields, and every other warehouse uses
        // the target field. The target field is also looked up on warehouse 3, since initUi and the
        // save read it.
        if (mWareHouse == 3) {
            vAdjustTo = (EditText) getActivity().findViewById(R.id.reserveAdjustNew_adjustto);
            vIsSale = (CheckBox) getActivity().findViewById(R.id.reserveAdjustNew_issale);
            vRemoveNum = (EditText) getActivity().findViewById(R.id.reserveAdjustNew_removenum);
            vRemoveNum.setSelectAllOnFocus(true);
        }
        else {
            vAdjustTo = (EditText) getActivity().findViewById(R.id.reserveAdjustNew_adjustto);
            vAdjustTo.setSelectAllOnFocus(true);
        }
    }

    /**
     * Returns the reserve quantity for warehouse 1, 2 or 3 from mInventory, or their sum for 10;
     * for example, id_freserve 5, id_reserve 3 and id_rreserve 2 give 10. Any other selector
     * returns 0. A missing column makes getAsDouble return null, and unboxing it throws
     * NullPointerException; that is caught and 0 is returned, even for 10 when only one column is
     * missing.
     */
    private double getReserve(int warehouse) {
        double reserveNum = 0;
        try {
            switch (warehouse) {
                case 1:
                    reserveNum = mInventory.getAsDouble("id_reserve");
                    break;
                case 2:
                    reserveNum = mInventory.getAsDouble("id_freserve");
                    break;
                case 3:
                    reserveNum = mInventory.getAsDouble("id_rreserve");
                    break;
                case 10:
                    reserveNum = mInventory.getAsDouble("id_freserve")
                            + mInventory.getAsDouble("id_reserve")
                            + mInventory.getAsDouble("id_rreserve");
                    break;
            }
        } catch (NullPointerException np) {
            System.out.println("getReserve->NullPointerException " + np.getMessage());
        } catch (IllegalStateException is) {
            System.out.println("getReserve->IllegalStateException " + is.getMessage());
        }

        return reserveNum;
    }

    /**
     * Same lookup as getReserve over the real-count columns id_realnum, id_frealnum and
     * id_rrealnum, with the same 0 result for an unknown selector or a missing column.
     */
    private double getInventory(int warehouse) {
        double reserveNum = 0;
        try {
            switch (warehouse) {
                case 1:
                    reserveNum = mInventory.getAsDouble("id_realnum");
                    break;
                case 2:
                    reserveNum = mInventory.getAsDouble("id_frealnum");
                    break;
                case 3:
                    reserveNum = mInventory.getAsDouble("id_rrealnum");
                    break;
                case 10:
                    reserveNum = mInventory.getAsDouble("id_frealnum")
                            + mInventory.getAsDouble("id_realnum")
                            + mInventory.getAsDouble("id_rrealnum");
                    break;
            }
        } catch (NullPointerException np) {
            System.out.println("getInventory->NullPointerException " + np.getMessage());
        } catch (IllegalStateException is) {
            System.out.println("getInventory->IllegalStateException " + is.getMessage());
        }

        return reserveNum;
    }

    @SuppressLint("NewApi")
    private void initUi() {
        if (isDestroy) return;
        String title = null;
        // The title and the source of the product name depend on the mode, because edit mode loads
        // a Warehouse row and read-only mode a ReserveAdjust row.
        if (isState) {
            title = getResources().getString(R.string.reserveAdjustNew_title);
        }
        else {
            title = getResources().getString(R.string.reserveAdjustDetail_title);
        }
        ((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(title);
        ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_prodcode)).setText(mProductCode);
        ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_prodcode)).setTag(mProductSn);
        // Concatenating with "" shows the text "null" when the name column is missing.
        if (isState) {
            ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_prodname)).setText(""
                    + mProduct.getAsString("wh_prodname"));
        }
        else {
            ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_prodname)).setText(""
                    + mProduct.getAsString("ra_prodname"));
        }
        ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_reserve)).setText("" + getReserve(mWareHouse));
        // The counted quantity and the difference are filled only when an inventory row was
        // loaded; otherwise those views keep their layout text.
        if (mInventory != null && mInventory.size() > 0) {
            reala_amount = getInventory(mWareHouse);
            ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_reserve_real)).setText(Function.getFormatAmount(reala_amount));
            // A positive counted quantity is shown in the red theme colour, and zero or below in
            // the normal one.
            if (reala_amount > 0) {
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_reserve_real)).setTextColor(getResources().getColor(
                        R.color.text_theme_red));
            }
            else {
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_reserve_real)).setTextColor(getResources().getColor(
                        R.color.text_theme));
            }
            // The difference is counted minus reserve, computed with DoubleMethod.sub. Counted 12
            // with reserve 10 shows "+2" in the normal colour; counted 8 with reserve 10 shows -2
            // in red.
            double yink = DoubleMethod.sub(getInventory(mWareHouse), getReserve(mWareHouse));
            if (yink > 0) {
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_yingkui)).setText("+" + Function.getFormatAmount(yink));
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_yingkui)).setTextColor(getResources().getColor(
                        R.color.text_theme));
            }
            else if (yink == 0) {
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_yingkui)).setText(Function.getFormatAmount(yink));
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_yingkui)).setTextColor(getResources().getColor(
                        R.color.text_theme));
            }
            else if (yink < 0) {
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_yingkui)).setText(Function.getFormatAmount(yink));
                ((TextView) getActivity().findViewById(R.id.reserveAdjustNew_yingkui)).setTextColor(getResources().getColor(
                        R.color.text_theme_red));
            }
        }
        // In edit mode the target field is prefilled with the counted quantity, so saving it
        // unchanged gives an adjustment of counted minus reserve.
        if (isState) {
            vRemark.setBackground(getResources().getDrawable(R.drawable.input_bg_corner));
            vAdjustTo.setBackground(getResources().getDrawable(R.drawable.input_bg_corner));
            vAdjustTo.setText(Function.getFormatAmount(getInventory(mWareHouse)));
            vRemark.setText("");
        }
        else {
            // Read-only mode locks both fields and shows the target as the stored reserve plus the
            // summed adjustment; for example, ra_reserveamount 10 with ra_adjustaccount -2 shows
            // 8.
            vAdjustTo.setFocusable(false);
            vAdjustTo.setFocusableInTouchMode(false);
            vRemark.setGravity(Gravity.LEFT);
            history_xinghao.setVisibility(View.INVISIBLE);

            vAdjustTo.setGravity(Gravity.LEFT);
            vAdjustTo.setText(Function.getFormatAmount(DoubleMethod.add(mProduct.getAsDouble("ra_reserveamount"),
                    mProduct.getAsDouble("ra_adjustaccount"))));
            vRemark.setText("" + mProduct.getAsString("ra_remark"));
            vRemark.setFocusable(false);
            vRemark.setFocusableInTouchMode(false);
        }
    }

    private void setQueryProductDelayMessage() {
        // Starts the product query through the base class's setDelayMessage, passing what 0 and a
        // delay of 500.
        setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the product code and the serial are required; without either one, the host activity
        // is closed on every resume.
        if (mProductCode == null || mProductCode.equals("") || mProductSn == null || mProductSn.equals("")) {
            getActivity().finish();
        }
    }

    /**
     * Replaces mInventory with the latest inventory-detail row for the code and serial. When no
     * row exists, mInventory is left cleared, which the callers treat as no inventory.
     */
    private void queryLastInventoryOrder(String prodcode, DatabaseHelper dh) {
        if (mInventory != null && mInventory.size() > 0) {
            mInventory.clear();
        }
        List<ContentValues> inventory = ProductInventoryDetail.queryLastRecordByProdcode(dh.getDb(), prodcode, mProductSn);
        if (inventory != null && inventory.size() > 0) {
            mInventory = inventory.get(0);
        }
    }

    /**
     * Replaces mAdjust with the adjustments matching the inventory order, code, warehouse and
     * serial. The list may be null, and onPostExecute accepts that.
     */
    private void queryReserveAdjust(String inventoryOrder, String prodcode, int warehouse, DatabaseHelper dh) {
        if (mAdjust != null && mAdjust.size() > 0) {
            mAdjust.clear();
        }
        mAdjust = ReserveAdjust.query(dh.getDb(), inventoryOrder, prodcode, warehouse, mProductSn);
    }

    /**
     * Runs on the background thread. Each lookup depends on the one before it: without a Warehouse
     * row there is no inventory lookup, and without an inventory row there is no adjustment
     * lookup.
     */
    private void queryProduct(String prodcode) {
        DatabaseHelper dh = getDh();

        try {
            List<ContentValues> product = Warehouse.CodeQuery(dh.getDb(), prodcode, mProductSn);
            if (mProduct != null && mProduct.size() > 0) {
                mProduct.clear();
            }
            if (product != null && product.size() > 0) {
                mProduct = product.get(0);
                queryLastInventoryOrder(prodcode, dh);
                if (mInventory != null && mInventory.size() > 0) {
                    queryReserveAdjust(mOrderid, prodcode, mWareHouse, dh);
                }
            }
        } catch (NullPointerException np) {
            System.out.println("queryProduct->NullPointerException " + np.getMessage());
        } catch (IllegalStateException is) {
            System.out.println("queryProduct->IllegalStateException " + is.getMessage());
        }

        // The helper is released after the NullPointerException and IllegalStateException
        // handlers, so it is also closed when either of those is caught.
        dbDestory(dh);
    }

    private String getLineInfo() {
        // Index 1 of the stack is the frame that called getLineInfo, so the text names the
        // caller's file and line, not this method's.
        StackTraceElement ste = new Throwable().getStackTrace()[1];
        return ste.getFileName() + ": Line " + ste.getLineNumber();
    }

    /**
     * Public entry used by the Handler's attribute message; it runs on the UI thread.
     */
    public void SearAllData(String prodcode) {
        getCustom(prodcode);
    }

    /**
     * Loads the ProductBaseInfo row into mInventory and shows its non-empty attributes in up to
     * six labelled cells. It touches views directly, so it must run on the UI thread.
     */
    private void getCustom(String prodcode) {
        DatabaseHelper dh = getDh();
        List<ContentValues> value = ProductBaseInfo.CodeQuerys(dh.getDb(), prodcode, mProductSn);
        if (value != null && value.size() > 0) {
            mInventory = value.get(0);
        }
        dbDestory(dh);
        List<ContentValues> custom = new ArrayList<ContentValues>();
        String con;
        // j numbers the source columns from 1, while custom.size() numbers the copies from 0. con
        // is the full-width colon appended to each key.
        int j = 0;
        con = "：";
        // If value is null, mInventory keeps its previous contents and the loop reads from those.
        for (int i = 0; i < 6; i++) {
            j++;
            // Product attributes are numbered from 1 in pb_attrkeyN, and entries with an empty or
            // missing key are skipped. This reads up to six attributes, as many as can be shown.
            String attrKey = mInventory.getAsString("pb_attrkey" + j);
            if (attrKey != null && !attrKey.equals("")) {
                ContentValues cv = new ContentValues();
                // Keys are renumbered by position: if only pb_attrkey2 and pb_attrkey5 are set,
                // they become pb_attrkey0 and pb_attrkey1 in their own maps, matching index i in
                // the switch below.
                cv.put("pb_attrkey" + custom.size(), attrKey + con);
                cv.put("pb_attrval" + custom.size(), mInventory.getAsString("pb_attrval" + j));
                custom.add(cv);
            }
        }
        // Each row layout holds two cells, so a row is made visible at entries 0, 2 and 4. With
        // three attributes, the first row shows cells 1 and 2 and the second row shows cell 3.
        if (custom != null && custom.size() > 0) {
            for (int i = 0; i < custom.size(); i++) {
                switch (i) {
                    case 0:
                        getActivity().findViewById(R.id.AdjustNew_custom_layout1).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.AdjustNew_custom1_layout).setVisibility(View.VISIBLE);
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_custom1)).setText(custom.get(i).getAsString(
                                "pb_attrkey" + i));
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_customMesg1)).setText(custom.get(i).getAsString(
                                "pb_attrval" + i));
                        break;
                    case 1:
                        getActivity().findViewById(R.id.AdjustNew_custom2_layout).setVisibility(View.VISIBLE);
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_custom2)).setText(custom.get(i).getAsString(
                                "pb_attrkey" + i));
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_customMesg2)).setText(custom.get(i).getAsString(
                                "pb_attrval" + i));
                        break;
                    case 2:
                        getActivity().findViewById(R.id.AdjustNew_custom_layout2).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.AdjustNew_custom3_layout).setVisibility(View.VISIBLE);
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_custom3)).setText(custom.get(i).getAsString(
                                "pb_attrkey" + i));
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_customMesg3)).setText(custom.get(i).getAsString(
                                "pb_attrval" + i));
                        break;
                    case 3:
                        getActivity().findViewById(R.id.AdjustNew_custom4_layout).setVisibility(View.VISIBLE);
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_custom4)).setText(custom.get(i).getAsString(
                                "pb_attrkey" + i));
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_customMesg4)).setText(custom.get(i).getAsString(
                                "pb_attrval" + i));
                        break;
                    case 4:
                        getActivity().findViewById(R.id.AdjustNew_custom_layout3).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.AdjustNew_custom5_layout).setVisibility(View.VISIBLE);
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_custom5)).setText(custom.get(i).getAsString(
                                "pb_attrkey" + i));
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_customMesg5)).setText(custom.get(i).getAsString(
                                "pb_attrval" + i));
                        break;
                    case 5:
                        getActivity().findViewById(R.id.AdjustNew_custom6_layout).setVisibility(View.VISIBLE);
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_custom6)).setText(custom.get(i).getAsString(
                                "pb_attrkey" + i));
                        ((TextView) getActivity().findViewById(R.id.AdjustNew_customMesg6)).setText(custom.get(i).getAsString(
                                "pb_attrval" + i));
                        break;
                }
            }
        }
    }

    /**
     * Writes the local adjustment rows after the server accepted the change. mesg is the server's
     * reply text, parsed as JSON only for freshtime; a non-JSON reply leaves freshTime empty. The
     * method returns false without committing when the user is not logged in, the fragment is
     * destroyed, mesg is empty, no warehouse rows exist, a number cannot be parsed, or any insert
     * or update fails.
     */
    private Boolean insertReserveAdjustOrder(DatabaseHelper dh, String mesg) {
        Boolean result = true;
        if (!UserAuth.validLogin()) return false;
        if (isDestroy) return false;
        if (mesg.equals("")) return false;
        String freshTime = "";
        try {
            freshTime = new JSONObject(mesg).getString("freshtime");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String error = "";
        ContentValues cv = ReserveAdjust.getInsertColumn();
        ContentValues raCv = ReserveAllocation.getInsertColumn();
        List<ContentValues> wares = new ArrayList<ContentValues>();
        try {
            Bundle loginInfo = UserAuth.getLoginInfo();
            // This order number is made locally for the ReserveAdjust rows and is separate from
            // AdjustOrderid, which was sent to the server.
            String adjustOrderid = Function.getOrderNo("" + loginInfo.getInt("merchantid"), loginInfo.getInt("storeid"));
            cv.put("ra_merchantid", loginInfo.getInt("merchantid"));
            cv.put("ra_storeid", loginInfo.getInt("storeid"));
            cv.put("ra_orderid", adjustOrderid);
            cv.put("ra_operuser", loginInfo.getString("user"));
            cv.put("ra_prodname", "" + mProduct.getAsString("wh_prodname"));
            cv.put("ra_prodcode", "" + mProductCode);
            cv.put("ra_prodsn", "" + mProductSn);
            cv.put("ra_unit", "" + 0);
            cv.put("ra_reserve", mWareHouse);
            // The inventory order and counted quantity are recorded only when an inventory row was
            // loaded.
            if (mInventory != null && mInventory.size() > 0) {
                cv.put("ra_inventoryno", mOrderid);
                cv.put("ra_realamount", getInventory(mWareHouse));
            }

            // 调整数量
            double adjustCount;
            // Other warehouses turn the target into a change: target 8 with reserve 10 gives -2,
            // and target 12 gives +2. Warehouse 3 treats the removed quantity as a decrease, so 3
            // removed gives -3. Unparsable text throws NumberFormatException, which the last catch
            // turns into false.
            if (mWareHouse != 3) {
                double adjustTo = Double.valueOf("" + vAdjustTo.getText().toString().trim());
                adjustCount = adjustTo - getReserve(mWareHouse);
            }
            else {
                adjustCount = 0 - Double.valueOf("" + vRemoveNum.getText().toString().trim());
            }
            // 是否售出

            Boolean isSale = false;

            // The sold flag comes from the checkbox only on warehouse 3 and stays false elsewhere.
            if (mWareHouse == 3) {
                isSale = vIsSale.isChecked();
            }

            cv.put("ra_issale", 1);
            cv.put("ra_adjustaccount", adjustCount);
            // The reserve before the change is stored next to the change, which lets the read-only
            // view show their sum.
            cv.put("ra_reserveamount", getReserve(mWareHouse));
            cv.put("ra_remark", "" + vRemark.getText().toString().trim());
            String time = Function.getDateTime(0, null);
            cv.put("ra_adjustime", time);
            cv.put("ra_addtime", time);

            raCv.put("ra_freshtime", freshTime);

            // An empty result aborts before the transaction begins, so nothing is written.
            wares = Warehouse.queryWareListByProdcode(dh.getDb(), mProductCode, mWareHouse, mProductSn);
            if (wares != null && wares.size() > 0) {
            }
            else {
                throw new Exception("query reserve error");
            }
            raCv.put("ra_merchantid", loginInfo.getInt("merchantid"));
            raCv.put("ra_storeid", loginInfo.getInt("storeid"));
            raCv.put("ra_orderid", Function.getOrderNo("" + loginInfo.getInt("merchantid"),
                    loginInfo.getInt("storeid")));
            raCv.put("ra_fromid", adjustOrderid);
            raCv.put("ra_type", 2);
            raCv.put("ra_operuser", loginInfo.getString("user"));
            raCv.put("ra_prodname", "" + mProduct.getAsString("wh_prodname"));
            raCv.put("ra_prodcode", "" + mProductCode);
            raCv.put("ra_unit", "0");
            raCv.put("ra_allocationtime", time);
            raCv.put("ra_addtime", time);
            raCv.put("ra_freshtime", freshTime);
            // All inserts and updates share one transaction. It is committed only when result is
            // still true; endTransaction without setTransactionSuccessful rolls everything back.
            dh.getDb().beginTransaction();
            // A zero or positive change is stored as a single row.
            if (adjustCount >= 0) {
                if (!ReserveAdjust.insert(dh.getDb(), cv)) {
                    result = false;
                    error = "ReserveAjust insert fail " + getLineInfo();
                }
            }
            else {
                // 减少仓库库存
                adjustCount = 0 - adjustCount;
                // A decrease is spread over the warehouse rows in order, each taking at most its
                // wh_amount until the total is covered. Example: a decrease of 5 with rows of 3
                // and 4; the first takes 3, then 3 + 4 - 5 >= 0 caps the second at 2, giving rows
                // of -3 and -2. If the rows run out first, the loop stops with less than the full
                // decrease written.
                double reserve = 0;
                int times = 0;
                while (adjustCount > reserve && wares.size() > times) {
                    double amount = wares.get(times).getAsDouble("wh_amount");
                    if (reserve + amount - adjustCount >= 0) {
                        amount = adjustCount - reserve;
                    }

                    reserve += amount;
                    // A sold decrease is stored with 0 as its change and is taken from stock by
                    // updateReserve instead.
                    cv.put("ra_adjustaccount", isSale ? 0 : 0 - amount);

                    if (ReserveAdjust.insert(dh.getDb(), cv)) {

                    }
                    else {
                        result = false;
                        error = "ReserveAjust insert fail " + getLineInfo();
                    }

                    // updateReserve runs only while every earlier write in this loop has
                    // succeeded.
                    if (isSale && result) {
                        // The sold quantity is taken from the warehouse being adjusted.
                        if (!Warehouse.updateReserve(dh.getDb(), 0 - amount, mProductCode, mWareHouse)) {
                            result = false;
                            error = "Warehouse updateReserve fail " + getLineInfo();
                        }
                    }
                    times++;
                }
            }
            if (result) {
                dh.getDb().setTransactionSuccessful();
            }
            dh.getDb().endTransaction();
            // Throwing after endTransaction sends control to the generic catch, which sets result
            // to false.
            if (!result) {
                throw new Exception("ERROR:" + error);
            }

        } catch (NullPointerException np) {
            System.out.println("insertReserveAdjustOrder->NullPointerException " + np.getMessage());
            result = false;
        } catch (IllegalStateException is) {
            System.out.println("insertReserveAdjustOrder->IllegalStateException " + is.getMessage());
            result = false;
        } catch (Exception e) {
            result = false;
        }
        // The row maps and the list are cleared on every path before returning.
        if (wares != null && wares.size() > 0) {
            wares.clear();
        }
        if (cv != null && cv.size() > 0) {
            cv.clear();
        }
        if (raCv != null && raCv.size() > 0) {
            raCv.clear();
        }

        return result;
    }

    /**
     * Fetches the next order number on a new thread after a save. The result is applied on the UI
     * thread, either stored in AdjustOrderid or shown as a failure prompt. isDestroy is checked
     * before and after the network call and again on the UI thread.
     */
    private void RequestOrder() {
        new Thread() {
            @Override
            public void run() {
                if (isDestroy) return;
                final ResultClass rc = getBuyNoFromNetwork();

                if (isDestroy) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isDestroy) return;
                        if (rc.result) {
                            AdjustOrderid = rc.mesg;
                        }
                        else {
                            showPrompt(rc.mesg);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Returns an order number in mesg on success. A cached number is reused when it starts with
     * Function.getDateTime(2, null); otherwise a getBatchNum request is sent, and a state of 1
     * gives the new number, which is cached. The method also sets AdjustOrderid to the cached
     * value as a side effect, whether or not that value is reused.
     */
    private ResultClass getBuyNoFromNetwork() {
        ResultClass rc = new ResultClass();
        rc.result = true;
        rc.mesg = "销售单号成功";
        AdjustOrderid = getBuyNoShare();
        String date = Function.getDateTime(2, null);
        if (AdjustOrderid != null && AdjustOrderid.indexOf(date) == 0) {
            rc.mesg = AdjustOrderid;
        }
        else {
            Bundle loginInfo = UserAuth.getLoginInfo();
            JSONObject jsonObject = new JSONObject();
            int versioncode = Function.getVersionCode(getActivity());
            String versionname = Function.getVersionName(getActivity());
            String json = null;
            try {
                jsonObject.put("appversion", versioncode + "_" + versionname);
                jsonObject.put("appos", "android_pad_food");
                jsonObject.put("oper", loginInfo.getString("user"));
                jsonObject.put("deviceid", loginInfo.getString("deviceid"));
                jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
                jsonObject.put("OS_STOREID", loginInfo.getInt("storeid"));
                jsonObject.put("OS_TYPE", "buyno");
                json = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                String act = "getBatchNum";
                String sign = Function.getSign(act, json);
                try {
                    // The signature is computed over the raw JSON and only the copy placed in the
                    // URL is encoded, so these steps must stay in this order.
                    json = URLEncoder.encode(json, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
                String[] result = HttpConnect.httpClientGet(urlStr);
                // When destroyed during the request, it returns early with the default success
                // result; both callers check isDestroy before using it.
                if (isDestroy) return rc;
                // A result[0] of 1 means the HTTP exchange succeeded; the body's own state field
                // then decides whether the server accepted the request.
                if (Integer.valueOf(result[0]) == 1) {
                    Bundle http = JsonParser.parseHttpRes(result[1]);
                    int state = http.getInt("state");
                    if (state != 1) {
                        rc.result = false;
                        rc.mesg = http.getString("mesg");
                        rc.mesg = rc.mesg.equals("") ? "获取盘点单号失败,数据格式错误." : rc.mesg;
                    }
                    else {
                        rc.mesg = http.getString("mesg");
                        setBuyNoShare(rc.mesg, false);
                    }
                }
                else {
                    rc.result = false;
                    rc.mesg = "获取盘点单号失败(连接失败)";
                }
            }
            else {
                rc.result = false;
                rc.mesg = "获取盘点单号失败(数据解析异常)";
            }
        }

        return rc;
    }

    /**
     * Key example: merchant 12 and store 3 give SP_KEY_ORDERID + "_12_3". The default passed to
     * read is null.
     */
    private String getBuyNoShare() {
        SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
        Bundle loginInfo = UserAuth.getLoginInfo();
        String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
        return sp.read(key, null);
    }

    private Boolean setBuyNoShare(String buyno, Boolean isRemove) {
        // An empty number is refused unless isRemove is true; setInsertResult uses that flag to
        // overwrite the cached number with an empty string.
        if (!isRemove && buyno.equals("")) return false;
        SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
        Bundle loginInfo = UserAuth.getLoginInfo();
        String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
        return sp.insert(key, buyno);
    }

    private void AdjustWharehouse() {
        // Sends the stockAdjust request and leaves its outcome in rc. On success, mesg holds the
        // server reply, which insertReserveAdjustOrder parses. On failure, mesg joins a prefix
        // with the server message or a connection or parse error text. The request is made inline,
        // and the method is called only from doInBackground.
        rc = new ResultClass();
        rc.result = true;
        rc.mesg = getResources().getString(R.string.sales_pay_success);
        String submitFail = "调货失败";
        Bundle loginInfo = UserAuth.getLoginInfo();
        JSONObject jsonObject = new JSONObject();
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        String json = null;
        try {
            jsonObject.put("APPVERSION", versioncode + "_" + versionname);
            jsonObject.put("APPOS", "android_pad_food");
            jsonObject.put("OPER", loginInfo.getString("user"));
            jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
            jsonObject.put("WH_MERCHANTID", loginInfo.getInt("merchantid"));
            jsonObject.put("WH_STOREID", loginInfo.getInt("storeid"));
            jsonObject.put("WH_PRODNAME", mProduct.getAsString("wh_prodname"));
            // The code and serial are taken from the loaded product row, not from the fragment
            // arguments.
            jsonObject.put("WH_PRODCODE", mProduct.getAsString("wh_prodcode"));
            jsonObject.put("WH_PRODSN", mProduct.getAsString("wh_prodsn"));
            // WH_AMOUNT is read from vAdjustTo, the target quantity, which is looked up on every
            // warehouse.
            jsonObject.put("WH_AMOUNT", Double.valueOf(vAdjustTo.getText().toString()));
            jsonObject.put("WH_REMARK", vRemark.getText().toString());
            jsonObject.put("WH_ORDERID", AdjustOrderid);
            jsonObject.put("WH_INVENTORYNO", mOrderid);

            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException np) {
            System.out.println("ReserveAdjustNew->NullPointerException " + np.getMessage());
        } catch (IllegalStateException is) {
            System.out.println("ReserveAdjustNew->IllegalStateException " + is.getMessage());
        }
        // json is null when a JSONException, NullPointerException or IllegalStateException stopped
        // the build, and then no request is sent.
        if (json != null) {
            String act = "stockAdjust";
            String sign = Function.getSign(act, json);
            Log.e("调整json", json);
            try {
                json = URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
            Log.e("调整json----urlStr", urlStr);
            String[] result = HttpConnect.httpClientGet(urlStr);
            Log.e("调整json----result", Arrays.toString(result));
            // Same success test as getBuyNoFromNetwork: a connection flag of 1, then a state of 1
            // in the body.
            if (Integer.valueOf(result[0]) == 1) {
                Bundle http = JsonParser.parseHttpRes(result[1]);
                int state = http.getInt("state");
                if (state != 1) {
                    rc.result = false;
                    rc.mesg = http.getString("mesg");
                    rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
                }
                else {
                    rc.mesg = http.getString("mesg");
                }
            }
            else {
                rc.result = false;
                rc.mesg = submitFail + "：连接服务器失败。";
            }
        }
        else {
            rc.result = false;
            rc.mesg = submitFail + "：数据解析异常。";
        }
    }

    /**
     * Read-only loader: reads every ReserveAdjust row of the order, merges them into mProduct, and
     * also loads the latest inventory row so the counted quantity and difference can be shown.
     */
    private void queryDetail(String orderid, String ProductCode) {
        DatabaseHelper dh = getDh();
        try {
            List<ContentValues> detail = ReserveAdjust.queryByOrderid(dh.getDb(), orderid);
            queryLastInventoryOrder(ProductCode, dh);
            if (mProduct != null && mProduct.size() > 0) {
                mProduct.clear();
            }
            if (detail != null && detail.size() > 0) {
                mProduct = mergeDetail(detail);
            }
        } catch (NullPointerException np) {
            System.out.println("queryDetail->NullPointerException " + np.getMessage());
        } catch (IllegalStateException is) {
            System.out.println("queryDetail->IllegalStateException " + is.getMessage());
        }

        dbDestory(dh);
    }

    /**
     * Keeps the first row as the result and sums ra_adjustaccount over all rows with
     * DoubleMethod.add; rows with -3 and -2 give -5. The first row's map is updated in place, not
     * copied.
     */
    private ContentValues mergeDetail(List<ContentValues> details) {
        ContentValues detail = new ContentValues();
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                if (i == 0) {
                    detail = details.get(0);
                }
                else {
                    detail.put("ra_adjustaccount", DoubleMethod.add(
                            detail.getAsDouble("ra_adjustaccount"),
                            details.get(i).getAsDouble("ra_adjustaccount")));
                }
            }
        }
        return detail;
    }

    // 提示框
    private void showPrompt(String mesg) {
        // Prompt anchored to the remark field with a single confirm button.
        mPrompt = new Prompt(getActivity(), vRemark).setText(mesg).setSureButton("确定", null).show();
    }

    // 获取商品盘点数
    public String getFixPrice() {
        // Returns the trimmed target text.
        return vAdjustTo.getText().toString().trim();
    }

    // free memory
    private void destroy() {
        // isDestroy is set first, so the Handler, threads and task callbacks stop at their next
        // check before the data maps are emptied.
        isDestroy = true;
        removeLoading();
        if (mProduct != null) mProduct.clear();
        if (mInventory != null) mInventory.clear();
        if (mAdjust != null) mAdjust.clear();
        mDelay = null;
    }

    @Override
    public void onDestroy() {
        // Local state is torn down before the base class's own onDestroy runs.
        destroy();
        super.onDestroy();
        System.gc();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Hides the soft keyboard on press through closeShoftInputMode, then passes the event to
        // the activity.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            closeShoftInputMode();
        }
        return super.getActivity().onTouchEvent(event);
    }

    // WindowFrameTop接口实现方法
    @Override
    public void onBackClick() {
        // Closes the host activity with the exit animation, without setting a result.
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.goout_right);
    }

    @Override
    public void onConfirmClick() {

    }

    /**
     * Runs after a successful save. It clears the cached order number, starts fetching a new one,
     * and returns state to the caller under "state" with RESULT_OK. It then closes the activity
     * with the exit animation.
     */
    private void setInsertResult(Boolean state) {
        setBuyNoShare("", true);
        RequestOrder();
        Intent intent = new Intent();
        intent.putExtra("state", state);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.goout_right);
    }

    private void showLoding(String text) {
        // The Loading dialog is created once, anchored to the remark-record button, and reused.
        if (mLoading == null) mLoading = new Loading(getActivity(), vRemarkRecord);
        mLoading.setText(text);
        mLoading.show();
    }

    @Override
    public void onFinishClick() {
        if (isDestroy) return;
        // The target text is read on warehouse 3 as well, where only its emptiness is checked.
        String adjustgo = "" + vAdjustTo.getText().toString().trim();
        String remark = "" + vRemark.getText().toString().trim();
        if (mWareHouse != 3) {
            String adjustTo = "" + vAdjustTo.getText().toString().trim();
            if (!ValidData.validAmount(adjustTo)) {
                showTips("" + getResources().getString(R.string.reserveAdjustNew_error));
                return;
            }
            else if (Double.valueOf(adjustTo) <= 0) {
                showTips("" + getResources().getString(R.string.reserveAdjustNew_errors));
                return;
            }
            else if (adjustTo.indexOf("-") >= 0 || adjustTo.equals("")) {
                showTips("" + getResources().getString(R.string.reserveAdjustNew_error_adjustto));
                return;
            }
        }

        if (adjustgo.equals("")) {
            showTips("" + getResources().getString(R.string.reserveAdjustNew_error_go));
        }
        else if (remark.equals("")) {
            showTips("" + getResources().getString(R.string.reserveAdjustNew_error_remark));
        }
        else {
            showLoding(getResources().getString(R.string.reserveAdjustNew_saving));
            setDelayMessage(ASYNCTASK_KEY_SAVEADJUST, 500);
        }
    }

    @Override
    public void onCloseClick() {

    }

    @Override
    public void onTitle() {
        ((TextView) getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.GONE);
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public void setResults(Bundle bundle) {

    }

    /**
     * Background worker for both the query (key 0) and the save (key 1). The returned Bundle
     * carries "what" and, for a save that reached the local write, "result".
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            // When destroyed before starting, it returns an empty Bundle, and onPostExecute
            // returns at its own check.
            if (isDestroy) return bundle;
            switch (params[0]) {
                case ASYNCTASK_KEY_QUERYPRODUCT: {
                    bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
                    // Edit mode loads the Warehouse row, the inventory and earlier adjustments;
                    // read-only mode loads the saved adjustment order.
                    if (isState) {
                        queryProduct(mProductCode);
                    }
                    else {
                        queryDetail(mOrderid, mProductCode);
                    }
                }
                    break;

                case ASYNCTASK_KEY_SAVEADJUST: {
                    bundle.putInt("what", ASYNCTASK_KEY_SAVEADJUST);
                    ResultClass orderRc = null;
                    // A number already held from the cache, a server fetch or RequestOrder is
                    // reused without a lookup.
                    if (AdjustOrderid == null || AdjustOrderid.equals("")) {
                        orderRc = getBuyNoFromNetwork();
                        if (isDestroy) return bundle;
                        if (orderRc.result) AdjustOrderid = orderRc.mesg;
                    }
                    // The order number is fetched on this thread before AdjustWharehouse runs, so
                    // the request carries it. If it cannot be fetched, the save is not sent.
                    if (orderRc == null || orderRc.result) {
                        AdjustWharehouse();
                    }
                    else {
                        rc = orderRc;
                    }
                    // The local rows are written only after the server reported success. When
                    // rc.result is false, no "result" key is set and onPostExecute treats the save
                    // as failed.
                    if (rc.result) {
                        DatabaseHelper dh = getDh();
                        bundle.putBoolean("result", insertReserveAdjustOrder(dh, rc.mesg));
                        dbDestory(dh);
                    }
                }
                    break;

            }
            return bundle;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Bundle res) {
            if (isDestroy) return;
            // With no network, the loading dialog is closed and a save result is replaced by the
            // error prompt. A product query, which reads only local data, still goes on.
            if (!NetworkUtils.isConnectInternet(getActivity())
                    && res.getInt("what", -1) != ASYNCTASK_KEY_QUERYPRODUCT) {
                removeLoading();
                showPrompt(getResources().getString(R.string.network_error));
                return;
            }
            removeLoading();
            // Missing keys default to what -1, which matches no case, and to a result of false.
            int what = res.containsKey("what") ? res.getInt("what") : -1;
            Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;
            switch (what) {
                case ASYNCTASK_KEY_QUERYPRODUCT:
                    // In edit mode a missing product closes the page, while a missing inventory
                    // row or an existing adjustment shows a prompt but still fills the view.
                    if (isState) {

                        if (mProduct == null || mProduct.size() <= 0) {
                            showTips("本地库存没有对应商品");
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, R.anim.goout_right);
                        }
                        else {
                            if (mInventory == null || mInventory.size() <= 0) {

                                mPrompt = new Prompt(vRemarkRecord.getContext(), vRemarkRecord).setSureButton(
                                        getResources().getString(R.string.prompt_confirm), null)
                                        .setText(getResources().getString(R.string.reserveAdjustNew_noinventory)).show();
                            }
                            else if (mAdjust == null || mAdjust.size() <= 0) {
                            }
                            else {
                                mPrompt = new Prompt(vRemarkRecord.getContext(), vRemarkRecord).setSureButton(
                                        getResources().getString(R.string.prompt_confirm), null)
                                        .setText(getResources().getString(R.string.reserveAdjustNew_hasadjust)).show();
                            }
                            initUi();
                        }
                    }
                    else {
                        if (mProduct == null || mProduct.size() <= 0) {
                            showTips("本地库存没有对应商品");
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, R.anim.goout_right);
                        }
                        else {
                            initUi();
                        }
                    }
                    break;
                case ASYNCTASK_KEY_SAVEADJUST:
                    String mesg = "" + getResources().getString(R.string.reserveAdjustNew_save_suc);
                    // A failed save shows a prompt and the page stays open; a success shows a tip
                    // and closes the page through setInsertResult.
                    if (!result) {
                        mesg = "" + getResources().getString(R.string.reserveAdjustNew_save_fail);
                        showPrompt(mesg);
                    }
                    else {
                        showTips(mesg);
                        if (result) setInsertResult(result);
                    }
                    break;
            }
        }
    }
}
