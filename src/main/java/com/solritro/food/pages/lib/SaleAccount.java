package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.sql.ProductSellOrder;

// Manages the sale payment window: opening and closing it, choosing payment types,
// and filling the window's views.
public class SaleAccount {
    private final static String TAG = "SaleAcount";
    private final Boolean isLog = false;

    public interface OnAccountResultListener {
        void onSetOrderid(BasicActivity.ResultClass rc);

        void onOrderResult(BasicActivity.ResultClass rc);
        void onAccountResult(BasicActivity.ResultClass rc);
    }

    private Activity mActivity;
    private Button vAccountBtn;
    private Boolean isWhole = false;

    private String mRemark;  //备注

    /**
     * The fee starts at -0.0, which compares equal to 0.0, so it reads as zero until setPayFee is
     * called.
     */
    private double mPayFee = -0.0;
    /**
     * This field is static, so the order id is shared by every SaleAccount instance. getOrderId
     * returns whatever the most recent setter or close call left.
     */
    private static String mOrderid;//订单号
    private String mAppOrderid;//app订单id;
    private String mPauseOrderid;//挂单的订单id;

    private int mOrderType;
    private String mOrderFrom;

    private SaleClass mSaleClass;  //商品列表实例引用

    private BasicActivity.ResultClass mRc;

    /**
     * The fields below hold settlement and member update values for the current order. They are
     * reused between payments rather than recreated.
     */
    private ContentValues mSuccessData;
    private PrinterSalesTicket mPrinterSalesTicket;

    private Boolean mIsOpenMoneyBox = false;
    private ContentValues mUpdateMember = new ContentValues();

    private ContentValues mSubmit = new ContentValues(); //结算

    private Boolean mPayingInto = false;
    private Boolean mOrderSave = false;

    private String mMomeySign;

    private TextWatcher mBalanceWather;
    private TextWatcher mBankWather;
    private TextWatcher mCashWather;
    private TextWatcher mDuihuanWather;
    private double vmanyYhx;
    private String mCardno = "";
    private String payOrderid = "";
    private String mLeshuaInfo = null;

    public static String getOrderId() {
        return mOrderid;
    }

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

    public void setRemark(String remark) {
        this.mRemark = remark;
    }

    /**
     * Passing true also sets the wholesale order type. Passing false leaves the current type
     * unchanged and does not restore the default.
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

    public SaleAccount(Activity activity, Button account) {
        this.mActivity = activity;
        this.vAccountBtn = account;
        this.mOrderType = ProductSellOrder.VALUE_ORDERTYPE_DEFAULT;
        // The default order source is kept as a String by appending an empty string to the
        // constant.
        this.mOrderFrom = ProductSellOrder.VALUE_ORDERFROM_DEFAULT + "";
        this.mPayFee = -0.0;//重置为0
        this.mMomeySign = this.mActivity.getResources().getString(R.string.tv_money_sign);
    }

    public void open() {
        if (this.mActivity == null || this.mActivity.getApplicationContext() == null) {
            return;
        }
        ((SaleCenter) this.mActivity).mLoading = new Loading(this.mActivity, this.vAccountBtn);
        ((SaleCenter) this.mActivity).mLoading.setText(this.mActivity.getResources().getString(R.string.sales_valid_account));
        ((SaleCenter) this.mActivity).mLoading.show(false);
        // The order is prepared off the UI thread, then the result goes back to the UI thread. The
        // activity is checked again at each step because it may be gone by the time the work
        // finishes.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (mActivity == null || mActivity.getApplicationContext() == null) {
                    return;
                }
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
                        ((SaleCenter) mActivity).removeLoading();
                        // The account window opens only for a non-null, successful result. In any
                        // other case, only the loading indicator is removed.
                        if (rc != null) {
                            if (rc.result) {
                                if (mAccountResultListener != null) {
                                    mAccountResultListener.onSetOrderid(rc);
                                }
                                openAccountWindow();
                            }
                        }
                        // onOrderResult is always called, even when rc is null or failed.
                        // onSetOrderid is called first, and only on success, so the id is already
                        // set before the listener sees the result.
                        if (mAccountResultListener != null) {
                            mAccountResultListener.onOrderResult(rc);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    private void openAccountWindow() {
        // Any earlier window is dismissed first with false, which keeps the current order id. This
        // stops two payment windows from stacking.
        this.closeAccountWindow(false);
        final LinearLayout lAccount = (LinearLayout) LayoutInflater.from(this.mActivity).inflate(R.layout.sale_account, null);
        this.mAccountWindow = new PopupWindow(lAccount, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.mAccountWindow.setAnimationStyle(R.style.PopupAnimation);
        this.mAccountWindow.setOutsideTouchable(true);
        this.mAccountWindow.setClippingEnabled(true);
        this.mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        this.mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        lAccount.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                if (mActivity == null || mActivity.getApplicationContext() == null) {
                    return false;
                }
                closeShoftInputModeFocus(v);
                return false;
            }
        });
        this.mAccountWindow.showAtLocation(this.vAccountBtn, Gravity.TOP | Gravity.LEFT, 0, 0);

        lAccount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed here, so the full-screen payment window cannot be dismissed
                // with the back key. It closes only through closeAccountWindow.
                if (keyCode == event.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        // The holder is built on a worker thread after the window is shown. Until setTag runs, the
        // content view has no tag, and the change listener below ignores events in that state.
        Thread thread = new Thread() {
            @Override
            public void run() {
                setViewHolder();
                initAccountWindow();
            }
        };
        thread.start();
    }

    public void closeAccountWindow(Boolean isClose) {
        if (isClose) {
            // The shared order id is cleared before the activity check. A closing call therefore
            // resets it even when the activity is already gone.
            this.mOrderid = null;
        }
        if (this.mActivity == null || this.mActivity.getApplicationContext() == null) {
            return;
        }
        // The window field is nulled after dismissing. The null check here lets close be called
        // repeatedly, and before any window exists.
        if (this.mAccountWindow == null || !(this.mAccountWindow instanceof PopupWindow)) {
            return;
        }
        if (this.mAccountWindow.isShowing()) {
            this.mAccountWindow.dismiss();
        }
        this.mAccountWindow = null;
    }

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
        // With no member selected, the third option of the bank-card group is hidden. It depends
        // on child index 2, so reordering the layout changes which option disappears.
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
        // The holder is stored as the content view's tag. Listeners read it from there instead of
        // looking the views up again.
        lAccount.setTag(holder);
    }

    private PopupWindow mAccountWindow = null;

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
            // This guard returns early when a check change arrives before setViewHolder has stored
            // the holder.
            if (lAccount.getTag() == null) {
                return;
            }
            final ViewHolder holder = (ViewHolder) lAccount.getTag();
            final double price;
            // The amount due is read from the tag on vPayprice, not from its text. When no tag is
            // set, the default is 0, and the payment fields show zero.
            if (holder.vPayprice.getTag() != null) {
                price = (Double) holder.vPayprice.getTag();
            } else {
                price = 0;
            }
            // Only cash payment keeps the soft keyboard. Every other type hides it, and cash then
            // forces it open on the amount-received field.
            if (R.id.sales_account_paytype_cash_n != checkedId) {
                closeShoftInputModeFocus(lAccount);
            }
            final InputMethodManager imm;
            switch (checkedId) {
                case R.id.sales_account_paytype_cash_n:
                    displayCashPay();
                    holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(price)));
                    holder.vGetprice.requestFocus();
                    imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(holder.vGetprice, InputMethodManager.SHOW_FORCED);
                    break;
                case R.id.sales_account_paytype_bankcard_n:
                    displayBankCardPay();
                    holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(price)));
                    // Every payment type except cash calls setPayInfo when
                    // UserAuth.validLeShuaInfo() is false.
                    if (!UserAuth.validLeShuaInfo()) {
                        SaleAccount.this.setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_alipay:
                    displayAlipayPay();
                    holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(price)));
                    if (!UserAuth.validLeShuaInfo()) {
                        SaleAccount.this.setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_wechat:
                    displayWechatPay();
                    holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(price)));
                    if (!UserAuth.validLeShuaInfo()) {
                        SaleAccount.this.setPayInfo();
                    }
                    break;
                case R.id.sales_account_paytype_more_n:
                    displayMorePay();
                    // The watchers are removed before the split-payment fields are cleared and
                    // re-added afterward. Without this, each setText("") would fire the watchers
                    // and recalculate the amounts mid-reset.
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
                    // The member lookup here does not guard against a null mSaleClass, unlike
                    // setViewHolder. An empty or missing member bundle shows "--" for both name
                    // and points.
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
                // For scanner mode, the auth-code input and its label are hidden. For the card
                // modes they are shown, cleared and focused so a barcode can be typed or scanned
                // straight in.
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
            // The same listener serves several radio groups. Only changes in vPaytypeNew restyle
            // the main payment type buttons; sub-option groups leave them untouched.
            if (group == holder.vPaytypeNew) {
                //选择按钮的样式设置
                setPayTypeRadioStyle(checkedId);
            }
        }
    };

}
