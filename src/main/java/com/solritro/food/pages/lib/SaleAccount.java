/*
 * Runs checkout for one sale. open() saves the cart as an unpaid order with its detail rows on a
 * background thread, then shows a full-screen popup where the cashier picks cash, card, a
 * scan-code wallet payment, or a combined payment of exactly two methods. Submitting validates the
 * form into the shared mSubmit values and saves a payment row. It then either charges online
 * (member balance, polled scan-code requests, or an external payment app started for a result) or
 * completes at once. updateOrderAndSetResult marks the order, detail, material and payment rows
 * paid in one transaction, updates member points and prints tickets; when that fails it offers a
 * retry or saving as an exception order. mRc, mSubmit, mOrderSave and the static order id are
 * shared by all these steps and threads, so calls must follow this order.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.LeshuaSetting;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.MertailSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrderPay;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

// Manages the sale payment window: opening and closing it, choosing payment types,
// and filling the window's views.
/**
 * Drives checkout for the current sale. It writes the order into the local database, records
 * online-payment failures and shows the result prompts on the UI thread.
 */
//结算账号
public class SaleAccount {
    private final static String TAG = "SaleAcount";
    /**
     * logE writes only when this flag is true; being a final false, it makes every logE call in
     * the class produce no output.
     */
    private final Boolean isLog = false;

    /**
     * Callbacks that run on the UI thread. onSetOrderid and onOrderResult follow open()'s attempt
     * to save the order; onAccountResult follows a payment that was recorded or saved as an
     * exception order. Each receives the shared ResultClass instance, which later steps overwrite,
     * so read its fields inside the callback.
     */
    public interface OnAccountResultListener {
        void onSetOrderid(BasicActivity.ResultClass rc);

        void onOrderResult(BasicActivity.ResultClass rc);
        void onAccountResult(BasicActivity.ResultClass rc);
    }

    /**
     * Must be a BasicActivity: loading views, prompts, database helpers, tips and number
     * formatting are all reached by casting it. Nearly every method returns early when it or its
     * application context is null.
     */
    private Activity mActivity;
    /**
     * Anchor view for the popup, the loading views and every prompt. It is also the view whose
     * window token is used to hide the keyboard when a window button is clicked.
     */
    private Button vAccountBtn;
	// 是否为全款结算
    private Boolean isWhole = false;

    private String mRemark;  //备注

    private double mPayFee = -0.0;
	/*
	 * 交易第一取单号
	 */
    private static String mOrderid;//订单号
    /**
     * initOrder refuses to proceed while this is null or empty. onClickGoPayment later replaces it
     * with the freshly generated payment number, and a scan-code payment may replace it again with
     * the trade number the server returns.
     */
    private String mAppOrderid;//app订单id;
    /**
     * When set, a successful state-200 update deletes the order and detail rows stored under this
     * id, inside the same transaction as the payment.
     */
    private String mPauseOrderid;//挂单的订单id;
    private String mSalesperson;//促销员

    /**
     * Defaults to VALUE_ORDERTYPE_DEFAULT in the constructor. It is written to so_ordertype unless
     * isWhole overrides it; mSubmit's ordertype ignores it.
     */
    private int mOrderType;
    private String mOrderFrom;

	/**
	 * 打印时需要填写拆分的订单信息
	 */
    private SaleClass mSaleClass;  //商品列表实例引用

    /**
     * One result object reused by initOrder, every payment request, the polling loops and the
     * order update; each overwrites result, mesg and sometimes what. Nothing here creates it, so
     * setResultClass must be called before open(), because most methods write to it directly.
     */
    private BasicActivity.ResultClass mRc;

    /**
     * Summary for the success prompt. onClickGoPayment fills it, creating it on first use, and
     * showSuccessResult reads it and clears it afterwards, so each prompt shows only the latest
     * payment.
     */
    private ContentValues mSuccessData;
    /**
     * Reassigned from PrinterSalesTicket.getInstance before each use in this class. A value passed
     * to setPrinterTicket is therefore replaced by the first print, lookup or success prompt.
     */
    private PrinterSalesTicket mPrinterSalesTicket;

	// 扣款后，是否打开钱箱
	/**
	 * 打印是否打开钱箱
	 */
    private Boolean mIsOpenMoneyBox = false;
	/**
	 * 商家会员更新数据
	 */
    private ContentValues mUpdateMember = new ContentValues();

	// data submit
	/**
	 * 提交到销售单数据库 product_sell_order, 并在打印信息中必要的字段
	 */
    private ContentValues mSubmit = new ContentValues(); //结算

    /**
     * Submit debounce flag. Clicks sets it and a Handler clears it 3 seconds later, so taps in
     * between are ignored.
     */
    private Boolean mPayingInto = false;
    /**
     * Chooses between insert and update for the payment row in update_order. It is false after
     * initOrder so the first save inserts the row, then true so every later save updates that same
     * row.
     */
    private Boolean mOrderSave = false;

    /**
     * Currency sign put in front of the amount due. It is read once, in the constructor.
     */
    private String mMomeySign;

    /**
     * Watchers of the four combined-payment amount fields. Each is created once by its
     * *InputListener method, then attached or detached as a group by addPayTypeWather and
     * removePayTypeWather.
     */
    private TextWatcher mBalanceWather;
    private TextWatcher mBankWather;
    private TextWatcher mCashWather;
    private TextWatcher mDuihuanWather;
	// 组合支付中的银行卡金额
	/**
	 * 组合支付中的银行卡金额
	 */
    private double vmanyYhx;
	// 记录会员卡号，等待支付成功后操作会员积分
	/*
	 * 会员卡号
	 */
    private String mCardno = "";
    /**
     * Payment number from Function.getOrderNo, made anew at each submit. It is saved as
     * client_order_id and sent to the external app, and it is replaced by out_trade_no when a scan
     * payment returns a different number.
     */
    private String payOrderid = "";
	/**
	 * 乐刷订单信息
	 */
    private String mLeshuaInfo = null;

    /**
     * Returns the static id, so it shows the last order set by any instance until
     * closeAccountWindow(true) clears it.
     */
    public static String getOrderId() {
        return mOrderid;
    }

    /**
     * Optional; every call to it is guarded against null.
     */
    private OnAccountResultListener mAccountResultListener;

    public void setOrderid(String orderid) {
        mOrderid = orderid;
    }

    public void setAppOrderid(String orderid) {
        this.mAppOrderid = orderid;
    }

    public void setPauseOrderid(String orderid) {
        this.mPauseOrderid = orderid;
    }

    public void setSalesperson(String salesperson) {
        this.mSalesperson = salesperson;
    }

    public void setRemark(String remark) {
        this.mRemark = remark;
    }

    /**
     * Passing true also forces the order type to whole sale. Passing false leaves mOrderType as it
     * was.
     */
    public void setIsWholeSale(Boolean is) {
        this.isWhole = is;
        if (this.isWhole) {
            this.setOrderType(ProductSellOrder.VALUE_ORDERTYPE_WHOLE);
        }
    }

    public void setOrderType(int type) {
        this.mOrderType = type;
    }

    public void setOrderFrom(String from) {
        this.mOrderFrom = from;
    }

    /**
     * The argument is unboxed, so a null Double throws NullPointerException.
     */
    public void setPayFee(Double fee) {
        this.mPayFee = fee;
    }

    public void setSaleClass(SaleClass saleClass) {
        this.mSaleClass = saleClass;
    }

    public void setResultClass(BasicActivity.ResultClass resultClass) {
        this.mRc = resultClass;
    }

    public void setPrinterTicket(PrinterSalesTicket pst) {
        this.mPrinterSalesTicket = pst;
    }

    public void setAccountResultListener(OnAccountResultListener listener) {
        this.mAccountResultListener = listener;
    }

    /**
     * Order type and source get their defaults here, so a caller that never calls those setters
     * still writes valid values to the order row. The activity must not be null, because the
     * currency sign is read from its resources at once.
     */
    public SaleAccount(Activity activity, Button account) {
        this.mActivity = activity;
        this.vAccountBtn = account;
        this.mOrderType = ProductSellOrder.VALUE_ORDERTYPE_DEFAULT;
        this.mOrderFrom = ProductSellOrder.VALUE_ORDERFROM_DEFAULT + "";
        this.mPayFee = -0.0;//重置为0
        this.mMomeySign = this.mActivity.getResources().getString(R.string.tv_money_sign);
    }

    /**
     * Shows a loading view, then runs initOrder on a new thread because it writes to the database.
     * Back on the UI thread it removes the loading view. Only on success does it call onSetOrderid
     * and open the window, while onOrderResult is called every time, even with a failed or null
     * result.
     */
    public void open() {
        if (this.mActivity == null || this.mActivity.getApplicationContext() == null) {
            return;
        }
        ((BasicActivity) this.mActivity).mLoading = new Loading(this.mActivity, this.vAccountBtn);
        ((BasicActivity) this.mActivity).mLoading.setText(this.mActivity.getResources().getString(R.string.sales_valid_account));
        ((BasicActivity) this.mActivity).mLoading.show(false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (mActivity == null || mActivity.getApplicationContext() == null) {
                    return;
                }
                // The order is inserted before the window appears, so every later step only
                // updates rows that already exist under mOrderid.
                final BasicActivity.ResultClass rc = initOrder();
                if (mActivity == null || mActivity.getApplicationContext() == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.getApplicationContext() == null) {
                            return;
                        }
                        ((BasicActivity) mActivity).removeLoading();
                        // rc is mRc itself, which is null if setResultClass was never called; that
                        // case skips the window but still reaches onOrderResult.
                        if (rc != null) {
                            if (rc.result) {
                                if (mAccountResultListener != null) {
                                    mAccountResultListener.onSetOrderid(rc);
                                }
                                openAccountWindow();
                            }
                        }
                        if (mAccountResultListener != null) {
                            mAccountResultListener.onOrderResult(rc);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Builds the popup from R.layout.sale_account over the whole screen. Closing first with false
     * keeps the order id but drops any window already open, so at most one window exists.
     */
    private void openAccountWindow() {
        this.closeAccountWindow(false);
        final LinearLayout lAccount = (LinearLayout) LayoutInflater.from(this.mActivity).inflate(R.layout.sale_account, null);
        this.mAccountWindow = new PopupWindow(lAccount, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.mAccountWindow.setAnimationStyle(R.style.PopupAnimation);
        this.mAccountWindow.setOutsideTouchable(true);
        this.mAccountWindow.setClippingEnabled(true);
        this.mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        this.mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Touching the background hides the keyboard. Returning false lets the touch reach child
        // views as usual.
        lAccount.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                if (mActivity == null || mActivity.getApplicationContext() == null) {
                    return false;
                }
                closeShoftInputModeFocus(v);
                return false;
            }
        });
        // Shown before the holder exists; handlers reach the holder later through the content
        // view's tag.
        this.mAccountWindow.showAtLocation(this.vAccountBtn, Gravity.TOP | Gravity.LEFT, 0, 0);

        // Swallows the back key, so the window can be left only through vBack or after payment;
        // other keys pass on.
        lAccount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        // The holder is built and the window set up on the UI thread, which owns its views.
        setViewHolder();
        initAccountWindow();
    }

    /**
     * true also clears the shared order id, which ends the sale; false only removes the window.
     * The id is cleared before the activity check, so it is reset even when the activity is gone.
     */
    public void closeAccountWindow(Boolean isClose) {
        if (isClose) {
            this.mOrderid = null;
        }
        if (this.mActivity == null || this.mActivity.getApplicationContext() == null) {
            return;
        }
        if (this.mAccountWindow == null || !(this.mAccountWindow instanceof PopupWindow)) {
            return;
        }
        // Dismissed only while showing; the field is nulled either way so every handler then sees
        // the window as closed.
        if (this.mAccountWindow.isShowing()) {
            this.mAccountWindow.dismiss();
        }
        this.mAccountWindow = null;
    }

    /**
     * Cached views of the payment window, stored as the content view's tag by setViewHolder.
     * Handlers read it back from the tag instead of searching the layout each time, and do nothing
     * when the tag is null.
     */
    public final class ViewHolder {
        public TextView vMemberName;
        public TextView vIntegral;
        public Button vBack, vSubmit, vWipinyzero;
        public Button vScoreUse, vBankUse, vBalanceUse, vCashUse;
        public EditText vGetprice, vPayprice, vBankprice, vBalancePrice, vAuthCode;
        public EditText vCashprice, vSalespersion, vReturnprice, vYuan;
        public EditText vScore;
        public CheckBox vBalanceCheckBox, vBankCheckBox, vCashCheckBox, vScoreCheckBox;
        public RadioGroup vManyBanks, vPaytypeNew, vBankCardPay, vAlipayPay, vWechatPay;
    }

    /**
     * Looks up each view once in the current window's content and stores the holder as its tag. It
     * must run after mAccountWindow is created and before initAccountWindow, which reads that tag.
     */
    private void setViewHolder() {
        if (this.mActivity == null || this.mActivity.getApplicationContext() == null) {
            return;
        }
        if (this.mAccountWindow == null) {
            return;
        }
        LinearLayout lAccount = (LinearLayout) this.mAccountWindow.getContentView();
        ViewHolder holder = new ViewHolder();
        holder.vPayprice = (EditText) lAccount.findViewById(R.id.sales_account_payprice);
        holder.vGetprice = (EditText) lAccount.findViewById(R.id.sales_account_getprice);
        holder.vReturnprice = (EditText) lAccount.findViewById(R.id.sales_account_returnprice);
        holder.vBankprice = (EditText) lAccount.findViewById(R.id.sales_account_bank);
        holder.vCashprice = (EditText) lAccount.findViewById(R.id.sales_account_cash);
        holder.vScore = (EditText) lAccount.findViewById(R.id.sales_account_member_score);
        holder.vYuan = (EditText) lAccount.findViewById(R.id.sales_account_member_yuan);
        holder.vWipinyzero = (Button) lAccount.findViewById(R.id.sales_account_wipingzero);
        holder.vSalespersion = (EditText) lAccount.findViewById(R.id.sales_account_salespersion);
        holder.vPaytypeNew = (RadioGroup) lAccount.findViewById(R.id.sales_account_paytype_n);
        holder.vBankCardPay = (RadioGroup) lAccount.findViewById(R.id.sales_account_bankcards);
        Bundle member = this.mSaleClass != null ? this.mSaleClass.getMemberInfo() : null;
        // With no member on the sale, the third option of the bank-card group is hidden.
        if (member == null || member.size() <= 0) {
            holder.vBankCardPay.getChildAt(2).setVisibility(View.GONE);
        }
        holder.vAlipayPay = (RadioGroup) lAccount.findViewById(R.id.sales_account_alipay);
        holder.vWechatPay = (RadioGroup) lAccount.findViewById(R.id.sales_account_wechat);
        holder.vBack = (Button) lAccount.findViewById(R.id.windowTop_back);
        holder.vSubmit = (Button) lAccount.findViewById(R.id.sales_account_submit);
        holder.vScoreCheckBox = (CheckBox) lAccount.findViewById(R.id.sales_account_score);
        holder.vScoreUse = (Button) lAccount.findViewById(R.id.sales_account_score_use);
        holder.vMemberName = (TextView) lAccount.findViewById(R.id.sales_account_vMemberName);
        holder.vIntegral = (TextView) lAccount.findViewById(R.id.sales_account_vIntegral);
        holder.vAuthCode = (EditText) lAccount.findViewById(R.id.sales_account_authcode);
        holder.vCashCheckBox = (CheckBox) lAccount.findViewById(R.id.sales_account_cash_cb);
        holder.vCashUse = (Button) lAccount.findViewById(R.id.sales_account_cash_use);
        holder.vBankCheckBox = (CheckBox) lAccount.findViewById(R.id.sales_account_bank_cb);
        holder.vBankUse = (Button) lAccount.findViewById(R.id.sales_account_bank_use);
        holder.vBalanceCheckBox = (CheckBox) lAccount.findViewById(R.id.sales_account_balance_cb);
        holder.vBalanceUse = (Button) lAccount.findViewById(R.id.sales_account_balance_use);
        holder.vBalancePrice = (EditText) lAccount.findViewById(R.id.sales_account_balance);
        holder.vManyBanks = (RadioGroup) lAccount.findViewById(R.id.sales_account_many_banks);
        lAccount.setTag(holder);
    }

    /**
     * Null whenever no window is open; every view handler checks it before reading the holder from
     * the content view.
     */
    private PopupWindow mAccountWindow = null;

    /**
     * Shared by the main pay-type group and the two wallet sub-groups. The amount due comes from
     * vPayprice's tag, which holds the figure after any wiping, and each main choice resets the
     * received field to it. Choosing a wallet main option checks its scanner sub-option inside
     * display*, which fires this listener again for the sub-group.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, int checkedId) {
            if (mActivity == null || mActivity.getApplicationContext() == null) {
                return;
            }
            if (mActivity == null || mActivity.getApplicationContext() == null) {
                return;
            }
            if (mAccountWindow == null) {
                return;
            }
            LinearLayout lAccount = (LinearLayout) SaleAccount.this.mAccountWindow.getContentView();
            if (lAccount.getTag() == null) {
                return;
            }
            final ViewHolder holder = (ViewHolder) lAccount.getTag();
            final double price;
            if (holder.vPayprice.getTag() != null) {
                price = (Double) holder.vPayprice.getTag();
            } else {
                price = 0;
            }
            // Every choice except cash hides the keyboard; cash instead focuses the received field
            // and forces the keyboard open below.
            if (R.id.sales_account_paytype_cash_n != checkedId) {
                closeShoftInputModeFocus(lAccount);
            }
            final InputMethodManager imm;
            switch (checkedId) {
                case R.id.sales_account_paytype_cash_n:
                    displayCashPay();
                    // With 45.5 due the received field shows 45.5, and getPriceWatcher then sets
                    // change to zero.
                    holder.vGetprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(price)));
                    holder.vGetprice.requestFocus();
                    imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(holder.vGetprice, InputMethodManager.SHOW_FORCED);
                    break;
                case R.id.sales_account_paytype_bankcard_n:
                    displayBankCardPay();
                    holder.vGetprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(price)));
                    // When no payment credentials are stored, setPayInfo runs SaleClass.setPayInfo
                    // on a background thread; nothing waits for it.
                    if (!UserAuth.validLeShuaInfo()) {
                        SaleAccount.this.setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_alipay:
                    displayAlipayPay();
                    holder.vGetprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(price)));
                    if (!UserAuth.validLeShuaInfo()) {
                        SaleAccount.this.setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_wechat:
                    displayWechatPay();
                    holder.vGetprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(price)));
                    if (!UserAuth.validLeShuaInfo()) {
                        SaleAccount.this.setPayInfo();
                    }
                    break;
                // Watchers are detached while the four fields are cleared and disabled, so the
                // blanking does not trigger cross-field recalculation, then attached again. Member
                // name and valid points are shown when the sale has a member, otherwise dashes.
                case R.id.sales_account_paytype_more_n:
                    displayMorePay();
                    removePayTypeWather(holder);
                    holder.vScoreCheckBox.setChecked(false);
                    holder.vCashCheckBox.setChecked(false);
                    holder.vBankCheckBox.setChecked(false);
                    holder.vBalanceCheckBox.setChecked(false);
                    holder.vCashprice.setText("");
                    holder.vScore.setText("");
                    holder.vYuan.setText("");
                    holder.vBankprice.setText("");
                    holder.vBalancePrice.setText("");
                    setManyTypInputFocusable(holder);
                    addPayTypeWather(holder);
                    Bundle member = mSaleClass.getMemberInfo();
                    if (member == null || member.isEmpty()) {
                        holder.vIntegral.setText("--");
                        holder.vMemberName.setText("--");
                    } else if (member != null && member.size() > 0) {
                        holder.vIntegral.setText(member.getInt("mm_validscore") + "");
                        holder.vMemberName.setText(member.getString("mm_member"));
                    }
                    if (!UserAuth.validLeShuaInfo()) {
                        setPayInfo();
                    }
                    break;
                // Scanner sub-options hide the code field and its label; card sub-options show
                // them, clear the code and focus it for a scanned value.
                case R.id.sales_account_paytype_alipay_scanner:
                    holder.vAuthCode.setVisibility(View.GONE);
                    ((TextView) lAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
                    if (!UserAuth.validLeShuaInfo()) {
                        setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_alipay_card:
                    holder.vAuthCode.setVisibility(View.VISIBLE);
                    ((TextView) lAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.VISIBLE);
                    holder.vAuthCode.setHint("输入或扫描客户支付宝付款功能里的条形码");
                    holder.vAuthCode.setText("");
                    holder.vAuthCode.requestFocus();
                    if (!UserAuth.validLeShuaInfo()) {
                        setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_wechat_scanner:
                    holder.vAuthCode.setVisibility(View.GONE);
                    ((TextView) lAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
                    if (!UserAuth.validLeShuaInfo()) {
                        setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_wechat_card:
                    holder.vAuthCode.setVisibility(View.VISIBLE);
                    ((TextView) lAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.VISIBLE);
                    holder.vAuthCode.setHint("输入或扫描客户微信钱包刷卡功能里的条形码");
                    holder.vAuthCode.setText("");
                    holder.vAuthCode.requestFocus();
                    if (!UserAuth.validLeShuaInfo()) {
                        setPayInfo();
                    }
                    break;
                default:
                    break;
            }
            // Only the main group's buttons are restyled; sub-group choices keep their look.
            if (group == holder.vPaytypeNew) {
                //选择按钮的样式设置
                setPayTypeRadioStyle(checkedId);
            }
        }
    };

	/**
	 * Recomputes change on every edit of the received amount. Text that fails ValidData.validPrice
	 * counts as zero. With 45.5 due, typing 50 gives change 4.5 and clearing the field gives
	 * -45.5; in modes other than 0 and 3 nothing changes.
	 */
	class getPriceWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			double price = 0.00;
			if(!ValidData.validPrice(s+"")){
				price = 0.00;
			}else{
				price = Double.parseDouble(String.valueOf(s));
			}
			returnPriceAutoPrice(price);

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	/**
	 * Fills the window from SaleClass totals and wires every listener. When the totals bundle is
	 * null or empty it returns after the title, leaving no listeners. The amount due is stored
	 * both as text and as vPayprice's tag; the tag is the number every handler and the submit use,
	 * while the text only displays it.
	 */
	private void initAccountWindow(){
		if(mActivity == null || (mActivity.getApplicationContext()) == null || mSaleClass == null || mAccountWindow == null){
			return;
		}
		final LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
		//顶部抬头
		TextView vCenterTop = (TextView)lAccount.findViewById(R.id.windowTop_center_top);
		vCenterTop.setText(mActivity.getResources().getString(R.string.sales_account_payaccount));
		vCenterTop.setVisibility(View.VISIBLE);
		TextView vCenterBottom = (TextView)lAccount.findViewById(R.id.windowTop_center_bottom);
		vCenterBottom.setText(mActivity.getResources().getString(R.string.sales_orderid)+mOrderid);
		vCenterBottom.setVisibility(View.VISIBLE);
		final ViewHolder holder = (ViewHolder)lAccount.getTag();
		final Bundle bundle = mSaleClass.getTotalAccount();
		if(bundle == null || bundle.size() == 0){
			return;
		}

		holder.vPayprice.setText(mMomeySign+" "+ ((BasicActivity) mActivity).formatDouble(bundle.getDouble("payprice")));
		holder.vPayprice.setTag(bundle.getDouble("payprice"));
		holder.vGetprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(bundle.getDouble("payprice"))));
		holder.vReturnprice.setText("0.00");
		// Tags start at zero: change, wiped fraction, and pay type 0, so a submit before any edit
		// still finds numbers to read.
		holder.vReturnprice.setTag(0.00);
		holder.vWipinyzero.setTag(0.00);
		holder.vPaytypeNew.setTag(0);
		Bundle urs = UserAuth.getLoginInfo();
		String user = urs.containsKey("user") ? urs.getString("user") : "";
		// A salesperson given by the caller takes priority over the logged-in user name.
		holder.vSalespersion.setText(mSalesperson != null ? mSalesperson : user+"");
		holder.vAuthCode.setText("");
		holder.vBack.setVisibility(View.VISIBLE);

		// Select-all on focus lets a cashier replace a prefilled amount with one entry.
		holder.vGetprice.setSelectAllOnFocus(true);
		holder.vSalespersion.setSelectAllOnFocus(true);
		holder.vScore.setSelectAllOnFocus(true);
		holder.vYuan.setSelectAllOnFocus(true);
		holder.vBankprice.setSelectAllOnFocus(true);
		holder.vCashprice.setSelectAllOnFocus(true);
		holder.vBalancePrice.setSelectAllOnFocus(true);
		holder.vAuthCode.setSelectAllOnFocus(true);

		// Every combined-payment input starts disabled, and the bank choices unclickable, until
		// its Use button enables it.
		setManyTypInputFocusable(holder);

		// Setting the same text and then selecting all makes a tap select the whole value even
		// when the field already has focus.
		View.OnClickListener getPriceOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				holder.vGetprice.setText(holder.vGetprice.getText());
				Selection.selectAll(holder.vGetprice.getText());
			}
		};
		holder.vGetprice.setOnClickListener(getPriceOnClick);
		View.OnClickListener salespersionOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				holder.vSalespersion.setText(holder.vSalespersion.getText());
				Selection.selectAll(holder.vSalespersion.getText());
			}
		};
		holder.vSalespersion.setOnClickListener(salespersionOnClick);
		holder.vScore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vScore.getText());
			}
		});
		holder.vYuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vYuan.getText());
			}
		});
		holder.vBankprice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vBankprice.getText());
			}
		});
		holder.vCashprice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vCashprice.getText());
			}
		});
		holder.vBalancePrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vBalancePrice.getText());
			}
		});
		// Toggles points in the combined payment. Turning it on is refused when two methods are
		// already checked; otherwise points start at 0 and the points-value field gets what the
		// other checked method leaves unpaid. Watchers are detached around the change so the
		// programmatic text does not feed back into the partner field.
		holder.vScoreUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(holder.vScoreCheckBox.isChecked()){
					removePayTypeWather(holder);
					holder.vScoreCheckBox.setChecked(false);
					holder.vScore.setText("");
					holder.vYuan.setText("");
					holder.vScore.setEnabled(false);
					holder.vYuan.setEnabled(false);
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vScoreCheckBox.setChecked(true);
					holder.vScore.setText("0");
					setPayTypePrice(holder,holder.vYuan);
					holder.vScore.setEnabled(true);
					holder.vYuan.setEnabled(true);
					addPayTypeWather(holder);
				}
			}
		});
		// Same toggle for cash. On, the cash field gets the amount due minus the other checked
		// method; off, it is cleared and disabled.
		holder.vCashUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(holder.vCashCheckBox.isChecked()){
					removePayTypeWather(holder);
					holder.vCashCheckBox.setChecked(false);
					holder.vCashprice.setText("");
					holder.vCashprice.setEnabled(false);
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vCashCheckBox.setChecked(true);
					setPayTypePrice(holder,holder.vCashprice);
					holder.vCashprice.setEnabled(true);
					addPayTypeWather(holder);
				}
			}
		});
		// Same toggle for bank card. Turning it on also makes the bank choices clickable and
		// checks the first one; turning it off clears the choice and makes them unclickable again.
		holder.vBankUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int childcount = holder.vManyBanks.getChildCount();
				if(holder.vBankCheckBox.isChecked()){
					removePayTypeWather(holder);
					holder.vBankCheckBox.setChecked(false);
					holder.vBankprice.setText("");
					holder.vBankprice.setEnabled(false);
					holder.vManyBanks.clearCheck();
					for(int i=0;i<childcount;i++){
						((RadioButton)holder.vManyBanks.getChildAt(i)).setClickable(false);
					}
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vBankCheckBox.setChecked(true);
					setPayTypePrice(holder,holder.vBankprice);
					holder.vBankprice.setEnabled(true);
					for(int i=0;i<childcount;i++){
						((RadioButton)holder.vManyBanks.getChildAt(i)).setClickable(true);
						if(i == 0){
							((RadioButton)holder.vManyBanks.getChildAt(i)).setChecked(true);
						}
					}
					addPayTypeWather(holder);
				}
			}
		});
		// Same toggle for member balance; the balance check against a member card happens only at
		// submit.
		holder.vBalanceUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(holder.vBalanceCheckBox.isChecked()){
					removePayTypeWather(holder);
					holder.vBalanceCheckBox.setChecked(false);
					holder.vBalancePrice.setText("");
					holder.vBalancePrice.setEnabled(false);
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vBalanceCheckBox.setChecked(true);
					setPayTypePrice(holder,holder.vBalancePrice);
					holder.vBalancePrice.setEnabled(true);
					addPayTypeWather(holder);
				}
			}
		});


		// Each button gets its own Clicks instance, which dispatches on the view id.
		holder.vBack.setOnClickListener(new Clicks());
		holder.vWipinyzero.setOnClickListener(new Clicks());
		holder.vSubmit.setOnClickListener(new Clicks());
		holder.vPaytypeNew.setOnCheckedChangeListener(checkedChangeListener);
		holder.vWechatPay.setOnCheckedChangeListener(checkedChangeListener);
		holder.vAlipayPay.setOnCheckedChangeListener(checkedChangeListener);

		// Only the auth-code field gets the cleaning watcher, so scanned or pasted codes lose
		// their surrounding whitespace.
		addTextWatcher(holder.vAuthCode);
		holder.vGetprice.addTextChangedListener(new getPriceWatcher());

		// The four combined-payment watchers must exist before addPayTypeWather attaches them
		// below.
		scorePriceInputListener();
		cashPriceInputListener();
		bankPriceInputListener();
		balancePriceInputListener();
		addPayTypeWather(holder);
		holder.vGetprice.setFocusable(true);
		holder.vGetprice.setFocusableInTouchMode(true);
		if(mActivity == null || (mActivity.getApplicationContext()) == null){
			return;
		}
		// Checking the cash option runs after all listeners are registered, so
		// checkedChangeListener handles it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mActivity == null || (mActivity.getApplicationContext()) == null){
					return;
				}
				((RadioButton)holder.vPaytypeNew.findViewById(R.id.sales_account_paytype_cash_n)).setChecked(true);
			}
		});
	}
	/**
	 * Disables every combined-payment amount field and makes the bank choices unclickable,
	 * clearing the bank selection. It does not uncheck the checkboxes, which callers do
	 * themselves.
	 */
	private void setManyTypInputFocusable(final ViewHolder holder){
		if(mActivity == null || (mActivity.getApplicationContext()) == null || holder == null){
			return;
		}
		holder.vScore.setEnabled(false);
		holder.vYuan.setEnabled(false);
		holder.vCashprice.setEnabled(false);
		holder.vBankprice.setEnabled(false);
		holder.vBalancePrice.setEnabled(false);
		int childcount = holder.vManyBanks.getChildCount();
		holder.vManyBanks.clearCheck();
		for(int i=0;i<childcount;i++){
			((RadioButton)holder.vManyBanks.getChildAt(i)).setClickable(false);
		}
	}
	/**
	 * Counts the checked combined-payment boxes. Use buttons refuse a third method and submit
	 * requires exactly two. Returns 0 when the activity is gone.
	 */
	private int getManyTypeNum(final ViewHolder holder){
		int result = 0;
		if(mActivity == null || (mActivity.getApplicationContext()) == null || holder == null){
			return result;
		}
		if(holder.vScoreCheckBox.isChecked()){
			result++;
		}
		if(holder.vCashCheckBox.isChecked()){
			result++;
		}
		if(holder.vBankCheckBox.isChecked()){
			result++;
		}
		if(holder.vBalanceCheckBox.isChecked()){
			result++;
		}
		return result;
	}
	/**
	 * The field is rewritten only when the cleaned text is non-empty and differs, so the rewrite's
	 * own onTextChanged sees equal text and stops, and a field holding only spaces is left as it
	 * is.
	 */
	private void addTextWatcher(final EditText et) {
		if(mActivity == null || (mActivity.getApplicationContext()) == null){
			return;
		}
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mActivity == null || (mActivity.getApplicationContext()) == null){
					return;
				}
				String cardString = s + "";
				String cleanStr = "" + cardString.trim().replace("\\n", "").replace("\\r", "").replace("\\s", "");
				if (!cleanStr.isEmpty() && !cardString.equals(cleanStr)) {
					et.setText(cleanStr);
					Selection.selectAll(et.getText());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 抹分处理
	 */
	private void wipingZero(){
		// Drops everything below the first decimal place of the amount due, always starting from
		// the SaleClass total, so repeated taps give the same result. For 12.37, 123.7 floors to
		// 123, the new amount due is 12.3 and 0.07 is tagged on vWipinyzero as the fraction. The
		// work runs on a new thread and only the text changes are posted to the UI thread.
		new Thread(){
			public void run(){
				if(mActivity == null || (mActivity.getApplication()) == null || mSaleClass ==null || mAccountWindow == null){
					return;
				}
				final LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
				Bundle bundle = mSaleClass.getTotalAccount();
				if(bundle.size() == 0){
					return;
				}
				double payprice = bundle.getDouble("payprice");
				double wpzero = DoubleMethod.div(Math.floor(DoubleMethod.mul(payprice,10)), 10);
				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					// The pay-type tag decides whether the received field follows the new amount:
					// modes 0 and 3 update it. The combined mode's cash field is set in every
					// mode.
					int paytype = (Integer)holder.vPaytypeNew.getTag();
					double fraction = DoubleMethod.sub(bundle.getDouble("payprice"),wpzero);
					holder.vWipinyzero.setTag(fraction);
					holder.vPayprice.setTag(wpzero);

					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							holder.vPayprice.setText(mMomeySign+" "+((BasicActivity) mActivity).formatDouble(wpzero));
							holder.vCashprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(wpzero)));
							if(paytype == 0 || paytype == 3) {
								holder.vGetprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(wpzero)));
							}
						}
					});
				}

			}
		}.start();
	}
	/**
	 * Sets change to received minus due, both as text and as the tag that submit reads, but only
	 * in modes 0 and 3; other modes keep the previous change. For 20 received and 12.3 due the tag
	 * becomes 7.7.
	 */
	private void returnPriceAutoPrice(double getPrice){
		if(mActivity == null || (mActivity.getApplicationContext()) == null || mAccountWindow == null){
			return;
		}
		final LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
		if(lAccount.getTag() != null){
			ViewHolder holder = (ViewHolder)lAccount.getTag();
			double payprice = (Double) holder.vPayprice.getTag();
			int paytype = (Integer)holder.vPaytypeNew.getTag();
			if(paytype == 0 || paytype == 3) {
				double returnPrice = DoubleMethod.sub(getPrice, payprice);
				holder.vReturnprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(returnPrice)));
				holder.vReturnprice.setTag(returnPrice);
			}
		}
	}

	/**
	 * Creates the watcher for the points-value field vYuan. In combined mode with points checked,
	 * each edit hands the rest to the partner method: with 100 due, 30 by points puts 70 in the
	 * other checked field.
	 */
	private void scorePriceInputListener(){
		mDuihuanWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				double price = 0.00;
				if(!ValidData.validPrice(s+"")){
					price = 0.00;
				}else{
					price = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || (mActivity.getApplicationContext() == null || mAccountWindow == null)){
					return;
				}
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();

				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					if(holder.vScoreCheckBox.isChecked()){
						double payprice = (Double) holder.vPayprice.getTag();
						int paytype = (Integer)holder.vPaytypeNew.getTag();
						if(paytype == 4){
							double pay = DoubleMethod.sub(payprice,price);
							setOtherPayTypePrice(holder,holder.vYuan,pay);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}


	/**
	 * Same rule for the cash field. Unlike the points watcher it does not test its own checkbox;
	 * the field is enabled only while that box is checked. Unparsable text counts as zero, so
	 * clearing cash puts the whole amount into the partner.
	 */
	private void cashPriceInputListener(){
		mCashWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				double price = 0.00;
				if(!ValidData.validPrice(s+"")){
					price = 0.00;
				}else{
					price = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || (mActivity.getApplicationContext() == null || mAccountWindow == null)){
					return;
				}
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();

				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					double payprice = (Double) holder.vPayprice.getTag();
					int paytype = (Integer)holder.vPaytypeNew.getTag();
					if(paytype == 4){
						double pay = DoubleMethod.sub(payprice,price);
						setOtherPayTypePrice(holder,holder.vCashprice,pay);
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}
	/**
	 * Same rule for the bank-card amount field.
	 */
	private void bankPriceInputListener(){
		mBankWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				double price = 0.00;
				if(!ValidData.validPrice(s+"")){
					price = 0.00;
				}else{
					price = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || (mActivity.getApplicationContext() == null || mAccountWindow == null)){
					return;
				}
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();

				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					double payprice = (Double) holder.vPayprice.getTag();
					int paytype = (Integer)holder.vPaytypeNew.getTag();
					if(paytype == 4){
						double pay = DoubleMethod.sub(payprice,price);
						setOtherPayTypePrice(holder,holder.vBankprice,pay);
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	//计算支付方式余额改变的数据
		private void balancePriceInputListener(){
			// Same rule for the member-balance amount field.
			mBalanceWather = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					double balance = 0;;
					if(ValidData.validPrice(s+"") ){
						balance = Double.parseDouble(String.valueOf(s));
					}
					if(mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null){
						LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
						if (lAccount.getTag() != null) {
						ViewHolder holder = (ViewHolder) lAccount.getTag();
						double payprice = (Double) holder.vPayprice.getTag();
						int payTypeFlag = (Integer) holder.vPaytypeNew.getTag();
						if(payTypeFlag == 4){
							double pay = DoubleMethod.sub(payprice,balance);
							setOtherPayTypePrice(holder,holder.vBalancePrice, pay);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}

			};
		}

	// 计算当前支付方式的应收款
	private void setPayTypePrice(ViewHolder holder,EditText et) {
		// Fills et with the amount due minus the amounts of every other checked method, skipping
		// et itself; unparsable amounts count as zero. With 100 due and cash checked at 30,
		// enabling bank writes 70 into the bank field.
		if(mActivity != null && mActivity.getApplicationContext() != null && holder != null ){
			double payprice = (Double) holder.vPayprice.getTag();
			double fee = 0;
			String strFee = "";
			if(holder.vScoreCheckBox.isChecked() && holder.vYuan != et){
				strFee = "" + holder.vYuan.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee))?Double.valueOf(strFee):0);
			}
			if(holder.vCashCheckBox.isChecked() && holder.vCashprice != et){
				strFee = "" + holder.vCashprice.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee))?Double.valueOf(strFee):0);
			}
			if(holder.vBankCheckBox.isChecked() && holder.vBankprice != et){
				strFee = "" + holder.vBankprice.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee))?Double.valueOf(strFee):0);
			}
			if(holder.vBalanceCheckBox.isChecked() && holder.vBalancePrice != et){
				strFee = "" + holder.vBalancePrice.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee))?Double.valueOf(strFee):0);
			}
			if(et != null){ 
				et.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(DoubleMethod.sub(payprice,fee))));
			}
		}
	}
	
	//计算除了当前支付方式以外的其他支付方式价格
	private void setOtherPayTypePrice(ViewHolder holder,EditText et,double pay){
		// Writes pay into the first checked field other than et, in the order points, cash, bank,
		// balance; with at most two boxes checked that is the partner. The partner's watcher is
		// removed during the write, so its change does not recompute et in turn.
		if(mActivity != null && mActivity.getApplicationContext() != null && holder != null){
			
			if(holder.vScoreCheckBox.isChecked() && holder.vYuan != et){
				holder.vYuan.removeTextChangedListener(mDuihuanWather);
				holder.vYuan.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(pay)));				
				holder.vYuan.addTextChangedListener(mDuihuanWather);
			}
			else if(holder.vCashCheckBox.isChecked() && holder.vCashprice != et){
				holder.vCashprice.removeTextChangedListener(mCashWather);
				holder.vCashprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(pay)));
				holder.vCashprice.addTextChangedListener(mCashWather);
			}
			else if(holder.vBankCheckBox.isChecked() && holder.vBankprice != et){
				holder.vBankprice.removeTextChangedListener(mBankWather);
				holder.vBankprice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(pay)));
				holder.vBankprice.addTextChangedListener(mBankWather);
			}
			else if(holder.vBalanceCheckBox.isChecked() && holder.vBalancePrice != et){
				holder.vBalancePrice.removeTextChangedListener(mBalanceWather);
				holder.vBalancePrice.setText(Function.getFormatPrice(((BasicActivity) mActivity).formatDouble(pay)));
				holder.vBalancePrice.addTextChangedListener(mBalanceWather);
			}
		}
	}
	
	/**
	 * Attach and detach must stay paired: a TextView keeps a list of watchers, so adding one twice
	 * makes a single edit run it twice.
	 */
	private void addPayTypeWather(ViewHolder holder){
		if(holder != null){
			holder.vYuan.addTextChangedListener(mDuihuanWather);
			holder.vCashprice.addTextChangedListener(mCashWather);
			holder.vBankprice.addTextChangedListener(mBankWather);
			holder.vBalancePrice.addTextChangedListener(mBalanceWather);
		}
	}
	
	private void removePayTypeWather(ViewHolder holder){
		if(holder != null){
		holder.vYuan.removeTextChangedListener(mDuihuanWather);
		holder.vCashprice.removeTextChangedListener(mCashWather);
		holder.vBankprice.removeTextChangedListener(mBankWather);
		holder.vBalancePrice.removeTextChangedListener(mBalanceWather);
		}
	}
	
	// 设置RadioButton样式
	
	private void setPayTypeRadioStyle(int checkedId) {
		// Highlights the checked main pay-type button and greys the others; every child of the
		// group is cast to RadioButton.
		if(mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null){
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			final int len = holder.vPaytypeNew.getChildCount();
			for (int i = 0; i < len; i++) {
				final RadioButton rb = (RadioButton) holder.vPaytypeNew
						.getChildAt(i);
				if (checkedId == rb.getId()) {
					rb.setBackgroundResource(R.drawable.tab_selected);
					rb.setTextColor(mActivity.getResources().getColor(R.color.text_theme));
				} else {
					rb.setBackgroundResource(R.color.Sales_paytype_default_bg);
					rb.setTextColor(mActivity.getResources().getColor(R.color.text_theme_gray));
				}
			}
			}
		}
	}
	
	private void displayCashPay() {
		// Each display method shows one panel, hides the others and stores its mode code in
		// vPaytypeNew's tag; 0 is stored here, and returnPriceAutoPrice and submit read it as
		// cash.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vMore.setVisibility(View.GONE);
			vCash.setVisibility(View.VISIBLE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			holder.vPaytypeNew.setTag(Integer.valueOf(0));
			}
		}
	}

	private void displayMorePay() {
		// Stores mode 4, the only mode in which the combined-payment watchers act.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.VISIBLE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			holder.vPaytypeNew.setTag(Integer.valueOf(4));
			}
		}
	}
	private void displayBankCardPay() {
		// Stores mode 3 and checks the sales_account_paytype_yeahka option, so a card channel is
		// always chosen.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.GONE);
			holder.vBankCardPay.setVisibility(View.VISIBLE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount
					.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			RadioButton rbBankCardPay = (RadioButton) holder.vBankCardPay
					.findViewById(R.id.sales_account_paytype_yeahka);
			rbBankCardPay.setChecked(true);
			holder.vPaytypeNew.setTag(Integer.valueOf(3));
			}
		}
	}

	private void displayAlipayPay() {
		// Stores mode 7 and checks the scanner sub-option; the sub-group's listener then hides the
		// code field.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount
					.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.VISIBLE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			RadioButton rbAlipayPay = (RadioButton) holder.vAlipayPay.findViewById(R.id.sales_account_paytype_alipay_scanner);
			rbAlipayPay.setChecked(true);
			holder.vPaytypeNew.setTag(Integer.valueOf(7));
			}
		}
	}

	private void displayWechatPay() {
		// Stores mode 6 and checks the scanner sub-option, as the mode-7 panel does.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount
					.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.VISIBLE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			RadioButton rbWechatPay = (RadioButton) holder.vWechatPay.findViewById(R.id.sales_account_paytype_wechat_scanner);
			rbWechatPay.setChecked(true);
			holder.vPaytypeNew.setTag(Integer.valueOf(6));
			}
		}
	}

	private void setPayInfo() {
		// Calls SaleClass.setPayInfo off the UI thread; the caller does not wait, so it cannot
		// tell when it finishes.
		new Thread() {
			@Override
			public void run() {
				if (mActivity != null
						&& mActivity.getApplicationContext() != null
						&& mSaleClass != null) {
					mSaleClass.setPayInfo();
				}
			}
		}.start();
	}

	private void resetPayInit() {
		// Clears state left from a previous attempt at the start of each submit, so a retry after
		// a validation error starts with no card number, points update, submit values or lookup
		// result. mSuccessData is not cleared here; showSuccessResult clears it.
		mCardno = "";
		mIsOpenMoneyBox = false;
		mUpdateMember = new ContentValues();
		mSubmit = new ContentValues();
		vmanyYhx = 0;
		mLeshuaInfo = null;
	}

	private void goSetLeshuaInfo() {
		// Tells the cashier that no payment credentials are set. The bind button is enabled only
		// when the login bundle holds a permission value for Commission.MODULE_ID_SETTING with bit
		// 2 set. It opens the settings screen in WindowActivity with SaleClass._SET_LESHUA as
		// request code, so the result reaches the activity's onActivityResult.
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mActivity != null	&& mActivity.getApplicationContext() != null) {
				((BasicActivity) mActivity).removeLoading();
				Bundle loginInfo = UserAuth.getLoginInfo();
				boolean clickable = loginInfo
						.containsKey(""
								+ Commission.MODULE_ID_SETTING)
						&& (loginInfo.getInt(""
								+ Commission.MODULE_ID_SETTING) & 2) > 0;
				((BasicActivity) mActivity).mPrompt = new Prompt(mActivity, vAccountBtn,
						clickable).setSureButton(mActivity.getResources()
						.getString(R.string.sales_bind_leshua),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mActivity != null	&& mActivity.getApplicationContext() != null) {
								Bundle args = new Bundle();
								args.putBoolean(LeshuaSetting.PARAMS_SETRESULT, true);
								Intent intent = new Intent(((BasicActivity) mActivity),WindowActivity.class);
								intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY",
								"LeshuaSetting");
								intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER",
								args);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								mActivity.startActivityForResult(intent,SaleClass._SET_LESHUA);
								mActivity.overridePendingTransition(
								R.anim.goin_right, 0);
							}
							}
						})
						.setCloseButton(mActivity.getResources().
						getString(R.string.close), null)
						.setText(mActivity.getResources().
						getString(R.string.sales_isset_payinfo)).show();
					}
				}
			});
		}
	}

	
	// 校验结算表单，保存订单，再按支付方式发起扣款
	private void onClickGoPayment() {
		// Runs on the worker thread started by Clicks. It validates the form into mSubmit and
		// mSuccessData, saves the payment row with state 0, and then charges: balance and
		// scan-code requests run here and block, while the final step is posted to the UI thread.
		// Any exception before the save shows the failure prompt with its message and stops.
		if(mActivity != null && mActivity.getApplicationContext() != null) {
			String payFail = mActivity.getResources().getString(R.string.sales_pay_fail);
			int paytype = 0;
			int payChannel = 0;
			try {
				// 支付前，数据初始化
				resetPayInit();
				Bundle loginInfo = UserAuth.getLoginInfo();

				if(mSuccessData == null) mSuccessData = new ContentValues();
				mSubmit.put("orderid", mOrderid);
				mSubmit.put("storename", loginInfo.getString("storename") + "");
				//联系人
				mSubmit.put("contact", loginInfo.getString("contact") + "");
				mSubmit.put("userContact", loginInfo.getString("userContact"));
				mSubmit.put("mobile", loginInfo.getString("storeMobile") + "");
				mSubmit.put("phone", loginInfo.getString("storePhone") + "");
				mSubmit.put("address", loginInfo.getString("storeAddress") + "");
				// Order type in mSubmit follows isWhole only; the value given through setOrderType
				// is not copied here.
				mSubmit.put("ordertype", isWhole ? ProductSellOrder.VALUE_ORDERTYPE_WHOLE : ProductSellOrder.VALUE_ORDERTYPE_DEFAULT);
				
				if(mActivity == null || mAccountWindow == null || mSaleClass == null) 
					throw new Exception(mActivity.getResources().getString(R.string.sales_system_error));
				
				Bundle totalAccount = mSaleClass.getTotalAccount();
				Bundle orderDiscount = mSaleClass.getOrderDiscount();
				
				mSubmit.put("sellamount", totalAccount.getDouble("amount"));	
				mSubmit.put("noMemDiscPrice", totalAccount.getDouble("noMemDiscPrice"));	
				if(orderDiscount != null && orderDiscount.containsKey("authdiscount")){
					mSubmit.put("authdiscount", orderDiscount.getDouble("authdiscount"));	
					mSubmit.put("authcode", orderDiscount.getString("authcode"));	
				}			
				
				// 订单支付方式和金额
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
				if(lAccount.getTag() == null) 
					throw new Exception(mActivity.getResources().getString(R.string.sales_system_error));

				ViewHolder holder = (ViewHolder) lAccount.getTag();
				
				//联系人
				String userContact = "";
				if(loginInfo.containsKey("userContact")) {
					userContact = loginInfo.getString("userContact");
				}
				mSubmit.put("userContact", userContact);
	
				// 获取当前表单数据
				double xjPrice = 0, yhkPrice = 0, debtprice = 0, couponPrice = 0, balancePrice = 0;
				int debtpstat = 0, dhScore = 0, paysubtype = 0;
				double dhPrice = 0, fracPrice = 0, fraction = 0, getprice = 0, payprice = 0;
				String salespersion = "", couponid = "";
				String wechatAuthcode = "", alipayAuthcode = "";//微信授权码 和 支付宝授权码
				
				// 会员信息
				Bundle member = mSaleClass.getMemberInfo();
				logE("SaleAcount", "onClickGoPayment member = " + member);
				int score = 0, allScore = 0;
				// Member data fills mCardno, which later gates points, balance payment and the
				// member update; without a member it stays empty from resetPayInit.
				if(member != null && member.size() > 0) {
					mCardno = member.getString("mm_cardno");
					score = member.getInt("mm_validscore");
					allScore = member.getInt("mm_totalscore");
					mSubmit.put("member", member.getString("mm_member"));
				} 
				
				// 操作员
				salespersion = holder.vSalespersion.getText().toString().trim();
				mSubmit.put("salespersion", salespersion);
								
				// 应收现金
				payprice = holder.vPayprice.getTag() != null ? (Double) holder.vPayprice.getTag() : 0.00;
				String tmpTxt = "" + ((BasicActivity) mActivity).formatDouble(payprice);
				if(!ValidData.validPrice(tmpTxt)) {
					throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_error));
				} 
				mSubmit.put("payprice", payprice);
				mSuccessData.put("payprice", payprice);
				
				// 抹零
				fraction = holder.vWipinyzero.getTag() != null ? (Double) holder.vWipinyzero.getTag() : 0.00;
				mSubmit.put("fraction", fraction);
				
				// 实收金额
				tmpTxt = holder.vGetprice.getText().toString().trim();
				getprice = ValidData.validPrice(tmpTxt) ? Double.valueOf(tmpTxt) : 0;
				mSubmit.put("getprice", getprice);
				mSuccessData.put("getprice", getprice);
				
				// 找零
				fracPrice = holder.vReturnprice.getTag() != null ? (Double) holder.vReturnprice.getTag() : 0.00;
				mSubmit.put("fracPrice", fracPrice);
				mSuccessData.put("fracPrice", fracPrice);
								
				// 支付方式
				paytype = (Integer) holder.vPaytypeNew.getTag();
				mSubmit.put("paytype", paytype);
				mSuccessData.put("paytype", paytype);

				// 应收现金 + 抹零 须等于订单应收总额
				if(DoubleMethod.add(payprice, fraction) != totalAccount.getDouble("payprice")) 
					throw new Exception("应收金额错误");
				
				// Cash requires received to equal due plus change exactly, which holds when change
				// came from returnPriceAutoPrice: 20 received, 12.3 due, 7.7 change. The check
				// before this one needs due plus fraction to equal the SaleClass total, for
				// example 12.3 plus 0.07 against 12.37.
				if (paytype == 0) {
					// 现金支付
					if(!(getprice == DoubleMethod.add(payprice, fracPrice))) 
						throw new Exception(mActivity.getResources().getString(R.string.sales_returnprice_error));

					xjPrice = payprice;
					mIsOpenMoneyBox = true; // 打开钱箱
				} else if (paytype == 3) {
					// 刷卡付款
					payChannel = holder.vBankCardPay.getCheckedRadioButtonId();
					// The chosen card channel rewrites paytype in mSubmit and mSuccessData to 5
					// for a third-party card or 2 for member balance, while the local paytype
					// stays 3. Printing and the success prompt then follow the rewritten code.
					if(payChannel == R.id.sales_account_paytype_othercard) {
						// 第三方银行付款
						mSubmit.put("paytype", 5);
						mSuccessData.put("paytype", 5);
					} else if(payChannel == R.id.balance_payment) {
						// 余额支付
						mSubmit.put("paytype", 2);
						mSuccessData.put("paytype", 2);
						// Balance payment takes the whole amount from the card, so both
						// balancePrice and yhkPrice hold the amount due.
						balancePrice = payprice;
					}

					yhkPrice = payprice;
					mIsOpenMoneyBox = false;
				} else if (paytype == 4) {
					// 组合支付
					double sumPrice = 0.0;
					// Each checked method adds its flag to paysubtype and its amount to sumPrice;
					// unchecked methods are forced to zero so stale text is ignored. Points need a
					// member, a positive whole count no larger than the valid points, and a
					// positive value.
					String scoreStr = holder.vScore.getText().toString().trim();
					dhScore = ValidData.validInt(scoreStr) ? Integer.valueOf(scoreStr) : 0;
					String priceStr = holder.vYuan.getText().toString().trim();
					dhPrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : 0.0;
					if(holder.vScoreCheckBox.isChecked()) {
						// 积分支付
						paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_SCORE;					
						if (mCardno.isEmpty()) 
							throw new Exception(
									mActivity.getResources().getString(R.string.sales_morepaytype_member_nouse_error));
						if(!scoreStr.equals("") && !ValidData.validInt(scoreStr) || dhScore <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_scoreinput_error));						
						if(dhPrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_scorefee_error));							
						if(dhScore > score)
							throw new Exception(new StringBuilder().append(mActivity.getResources().getString(R.string.sales_validscore_error)).append("(").append(score).append("可用)").toString());							

						sumPrice = DoubleMethod.add(sumPrice, dhPrice);
					} else {
						dhScore = 0;
						dhPrice = 0;
					}
					priceStr = holder.vCashprice.getText().toString().trim();
					xjPrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : (ValidData.
							validPriceTwo(priceStr)? Double.valueOf(priceStr) : 0);					
					if(holder.vCashCheckBox.isChecked()) {
						// 现金支付						
						paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_CASH;
						if(xjPrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_cashprice_error));

						sumPrice = DoubleMethod.add(sumPrice, xjPrice);
					} else {
						xjPrice = 0;
					}
					priceStr = holder.vBankprice.getText().toString().trim();
					yhkPrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : (ValidData.
							validPriceTwo(priceStr) ? Double.valueOf(priceStr) : 0);
					if(holder.vBankCheckBox.isChecked()) {
						// 刷卡支付						
						if (holder.vManyBanks.getCheckedRadioButtonId() == R.id.sales_account_banks_yeahka) {
							// The sales_account_banks_yeahka choice marks the bank-card flag that
							// later starts the external app; any other choice marks the other-card
							// flag.
							paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK;
						} else {
							paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_OTHERCARD;
						}
						if(yhkPrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_bankprice_error));

						sumPrice = DoubleMethod.add(sumPrice, yhkPrice);
					} else {
						yhkPrice = 0;
					}
					// Kept after validation so sendPrint knows a card part was paid in combined
					// mode.
					vmanyYhx = yhkPrice;
					priceStr = holder.vBalancePrice.getText().toString().trim();
					balancePrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : (ValidData.validPriceTwo(priceStr) ? Double.valueOf(priceStr) : 0);
					if(holder.vBalanceCheckBox.isChecked()) {
						// 余额支付						
						paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE;
						if (mCardno.isEmpty()) 
							throw new Exception(
									mActivity.getResources().getString(R.string.sales_morepaytype_member_nouse_balance_error));
						if(balancePrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_balanceprice_error));

						sumPrice = DoubleMethod.add(sumPrice, balancePrice);
					} else{
						balancePrice = 0;
					}
					
					// Exactly two methods must be checked, and their sum must equal the amount
					// due: 100 due as 30 cash plus 70 bank passes, 30 plus 60 fails.
					if(getManyTypeNum(holder) != 2) 
						throw new Exception(mActivity.getResources().getString(R.string.sales_morepaytype_group_error));
					
					if(payprice != sumPrice) 
						throw new Exception(mActivity.getResources().getString(R.string.sales_manypaytype_fee_error));
					
					// 含现金支付时打开钱箱
					if(xjPrice > 0){
						mIsOpenMoneyBox = true;
					} else {
						mIsOpenMoneyBox = false;
					}
					
				} else if(paytype == 6) {
					//微信支付
					payChannel = holder.vWechatPay.getCheckedRadioButtonId();
					// The card sub-option rewrites paytype to 8 and needs an 18-character code;
					// the scanner option keeps 6 and later goes through goLeshuaPay.
					if(payChannel == R.id.sales_account_paytype_wechat_card) {
						// 扫码付
						mSubmit.put("paytype", 8);
						mSuccessData.put("paytype", 8);
						//扫描授权码付款
						wechatAuthcode = holder.vAuthCode.getText().toString().trim();
						if(wechatAuthcode.equals("")){
							throw new Exception("请输入扫码授权码！");
						}else{
							if(wechatAuthcode.length() != 18){
								throw new Exception("请输入正确的扫码授权码！");
							}
						}
						
					}
					
					yhkPrice = payprice;
					mIsOpenMoneyBox = false;
				}  else if(paytype == 7) {
					//支付宝支付
					payChannel = holder.vAlipayPay.getCheckedRadioButtonId();
					// The card sub-option rewrites paytype to 9 and accepts codes of 17 or 18
					// characters; the scanner option keeps 7.
					if(payChannel == R.id.sales_account_paytype_alipay_card) {
						// 扫码付
						mSubmit.put("paytype", 9);
						mSuccessData.put("paytype", 9);
						
						alipayAuthcode = holder.vAuthCode.getText().toString().trim();
						if(alipayAuthcode.equals("")){
							throw new Exception("请输入扫码授权码！");
						}else{
							if(alipayAuthcode.length() != 18 && alipayAuthcode.length() != 17){
								throw new Exception("请输入正确的扫码授权码！");
							}
						}
					}
					
					yhkPrice = payprice;
					mIsOpenMoneyBox = false;
				}  
				
				// Debt and coupon values are always zero from this form; they are stored so the
				// payment row and the success prompt find their keys.
				mSubmit.put("debtprice", debtprice);
				mSubmit.put("debtpstat", debtpstat);
				mSubmit.put("xjPrice", xjPrice);
				mSubmit.put("yhkPrice", yhkPrice);
				mSubmit.put("dhScore", dhScore);
				mSubmit.put("dhPrice", dhPrice);
				mSubmit.put("balancePrice", balancePrice);
				mSubmit.put("couponPrice", couponPrice);
				mSubmit.put("couponid", couponid);
				mSubmit.put("paysubtype", paysubtype);
				mSubmit.put("cardno", mCardno);
				mSubmit.put("memdiscount", mSaleClass.getMemberDiscount());
				mSubmit.put("wechatAuthcode", wechatAuthcode);
				mSubmit.put("alipayAuthcode", alipayAuthcode);
				
				mSuccessData.put("debtprice", debtprice);
				mSuccessData.put("debtpstat", debtpstat);
				mSuccessData.put("xjPrice", xjPrice);
				mSuccessData.put("yhkPrice", yhkPrice);
				mSuccessData.put("dhScore", dhScore);
				mSuccessData.put("dhPrice", dhPrice);
				mSuccessData.put("balancePrice", balancePrice);
				mSuccessData.put("couponPrice", couponPrice);
				mSuccessData.put("paysubtype", paysubtype);

				// 会员积分
				if(!mCardno.isEmpty()) {
					// Points grow by the whole-number part of the amount due. With 35.8 due, 100
					// valid points and 20 spent, valid points become 115 and the total grows by
					// 35.
					mUpdateMember.put("mm_totalscore", (int) payprice + allScore);
					mUpdateMember.put("mm_validscore", (int) payprice + score - dhScore);					
				}
				
				if(mActivity == null || mActivity.getApplicationContext() == null || mSubmit.size() == 0) {
					return;
				}
				
				// 生成支付单号并保存订单
				payOrderid = Function.getOrderNo();
				mAppOrderid = payOrderid;
				if(mSubmit != null) {
					mSubmit.put("client_order_id", payOrderid);
				}
				// match_id is copied from the stored credentials whenever they exist, so even cash
				// orders record it.
				if(UserAuth.validLeShuaInfo()) {
					Bundle leshuaInfo = UserAuth.getLeshuaInfo();
					mSubmit.put("match_id", leshuaInfo.getString("paymeshid"));
				}
				// State 0 keeps the order unpaid. Because mOrderSave is still false, the payment
				// row is inserted here; setting it true afterwards makes every later save update
				// that row.
				Boolean updateRs = update_order(mSubmit, 0);
				if(!updateRs) {
					throw new Exception("数据库操作异常，请重试！");
				}
				mOrderSave = true;
			} catch (Exception e) {
				// 支付失败，提示用户
				showSalesResult(payFail + "：" + e.getMessage());
				return;
			}
			
			if(mActivity != null && mActivity.getApplicationContext() != null && mSubmit.size() != 0) {
				// These flags decide both the blocking charge below and the UI step after it.
				Boolean isCardPay = paytype == 3;
				Boolean isOtherCard = isCardPay && payChannel == R.id.sales_account_paytype_othercard;
				Boolean isBalancePay = isCardPay && payChannel == R.id.balance_payment; 
				Boolean isManyPay = paytype == 4;
				Boolean isWechatPay = paytype == 6;//微信
				Boolean isWechatCard =  isWechatPay && payChannel == R.id.sales_account_paytype_wechat_card;
				Boolean isAlipayPay = paytype == 7;//支付宝
				Boolean isAlipayCard =  isAlipayPay && payChannel == R.id.sales_account_paytype_alipay_card;
				
				BasicActivity.ResultClass rc = null;
				// A balance-only payment charges the member card here; on failure the attempt ends
				// with the order saved as unpaid.
				if(isCardPay && isBalancePay) {
					// 会员卡余额支付
					rc = membershipCardPay(mSubmit);
					if(rc == null || !rc.result) {
						showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "扣除余额失败"));
						return;
					}
				} else if(isManyPay && mSubmit.containsKey("paysubtype") 
						&& (mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0) {
					// In combined mode the balance is charged now only when there is no bank-card
					// part; with one, updateOrderAndSetResult charges it after the card succeeds.
					if((mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK)
							<= 0) {
						rc = membershipCardPay(mSubmit);
						if(rc == null || !rc.result) {
							showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "扣除余额失败"));
							return;
						}
					}
				} else if(isWechatPay && isWechatCard){
					//微信
					rc = yeahkaWechatCardPay(mSubmit);
					if(rc == null || !rc.result) {
						showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "微信扫码付失败"));
						return;
					}else{
						//成功，返回新的商户单号
						if(mSubmit != null 
								&& mSubmit.containsKey("out_trade_no")
								&& !mSubmit.getAsString("out_trade_no").equals(mSubmit.getAsString("client_order_id"))){
							//保存新的 商户单号 以便 查询 
							payOrderid = mSubmit.getAsString("out_trade_no");
							mAppOrderid = payOrderid;
							mSubmit.put("client_order_id",payOrderid);
							update_order(mSubmit, 0);
						}
					}
				} else if(isAlipayPay && isAlipayCard){
					//支付宝
					rc = alipayCardPay(mSubmit);
					if(rc == null || !rc.result) {
						showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "支付宝扫码付失败"));
						return;
					}else{
						//成功，返回新的商户单号
						if(mSubmit != null 
								&& mSubmit.containsKey("out_trade_no")
								&& !mSubmit.getAsString("out_trade_no").equals(mSubmit.getAsString("client_order_id"))){
							//保存新的 商户单号 以便 查询 
							payOrderid = mSubmit.getAsString("out_trade_no");
							mAppOrderid = payOrderid;
							mSubmit.put("client_order_id",payOrderid);
							update_order(mSubmit, 0);
						}
					}
				}

				// 金额扣除后，判断是第三方支付
				if(mActivity != null && mActivity.getApplicationContext() != null) {
					final Boolean isManyPay2 = isManyPay;
					final Boolean isWechatPay2=isWechatPay;
					final Boolean isWechatCard2 = isWechatCard;
					final Boolean isAlipayPay2 = isAlipayPay;
					final Boolean isAlipayCard2 = isAlipayCard;
					// Dispatch runs on the UI thread because it may show prompts, start activities
					// and replace the loading view.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mActivity != null && mActivity.getApplicationContext() != null) {
								if (isCardPay || isManyPay2 || isWechatPay2 || isAlipayPay2) {
									// 刷卡付款、组合支付包含银行卡、支付宝/微信
									if (isCardPay) {
										// A third-party card is confirmed by the cashier; only the
										// confirm button finishes the sale, with a loading view
										// shown.
										if(isOtherCard) {
											// 第三方银行卡支付
											((BasicActivity) mActivity).removeLoading();
											((BasicActivity) mActivity).mPrompt = new Prompt(mActivity, vAccountBtn).setSureButton(
													mActivity.getResources().getString(R.string.confirm), new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															// 通知后台，更新订单状态
															updateOrderAndSetResult("", "", "", true);
														}
													}).setCloseButton(mActivity.getResources().getString(R.string.cancel), null)
													.setText("请确认是否已经刷卡付款完成？").show();
										} else if(isBalancePay){
											// 更新订单，设置结果
											updateOrderAndSetResult("", "", "", false);
										} else {
											// A card paid through the external app; the sale
											// finishes when its result comes back to the activity.
											goLeshuaPay(mSubmit);
										}
									} else if(isManyPay2) {
										// 包含乐刷银行卡金额时进入乐刷收款
										if(mSubmit.getAsDouble("yhkPrice") > 0
												&& (mSubmit.getAsInteger("paysubtype") & 
														ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0) {
											// The combined case goes to the external app only with
											// the bank-card flag and a positive card amount;
											// other-card or balance combinations finish at once.
											goLeshuaPay(mSubmit);
										} else {
											// 更新订单，设置结果
											updateOrderAndSetResult("", "", "", false);
										}
									}else if(isWechatPay2){
										if(isWechatCard2){
									    	String match_id = mSubmit.containsKey("match_id") ? mSubmit.getAsString("match_id") : "";
									    	String match_order_id = mSubmit.containsKey("match_order_id") ? mSubmit.getAsString("match_order_id") : "";
									    	String client_order_id = mSubmit.containsKey("client_order_id") ? mSubmit.getAsString("client_order_id") : "";
									    	// Scan-code payments are already paid at this point,
									    	// so the ids returned by the server are stored with
									    	// the order.
									    	updateOrderAndSetResult(match_id, match_order_id, client_order_id, false);
										}
										else{
											//进入 乐刷收款
											goLeshuaPay(mSubmit);
										}
										
									}else if(isAlipayPay2){
										if (isAlipayCard2) {
									    	String match_id = mSubmit.containsKey("match_id") ? mSubmit.getAsString("match_id") : "";
									    	String match_order_id = mSubmit.containsKey("match_order_id") ? mSubmit.getAsString("match_order_id") : "";
									    	String client_order_id = mSubmit.containsKey("client_order_id") ? mSubmit.getAsString("client_order_id") : "";
									    	updateOrderAndSetResult(match_id, match_order_id, client_order_id, false);
										}
										else{
											//进入 乐刷收款
											goLeshuaPay(mSubmit);
										}
										
									}
									
								} else {
									// 更新订单，设置结果
									updateOrderAndSetResult("", "", "", false);
								}
							}
						}
					});
				}
			}
		}
	}		

	

	/**
	 * 乐刷在线支付
	 * 
	 * @param cv
	 *            ContentValues 提交支付乐刷的数据
	 */
	private void goLeshuaPay(final ContentValues cv)
	{

		// Starts the external payment app for the card or wallet amount. The order is first saved
		// with state -3, which keeps it marked as an exception order until the result is recorded,
		// and the intent is then started on the UI thread. Without stored credentials it shows
		// only goSetLeshuaInfo's prompt.
		if (mActivity == null || mActivity.getApplicationContext() == null) return;

		if (((BasicActivity) mActivity).mLoading != null) ((BasicActivity) mActivity).mLoading.updateText("进入支付中");

		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				if (mActivity == null || mActivity.getApplicationContext() == null) return;

				String mesg = "数据处理出错";
				try
				{
					Map<String, String> sign_map = new HashMap<String, String>();

					logE("SaleAcount", "goLeshuaPay payOrderid = " + payOrderid);

					// Amount in cents, as a string: yhkPrice, or payprice when that key is
					// missing. When the formatted product is 1250.0, the substring keeps 1250.
					String price = DoubleMethod.getDoubleString(DoubleMethod
							.mul( cv.containsKey( "yhkPrice" ) ? cv.getAsDouble("yhkPrice") : cv.getAsDouble( "payprice" ) ,100));
					price = price.substring(0, price.indexOf("."));

					if (!ValidData.validInt(price))
					{
						throw new Exception("支付金额错误");
					}

					// 乐刷
					sign_map.put("client_content", "乐售支付");
					sign_map.put("client_order_id", cv.getAsString("client_order_id"));
					sign_map.put("match_id", "");
					sign_map.put("pay_amount", price);
					sign_map.put("screen_show_type", "0");

					// pay_type tells the external app the channel: paytype 6 sends 1, 7 sends 2,
					// any other paytype sends 0.
					if (cv.getAsInteger("paytype") == 6)
					{
						sign_map.put("pay_type", "1");
					}
					else if (cv.getAsInteger("paytype") == 7)
					{
						sign_map.put("pay_type", "2");
					}
					else
					{
						sign_map.put("pay_type", "0");
					}

					sign_map.put("user_name", "");
					sign_map.put("user_pwd", "");
					if (UserAuth.validLeShuaInfo())
					{
						Bundle paybundle = UserAuth.getLeshuaInfo();
						sign_map.put("match_id", paybundle.getString("paymeshid"));
						sign_map.put("user_name", paybundle.getString("payuser"));
						sign_map.put("user_pwd", paybundle.getString("paypass"));
						String paykey = paybundle.getString("paykey");

						mSubmit.put("match_id", paybundle.getString("paymeshid"));
						// Saving state -3 also sets so_orderfrom to the exception value, so an
						// order whose result never returns can still be found as an exception
						// order.
						Boolean result = update_order(mSubmit, -3);
						if (!result)
						{
							throw new Exception("数据库操作异常，请重试！");
						}
						
						mOrderSave = true;

						// The installation check comes after that save, so a missing app leaves
						// the order in state -3 and shows the error message.
						final Intent intent = new Intent();

						// 如果没有安装乐刷
						if (!PageFunction.leposAppIsInstall(mActivity))
						{
							throw new Exception(mActivity.getResources().getString(
									R.string.sales_no_leshua));
						}

						intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos",
								"com.yeahka.mach.android.openpos.CallFromApp"));
						intent.putExtra("user_name", sign_map.get("user_name"));
						intent.putExtra("user_pwd", sign_map.get("user_pwd"));
						intent.putExtra("match_id", sign_map.get("match_id"));
						intent.putExtra("pay_amount", sign_map.get("pay_amount"));
						intent.putExtra("client_order_id",sign_map.get("client_order_id"));
						intent.putExtra("client_content", sign_map.get("client_content"));
						intent.putExtra("screen_show_type", sign_map.get("screen_show_type"));
						intent.putExtra("pay_type", sign_map.get("pay_type"));
						// openpos_sign is computed by Function.getPayAppSign over all the extras
						// with the stored key.
						intent.putExtra("openpos_sign", Function.getPayAppSign(sign_map, paykey));

						/* 支付日志文件输出 */
						final LSLog lslog = LSLog.getInstance();

						lslog.setLogPathFileName("Pay_OnlinePay.txt");

						Bundle sysinfo = UserAuth.getLoginInfo();

						lslog.append("Merchantid -> "
								+ (sysinfo != null && sysinfo.containsKey("merchantid") ? sysinfo
										.getInt("merchantid") : ""));
						lslog.append("Storeid -> "
								+ (sysinfo != null && sysinfo.containsKey("storeid") ? sysinfo
										.getInt("storeid") : ""));
						lslog.append("User -> "
								+ (sysinfo != null && sysinfo.containsKey("user") ? sysinfo
										.getString("user") : ""));
						lslog.append("Deviceid -> "
								+ (sysinfo != null && sysinfo.containsKey("deviceid") ? sysinfo
										.getString("deviceid") : ""));

						lslog.append("orderid -> " + mOrderid);
						lslog.append("client_order_id -> " + payOrderid);

						lslog.append("package -> com.yeahka.mach.android.openpos");

						// 日志中不输出密码
						Map<String, String> log_map = new HashMap<String, String>(sign_map);
						log_map.put("user_pwd", "***");
						lslog.append("intentExtra -> " + log_map);

						lslog.doWrite();

						/* 支付日志文件输出 < end > */

						sign_map.clear();

						if (mActivity == null || mActivity.getApplicationContext() == null) return;
						
						// Starting an activity and removing the loading view must happen on the UI
						// thread; SaleClass._YEAHKA_PAY identifies this payment result in the activity's
						// onActivityResult.
						mActivity.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								if (mActivity == null || mActivity.getApplicationContext() == null) return;
								((BasicActivity) mActivity).removeLoading();
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								try
								{
									((BasicActivity) mActivity).startActivityForResult(intent, SaleClass._YEAHKA_PAY);
									((BasicActivity) mActivity).overridePendingTransition(
											R.anim.slide_in_right, R.anim.slide_out_left);
								}
								catch (ActivityNotFoundException e)
								{
									e.printStackTrace();
								}
							}
						});

						// Success returns here, so the showSalesResult call below runs only on
						// failure.
						return;
					}
					else
					{
						goSetLeshuaInfo();
						return;
					}
				}
				catch (NullPointerException npe)
				{

				}
				catch (Exception e)
				{
					mesg = "" + e.getMessage();
				}

				// Reached only on failure; a NullPointerException keeps the default message, any
				// other exception shows its own.
				showSalesResult(mesg);
			}

		}).start();
	}
	
	/**
	 * 会员卡消费
	 * 
	 * @param cv
	 *            ContentValues 会员卡消费提交的数据
	 */
	private BasicActivity.ResultClass membershipCardPay(final ContentValues cv)
	{
		// Charges balancePrice to the member card through a signed request to
		// Ini._API_SERVER_CHAIN. The card number comes from SaleClass member info, and the order
		// id is sent as cli. It writes to and returns the shared mRc, so mRc must be set
		// beforehand.
		if (mActivity == null || mActivity.getApplicationContext() == null)
		{
			mRc.result = false;
			return mRc;
		}

		String ok = "扣除余额成功";
		// Starts as success; each failing check below switches it to failure with a message.
		mRc.result = true;
		mRc.mesg = ok;

		String err = "扣除余额失败";

		// 商户信息
		Bundle sysInfo = UserAuth.getLoginInfo();

		// 判断商家登录信息和参数
		if (cv == null || cv.size() == 0)
		{
			mRc.result = false;
			mRc.mesg = err;
			return mRc;
		}

		// 判断商家登录信息
		if (sysInfo != null && sysInfo.size() > 0)
		{
			JSONObject json = new JSONObject();
			int vcode = Function.getVersionCode(mActivity.getApplicationContext());
			String vise = Function.getVersionName(mActivity.getApplicationContext());
			String orderid = "";
			
			logE( "SaleAcount" , "membershipCardPay cv = " + cv );

			// 提交信息转换 json
			try
			{
				json.put("appversion", vcode + "_" + vise);
				json.put("appos", "android_pad_food");
				json.put("oper", sysInfo.getString("user"));
				json.put("deviceid", sysInfo.getString("deviceid"));
				json.put("merchantid", sysInfo.getInt("merchantid"));
				json.put("storeid", sysInfo.getInt("storeid"));
				
				String cardno = "" ;
				Bundle cli = mSaleClass != null ? mSaleClass.getMemberInfo() : null ;
				if( cli != null && cli.size() > 0 ) cardno = cli.getString("mm_cardno") ;

				// Missing keys in cv make the unboxing throw, which nulls json and reports a
				// data-processing failure below.
				orderid = cv.getAsString( "orderid" ) ;
				//client no
				json.put("cli", orderid );
				//payment type
				json.put("pty", cv.getAsInteger( "paytype" ));
				//character money
				json.put("cdp", cv.getAsDouble( "balancePrice" ));
				//member
				json.put("mem", cardno);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				json = null;
			}

			logE( "SaleAcount" , "membershipCardPay json = " + json );

			if (json != null)
			{
				// The signature covers the JSON before URL encoding; the encoded text is what goes
				// into the post body.
				String str = "membershipCardPay";
				String cry = Function.getSign(str, json.toString());

				String code = "UTF-8";
				String reqStr = json.toString();
				try
				{
					reqStr = URLEncoder.encode(reqStr, code);
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}

				String param = Function.getPostParam(str, reqStr, cry);

				logE( "SaleAcount" , "membershipCardPay postParams = " + param );

				// 提交请求，获得返回值
				String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, param);

				logE( "SaleAcount" , "membershipCardPay result = " + Arrays.toString( result ) );

				/* 会员卡消费日志文件输出 */
				final LSLog lslog = LSLog.getInstance();

				lslog.setLogPathFileName("Sales_MembershipCardPay.txt");

				lslog.append("Merchantid -> "
						+ (sysInfo != null && sysInfo.containsKey("merchantid") ? sysInfo
								.getInt("merchantid") : ""));
				lslog.append("Storeid -> "
						+ (sysInfo != null && sysInfo.containsKey("storeid") ? sysInfo
								.getInt("storeid") : ""));
				lslog.append("User -> "
						+ (sysInfo != null && sysInfo.containsKey("user") ? sysInfo
								.getString("user") : ""));
				lslog.append("Deviceid -> "
						+ (sysInfo != null && sysInfo.containsKey("deviceid") ? sysInfo
								.getString("deviceid") : ""));

				lslog.append("orderid -> " + orderid);
				lslog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
				lslog.append("HttpRequest -> " + param);
				lslog.append("HttpResponse -> " + Arrays.toString(result));

				lslog.doWrite();

				/* 会员卡消费日志文件输出 < end > */

				if (Integer.valueOf(result[0]) == 1)
				{
					// result[0] equal to 1 means the request went through; a state of 1 in the
					// body means the server accepted the charge.
					Bundle http = JsonParser.parseHttpRes(result[1]);

					int state = http.getInt("state");

					// 失败
					if (state != 1)
					{
						mRc.result = false;
						mRc.mesg = http.getString("mesg");
						mRc.mesg = err
								+ ","
								+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
					}
					// 成功
					else
					{

						logE( "SaleAcount" , "membershipCardPay mesg = " + http.getString("mesg") );

						double balance = 0 ;
						try
						{
							// On success mesg is JSON that may carry the remaining balance; it is
							// stored in mSubmit as validBalance, or 0 when missing or unparsable.
							JSONObject data = new JSONObject( http.getString("mesg") );
							if( data.has( "balance" ) ) balance = data.getDouble( "balance" );
						}
						catch( JSONException e )
						{
							e.printStackTrace();
						}

						if( mSubmit != null ) mSubmit.put( "validBalance", balance );

						mRc.mesg = ok;
					}
				}
				// 失败
				else
				{
					mRc.result = false;
					mRc.mesg = err + ",连接失败。";
				}
			}
			else
			{
				mRc.result = false;
				mRc.mesg = err + ",数据处理异常。";
			}

		}
		// 用户数据为空
		else
		{
			mRc.result = false;
			mRc.mesg = err;
		}

		return mRc;
	}

	/**
	 * 微信扫码付
	 * 
	 * @param cv
	 *            ContentValues 提交数据
	 * 
	 * @return BasicActivity.ResultClass 成功、失败返回类
	 */
	private BasicActivity.ResultClass wechatCardPay(final ContentValues cv)
	{
		// Sends a scanned wallet code with action wxmicropay to Ini._API_PAY_CALLBACK_URL, in the
		// same signed request pattern. On success it copies the returned trade numbers into
		// mSubmit without polling.
		if (mActivity == null || mActivity.getApplicationContext() == null)
		{
			mRc.result = false;
			return mRc;
		}

		String ok = "微信扫码付成功";
		mRc.result = true;
		mRc.mesg = ok;

		String err = "微信扫码付失败";

		// 商户信息
		Bundle sysInfo = UserAuth.getLoginInfo();

		// 判断商家登录信息和参数
		if (cv == null || cv.size() == 0)
		{
			mRc.result = false;
			mRc.mesg = err;
			return mRc;
		}

		// 判断商家登录信息
		if (sysInfo != null && sysInfo.size() > 0)
		{
			JSONObject json = new JSONObject();
			int vcode = Function.getVersionCode(mActivity.getApplicationContext());
			String vise = Function.getVersionName(mActivity.getApplicationContext());
			String orderid = "";
			
			logE( "SaleAcount" , "wechatCardPay cv = " + cv );

			// 提交信息转换 json
			try
			{
				json.put("appversion", vcode + "_" + vise);
				json.put("appos", "android_pad_food");
				json.put("oper", sysInfo.getString("user"));
				json.put("deviceid", sysInfo.getString("deviceid"));
				json.put("merchantid", sysInfo.getInt("merchantid"));
				json.put("storeid", sysInfo.getInt("storeid"));
				orderid = cv.getAsString( "orderid" ) ;
				json.put("orderid", orderid );
				json.put("app_orderid", cv.getAsString( "client_order_id" ));
				//auth_code
				json.put("auth_code", cv.getAsString("wechatAuthcode") );

				// Amount in cents: 12.5 gives 1250 after the decimal part is cut off.
				double price = cv.containsKey( "yhkPrice" ) ? cv.getAsDouble("yhkPrice") : cv.getAsDouble( "payprice" ) ;
				String total_fee = DoubleMethod.getDoubleString(DoubleMethod.mul( price ,100));
				total_fee = total_fee.substring(0, total_fee.indexOf("."));

				if (!ValidData.validInt(total_fee))
				{
					mRc.result = false;
					mRc.mesg = "支付金额错误";
					return mRc;
				}
				//total_fee
				json.put("total_fee", Integer.valueOf( total_fee ));
				//body
				json.put("body", "乐售收银安卓版");
				//attach
				json.put("attach", cv.getAsString("wechatAuthcode"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				json = null;
			}

			logE( "SaleAcount" , "wechatCardPay json = " + json );

			if (json != null)
			{
				String str = "wxmicropay";
				String cry = Function.getSign(str, json.toString());

				String code = "UTF-8";
				String reqStr = json.toString();
				try
				{
					reqStr = URLEncoder.encode(reqStr, code);
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}

				String param = Function.getPostParam(str, reqStr, cry);

				logE( "SaleAcount" , "wechatCardPay postParams = " + param );

				// 提交请求，获得返回值
				String[] result = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, param , 60000 , 100000 );

				logE( "SaleAcount" , "wechatCardPay result = " + Arrays.toString( result ) );

				/* 微信扫码付日志文件输出 */
				final LSLog lslog = LSLog.getInstance();

				lslog.setLogPathFileName("Sales_WechatCardPay.txt");

				lslog.append("Merchantid -> "
						+ (sysInfo != null && sysInfo.containsKey("merchantid") ? sysInfo
								.getInt("merchantid") : ""));
				lslog.append("Storeid -> "
						+ (sysInfo != null && sysInfo.containsKey("storeid") ? sysInfo
								.getInt("storeid") : ""));
				lslog.append("User -> "
						+ (sysInfo != null && sysInfo.containsKey("user") ? sysInfo
								.getString("user") : ""));
				lslog.append("Deviceid -> "
						+ (sysInfo != null && sysInfo.containsKey("deviceid") ? sysInfo
								.getString("deviceid") : ""));

				lslog.append("orderid -> " + orderid);
				lslog.append("HttUrl -> " + Ini._API_PAY_CALLBACK_URL);
				lslog.append("HttpRequest -> " + param);
				lslog.append("HttpResponse -> " + Arrays.toString(result));

				lslog.doWrite();

				/* 微信扫码付日志文件输出 < end > */

				if (Integer.valueOf(result[0]) == 1)
				{
					Bundle http = JsonParser.parseHttpRes(result[1]);

					int state = http.getInt("state");
					String mesg = http.getString("mesg");
					
					String mch_id = "" ;
					String transaction_id = "" ;
					String out_trade_no = "" ;
					
					// mesg is parsed as JSON only when it contains a brace; otherwise, or when
					// parsing fails, the failure text falls back to the generic format error.
					if( mesg.indexOf( "{" ) >= 0 )
					{
						try
						{
							JSONObject data = new JSONObject( http.getString( "mesg" ) ) ;
							if( data.has( "mch_id" ) ) mch_id = data.getString( "mch_id" );
							if( data.has( "transaction_id" ) ) transaction_id = data.getString( "transaction_id" ) ;
							if( data.has( "out_trade_no" ) ) out_trade_no = data.getString( "out_trade_no" ) ;
							//如果存在mesg信息
							mesg = data.has( "mesg" ) ? data.getString( "mesg" ) : "" ;
						}
						catch( JSONException je )
						{
							je.printStackTrace();
							mesg = "" ;
						}
					}else{
						mesg = "";
					}

					// 失败
					if (state != 1)
					{
						mRc.result = false;
						mRc.mesg = mesg;
						mRc.mesg = err
								+ ","
								+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
					}
					// 成功
					else
					{
						if( mSubmit != null )
						{
							mSubmit.put( "out_trade_no" , out_trade_no );
							mSubmit.put( "match_id" , mch_id );
							mSubmit.put( "match_order_id" , transaction_id );
						}

						mRc.mesg = ok;
					}
				}
				// 失败
				else
				{
					mRc.result = false;
					mRc.mesg = err + ",连接失败。";
				}
			}
			else
			{
				mRc.result = false;
				mRc.mesg = err + ",数据处理异常。";
			}

		}
		// 用户数据为空
		else
		{
			mRc.result = false;
			mRc.mesg = err;
		}

		return mRc;
	}

	// Yeahka微信扫码付：发起支付后轮询支付状态
	private BasicActivity.ResultClass yeahkaWechatCardPay(ContentValues cv) {
		// Sends the scanned code with action wxswepted and then polls yeahkaWechatCardPayState
		// until the payment completes. The request counts as accepted only with state 1 and a
		// non-empty leshua_order_id, and the returned ids go into mSubmit so the status query and
		// the order update can use them.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			mRc.result = false;
			return mRc;
		}
		String sucString = "请求微信扫码付成功";
		mRc.result = true;
		mRc.mesg = sucString;
		String errString = "请求微信扫码付失败";
		Bundle b = UserAuth.getLoginInfo();
		if (cv == null || cv.size() == 0 || b == null || b.size() <= 0 ) {
			mRc.result = false;
			mRc.mesg = errString;
			return mRc;
		}
		JSONObject j = new JSONObject();
		int versionCode = Function.getVersionCode(mActivity.getApplicationContext());
		String versionName = Function.getVersionName(mActivity.getApplicationContext());
		String orderId = "";
		logE("SaleAcount","yeahkaWechatCardPay cv = "+cv);
		try {
			j.put("appversion", versionCode + "_" + versionName);
			j.put("appos", "android_pad_food");

			j.put("oper", b.getString("user"));
			j.put("deviceid", b.getString("deviceid"));
			j.put("merchantid", b.getInt("merchantid"));
			j.put("storeid", b.getInt("storeid"));
			orderId = cv.getAsString("orderid");
			// The payment number goes out as third_order_id and is how the server identifies this
			// payment.
			j.put("third_order_id", cv.getAsString("client_order_id"));
			j.put("tdcode", cv.getAsString("wechatAuthcode"));
			double yp = 0.0d;
			if(cv.containsKey("yhkPrice")){
				yp = cv.getAsDouble("yhkPrice");
			}else{
				yp = cv.getAsDouble("payprice");
			}
			// 金额以分为单位
			String dp = DoubleMethod.getDoubleString(DoubleMethod.mul(yp, 100));
			dp = dp.substring(0, dp.indexOf("."));
			if(!ValidData.validInt(dp)){
				mRc.result = false;
				mRc.mesg = "支付金额错误";
				return mRc;
			}
			j.put("amount", Integer.valueOf(dp+""));
		} catch (JSONException e1) {
			e1.printStackTrace();
			j = null;
		}catch (NullPointerException e) {
			e.printStackTrace();
			j = null;
		}catch (IllegalStateException e) {
			e.printStackTrace();
			j = null;
		}
		String json = null;
		if (j != null) {
			json = j.toString();
		}
		logE("SaleAcount","yeahkaWechatCardPay json = "+json);
		if (json != null) {
			String actionName = "wxswepted";
			String sign = Function.getSign(actionName, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String postParam = Function.getPostParam(actionName, json, sign);
			logE("SaleAcount","yeahkaWechatCardPay postParams = " + postParam);
			String[] result = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);
			logE("SaleAcount","yeahkaWechatCardPay result = " + Arrays.toString(result));
			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("Sales_yeahkaWechatCardPay.txt");
			mLSLog.append("Merchantid -> " + (b != null && b.containsKey("merchantid") ? b.getInt("merchantid") : ""));
			mLSLog.append("Storeid -> " + (b != null && b.containsKey("storeid") ? b.getInt("storeid") : ""));
			mLSLog.append("User -> " + (b != null && b.containsKey("user") ? b.getString("user") : ""));
			mLSLog.append("Deviceid -> " + (b != null && b.containsKey("deviceid") ? b.getString("deviceid") : ""));
			mLSLog.append("orderid -> " + orderId);
			mLSLog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
			mLSLog.append("HttpRequest -> " + postParam);
			mLSLog.append("HttpResponse -> " + Arrays.toString(result));
			mLSLog.append("appos -> android_pad_food");
			mLSLog.doWrite();
			if (Integer.valueOf(result[0]) != 1) {
				mRc.result = false;
				mRc.mesg = errString + ",连接失败。";
				return mRc;
			}
			Bundle result_b = JsonParser.parseHttpRes(result[1]);
			int state = result_b.getInt("state");
			String mesg = result_b.getString("mesg");
			logE("SaleAcount","yeahkaWechatCardPay mesg = " + mesg);
			String mch_id = "", out_trade_no = "", jsonStr = "";
			if (mesg.indexOf("{") >= 0) {
				try {
					JSONObject j_res = new JSONObject(result_b.getString("mesg"));
					if(j_res.has("error_code")){
						j_res.getString("error_code");
					}
					if(j_res.has("merchant_id")){
						mch_id = j_res.getString("merchant_id");
					}
					if(j_res.has("leshua_order_id")){
						jsonStr = j_res.getString("leshua_order_id");
					}
					if(j_res.has("third_order_id")){
						out_trade_no = j_res.getString("third_order_id");
					}
					if(j_res.has("mesg")){
						mesg = j_res.getString("mesg");
					}else{
						mesg = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mesg = "";
				}
			}
			if (state == 1 && jsonStr != null && !jsonStr.equals("")) {
				if(mSubmit != null){
					mSubmit.put("out_trade_no", out_trade_no);
					mSubmit.put("match_id", mch_id);
					mSubmit.put("match_order_id", jsonStr);
				}
				// Up to 10 checks, each after a 5-second sleep, so an unpaid code is given at
				// least 50 seconds. Status 2 ends with success. Any other status marks failure but
				// keeps polling, except -1 (a status that is not a number), which stops at once,
				// and a failed query also keeps looping. With status 1 on every check, the loop
				// ends after 10 tries with the scanned-but-unpaid message.
				int retry = 10;
				for (int i = 0; i < retry; i++) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mRc = yeahkaWechatCardPayState(mSubmit);
					if (mRc.result && mRc.what == 2) { // 成功
						break;
					}
					if (mRc.result) { // 未完成支付
						mRc.result = false;
						if (mRc.what == -1) {
							break;
						}
					}
				}
			} else {
				mRc.result = false;
				mRc.mesg = mesg;
				mRc.mesg = errString + ","
						+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
			}
		} else {
			mRc.result = false;
			mRc.mesg = errString + ",数据处理异常。";
		}

		return mRc;
	}
	
	// Yeahka微信扫码付结果查询
	private BasicActivity.ResultClass yeahkaWechatCardPayState(ContentValues cv) {
		// Queries the scan payment by third_order_id and leshua_order_id. With state 1 and
		// error_code 0, what holds the numeric status, or -1, and result stays true even when
		// unpaid, so callers must test what == 2; otherwise result is false.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			mRc.result = false;
			return mRc;
		}
		String sucString = "微信扫码付成功";
		mRc.result = true;
		mRc.mesg = sucString;
		String errString = "微信扫码付失败";
		Bundle b = UserAuth.getLoginInfo();
		if (cv == null || cv.size() == 0 || b == null || b.size() <= 0 ) {
			mRc.result = false;
			mRc.mesg = errString;
			return mRc;
		}
		JSONObject j = new JSONObject();
		int versionCode = Function.getVersionCode(mActivity.getApplicationContext());
		String versionName = Function.getVersionName(mActivity.getApplicationContext());
		String orderId = "";
		logE("SaleAcount","yeahkaWechatCardPayState cv = "+cv);
		try {
			j.put("appversion", versionCode + "_" + versionName);
			j.put("appos", "android_pad_food");

			j.put("oper", b.getString("user"));
			j.put("deviceid", b.getString("deviceid"));
			j.put("merchantid", b.getInt("merchantid"));
			j.put("storeid", b.getInt("storeid"));
			j.put("third_order_id", cv.getAsString("out_trade_no"));
			j.put("leshua_order_id", cv.getAsString("match_order_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			j = null;
		}catch (NullPointerException e) {
			e.printStackTrace();
			j = null;
		}catch (IllegalStateException e) {
			e.printStackTrace();
			j = null;
		}
		String json = null;
		if (j != null) {
			json = j.toString();
		}
		logE("SaleAcount","yeahkaWechatCardPayState json = "+json);
		if (json != null) {
			String actionName = "querypaystate";
			String sign = Function.getSign(actionName, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String postParam = Function.getPostParam(actionName, json, sign);
			logE("SaleAcount","yeahkaWechatCardPayState postParams = " + postParam);
			String[] result = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 20000);
			logE("SaleAcount","yeahkaWechatCardPayState result = " + Arrays.toString(result));
			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("Sales_yeahkaWechatCardPayState.txt");
			mLSLog.append("Merchantid -> " + (b != null && b.containsKey("merchantid") ? b.getInt("merchantid") : ""));
			mLSLog.append("Storeid -> " + (b != null && b.containsKey("storeid") ? b.getInt("storeid") : ""));
			mLSLog.append("User -> " + (b != null && b.containsKey("user") ? b.getString("user") : ""));
			mLSLog.append("Deviceid -> " + (b != null && b.containsKey("deviceid") ? b.getString("deviceid") : ""));
			mLSLog.append("orderid -> " + orderId);
			mLSLog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
			mLSLog.append("HttpRequest -> " + postParam);
			mLSLog.append("HttpResponse -> " + Arrays.toString(result));
			mLSLog.append("appos -> android_pad_food");
			mLSLog.doWrite();
			if (Integer.valueOf(result[0]) != 1) {
				mRc.result = false;
				mRc.mesg = errString + ",连接失败。";
				return mRc;
			}
			Bundle result_b = JsonParser.parseHttpRes(result[1]);
			int state = result_b.getInt("state");
			String mesg = result_b.getString("mesg");
			logE("SaleAcount","yeahkaWechatCardPay mesg = " + mesg);
			String status = "", error_code = "";
			if (mesg.indexOf("{") >= 0) {
				try {
					JSONObject j_res = new JSONObject(result_b.getString("mesg"));
					if(j_res.has("error_code")){
						error_code = j_res.getString("error_code");
					}
					if(j_res.has("status")){
						status = j_res.getString("status");
					}
					if(j_res.has("mesg")){
						mesg = j_res.getString("mesg");
					}else{
						mesg = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mesg = "";
				}
			}
			if (state == 1 && error_code.equals("0")) {
				// Status 2 gives what 2; a non-numeric status gives -1, which stops the caller's
				// loop.
				mRc.what = ValidData.validInt(status) ? Integer.valueOf(status) : -1;
				mRc.result = true;
				if (status.equals("2")) {
					mRc.mesg = sucString;
				} else {
					if (status.equals("0")) {
						mesg = "二维码/条形码已初始化但没有完成支付";
					} else if (status.equals("1")) {
						mesg = "二维码/条形码已被扫但没有完成支付";
					} else if (status.equals("3")) {
						mesg = "二维码/条形码已过期";
					} else {
						mesg = "请重新发起支付";
					}
					mRc.mesg = errString + (mesg.equals("") ? "" : ","+mesg+"。");
				}
			} else {
				mRc.result = false;
				mRc.mesg = mesg;
				mRc.mesg = errString + ","
						+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
			}
		} else {
			mRc.result = false;
			mRc.mesg = errString + ",数据处理异常。";
		}

		return mRc;
	}

    
    /*** 支付宝刷卡支付 ***/
    private BasicActivity.ResultClass alipayCardPay(ContentValues cv) {
        // Sends the scanned code with action aliMicropay and the amount in cents as total_amount.
        // The returned out_trade_no, or app_orderid when that is empty, is stored in mSubmit, and
        // the query and cancel send it.
        if (mActivity == null || mActivity.getApplicationContext() == null) {
            mRc.result = false; return mRc;
        }
        String SUCCESS                  = "支付宝扫码付成功";
        String FAILE                    = "支付宝扫码付失败";
        mRc.result                      = true;
        mRc.mesg                        = SUCCESS;
        
        Bundle loginBun                 = UserAuth.getLoginInfo();
        
        if (cv == null || cv.size()==0   || loginBun == null || loginBun.size()<=0) {
            mRc.result = false; mRc.mesg = FAILE;
            return mRc;
        }
        
        JSONObject json                 = new JSONObject();
        int appVersionCode              = Function.getVersionCode(mActivity.getApplicationContext());
        String appVersionName           = Function.getVersionName(mActivity.getApplicationContext());
        String orderid                  = "";
        
        logE("SaleAcount", "alipayCardPay cv = "+cv);
        String jsonStr;
        try {
            
            // 通用参数
            json.put("appversion",      appVersionCode + "_" + appVersionName);
            json.put("appos",           "android_pad_food");
            json.put("oper",            loginBun.getString("user"));                    // 操作员
            json.put("deviceid",        loginBun.getString("deviceid"));                // 设备Id
            json.put("merchantid",      loginBun.getInt("merchantid"));                 // 商家标示
            json.put("storeid",         loginBun.getInt("storeid"));                    // 门店标示
            orderid                     = cv.getAsString("orderid");
            json.put("orderid",         orderid);                                       // 订单号
            json.put("app_orderid",     cv.getAsString("client_order_id"));             // 店内点单号
            json.put("auth_code",       cv.getAsString("alipayAuthcode"));              // 付款条码
            
             // 提交参数
            double payprice             = 0.00d;
            if (cv.containsKey("yhkPrice")) {
                payprice                = cv.getAsDouble("yhkPrice");
            } else {                    payprice = cv.getAsDouble("payprice");          }
            String tmpprive             = DoubleMethod.getDoubleString( DoubleMethod.mul(payprice,100.0) );
            tmpprive                    = tmpprive.substring(0, tmpprive.indexOf("."));
            if (!ValidData.validInt(tmpprive)) {
                mRc.result              = false;
                mRc.mesg                = "支付金额错误";
                return mRc;
            }
            json.put("total_amount",    Integer.valueOf(tmpprive+""));                  // 订单总金额，单位为分
            json.put("subject",         "示例收银安卓版");                                   // 订单标题
            json.put("body",            "示例收银安卓版");                                   // 订单描述
            json.put("extend_params",   cv.getAsString("alipayAuthcode"));              // 扩展参数
            jsonStr                     = json.toString();
        } catch (JSONException e)           { e.printStackTrace(); jsonStr = null;
        } catch (NullPointerException e)    { e.printStackTrace(); jsonStr = null;
        } catch (IllegalStateException e)   { e.printStackTrace(); jsonStr = null;
        }
        
        logE("SaleAcount", "alipayCardPay json = "+jsonStr);
        if (jsonStr == null) {
            mRc.result = false; mRc.mesg = FAILE + "，数据处理异常。";
            return mRc;
        }
        
        /*** 向计费服务器发送支付请求  ***/
        String      method              = "aliMicropay";
        String      signValue           = Function.getSign(method, jsonStr);
        try {     
            jsonStr                     = URLEncoder.encode(jsonStr, "UTF-8");  } catch (UnsupportedEncodingException e)  {    e.printStackTrace();
        }
        String      postParam           = Function.getPostParam(method, jsonStr, signValue); 
        logE("SaleAcount", "alipayCardPay postParams = "+postParam);
        
        String []   result              = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);    
        logE("SaleAcount", "alipayCardPay result = "+Arrays.toString(result)); 
        
        /*** 记录支付过程日志 ***/
        LSLog       mLSLog              = LSLog.getInstance();
        mLSLog.setLogPathFileName       ("Sales_AlipayCardPay.txt");
        mLSLog.append("Merchantid -> "  + ((loginBun!=null && loginBun.containsKey("merchantid")) ? loginBun.getInt("merchantid") : ""));
        mLSLog.append("Storeid -> "     + ((loginBun!=null && loginBun.containsKey("storeid"))    ? loginBun.getInt("storeid")    : ""));
        mLSLog.append("User -> "        + ((loginBun!=null && loginBun.containsKey("user"))       ? loginBun.getString("user")    : ""));
        mLSLog.append("Deviceid -> "    + ((loginBun!=null && loginBun.containsKey("deviceid"))   ? loginBun.getString("deviceid"): ""));
        mLSLog.append("orderid -> "     + orderid);
        mLSLog.append("HttUrl -> "      + Ini._API_SERVER_CHAIN);
        mLSLog.append("HttpRequest -> " + postParam);
        mLSLog.append("HttpResponse -> "+ Arrays.toString(result));
        mLSLog.doWrite();
        
       
        /*** 访问失败 ***/
        if (Integer.valueOf(result[0]) != 1) {
            mRc.result  = false; 
            mRc.mesg    = FAILE + "，连接失败。";
            return mRc;
        }
        
        
        /***  开始处理返回值  ***/
        Bundle      http                = JsonParser.parseHttpRes(result[1]);
        
        int         state               = http.getInt("state");
        String      mesg                = http.getString("mesg");
        String      mch_id              = "";
        String      trade_no            = "";
        String      out_trade_no        = "";
        if (mesg.indexOf("{") >= 0) {
            JSONObject  j2;
            try {       j2              = new JSONObject(http.getString("mesg"));
                            
                if (j2.has("mch_id"))        mch_id    = j2.getString("mch_id");
                if (j2.has("trade_no"))      trade_no  = j2.getString("trade_no");
                if (j2.has("out_trade_no"))  out_trade_no  = j2.getString("out_trade_no");
                if ( (out_trade_no == null || out_trade_no.equals(""))
                     && j2.has("app_orderid") ) 
                    out_trade_no         = j2.getString("app_orderid");
                mesg                = j2.has("mesg")      ?j2.getString("mesg"):"";
            } catch (JSONException e) {     e.printStackTrace();
                mesg                = "";
            }    
        }
                                
        // 请求成功
        if (state  == 1){
            if (mSubmit != null) {
                mSubmit.put("out_trade_no",   out_trade_no);
                mSubmit.put("match_id",        mch_id);
                mSubmit.put("match_order_id",  trade_no);
            }
            mRc.mesg                        = SUCCESS;
            
            /*****************  扫码进入循环接收结果   *******************/ 
            int     sencode                 = 10;
            while (sencode > 0) {
                sencode--;
                mRc                         = alipayCardPayQuery(mSubmit);
                // 仍在等待付款
                if (mRc.result && mRc.what != 0 && mRc.what != 200) {
                    if (sencode <= 0) {
                        mRc.result      = false;
                        mRc.mesg        = FAILE + "，交易已撤销。";
                        
                        // 发起新线程撤销交易
                        alipayCancelThread(mSubmit);
                        break;
                    }
                    try {       Thread.sleep(5000);
                    } catch (InterruptedException e) {      e.printStackTrace();       }
                }
                else break;
            }
        // 支付失败
        } else {
            mRc.result                      = false;
            mRc.mesg                        = mesg;
            mRc.mesg                        = FAILE+"，" + ((mRc.mesg.equals(""))?"数据格式错误。":mRc.mesg);
        }
        
        return mRc;                        
    }             
    
    
    /*** 支付宝刷卡支付结果查询 （TRADE_SUCCESS 表示支付成功， WAIT_BUYER_PAY 表示交易创建，等待买家付款。 ）***/
    private BasicActivity.ResultClass alipayCardPayQuery(ContentValues cv) {
        // Maps trade_status to what: TRADE_SUCCESS gives 200, any other non-empty value except
        // WAIT_BUYER_PAY gives 0, and an empty status or WAIT_BUYER_PAY gives 1. result stays true
        // in all three cases so the caller can keep polling.
        if (mActivity == null || mActivity.getApplicationContext() == null) {
            mRc.result = false; return mRc;
        }
        String SUCCESS                  = "支付宝扫码付成功";
        String FAILE                    = "支付宝扫码付失败";
        mRc.result                      = true;
        mRc.mesg                        = SUCCESS;
        
        Bundle loginBun                 = UserAuth.getLoginInfo();
        
        if (cv == null || cv.size()==0   || loginBun == null || loginBun.size()<=0) {
            mRc.result = false; mRc.mesg = FAILE;
            return mRc;
        }
        
        JSONObject json                 = new JSONObject();
        int appVersionCode              = Function.getVersionCode(mActivity.getApplicationContext());
        String appVersionName           = Function.getVersionName(mActivity.getApplicationContext());
        String orderid                  = "";
        
        logE("SaleAcount", "alipayCardPayQuery cv = "+cv);
        String jsonStr;
        try {
            
            // 通用参数
            json.put("appversion",      appVersionCode + "_" + appVersionName);
            json.put("appos",           "android_pad_food");
            json.put("oper",            loginBun.getString("user"));                    // 操作员
            json.put("deviceid",        loginBun.getString("deviceid"));                // 设备Id
            json.put("merchantid",      loginBun.getInt("merchantid"));                 // 商家标示
            json.put("storeid",         loginBun.getInt("storeid"));                    // 门店标示
            json.put("out_trade_no",    cv.getAsString("out_trade_no"));                // 商户系统订单号
            jsonStr                     = json.toString();
        } catch (JSONException e)           { e.printStackTrace(); jsonStr = null;
        } catch (NullPointerException e)    { e.printStackTrace(); jsonStr = null;
        } catch (IllegalStateException e)   { e.printStackTrace(); jsonStr = null;
        }
        
        logE("SaleAcount", "alipayCardPayQuery json = "+jsonStr);
        if (jsonStr == null) {
            mRc.result = false; mRc.mesg = FAILE + "，数据处理异常。";
            return mRc;
        }
        
        /*** 向计费服务器发送查询请求  ***/
        String      method              = "aliMicropayQuery";
        String      signValue           = Function.getSign(method, jsonStr);
        try {     
            jsonStr                     = URLEncoder.encode(jsonStr, "UTF-8");  } catch (UnsupportedEncodingException e)  {    e.printStackTrace();
        }
        String      postParam           = Function.getPostParam(method, jsonStr, signValue); 
        logE("SaleAcount", "alipayCardPayQuery postParams = "+postParam);
        
        String []   result              = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);    
        logE("SaleAcount", "alipayCardPayQuery result = "+Arrays.toString(result)); 
        
        /*** 记录支付过程日志 ***/
        LSLog       mLSLog              = LSLog.getInstance();
        mLSLog.setLogPathFileName       ("Sales_AlipayCardPayQuery.txt");
        mLSLog.append("Merchantid -> "  + ((loginBun!=null && loginBun.containsKey("merchantid")) ? loginBun.getInt("merchantid") : ""));
        mLSLog.append("Storeid -> "     + ((loginBun!=null && loginBun.containsKey("storeid"))    ? loginBun.getInt("storeid")    : ""));
        mLSLog.append("User -> "        + ((loginBun!=null && loginBun.containsKey("user"))       ? loginBun.getString("user")    : ""));
        mLSLog.append("Deviceid -> "    + ((loginBun!=null && loginBun.containsKey("deviceid"))   ? loginBun.getString("deviceid"): ""));
        mLSLog.append("orderid -> "     + orderid);
        mLSLog.append("HttUrl -> "      + Ini._API_SERVER_CHAIN);
        mLSLog.append("HttpRequest -> " + postParam);
        mLSLog.append("HttpResponse -> "+ Arrays.toString(result));
        mLSLog.doWrite();
        
       
        /*** 访问失败 ***/
        if (Integer.valueOf(result[0]) != 1) {
            mRc.result  = false; 
            mRc.mesg    = FAILE + "，连接失败。";
            return mRc;
        }
        
        
        /***  开始处理返回值  ***/
        Bundle      http                = JsonParser.parseHttpRes(result[1]);
        
        int         state               = http.getInt("state");
        String      mesg                = http.getString("mesg");
        String      trade_status        = "";
        if (mesg.indexOf("{") >= 0) {
            JSONObject  j2;
            try {       j2              = new JSONObject(mesg);
                            
                if (j2.has("trade_status"))  trade_status  = j2.getString("trade_status");
                mesg                = j2.has("mesg")      ?j2.getString("mesg"):"";
            } catch (JSONException e) {     e.printStackTrace();
                mesg                = "";
            }    
        }
                                
        // 查询失败
        if (state  != 1){
            mRc.result                      = false;
            mRc.mesg                        = mesg;
            mRc.mesg                        = FAILE+"，" + ((mRc.mesg.equals(""))?"数据格式错误。":mRc.mesg);
        }
        // 查询成功
        else {
            mRc.result                      = true;
            if      ( trade_status.equals("TRADE_SUCCESS") )            mRc.what = 200;     // 表示支付成功
            else if ( trade_status != null && !trade_status.equals("") 
                    && !trade_status.equals("WAIT_BUYER_PAY") )         mRc.what = 0;       // 表示交易失败
            else                                                        mRc.what = 1;       // WAIT_BUYER_PAY 表示交易创建，等待买家付款
            mRc.mesg                        = mesg;
        }    
        
        return mRc;                        
    }  
    /*** 支付宝刷卡支付撤销（新线程） ***/
    private void alipayCancelThread(final ContentValues cv) {
        // The cancel result is discarded; the caller has already marked the payment failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                alipayCardPayCancel(cv);
            }
        }).start();     
    }
    
    /*** 支付宝刷卡支付撤销接口 ***/
    private Boolean alipayCardPayCancel(ContentValues cv) {
        // Returns true only when the request goes through and the response state is 1.
        if (mActivity == null || mActivity.getApplicationContext() == null) {
            return false;
        }
        
        Bundle loginBun                 = UserAuth.getLoginInfo();
        
        if (cv == null || cv.size()==0   || loginBun == null || loginBun.size()<=0) {
            return false;
        }
        
        JSONObject json                 = new JSONObject();
        int appVersionCode              = Function.getVersionCode(mActivity.getApplicationContext());
        String appVersionName           = Function.getVersionName(mActivity.getApplicationContext());
        String orderid                  = "";
        
        logE("SaleAcount", "alipayCardPayCancel cv = "+cv);
        String jsonStr;
        try {
            
            // 通用参数
            json.put("appversion",      appVersionCode + "_" + appVersionName);
            json.put("appos",           "android_pad_food");
            json.put("oper",            loginBun.getString("user"));                    // 操作员
            json.put("deviceid",        loginBun.getString("deviceid"));                // 设备Id
            json.put("merchantid",      loginBun.getInt("merchantid"));                 // 商家标示
            json.put("storeid",         loginBun.getInt("storeid"));                    // 门店标示
            json.put("out_trade_no",    cv.getAsString("out_trade_no"));                // 商户系统订单号
            jsonStr                     = json.toString();
        } catch (JSONException e)           { e.printStackTrace(); jsonStr = null;
        } catch (NullPointerException e)    { e.printStackTrace(); jsonStr = null;
        } catch (IllegalStateException e)   { e.printStackTrace(); jsonStr = null;
        }
        
        logE("SaleAcount", "alipayCardPayCancel json = "+jsonStr);
        if (jsonStr == null) {
            return false;
        }
        
        /*** 向计费服务器发送撤销请求  ***/
        String      method              = "aliMicropayCancel";
        String      signValue           = Function.getSign(method, jsonStr);
        try {     
            jsonStr                     = URLEncoder.encode(jsonStr, "UTF-8");  } catch (UnsupportedEncodingException e)  {    e.printStackTrace();
        }
        String      postParam           = Function.getPostParam(method, jsonStr, signValue); 
        logE("SaleAcount", "alipayCardPayCancel postParams = "+postParam);
        
        String []   result              = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);    
        logE("SaleAcount", "alipayCardPayCancel result = "+Arrays.toString(result)); 
        
        /*** 记录支付过程日志 ***/
        LSLog       mLSLog              = LSLog.getInstance();
        mLSLog.setLogPathFileName       ("Sales_AlipayCardPayCancel.txt");
        mLSLog.append("Merchantid -> "  + ((loginBun!=null && loginBun.containsKey("merchantid")) ? loginBun.getInt("merchantid") : ""));
        mLSLog.append("Storeid -> "     + ((loginBun!=null && loginBun.containsKey("storeid"))    ? loginBun.getInt("storeid")    : ""));
        mLSLog.append("User -> "        + ((loginBun!=null && loginBun.containsKey("user"))       ? loginBun.getString("user")    : ""));
        mLSLog.append("Deviceid -> "    + ((loginBun!=null && loginBun.containsKey("deviceid"))   ? loginBun.getString("deviceid"): ""));
        mLSLog.append("orderid -> "     + orderid);
        mLSLog.append("HttUrl -> "      + Ini._API_SERVER_CHAIN);
        mLSLog.append("HttpRequest -> " + postParam);
        mLSLog.append("HttpResponse -> "+ Arrays.toString(result));
        mLSLog.doWrite();
        
       
        /*** 访问失败 ***/
        if (Integer.valueOf(result[0]) != 1) {
            return false;
        }
        
        
        /***  开始处理返回值  ***/
        Bundle      http                = JsonParser.parseHttpRes(result[1]);
        
        int         state               = http.getInt("state");
                                
        // 撤销失败
        if (state  != 1){
            return false;
        }
        // 撤销成功
        else {
            return true;
        }    
        
    }

	/**
	 * 在线支付成功之后，用户操作更新订单
	 * 如果遇到异常，使用重试方式再次更新状态，如果再次遇到异常，使用保存异常单的方式保存订单
	 * @param match_id
	 * @param match_order_id
	 * @param client_order_id
	 * @param showLoading		是否显示进度条
	 */
	public void updateOrderAndSetResult(final String match_id, final String match_order_id,
								 final String client_order_id, final Boolean showLoading) {
		// Finishes a payment on a new thread: charges any pending member balance, starts the
		// bank-slip lookup, saves the order with state 200, then updates the member and prints. On
		// the UI thread it closes the window and reports success, or offers retry or exception
		// saving when a third-party order id exists. Callers pass empty strings for payments
		// without an external order.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		final String payFail = mActivity.getResources().getString(R.string.sales_pay_fail);
		if (showLoading) {
			((BasicActivity)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
			((BasicActivity)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
			((BasicActivity)mActivity).mLoading.show(false);
		}
		new Thread() {
			@Override
			public void run() {
				// The given ids overwrite those in mSubmit, so calling with empty strings clears
				// any ids stored earlier; the payment-row update ignores empty ids, so the
				// database keeps its values.
				if (null != mSubmit) {
					mSubmit.put("status", 200);
					mSubmit.put("match_id", match_id);
					mSubmit.put("match_order_id", match_order_id);
					mSubmit.put("client_order_id", client_order_id);
				}
				/*
				 * 银行卡  是否需要打印后缀小票
				 * 将刷卡后缀查询交给打印时处理
				 */
				final Boolean printBankOrder = null != mSubmit && mSubmit.containsKey("paytype") &&
						(mSubmit.getAsInteger("paytype") == 3 ||
							(mSubmit.getAsInteger("paytype") == 4 &&
							mSubmit.getAsDouble("yhkPrice") > 0));
				
				/*
				 * 当收到乐刷服务器订单成功（银行卡），但是本地更新订单异常，乐刷扣款成功，本地保存异常单
				 * 这个时候出现的情况是，需要使用售后功能处理这次银联的退款，重新刷卡支付，或者自己使用微信或者现金支付
				 */
				/*
				 * 优先扣款储值卡
				 * 判断储值卡是否已经扣款，如果已扣款则订单状态改为已支付，未即为未支付
				 */
				Boolean isBalance = false;
				// Only combined payments with both the bank-card and balance flags charge the
				// balance here. The isbalance flag saved in mSubmit keeps a retry from charging
				// the card a second time; a failed charge returns with the card part already paid
				// and the order unpaid.
				if (mSubmit.containsKey("paytype") && mSubmit.getAsInteger("paytype") == 4) {
					if (mSubmit.containsKey("paysubtype") &&
							(mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0 &&
							(mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0) {
						if (mSubmit.containsKey("isbalance") && mSubmit.getAsBoolean("isbalance")) {
							isBalance = true;
						} else {
							BasicActivity.ResultClass rc = membershipCardPay(mSubmit);
							if (null != rc && rc.result) {
								isBalance = true;
							} else {
								showSalesResult(payFail + "：刷卡支付部分金额已扣款成功，储值卡支付部分金额扣款失败，此订单已转为异常订单，请到异常单据中查看并处理。");
								return;
							}
						}
					}
				}
				// printBankOrder was taken from mSubmit's current paytype: 3 only for a card paid
				// through the external app, since other card and balance became 5 and 2, or 4 with
				// a card amount.
				mSubmit.put("isbalance", isBalance);
				/*
				 * 查询指定订单的乐刷订单信息
				 */
				getLeshuaInfoThread(match_id, match_order_id, printBankOrder);
				/*
				 * 更新支付单
				 */
				Boolean updateRs = update_order(mSubmit, 200);
				// A failed save is recorded in mRc; when a third-party order id exists, the ids
				// and pay type are also written to a failure log so the charge can be traced.
				if (!updateRs) {
					mRc.result = false;
					mRc.mesg = "数据库操作异常";
				} else {
					mRc.result = true;
					mRc.mesg = null != mActivity && mActivity.getApplicationContext() != null ?
							mActivity.getResources().getString(R.string.sales_pay_success) : "销售成功";
				}
				// successDo runs on this worker thread, so printing and its waits do not block the
				// UI.
				if (null != mRc && mRc.result) {
					successDo(match_id, match_order_id, printBankOrder);
				} else {
					if (!match_order_id.equals("")) {
						//记录
						LSLog mLSLog = LSLog.getInstance();
						mLSLog.setLogPathFileName("UpdataOrder_Fail_OnlinePay.txt");
						
						Bundle b = UserAuth.getLoginInfo();
						mLSLog.append("Merchantid -> " + (null != b && b.containsKey("merchantid") ? b.getInt("merchantid") : ""));
						mLSLog.append("Storeid -> " + (null != b && b.containsKey("storeid") ? b.getInt("storeid") : ""));
						mLSLog.append("User -> " + (null != b && b.containsKey("user") ? b.getString("user") : ""));
						mLSLog.append("Deviceid -> " + (null != b && b.containsKey("deviceid") ? b.getString("deviceid") : ""));
						
						mLSLog.append("orderid -> " + mOrderid);
						mLSLog.append("match_id -> " + match_id);
						mLSLog.append("match_order_id -> " + match_order_id);
						mLSLog.append("client_order_id -> " + client_order_id);
						mLSLog.append("paytype -> " + (null != mSubmit && mSubmit.containsKey("paytype") ? 
								mSubmit.getAsInteger("paytype") : ""));
						mLSLog.doWrite();
					}
				}
				if (null == mActivity || mActivity.getApplicationContext() == null) {
					return ;
				}
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (mActivity == null || mActivity.getApplicationContext() == null) {
							return ;
						}
						((BasicActivity)mActivity).removeLoading();
						// closeAccountWindow(true) clears the static order id before the listener
						// runs, so onAccountResult cannot read it through getOrderId.
						if (null != mRc && mRc.result) {
							closeAccountWindow(true);
							if (null != mAccountResultListener) {
								mAccountResultListener.onAccountResult(mRc);
							}
							showSuccessResult(mRc.mesg);
						}
						else if (!match_order_id.equals("")) {
							leposSuccessTips(match_id, match_order_id, client_order_id, printBankOrder);
						} else {
							if (null != mRc) {
								showSalesResult(mRc.mesg);
							} else {
								showSalesResult(payFail);
							}
						}
					}
				});
			}
		}.start();
	}
	/**
	 * 支付完成提示
	 * @param match_id
	 * @param match_order_id
	 * @param client_order_id
	 * @param printBankOrder
	 */
	private void leposSuccessTips(final String match_id, final String match_order_id,
								  final String client_order_id, final Boolean printBankOrder) {
		// Lets the cashier retry the update, which reruns updateOrderAndSetResult with the same
		// ids and a loading view, or save the order as paid through saveExceptionOrderAndSuccess
		// with setSuc true.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		((BasicActivity)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn, true, false)
			.setSureButton("重试更新", new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if (mActivity == null || mActivity.getApplicationContext() == null) {
						return ;
					}
					updateOrderAndSetResult(match_id, match_order_id, client_order_id, true);
				}
			})
			.setCloseButton("保存出错单", new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if (mActivity == null || mActivity.getApplicationContext() == null) {
						return ;
					}
					//保存异常单
					saveExceptionOrderAndSuccess(printBankOrder, true);
				}
			})
			.setText("银行卡扣款成功，乐售更新订单出错，请重试更新。\n如果重试更新仍然出错，请先保存出错单完成销售。")
			.show();
	}
	
	/**
	 * Runs after the order is saved as paid: writes the new member points by card number, numbers
	 * the order for the day and prints as many copies as the login's prt value, 1 by default.
	 * Database errors in the member update are only logged, so printing still happens.
	 */
	private void successDo(final String match_id, final String match_order_id, final Boolean printBankOrder) {
		if (null == mActivity || mActivity.getApplicationContext() == null) {
			return ;
		}
		/*
		 * 更新会员包月信息
		 * 更新微信会员卡积分余额信息
		 */
		DatabaseHelper dh = ((BasicActivity)mActivity).getDh();
		try {
			if (null != mCardno && !mCardno.isEmpty()) {
				if (null != mUpdateMember && mUpdateMember.size() > 0) {
					if (!MerchantMember.updateByCarno(dh.getDb(), mUpdateMember, mCardno)) {
						Log.d("SaleAcount", "updateOrder " + mActivity.getResources().getString(R.string.sales_dboper_error) +
								"[mUpdateMember]");
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		((BasicActivity)mActivity).dbDestory(dh);
		int num = 1;
		Bundle b = UserAuth.getLoginInfo();
		
		if (null != b && b.containsKey("prt")) {
			num = b.getInt("prt");
		}
		String softDate = Function.getDateTime(1, null);
		// The daily list number is taken and saved before printing. The order carries the
		// pre-increment value: if the stored count is 4, the counter becomes 5 and the order gets
		// 4.
		int nums = Function.getOrderListNo(mActivity.getApplicationContext(), softDate) + 1;
		PreferenceValues.setOrderListNo(mActivity.getApplicationContext(), softDate, nums);
		if (null != mSubmit) {
			mSubmit.put("orderlistno", nums-1);
		}
		// The money box opens with the first copy only, and the bank slip follows the last copy.
		for (int i=0;i<num;i++) {
			sendPrint(match_id, match_order_id, printBankOrder, i, i == num-1);
		}
	}
	
	/**
	 * 保存异常单完成交易
	 * @param printBankOrder 	是否打印银行小票
	 * @param setSuc			是否设置为成功，如果是乐刷订单，则更新为成功，如果是收银员处理，则使用异常单方式进行保存
	 */
	private void saveExceptionOrderAndSuccess(final Boolean printBankOrder, final Boolean setSuc){
		// Saves the order on a worker thread with state 200 when setSuc is true, or -3 otherwise;
		// with setSuc and a good save it also runs successDo for points and printing. The window
		// closes and the listener is told in every case, so the sale ends even when the save
		// fails.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		((BasicActivity)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
		((BasicActivity)mActivity).mLoading.setText("正在保存");
		((BasicActivity)mActivity).mLoading.show(false);
		new Thread(){
			public void run() {
				int status = setSuc ? 200 : -3;
				final Boolean saveRs = update_order(mSubmit, status);
				String match_id = "";
				String match_order_id = "";
				if (null != mSubmit && mSubmit.containsKey("match_id")) match_id = mSubmit.getAsString("match_id");
				if (null != mSubmit && mSubmit.containsKey("match_order_id")) match_order_id = mSubmit.getAsString("match_order_id");
				if (null != mRc) {
					// The message first reads as saved and is replaced by the failure text below
					// when the save fails.
					mRc.result = saveRs;
					mRc.mesg = "保存异常单成功";
				}
				if (saveRs && setSuc) {
					successDo(match_id, match_order_id, printBankOrder);
				} else if (!saveRs && null != mRc) {
					mRc.mesg = "保存异常单失败";
				}
				if (null == mActivity || mActivity.getApplicationContext() == null) {
					return ;
				}
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (mActivity == null || mActivity.getApplicationContext() == null) {
							return ;
						}
						((BasicActivity)mActivity).removeLoading();
						closeAccountWindow(true);
						if (null != mAccountResultListener) {
							mAccountResultListener.onAccountResult(mRc);
						}
						if (null != mRc && mRc.result) {
							if (setSuc) {
								showSuccessResult(mRc.mesg);
							} else {
								showSalesResult(mRc.mesg);
							}
						} else {
							showSalesResult(saveRs ? "保存异常单成功" : "保存异常单失败");
						}
					}
				});
			};
		}.start();
	}
	/**
	 * 放弃支付
	 * 将支付订单状态恢复至未支付状态
	 */
	@SuppressWarnings("unused")
	private void cancelExceptionOrder() {
		// Puts the order back to state 0 in the background, leaving it unpaid; since mOrderSave is
		// true by then, the payment row is updated, not inserted. The result is not reported.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		
		new Thread() {
			@Override
			public void run() {
				if (mActivity == null || mActivity.getApplicationContext() == null) {
					return ;
				}
				Boolean saveRs = update_order(mSubmit, 0);
				if (!saveRs) {}
			}
		}.start();
	}
	
	/**
	 * 获取指定订单的乐刷信息
	 * @param leposMerchantid
	 * @param leposOrderid
	 * @param printBankOrder
	 */
	private void getLeshuaInfoThread(
			final String leposMerchantid,
			final String leposOrderid,
			final Boolean printBankOrder) {
		//已获取到乐刷订单信息时不再查询
		if (null != mLeshuaInfo && mLeshuaInfo.length() > 30) {
			return ;
		}
		// A stored result longer than 30 characters is reused; otherwise it is reset to null,
		// which sendPrint treats as a pending lookup. The lookup thread starts only with both ids
		// and a bank-slip request, and it stores an empty string when nothing returns so the wait
		// can end.
		mLeshuaInfo = null;
		if (!leposMerchantid.equals("") && !leposOrderid.equals("") && printBankOrder) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (null != mActivity && mActivity.getApplicationContext() != null) {
						mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity.getApplicationContext(), "");
						mLeshuaInfo = mPrinterSalesTicket.getLeshuaOrderInfo(leposMerchantid, leposOrderid, mOrderid);
					}
					mLeshuaInfo = null == mLeshuaInfo ? "" : mLeshuaInfo;
				}
			}).start();
		}
	}

	/**
	 * 打印数据准备
	 * @param printBankOrder
	 */
	private void sendPrint(
			final String leposMerchantid,
			final String leposOrderid,
			final Boolean printBankOrder, final int i, boolean isLast) {
		// Queues one ticket copy through PrintLooper with module 1 and the submitted order data.
		// For the last copy of a paid bank-card order it waits, polling every 10 ms, until
		// getLeshuaInfoThread stores its result, then queues the bank slip with module 5. It
		// sleeps one second after each copy when the printer is open, and it blocks, so it runs on
		// a worker thread.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity.getApplicationContext(), "");
		String orderid = mOrderid;
		// Only the first copy may open the money box; later copies never do.
		Boolean isOpenMoneyBox = i == 0 ? mIsOpenMoneyBox : false;
		LinkedHashMap<String, ContentValues> products = null;
		if (null != mSaleClass) products = mSaleClass.getPrintData();
		PrintLooper looper = new PrintLooper();
		looper.setOrderid(orderid);
		looper.setIsOpenMoneyBox(isOpenMoneyBox);
		looper.setIsClearData(false);
		looper.setSaleOrder(mSubmit, products);
		looper.setModule(1);
		PrintLooper.initLooper(looper, true);
		PrintLooper.print();
		
		if (!leposMerchantid.equals("") && !leposOrderid.equals("") && (printBankOrder || vmanyYhx > 0) && isLast) {
			// 等待乐刷订单信息查询完成
			while(null == mLeshuaInfo) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (null == mActivity || mActivity.getApplicationContext() == null) {
					break;
				}
			}
			PrintLooper looper0 = new PrintLooper();
			looper0.setLeshuaIds(leposMerchantid, leposOrderid);
			looper0.setLeshuaOrderStr(mLeshuaInfo);
			looper0.setIsOpenMoneyBox(false);
			looper0.setModule(5);
			PrintLooper.initLooper(looper0, true);
			PrintLooper.print();
		}
		
		if (mPrinterSalesTicket.isOpenPrinter()) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callable from any thread: the prompt is built on the UI thread and replaces the loading
	 * view. Confirming clears the code field when a card sub-option is chosen, so a rejected code
	 * is not sent again.
	 */
	public void showSalesResult(final String mesg) {
		if( mActivity == null || mActivity.getApplicationContext() == null ) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				if( mActivity == null || mActivity.getApplicationContext() == null ) {
					return;
				}
				
				((BasicActivity) mActivity).removeLoading();
				((BasicActivity)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn)
					.setSureButton(mActivity.getResources().getString(R.string.confirm), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if( mActivity == null || mActivity.getApplicationContext() == null  || mAccountWindow == null) {
								return;
							}
							
							LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
							if( lAccount != null && lAccount.getTag() != null ) {
								ViewHolder holder = (ViewHolder)lAccount.getTag();
								if( holder.vWechatPay.getCheckedRadioButtonId() == R.id.sales_account_paytype_wechat_card) {		// 微信刷卡
									holder.vAuthCode.setText("");
								}else if (holder.vAlipayPay.getCheckedRadioButtonId() == R.id.sales_account_paytype_alipay_card) {	// 支付宝刷卡
									holder.vAuthCode.setText("");
								}
							}
						}
					})
					.setText(mesg)
					.show();
			}
		});
	}
	
	/**
	 * 销售成功提示
	 * @param mesg 提示信息
	 */
	 public void showSuccessResult(final String mesg) {
		 // Hides every amount row, then shows only those matching the paytype in mSuccessData,
		 // which by now holds the rewritten code such as 2, 5, 8 or 9. Combined payments (4) show
		 // each part by its paysubtype flag. mSuccessData is cleared once the prompt is shown.
		 if( mActivity == null || mActivity.getApplicationContext() == null ) {
			 return;
		 }
		 
		 mActivity.runOnUiThread(new Runnable() {  
			 @Override
			 public void run() {
				 if( mActivity == null || mActivity.getApplicationContext() == null ) {
					 return;
				 }
				 
				 ((BasicActivity) mActivity).removeLoading();
				 SaleSuccessPrompt prompt = new SaleSuccessPrompt(mActivity, vAccountBtn)
				 	.setSureButton(mActivity.getResources().getString(R.string.confirm), null);

				// 打开钱箱按钮
				mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity.getApplicationContext(), "");
				// The open-money-box button appears only when the printer reports open.
				if( mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter() ) {
					prompt.setOpenMoneyBoxButton(mActivity.getResources()
							.getString( R.string.saleSuccessPrompt_open_moneybox )
								, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if( mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter() ) {
											mPrinterSalesTicket.operMoneyBox();
										}
									}
									
									});
					prompt.showOpenMoneyBoxButton(true);
				}else {
					prompt.showOpenMoneyBoxButton(false);
				}

				 prompt.showGettop("销售成功");
				 prompt.showAlipayScanner(false); prompt.showAlipayCard(false);
				 prompt.showBalance(false); prompt.showCoupon(false);
				 prompt.showCash(false); prompt.showGetPrice(false);
				 prompt.showOther(false); prompt.showOnlineBank(false);
				 prompt.showReturnPrice(false); prompt.showScore(false);
				 prompt.showWechatScanner(false); prompt.showWechatCard(false);
				 prompt.showYeahka(false); prompt.showGetBayPrice(false);
				 prompt.showGetPriceCharge(false); prompt.showOwePrice(false);
				 prompt.showAlipayFrom(false); prompt.showWechatFrom(false);
				 if(mSuccessData != null && mSuccessData.size() > 0) {
					 if(mSuccessData.getAsInteger("debtpstat") == 1) {
						 prompt.showOwePrice(true);
						 prompt.setOwePrice(mSuccessData.getAsDouble("debtprice"));
					 }
					 if(mSuccessData.containsKey("paytype")) {
						 prompt.setPayPrice(mSuccessData.getAsDouble("payprice"));
						 prompt.showGetBayPrice(true);
					 }
					
					 if(mSuccessData.containsKey("paytype")) {
						 int paytype = mSuccessData.getAsInteger("paytype");
						 if(paytype == 0) {			// 现金
							 if(mSuccessData.containsKey("getprice")) {
								 prompt.setGetPrice(mSuccessData.getAsDouble("getprice"));
								 prompt.showGetPrice(true);
							 }
							 if(mSuccessData.containsKey("fracPrice")) {
								 prompt.setReturnPrice(mSuccessData.getAsDouble("fracPrice"));
								 prompt.showReturnPrice(true);
							 }
						 }else if(paytype == 3) {	// 银联
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setYeahkaPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showYeahka(true);
							 }
						 }else if(paytype == 5) {	// 其他
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setOtherPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showOther(true);
							 }
						 }else if(paytype == 11) {	// 网银
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setOnlineBankPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showOnlineBank(true);
							 }
						 }else if(paytype == 2) {	// 余额
							 // A balance-only payment stores the full amount in yhkPrice as well
							 // as balancePrice, so this row reads yhkPrice.
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setBalancePrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showBalance(true);
							 }
						 }else if(paytype == 4) {	// 积分
							 if(mSuccessData.containsKey("dhScore") 
									 && mSuccessData.getAsInteger("dhScore") > 0) {
								 double d = 0; 
								 if(mSuccessData.containsKey("dhPrice")) {
									 d = mSuccessData.getAsDouble("dhPrice");
								 }
								 prompt.setScorePrice(mSuccessData.getAsInteger("dhScore"), d);
								 prompt.showScore(true);
							 }
							 if(mSuccessData.containsKey("xjPrice") 
									 && mSuccessData.getAsDouble("xjPrice") > 0) {
								 prompt.setCashPrice(mSuccessData.getAsDouble("xjPrice"));
								 prompt.showCash(true);
							 }
							 if(mSuccessData.containsKey("paysubtype") 
									 && (mSuccessData.getAsInteger("paysubtype")&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0) {
								 if(mSuccessData.containsKey("yhkPrice")) {
									 prompt.setYeahkaPrice(mSuccessData.getAsDouble("yhkPrice"));
									 prompt.showYeahka(true);
								 }
							 }
							 if(mSuccessData.containsKey("paysubtype") 
									 && (mSuccessData.getAsInteger("paysubtype")&ProductSellOrderPay.VALUE_PAYTYPE_MANY_OTHERCARD) > 0) {
								 if(mSuccessData.containsKey("yhkPrice")) {
									 prompt.setOtherPrice(mSuccessData.getAsDouble("yhkPrice"));
									 prompt.showOther(true);
								 }
							 }
							 if(mSuccessData.containsKey("paysubtype") 
									 && (mSuccessData.getAsInteger("paysubtype")&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0) {
								 if(mSuccessData.containsKey("balancePrice")) {
									 prompt.setBalancePrice(mSuccessData.getAsDouble("balancePrice"));
									 prompt.showBalance(true);
								 }
							 }
						 }else if(paytype == 6) {	// 微信扫码
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setWechatScannerPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showWechatScanner(true);
							 }
						 }else if(paytype == 8) {	// 微信刷卡
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setWechatCardPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showWechatCard(true);
							 }
						 }else if(paytype == 12) {	//  微信扫用户
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setWechatFromPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showWechatFrom(true);
							 }
						 }else if(paytype == 7) {	// 支付宝扫码
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setAlipayScannerPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showAlipayScanner(true);
							 }
						 }else if(paytype == 9) {	// 支付宝刷卡
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setAlipayCardPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showAlipayCard(true);
							 }
						 }else if(paytype == 13) {	//  支付宝扫用户
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setAlipayFromPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showAlipayFrom(true);
							 }
						 }
					 }
				 }
				 // Clearing after show means a second prompt without a new payment would show no
				 // amounts.
				 prompt.show(); 
				 if(mSuccessData != null) {
					 mSuccessData.clear();
				 }
			 }
		 });
	}
	 
	 /**
	  * 线上支付错误：记录支付信息，取消异常订单并提示
	  */
	 public void showOnLinePayError(String match_id, String match_order_id, String client_order_id) {
		 // Public entry for a failed external payment: stores the returned ids in mSubmit, puts
		 // the order back to state 0 in the background and shows the failure prompt. The window
		 // stays open for another attempt.
		 if(mActivity == null || mActivity.getApplicationContext() == null) {
			 return;
		 }
		 
		 if(mSubmit != null) {
			 mSubmit.put("status", 200);
			 mSubmit.put("match_id", match_id);
			 mSubmit.put("match_order_id", match_order_id);
			 mSubmit.put("client_order_id", client_order_id);
		 }
		 cancelExceptionOrder();
 		// 显示支付失败提示
 		showSalesResult(mActivity.getResources().getString(R.string.sales_pay_fail));
	}
	 
	/**
	 * 初始化订单数据 
	 * @return
	 */
	private BasicActivity.ResultClass initOrder() {
		// Checks the app order id, a non-empty cart and the totals in that order, then inserts the
		// order. Each failure leaves result false with a message for the UI; success also resets
		// mOrderSave so the first payment save inserts the payment row. Without login data it
		// returns mRc unchanged.
		if( mActivity == null || mActivity.getApplicationContext() == null ) {
			return mRc;
		}
		
		String successMesg = "提交销售单成功";
		String failMesg = mActivity.getResources().getString(R.string.sales_submitorder_fail);
		
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		if( loginInfo == null || loginInfo.size() == 0 ) {
			return mRc;
		}
		
		// 判断是否已经获取到订单号
		if( mAppOrderid == null || mAppOrderid.equals("") ) {
			this.mRc.result = false;
			this.mRc.mesg = "请先获取订单号";
			return mRc;
		}
		
		// 判断商品信息
		List<ContentValues> shoppings = mSaleClass.getShopping();	// 商品信息
		if(shoppings == null || shoppings.size() == 0) {
			this.mRc.result = false;
			this.mRc.mesg = "请先选择商品";
			return this.mRc;
		}

		// 判断结算信息
		Bundle totalAccount = mSaleClass.getTotalAccount();
		if( totalAccount == null || totalAccount.size() == 0 ) {
			this.mRc.result = false;
			this.mRc.mesg = "结算信息异常，请重新选择商品。";
			return this.mRc;
		}
				
		// 插入本地订单数据
		Boolean insertRs = insertOrder();
		if(insertRs) {
			this.mRc.result = true;
			this.mRc.mesg = successMesg;
			mOrderSave = false;
		}else {
			this.mRc.result = false;
			this.mRc.mesg = failMesg;
		}
		
		this.mRc.what = 0;
		return this.mRc;
	}
	
	
	/**
	 * 插入所有订单数据 
	 * @return
	 */
	private Boolean insertOrder() {
		// Writes the order row and then its detail rows in one transaction; the commit mark is set
		// only when both succeed, so otherwise endTransaction rolls back and no partial order
		// remains. The helper is handed back through dbDestory.
		if( mActivity == null || mActivity.getApplicationContext() == null ) {
			return false;
		}
		// 相关数据插入到本地数据库
		Boolean insertRs = false;
		
		DatabaseHelper dh = ((BasicActivity)mActivity).getDh();
		SQLiteDatabase db = dh.getDb();			
		db.beginTransaction(); // 手动设置开始事务
		
		// 插入DT_ProductSellOrder
		insertRs = insert_DT_ProductSellOrder(db);
		logE("SaleAcount", "insertOrder insert_DT_ProductSellOrder = " + insertRs);

		// 插入DT_ProductSellOrderDetail
		if(insertRs) {
			insertRs = insert_DT_ProductSellOrderDetail(db);
			logE("SaleAcount", "insertOrder insert_DT_ProductSellOrderDetail = " + insertRs);
		}

		if(db != null) {
			if(insertRs) {
				db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			}
			db.endTransaction();		// 处理完成 
		}
		
		if( mActivity != null && mActivity.getApplicationContext() != null ) {
			((BasicActivity)mActivity).dbDestory(dh);
		}
		return insertRs;
	}

	
	/*
	 * 其他插入表数据
	 */
    //产品销售订单表
    private Boolean insert_DT_ProductSellOrder(SQLiteDatabase db){
    	// Builds the order row with zero paid amounts and state 0, because payment fields are
    	// filled by update_order. Exceptions are caught and returned as false, which makes
    	// insertOrder roll back.
    	Boolean inserRes = false;
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
    		if(db!=null){
    			try{
	    			Bundle login=UserAuth.getLoginInfo();//登录后信息
	    			ContentValues cv = new ContentValues();//插入表键值对
	    			if(login != null&&login.size()>0){
	    				// getInsertContentValues supplies the starting values only when the login
	    				// bundle has data; otherwise the row starts empty.
	    				cv = ProductSellOrder.getInsertContentValues();
	    			}
	    			Bundle totalAccount = null;
	    			if(mSaleClass != null) totalAccount = mSaleClass.getTotalAccount();//总账
	    			
	    			//so_merchantid 商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cv.put("so_merchantid", login.getInt("merchantid"));
	    			}
	    			//so_storeid 商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cv.put("so_storeid", login.getInt("storeid"));
	    			}
	    			//so_operuser 操作员
	    			if(login != null&&login.containsKey("user")){
	    				cv.put("so_operuser", login.getString("user"));
	    				cv.put("so_salesperson", login.getString("user"));
	    			}
	    			//so_orderid 本地订单号
	    			cv.put("so_orderid", mOrderid);
	    			//so_apporderid 外卖平台订单号
	    			cv.put("so_apporderid", mAppOrderid==null?"":mAppOrderid);
	    			//so_ordertype 订单类型
	    			if(isWhole)//判断是否批发
	    				cv.put("so_ordertype", ProductSellOrder.VALUE_ORDERTYPE_WHOLE);
	    			else
	    				cv.put("so_ordertype", mOrderType);
	    			//so_orderfrom 订单来源
	    			cv.put("so_orderfrom", mOrderFrom);
	    			//so_title 订单标题
	    			cv.put("so_title", "");
	    			// State 0 marks the order unpaid until update_order writes 200 or -3.
	    			cv.put("so_state", 0);
	    			//so_costprice 总成本价
	    			cv.put("so_costprice", 0d);
	    			//so_paidprice 总实际成交价
	    			cv.put("so_paidprice", 0d);
	    			//so_totalprice 总应交
	    			if(totalAccount != null&&totalAccount.containsKey("payprice")){
	    				cv.put("so_totalprice", totalAccount.getDouble("payprice", 0d));
	    			}
	    			//so_fraction
	    			cv.put("so_fraction", 0d);
	    			//so_cashprice 现金
	    			cv.put("so_cashprice", 0d);
	    			//so_sellprice 总原价
	    			if(totalAccount != null&&totalAccount.containsKey("sellprice")){
	    				cv.put("so_sellprice", totalAccount.getDouble("sellprice", 0d));
	    			}
	    			//so_sellamount 总数量
	    			if(totalAccount != null&&totalAccount.containsKey("amount")){
	    				cv.put("so_sellamount", totalAccount.getDouble("amount", 0d));
	    			}
	    			//so_paytype 交易方式
	    			cv.put("so_paytype", 0);
	    			//so_addtime 插入时间
	    			String currentTime = Function.getDateTime();
	    			cv.put("so_addtime", currentTime);
	    			//so_freshtime 更新时间
	    			cv.put("so_freshtime", currentTime);
	    			//so_paytime 支付时间
	    			cv.put("so_paytime", "0000-00-00 00:00:00");
	    			//so_suctime 成交时间
	    			cv.put("so_suctime", "0000-00-00 00:00:00");
	    			//so_authcode 授权码
	    			if(totalAccount != null&&totalAccount.containsKey("authcode")){
	    				cv.put("so_authcode", totalAccount.getString("authcode"));
	    			}
	    			//so_authdiscount 授权折扣
	    			if(totalAccount != null&&totalAccount.containsKey("authdiscount")){
	    				cv.put("so_authdiscount",totalAccount.getDouble("authdiscount",1));
	    			}
	    			//so_member 会员卡号
	    			//so_level 会员等级
	    			//so_memberdiscount 会员折扣
	    			Bundle member = mSaleClass.getMemberInfo();
	    			Bundle discContact = mSaleClass.getDiscountContact();
	    			// so_memo holds a JSON object with the member's search string and the customer
	    			// contact; when neither exists it is an empty string.
	    			JSONObject jObject = new JSONObject();
	    			try {
		    			if(member != null&&member.containsKey("mm_cardno")){
		    				cv.put("so_member", member.getString("mm_cardno"));
		    				cv.put("so_level", member.containsKey("mm_level")?member.getInt("mm_level"):0);
		    				cv.put("so_memberdiscount", member.containsKey("mm_discount")?member.getDouble("mm_discount"):1d);
		    				jObject.put("search_string", member.containsKey("search_string")?member.getString("search_string"):"");
		    			}
		    			if(discContact != null&&discContact.size()>0){
		    				jObject.put("customer", discContact.containsKey("customer")?discContact.getString("customer"):"");
		    				jObject.put("customer_mobile", discContact.containsKey("customer_mobile")?discContact.getString("customer_mobile"):"");
		    			}
	    			} catch (JSONException e) {
						e.printStackTrace();
					}
	    			//so_memo 会员及联系人信息(JSON)
	    			cv.put("so_memo", jObject.length()>0?jObject.toString():"");
	    			//so_remark 备注
	    			cv.put("so_remark", mRemark==null?"":mRemark);
	    			//so_valid 是否有效
	    			cv.put("so_valid", ProductSellOrder.VALUE_VALID_YES);
	    			//so_push 推送
	    			cv.put("so_push", ProductSellOrder.VALUE_PUSH_NO);
	    			
	    			if(db!=null){
	    				inserRes = ProductSellOrder.insert(db, cv);
	    			}
    			} catch (SQLiteException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (SQLException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				inserRes = false;
    				e.printStackTrace();
    			}
    		}
    	}
    	return inserRes;
    }
    /*
     * 其他插入表数据
     */
    //产品销售订单详情
    private Boolean insert_DT_ProductSellOrderDetail(SQLiteDatabase db){
    	// Inserts one detail row per cart line, reusing one set of values that each line
    	// overwrites, plus one material row per material of that line, linked by the new detail
    	// id. An empty cart, a null line or a failed detail insert returns false; initOrder
    	// already rejects empty carts.
    	Boolean inserRes = false;
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
    		if(db!=null){
    			try{
	    			Bundle login=UserAuth.getLoginInfo();//登录后信息
	    			ContentValues cv = new ContentValues();//插入表键值对
	    			if(login != null&&login.size()>0){
	    				cv = ProductSellOrderDetail.getInsertContentValues();
	    			}
	    			//sd_merchantid商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cv.put("sd_merchantid", login.getInt("merchantid"));
	    			}
	    			//sd_storeid商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cv.put("sd_storeid", login.getInt("storeid"));
	    			}
	    			//sd_orderid本地订单号
	    			cv.put("sd_orderid", mOrderid);
	    			//sd_apporderid外卖平台订单号
	    			cv.put("sd_apporderid", mAppOrderid==null?"":mAppOrderid);
	    			//sd_state订单状态
	    			cv.put("sd_state", 0);
	    			//sd_push推送状态
	    			cv.put("sd_push", ProductSellOrderDetail.VALUE_PUSH_NO);
	    			
	    			//mertail_sellorder_detail
	    			ContentValues cvBrief = new ContentValues();
	    			//ms_merchantid 商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cvBrief.put("ms_merchantid", login.getInt("merchantid"));
	    			}
	    			//ms_storeid 商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cvBrief.put("ms_storeid", login.getInt("storeid"));
	    			}
	    			//ms_deviceid 终端id
	    			if(login != null&&login.containsKey("deviceid")){
	    				cvBrief.put("ms_deviceid", login.getString("deviceid"));
	    			}
	    			//ms_orderid 本地订单号
	    			cvBrief.put("ms_orderid", mOrderid);
	    			//ms_state 状态
	    			cvBrief.put("ms_state", 0);
	    			//ms_isauthor 是否授权价
	    			cvBrief.put("ms_isauthor", 0);
	    			//ms_attribute 授权属性
	    			cvBrief.put("ms_attribute", "");
	    			//ms_authcode 授权码
	    			cvBrief.put("ms_authcode", "");
	    			//ms_authdiscount 授权折扣
	    			cvBrief.put("ms_authdiscount", 1d);
	    			//ms_memo 备注
	    			cvBrief.put("ms_memo", "");
	    			//ms_valid 有效
	    			cvBrief.put("ms_valid", 1);
	    			//ms_push 推送
	    			cvBrief.put("ms_push", MertailSellOrderDetail.VALUE_PUSH_NO);
	    			
	    			List<ContentValues> shoppings = mSaleClass.getShopping();//获得购物车数据
	    			//遍历购物车列表数据shoppings
	    			for(int i=0;i<shoppings.size();i++){
	    				ContentValues product = shoppings.get(i);
	    				if(product!=null&&product.size()!=0){
	    					//商品原价
	    					double pdSellprice = product.getAsDouble("pd_sellprice");
	    					//商品优惠折扣
	    					double authDiscount = 1d;//商品授权折扣默认1
	    					if(product.containsKey("authdiscount")){
	    						authDiscount = product.getAsDouble("authdiscount");//商品授权折扣
	    					}
	    					double pdDiscount = product.getAsDouble("pd_discount");//商品折扣
	    					// Paid price per unit is sell price times pd_discount times
	    					// authdiscount: 20 at 0.9 with 0.8 gives 14.4.
	    					double discountTotal = DoubleMethod.mul(pdDiscount,authDiscount);
	    					//实际每单价
	    					double payprice = DoubleMethod.mul(pdSellprice,discountTotal);
	    					//sd_prodtype类型
	    					cv.put("sd_prodtype", product.getAsInteger("pd_prodtype"));
	    					//sd_prodname商品名称
	    					cv.put("sd_prodname", ""+product.getAsString("pd_prodname"));
	    					//sd_prodcode 商品编码
	    					cv.put("sd_prodcode", ""+product.getAsString("pd_prodcode"));
	    					//sd_prodsn 商品序列号
	    					cv.put("sd_prodsn", ""+product.getAsString("pd_prodsn"));
	    					//sd_gift 商品类型
	    					cv.put("sd_gift", product.getAsInteger("pd_gift"));
	    					//sd_unit 商品单位
	    					cv.put("sd_unit", product.getAsInteger("pd_unit"));
	    					//sd_costprice成本价
	    					cv.put("sd_costprice", 0d);
	    					//sd_sellprice销售价
	    					cv.put("sd_sellprice", pdSellprice);
							//sd_wholeprice 批发价
							if(product.containsKey("pd_wholeprice")) {
								cv.put("sd_wholeprice",product.getAsDouble("pd_wholeprice"));
							}else{
								cv.put("sd_wholeprice",0d);
							}
							//sd_wholeamount 批发量
							if(product.containsKey("pd_wholeamount")){
								cv.put("sd_wholeamount",product.getAsDouble("pd_wholeamount"));
							}else {
								cv.put("sd_wholeamount", 0);
							}
	    					//sd_paidprice 实际成交价 实际交易价
	    					cv.put("sd_paidprice", payprice);
	    					//sd_discount 折扣比例 折扣
	    					cv.put("sd_discount", pdDiscount);
	    					//sd_sellamount 销售数量
	    					cv.put("sd_sellamount", product.getAsDouble("pd_amount"));
	    					//sd_isauthor 是否授权 1：是  0：否
	    					cv.put("sd_isauthor", 0);
	    					//sd_attribute 属性组合
	    					cv.put("sd_attribute", "");
	    					//sd_authcode 权限Code
	    					cv.put("sd_authcode", product.containsKey("authcode") ? ""+product.getAsString("authcode") : "");
	    					//sd_authdiscount 授权折扣
	    					cv.put("sd_authdiscount", authDiscount);
	    					//sd_addtime 插入时间
	    					String currentTime = Function.getDateTime();
	    					cv.put("sd_addtime", currentTime);
	    					//sd_freshtime 更新时间
	    					cv.put("sd_freshtime", currentTime);
	    					//sd_memo 备注
	    					cv.put("sd_memo", "");
	    					
	    					if(db!=null){
	    						logE("SaleAcount","insert_DT_ProductSellOrderDetail values = "+cv);
	    						long sdassid = ProductSellOrderDetail.insertNew(db, cv);
	    						logE("SaleAcount","insert_DT_ProductSellOrderDetail insertId = "+sdassid);
	    						// insertNew returns the row id, or -1 on failure, which ends the
	    						// loop; the id links each material row through ms_assid.
	    						inserRes = sdassid!=-1;
	    						if(!inserRes)break;
	    						//ms_assid 关联的订单详情id
	    						cvBrief.put("ms_assid",sdassid);
	    						//ms_addtime 插入时间
		    					cvBrief.put("ms_addtime", currentTime);
		    					//ms_freshtime 更新时间
		    					cvBrief.put("ms_freshtime", currentTime);
		    					// Material data is keyed by the line's pd_materialkey (SaleClass.putShopping),
		    					// which stays when other lines are removed; lines without one have none.
		    					int materialKey = product.containsKey("pd_materialkey")?product.getAsInteger("pd_materialkey"):-1;
		    					SparseArray<LinkedHashMap<String, ContentValues>> arrayMap = mSaleClass.getMaterialData();//配料物品数据
		    					if(arrayMap!=null&&arrayMap.indexOfKey(materialKey)>=0){
		    						LinkedHashMap<String, ContentValues> map = arrayMap.get(materialKey);//配料物品
		    						if(map!=null&&map.size()>0){
		    							Set<String> keySet = map.keySet();
		    							Object[] array = null;
		    							if(keySet!=null)
		    								array = keySet.toArray();
		    							if(array!=null&&array.length>0){
		    								for(int m=0; m < array.length; m++){
		    									ContentValues materialCv = map.get(array[m]);
		    									//ms_materialtype配料物品类型
			    								cvBrief.put("ms_materialtype",materialCv.getAsInteger("md_materialtype"));
		    				    				//ms_materialname配料物品名称
			    								cvBrief.put("ms_materialname",materialCv.getAsString("md_materialname"));
		    				    				//ms_materialcode配料物品编号
			    								cvBrief.put("ms_materialcode",materialCv.getAsString("md_materialcode"));
		    				    				//ms_gift 配料物品类型
			    								cvBrief.put("ms_gift",materialCv.containsKey("md_gift")?materialCv.getAsInteger("md_gift"):0);
		    				    				//ms_unit 配料物品单位
			    								cvBrief.put("ms_unit",materialCv.getAsInteger("md_unit"));
		    				    				//ms_costprice 配料物品成本价
			    								cvBrief.put("ms_costprice",0d);
		    				    				//ms_sellprice 配料物品销售价
			    								double mdSellprice = materialCv.getAsDouble("md_sellprice");
		    				    				cvBrief.put("ms_sellprice",mdSellprice);
		    				    				//ms_discount 配料物品折扣
			    								double mdDiscount = 1d;
			    								if(materialCv.containsKey("md_discount")){
			    									mdDiscount = materialCv.getAsDouble("md_discount");
			    								}
		    				    				cvBrief.put("ms_discount",mdDiscount);
		    				    				//ms_paidprice 配料物品结算价
			    								double totalPrice = DoubleMethod.mul(mdSellprice, mdDiscount);
		    				    				cvBrief.put("ms_paidprice", totalPrice);
		    				    				//ms_sellamount 配料物品数量
			    								cvBrief.put("ms_sellamount",materialCv.getAsDouble("md_amount"));
			    								if(db!=null){
						    						logE("SaleAcount","insert_DT_ProductSellOrderDetail val = "+cvBrief);
			    									inserRes = MertailSellOrderDetail.insert(db, cvBrief);//表插入数据returns true if the insert succeed
			    									logE("SaleAcount","insert_DT_ProductSellOrderDetail MertailSellOrderDetail.insert = "+inserRes);
			    								}else{
			    									inserRes = false;
			    									break;
			    								}
			    							}
		    							}
		    						}
		    					}
		    					if(!inserRes)break;
	    					}else{
	    						inserRes = false;
	    						break;
	    					}
	    				}
	    			}
    			} catch (SQLiteException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (SQLException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				inserRes = false;
    				e.printStackTrace();
    			}
    		}
    	}
    	return inserRes;
    }
    /*
     * 其他插入表数据
     */
    //产品销售订单付款方式详情
    private Boolean insert_DT_ProductSellOrderPay(SQLiteDatabase db,ContentValues broadcastData,int flag){
    	// Inserts the payment row from the submit values, copying each key only when present, with
    	// the given state. sp_paysuctime is set only for state 200, and sp_filed1 stores a JSON
    	// summary of the SaleClass totals under short keys.
    	Boolean inserRes = false;
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
    		if(db!=null){
    			try{
	    			Bundle login=UserAuth.getLoginInfo();//登录后信息
	    			ContentValues cv = new ContentValues();
	    			if(login != null&&login.size()>0){
	    				cv = ProductSellOrderPay.getInsertContentValues();
	    			}
	    			//sp_merchantid商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cv.put("sp_merchantid", login.getInt("merchantid"));
	    			}
	    			//sp_storeid商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cv.put("sp_storeid", login.getInt("storeid"));
	    			}
	    			//sp_deviceid 终端id
	    			if(login != null&&login.containsKey("deviceid")){
	    				cv.put("sp_deviceid", login.getString("deviceid"));
	    			}
	    			//sp_operuser 操作员
	    			if(login != null&&login.containsKey("user")){
	    				cv.put("sp_operuser", login.getString("user"));
	    			}
	    			//sp_orderid 订单id
	    			if(broadcastData != null&&broadcastData.containsKey("orderid")){
    					cv.put("sp_orderid", broadcastData.getAsString("orderid"));
    				}
	    			//sp_paytype 支付类型
	    			if(broadcastData != null&&broadcastData.containsKey("paytype")){
	    				cv.put("sp_paytype", broadcastData.getAsInteger("paytype"));
	    			}
	    			//sp_paysubtype 支付子类型
	    			if(broadcastData != null&&broadcastData.containsKey("paysubtype")){
	    				cv.put("sp_paysubtype", broadcastData.getAsInteger("paysubtype"));
	    			}
	    			//sp_totalprice 支付总价
	    			if(broadcastData != null&&broadcastData.containsKey("payprice")){
	    				cv.put("sp_totalprice", broadcastData.getAsDouble("payprice"));
	    			}
	    			//sp_fraction
	    			if(broadcastData != null&&broadcastData.containsKey("fraction")){
	    				cv.put("sp_fraction", broadcastData.getAsDouble("fraction"));
	    			}
	    			//sp_cashprice 现金
	    			if(broadcastData != null&&broadcastData.containsKey("xjPrice")){
	    				cv.put("sp_cashprice", broadcastData.getAsDouble("xjPrice"));
	    			}
	    			//sp_paidprice 实际支付金额
	    			if(broadcastData != null&&broadcastData.containsKey("getprice")){
	    				cv.put("sp_paidprice", broadcastData.getAsDouble("getprice"));
	    			}
	    			//sp_cardprice 银行卡
	    			if(broadcastData != null&&broadcastData.containsKey("yhkPrice")){
	    				cv.put("sp_cardprice", broadcastData.getAsDouble("yhkPrice"));
	    			}
	    			//sp_integralprice 积分兑换
	    			if(broadcastData != null&&broadcastData.containsKey("dhPrice")){
	    				cv.put("sp_integralprice", broadcastData.getAsDouble("dhPrice"));
	    			}
	    			//sp_usedintegral 使用积分
	    			if(broadcastData != null&&broadcastData.containsKey("dhScore")){
	    				cv.put("sp_usedintegral", broadcastData.getAsInteger("dhScore"));
	    			}
	    			//sp_cashchange 现金找零
	    			if(broadcastData != null&&broadcastData.containsKey("fracPrice")){
	    				cv.put("sp_cashchange", broadcastData.getAsDouble("fracPrice"));
	    			}
	    			//sp_balance 余额抵扣
	    			if(broadcastData != null&&broadcastData.containsKey("balancePrice")){
	    				cv.put("sp_balance", broadcastData.getAsDouble("balancePrice"));
	    			}
	    			//sp_coupon 抵扣卷
	    			if(broadcastData != null&&broadcastData.containsKey("couponPrice")){
	    				cv.put("sp_coupon", broadcastData.getAsDouble("couponPrice"));
	    			}
	    			//sp_couponid 抵扣卷id
	    			if(broadcastData != null&&broadcastData.containsKey("couponid")){
	    				cv.put("sp_couponid", broadcastData.getAsString("couponid"));
	    			}
	    			//sp_state 支付状态
	    			cv.put("sp_state",flag);
	    			//sp_channeltype
	    			cv.put("sp_channeltype",0);
	    			//sp_title 标题
	    			cv.put("sp_title","");
	    			//sp_content 内容
	    			cv.put("sp_content","");
	    			String currentTime = Function.getDateTime();
	    			//sp_paysuctime 支付状态成功时间
	    			if(flag==200){
	    				cv.put("sp_paysuctime",currentTime);
	    			}else{
	    				cv.put("sp_paysuctime","0000-00-00 00:00:00");
	    			}
					//sp_addtime 插入时间
					cv.put("sp_addtime",currentTime);
					//sp_freshtime 更新时间
					cv.put("sp_freshtime",currentTime);
	    			//sp_checked 已对账
					cv.put("sp_checked",0);
					//sp_push 推送
					cv.put("sp_push", ProductSellOrderPay.VALUE_PUSH_NO);
					//sp_payorder match_order_id
					if(broadcastData != null&&broadcastData.containsKey("match_order_id")){
						cv.put("sp_payorder", broadcastData.getAsString("match_order_id"));
	    			}
					//sp_thirdmerchantid match_id
					if(broadcastData != null&&broadcastData.containsKey("match_id")){
						cv.put("sp_thirdmerchantid", broadcastData.getAsString("match_id"));
	    			}
					//sp_apporderid client_order_id
					if(broadcastData != null&&broadcastData.containsKey("client_order_id")){
						cv.put("sp_apporderid", broadcastData.getAsString("client_order_id"));
	    			}
					//sp_filed1
					Bundle total = null;
					if(mSaleClass != null) total = mSaleClass.getTotalAccount();
					if(total != null){
						JSONObject objectAccount = new JSONObject();
						if(total.containsKey("sellprice")){
							objectAccount.put("sep", total.getDouble("sellprice"));
						}
						if(total.containsKey("orderprice")){
							objectAccount.put("ofee", total.getDouble("orderprice"));
						}
						if(total.containsKey("noMemDiscPrice")){
							objectAccount.put("nmfee", total.getDouble("noMemDiscPrice"));
						}
						if(total.containsKey("memDiscPrice")){
							objectAccount.put("mfee", total.getDouble("memDiscPrice"));
						}
						if(total.containsKey("wholeprice")){
							objectAccount.put("wfee", total.getDouble("wholeprice"));
						}
						if(total.containsKey("floorOrderPrice")){
							objectAccount.put("ffee", total.getDouble("floorOrderPrice"));
						}
						if(total.containsKey("amount")){
							objectAccount.put("amt", total.getDouble("amount"));
						}
						if(objectAccount.length()>0){
							cv.put("sp_filed1",objectAccount.toString());
						}
					}
	    			
					if(db!=null){
						inserRes = ProductSellOrderPay.insert(db, cv);
					}
    			} catch (JSONException e) {
					e.printStackTrace();
					inserRes = false;
				} catch (SQLiteException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (SQLException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				inserRes = false;
    				e.printStackTrace();
    			}
    		}
    	}
    	return inserRes;
    }


	/**
	 * Updates the order, detail, material and payment rows to one state inside a transaction. It
	 * commits only when the order, detail and payment writes succeed; the material update's result
	 * is not checked. With the activity gone it returns false without touching the database.
	 */
	private Boolean update_order(ContentValues cv, int state){
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null){
			return updateRs;
		}
		DatabaseHelper dh = ((BasicActivity) mActivity).getDh();
		SQLiteDatabase db = dh.getDb();
		db.beginTransaction();
		updateRs = update_DT_ProductSellOrder(db, cv, state);  //修改销售单
		// The payment row is inserted on the first save after initOrder and updated afterwards, as
		// mOrderSave tells.
		if (updateRs){
			updateRs = update_DT_ProductSellOrderDetail(db, cv, state); //修改销售单明细
			update_DT_MertailSellOrderDetail(db, cv, state); //修改组合销售单
		}
		if (updateRs){
			if (mOrderSave){
				updateRs = update_DT_ProductSellOrderPay(db, cv, state); //修改销售单支付
			}else{
				updateRs = insert_DT_ProductSellOrderPay(db, cv, state); //添加销售单支付
			}
		}
		if (updateRs && state == 200 && mPauseOrderid != null){
			// the paid order was recalled from a hung one, which is no longer hung
			ProductSellOrder.deleteByOrderid(db, mPauseOrderid);
			ProductSellOrderDetail.deleteByOrderid(db, mPauseOrderid);
		}
		if (db != null){
			if (updateRs){ db.setTransactionSuccessful(); }
			db.endTransaction();
		}
		if (mActivity != null && mActivity.getApplicationContext() != null){
			((BasicActivity) mActivity).dbDestory(dh);
		}
		return updateRs;
	}
	
	/**
	 * <b>function:</b>修改销售单
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_ProductSellOrder(SQLiteDatabase db, ContentValues cv, int state){
		// State 200 stamps pay and success times and copies the time into cv as paytime; -3 marks
		// the order source as exception; any other state, 0 from the callers here, copies the
		// amounts, pay type, salesperson and app order id from cv.
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null || db == null ){
			return updateRs; 
		}
		try{
			ContentValues values = new ContentValues();
			String time = Function.getDateTime();
			values.put("so_state", state);
			values.put("so_freshtime", time);
			if (state == 200 ){
				values.put("so_paytime", time);
				values.put("so_suctime", time);
				cv.put("paytime", time);
			}else if (state == -3){
				values.put("so_orderfrom", ProductSellOrder.VALUE_ORDERFROM_EXCEPTION);
			}else{
				if (mAppOrderid != null && !mAppOrderid.equals("")){ values.put("so_apporderid", mAppOrderid);}
				if (cv.containsKey("salespersion")){ values.put("so_salesperson", cv.getAsString("salespersion"));}
				values.put("so_paidprice", cv.getAsDouble("getprice"));
				values.put("so_totalprice", cv.getAsDouble("payprice"));
				values.put("so_fraction", cv.getAsDouble("fraction"));
				values.put("so_cashprice", cv.getAsDouble("xjPrice"));
				values.put("so_paytype", cv.getAsInteger("paytype"));
			}
			if(db != null){
				updateRs = ProductSellOrder.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	
	/**
	 * <b>function:</b>修改销售单明细
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_ProductSellOrderDetail(SQLiteDatabase db, ContentValues cv, int state){
		// sd_apporderid is updated only at state 0; other states change only the state and time.
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null
				|| db == null ){ return updateRs; }
		try{
			ContentValues values = new ContentValues();
			String time = Function.getDateTime();
			if (state == 0 && mAppOrderid != null && !mAppOrderid.equals("")){
				values.put("sd_apporderid", mAppOrderid);
			}
			values.put("sd_state", state);
			values.put("sd_freshtime", time);
			if(db != null){
				updateRs = ProductSellOrderDetail.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	/**
	 * <b>function:</b>修改组合销售单
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_MertailSellOrderDetail(SQLiteDatabase db, ContentValues cv, int state){
		// Sets the state and time on every material row of the order.
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null
				|| db == null ){ return updateRs; }
		try{
			ContentValues values = new ContentValues();
			String time = Function.getDateTime();
			values.put("ms_state", state);
			values.put("ms_freshtime", time);
			if(db != null){
				updateRs = MertailSellOrderDetail.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	
	
	
	/**
	 * <b>function:</b>修改销售单支付
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_ProductSellOrderPay(SQLiteDatabase db, ContentValues cv, int state){
		// Updates the order's payment row: 200 stamps the success time, and 0 copies each amount
		// present in cv. For both, third-party ids are copied only when non-empty, so empty ids
		// passed later never erase stored ones. State -3 changes only the state and time.
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null
				|| db == null ){ return updateRs; }
		try{
			ContentValues values = new ContentValues();
			values.put("sp_state", state);
			String paytime = Function.getDateTime();
			if (state == 200){ values.put("sp_paysuctime", paytime); 
			}else if (state == 0){
				if (cv != null && cv.containsKey("paytype")){ values.put("sp_paytype", cv.getAsInteger("paytype")); }
				if (cv != null && cv.containsKey("paysubtype")){ values.put("sp_paysubtype", cv.getAsInteger("paysubtype")); }
				if (cv != null && cv.containsKey("payprice")){ values.put("sp_totalprice", cv.getAsDouble("payprice")); }
				if (cv != null && cv.containsKey("fraction")){ values.put("sp_fraction", cv.getAsDouble("fraction")); }
				if (cv != null && cv.containsKey("xjPrice")){ values.put("sp_cashprice", cv.getAsDouble("xjPrice")); }
				if (cv != null && cv.containsKey("getprice")){ values.put("sp_paidprice", cv.getAsDouble("getprice")); }
				if (cv != null && cv.containsKey("yhkPrice")){ values.put("sp_cardprice", cv.getAsDouble("yhkPrice")); }
				if (cv != null && cv.containsKey("dhPrice")){ values.put("sp_integralprice", cv.getAsDouble("dhPrice")); }
				if (cv != null && cv.containsKey("dhScore")){ values.put("sp_usedintegral", cv.getAsInteger("dhScore")); }
				if (cv != null && cv.containsKey("fracPrice")){ values.put("sp_cashchange", cv.getAsDouble("fracPrice")); }
				if (cv != null && cv.containsKey("balancePrice")){ values.put("sp_balance", cv.getAsDouble("balancePrice")); }
				if (cv != null && cv.containsKey("couponPrice")){ values.put("sp_coupon", cv.getAsDouble("couponPrice")); }
				if (cv != null && cv.containsKey("couponid")){ values.put("sp_couponid", cv.getAsString("couponid")); }
			}
			values.put("sp_freshtime", paytime);
			if ((state == 200 || state == 0) ){
				//第三方支付
				if (cv != null && cv.containsKey("match_order_id") && !"".equals(cv.getAsString("match_order_id"))){
					values.put("sp_payorder", cv.getAsString("match_order_id"));
				}
				if (cv != null && cv.containsKey("match_id") && !"".equals(cv.getAsString("match_id"))){
					values.put("sp_thirdmerchantid", cv.getAsString("match_id"));
				}
				if (cv != null && cv.containsKey("client_order_id") && !"".equals(cv.getAsString("client_order_id"))){
					values.put("sp_apporderid", cv.getAsString("client_order_id"));
				}
			}
			logE("SaleAcount", "update_DT_ProductSellOrderPay values = " + values);
			if(db != null){
				updateRs = ProductSellOrderPay.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	/**
	 * <b>function:</b>隐藏软键盘
	 * @param v
	 */
	private void closeShoftInputModeFocus(final View v){
		// Posts the hide to the UI thread, so worker threads may call it; it uses the given view's
		// window token.
		if (mActivity == null || mActivity.getApplicationContext() == null){ return ;}
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}
	
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Clicks are ignored once the login is no longer valid.
			if (mActivity == null || mActivity.getApplicationContext() == null){ return ;}
			if (!UserAuth.validLogin()){ return ;}
			closeShoftInputModeFocus(vAccountBtn);
			switch (v.getId()) {
			case R.id.sales_account_wipingzero:// 整零抹零
				if (mAccountWindow != null){ closeShoftInputModeFocus(mAccountWindow.getContentView()); }
				wipingZero();
				break;
			case R.id.sales_account_submit:// 支付
				// A second tap within 3 seconds returns here, so one payment attempt cannot start
				// twice.
				if (mPayingInto){ return ;}
				mPayingInto = true;
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() { mPayingInto = false; }
				}, 3000);
				if (mAccountWindow != null){ closeShoftInputModeFocus(mAccountWindow.getContentView()); }
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
				ViewHolder holder = (ViewHolder) lAccount.getTag();
				String salePerson = holder.vSalespersion.getText().toString().trim();
				// A salesperson is required and must pass ValidData.validCodeIndectChar; failing
				// either keeps the window open with a tip.
				if (salePerson.length() <= 0){
					((BasicActivity)mActivity).showTips(mActivity.getResources().getString(R.string.wholeSaleNew_no_saleperson));
					return ;
				}else{
					if (!ValidData.validCodeIndectChar(salePerson)){
						((BasicActivity)mActivity).showTips("导购员不能输入特殊字符");
						return ;
					}
				}
				((BasicActivity) mActivity).mLoading = new Loading(mActivity, vAccountBtn);
				((BasicActivity) mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
				((BasicActivity) mActivity).mLoading.show(false);
				
				// onClickGoPayment blocks on database and network calls, so it runs on its own
				// thread.
				new Thread(){
					public void run() {
						onClickGoPayment();
					};
				}.start();
				
				break;
			case R.id.windowTop_back: //结算窗口返回按钮
				// Back also clears the order id; the inserted order row stays in the database with
				// state 0.
				closeAccountWindow(true);
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * <b>function:</b>log
	 * @param tag
	 * @param log
	 */
	public void logE(String tag, String log){
		if(isLog) Log.e(tag, log);
	}

}
