/*
 * Builds and drives the shared header form for adding or editing a staff member: it inflates a
 * layout, binds its inputs into a ViewHolder, and wires click handlers that toggle sex, open a
 * post picker or open a shop picker through the hosting WindowActivity. The currentClassName
 * string sets the mode: "StaffNew1" keeps the login account editable, while "StaffEdit1" locks it
 * and relaxes the store and password checks. Callers obtain an instance via getStaffNewHeadView,
 * call hasInputComplete before getStaffJSONObject, and then read getEditInfo or getMapSuccess.
 * Validation prompts and keyboard hiding are always posted to the UI thread of the fragment's
 * activity.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增员工和编辑员工页面抽取的列表头view
 */
public class StaffNewHeadView {
    
    /**
     * Checked by getStaffNewHeadView; while it is null, each call builds a fresh header.
     */
    private static StaffNewHeadView staffNewHeadView = null;
    private BasicFragment fragment;
    private View view;
    private ViewHolder holder;
    /**
     * Mode key compared against "StaffNew1" and "StaffEdit1"; any other value matches neither
     * branch in initEnable, and add mode in the other checks.
     */
    private String currentClassName;
    /**
     * Selected store; hasInputComplete treats values of 0 or below as no store chosen, except in
     * edit mode.
     */
    private int storeId;
    /**
     * Null until getStaffJSONObject runs in edit mode, which creates and fills it.
     */
    private ContentValues mEditInfo;
    /**
     * Summary map filled by setMapSuccessData; a map passed to setMapEdt keeps its other entries
     * and has the listed keys overwritten.
     */
    private HashMap<String, Object> mapSuccess;
    
    /**
     * Code handled by the switch in runOnUIThread; any other value does nothing.
     */
    private static final int UI_THREAD_CLOSE_INPUT = 3;     //关闭输入法

    /**
     * The fragment must already be attached, since its activity is used to inflate.
     * currentClassName is set first because initView reads it through initEnable.
     */
    private StaffNewHeadView(int layoutID, ViewGroup parentView, String className, String storeName, int storeId, BasicFragment fragment) {
        this.fragment = fragment;
        currentClassName = className;
        // Inflated without a root, so the layout's root layout_ attributes are not resolved
        // against a parent until it is added.
        view = LayoutInflater.from(fragment.getActivity()).inflate(layoutID, null);
        if(parentView != null) {
            // Without a parent, the caller must place getView() itself.
            parentView.addView(view);
        }
        initView(storeName, storeId);
    }

    public void setCurrentClassName(String className) {
        currentClassName = className;
    }

    public void setMapEdt(HashMap<String, Object> map) {
        mapSuccess = map;
    }

    /**
     * The holder and its view bindings are made only once, but the listeners, store id and shop
     * text are applied on every call.
     */
    private void initView(String storeName, int storeId) {
        // 头部信息赋值
        if(holder == null) {
            holder = new ViewHolder(storeName);
            holder.staffNew_inshop = (EditText) view.findViewById(R.id.staffNew_inshop);
            holder.staffNew_right = (TextView) view.findViewById(R.id.staffNew_right);
            holder.staffNew_login_name = (EditText) view.findViewById(R.id.staffNew_login_name);
            holder.staffNew_login_pass = (EditText) view.findViewById(R.id.staffNew_login_pass);
            holder.staffNew_login_pass_confirm = (EditText) view.findViewById(R.id.staffNew_login_pass_confirm);
            holder.staffNew_name = (EditText) view.findViewById(R.id.staffNew_name);
            holder.staffNew_post = (EditText) view.findViewById(R.id.staffNew_post);
            holder.staffNew_post_right = (TextView)view.findViewById(R.id.staffNew_post_right);
            holder.staffNew_sex = (EditText) view.findViewById(R.id.staffNew_sex);
            holder.relativelayout_shop = (RelativeLayout) view.findViewById(R.id.relativelayout_shop);   //行布局
            // The caret is hidden because sex is changed by tapping, not by typing.
            holder.staffNew_sex.setCursorVisible(false);
        }
        // 设置单击事件
        holder.setSelectSexClickListener();
        holder.setSelectPostClickListener();
        holder.setSelectShopClickListener();
        
        // Stored before setShop and initEnable so the store check in hasInputComplete sees the
        // value passed to the constructor.
        this.storeId = storeId;
        setShop(storeName);
        // 禁用状态设置
        initEnable();
    }

    // 输入集合设置不可输入
    private void initEnable() {
        // 所属店铺
        holder.setShopEnable(false);
        // 根据编辑还是添加设置是否启用
        if(currentClassName.equals("StaffNew1")) {
            // In add mode the account field takes focus and uses the rounded input background.
            holder.staffNew_login_name.setFocusable(true);
            holder.staffNew_login_name.setBackgroundResource(R.drawable.input_bg_corner);
            holder.staffNew_login_name.setPadding(10, 0, 20, 0);
        } else if(currentClassName.equals("StaffEdit1")) {
            // In edit mode the account field cannot take focus, so the existing account cannot be
            // retyped.
            holder.staffNew_login_name.setFocusable(false);
            holder.staffNew_login_name.setPadding(10, 0, 20, 0);
            holder.staffNew_login_name.setBackgroundResource(R.drawable.input_bg);
            // Padding is set again after the background because replacing a background can replace
            // padding with the drawable's own.
            holder.staffNew_login_name.setPadding(10, 0, 20, 0);
        }
    }

    /**
     * 获取列表头view
     */
    public static StaffNewHeadView getStaffNewHeadView(int layoutID, ViewGroup parentView, String className, String storeName, int storeId, BasicFragment fragment) {
        // Returns the cached static instance when present; otherwise every argument is used to
        // build a new header.
        return staffNewHeadView == null ? new StaffNewHeadView(layoutID, parentView, className, storeName, storeId, fragment) : staffNewHeadView;
    }

    public View getView() {
        return view;
    }

    /**
     * 设置职位
     */
    public void setPost(String post) {
        holder.setStaffNew_post(post);
    }

    /**
     * 设置职位ID
     */
    public void setPostId(int post) {
        // The role id is kept in the post field's tag and read back by getStaffNew_postId.
        holder.setStaffNew_postId(post);
    }

    /**
     * 设置选择门店
     */
    public void setShop(String shop) {
        holder.setStaffNew_inshop(shop);
    }

    /**
     * 获取编辑员工信息
     */
    public ContentValues getEditInfo() {
        return mEditInfo;
    }

    /**
     * 操作UI线程
     * @param which 操作标识
     */
    private void runOnUIThread(final int which, final String msg, final Bundle bundle) {
        // Posting to the UI thread lets this be called from any thread, as the click listeners do.
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (which) {
                case UI_THREAD_CLOSE_INPUT:         //隐藏输入法
                    InputMethodManager inputMethodManager =(InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // instanceof is false for null, so the keyboard is hidden only when some view
                    // has focus and can supply a window token.
                    if (fragment.getActivity().getCurrentFocus() instanceof View) {
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.hideSoftInputFromWindow(fragment.getActivity().getCurrentFocus()
                                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                    break;
                }

            }
        });
    }
    
    /**
     * 员工信息是否输入完整
     */
    public boolean hasInputComplete(){
        // Checks run in a fixed order and only the first failure is shown, through prompt; true is
        // returned only when every check passes. Example: in edit mode with both password fields
        // empty, the password checks are skipped because the length is 0, so saving without a new
        // password passes; in add mode it stops at "请输入登录密码", and "12345" stops at the
        // six-character rule.
        boolean inputComplete = false;
        // Edit mode skips the store check, as the staff member's store is already set.
        if(!"StaffEdit1".equals(currentClassName) && storeId <= 0 ) {
            prompt("请选择所属店铺");
        }else if(holder.getStaffNew_login_name().length() == 0){
            prompt("请输入登录账号");
        }else if(!ValidData.validMobile(holder.getStaffNew_login_name())) {
            prompt("请输入正确的手机号码");
        }else if(!"StaffEdit1".equals(currentClassName) && holder.getStaffNew_login_pass().length() == 0) {
            prompt("请输入登录密码");
        }else if(holder.getStaffNew_login_pass().length() !=0 && holder.getStaffNew_login_pass().length() < 6){
            prompt("密码不能少于6位数");
        }else if(holder.getStaffNew_login_pass().length() != 0 && holder.getStaffNew_login_pass_confirm().length() == 0){
            prompt("请输入确认密码");
        }else if(holder.getStaffNew_login_pass().length() != 0 && !holder.getStaffNew_login_pass().equals(holder.getStaffNew_login_pass_confirm())){
            prompt("确认密码不正确");
        }else if(holder.getStaffNew_name().length() == 0) {
            prompt("请输入员工姓名");
        }else if(!ValidData.validCodeIndectChar(holder.getStaffNew_name())){
            prompt("员工姓名不能输入特殊字符");
        }else if(holder.getStaffNew_post().length() == 0) {
            prompt("请选择员工职位");
        }else if(!StaffNew1.hasStore && holder.getStaffNew_inshop().length() ==0){
            prompt("请选择店铺");
        }else {
            inputComplete = true;
        }
        return inputComplete;
    }

    private Prompt pro;
    /**
     * 弹出提示层
     * @param mesg 提示消息
     */
    private void prompt(final String mesg) {
        // The Prompt is built on the UI thread and kept in pro so the confirm button can dismiss
        // it; each call replaces pro with the newest dialog.
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pro = new Prompt(fragment.getActivity(), holder.staffNew_login_name)
                                .setSureButton(fragment.getResources().getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        pro.dismiss();
                                    }
                                }).setText(mesg);
                pro.show();
            }
        });
    }

    public void getStaffJSONObject(JSONObject obj) {
        holder.getStaffJSONObject(obj);
    }

    /**
     * 填充门店信息
     */
    public void setStoreIdAndStoreName(int storeId, String storeName){
        // A storeId of 0 or a null name leaves the current value, so either part can be updated
        // alone.
        if(storeId != 0) {
            this.storeId = storeId;
        }
        if(storeName != null) {
            setShop(storeName);
        }
    }

    /**
     * 获取已经设置好的 map
     */
    public HashMap<String, Object> getMapSuccess() {
        // The map is refreshed from the current fields before it is returned, so it reflects the
        // latest input; it is created if none was set.
        holder.setMapSuccessData();
        return mapSuccess;
    }

    /**
     * 获取holder
     */
    public ViewHolder getHolder() {
        // The constructor always sets holder through initView; this fallback makes one with a null
        // store name and no bound views.
        if(holder == null) {
            holder = new ViewHolder(null);
        }
        return holder;
    }

    /**
     * 头部ViewHolder 内部类
     */
    public class ViewHolder {
        String storeName = "";
        EditText staffNew_inshop;       // 所属门店
        EditText staffNew_login_name;   // 登录帐号
        EditText staffNew_login_pass;   // 登录密码
        EditText staffNew_login_pass_confirm;   // 确认密码
        EditText staffNew_name;         // 员工姓名
        EditText staffNew_post;         // 员工职位
        EditText staffNew_sex;          // 员工性别
        TextView staffNew_right;
        TextView staffNew_post_right;
        RelativeLayout relativelayout_shop;     // 所属门店行布局

        public ViewHolder(String storeName) {
            this.storeName = storeName;
        }

        /**
         * 设置映射map数据
         */
        public void setMapSuccessData() {
            if(mapSuccess == null) {
                mapSuccess = new HashMap<String, Object>();
            }
            mapSuccess.put("mu_user", getStaffNew_login_name());  // 帐号
            mapSuccess.put("mu_contact", getStaffNew_name());      // 姓名
            mapSuccess.put("mu_post", getStaffNew_post());        // 职位
            mapSuccess.put("mu_storename", getStaffNew_inshop()); // 所属门店
            // The office date is recorded only when adding, from Function.getDateTime(1, null).
            if(currentClassName.equals("StaffNew1")) {
                mapSuccess.put("mu_officedate", Function.getDateTime(1, null));   // 入职日期
            }
        }
        public void setAllData(String loginAccount, String pwd, String pwdConfrm, String name, String post, String shop, int sex) {
            staffNew_login_name.setText(loginAccount);
            staffNew_login_pass.setText(pwd);
            staffNew_login_pass_confirm.setText(pwdConfrm);
            staffNew_name.setText(name);
            staffNew_post.setText(post);
            staffNew_inshop.setText(shop);
            // 0 shows 男 and 1 shows 女; any other value leaves the sex field as it was.
            if(sex == 0) {
                staffNew_sex.setText("男");
            } else if(1 == sex) {
                staffNew_sex.setText("女");
            }
        }
        /************************ 登录帐号 **************************/
        public void setStaffNew_login_name(String loginName) {
            staffNew_login_name.setText(loginName);
        }
        public String getStaffNew_login_name() {
            // Every getter trims, so input made only of spaces counts as empty in
            // hasInputComplete.
            return staffNew_login_name.getText().toString().trim();
        }
        
        /************************ 登录密码 **************************/
        public void setStaffNew_login_pass(String pwd) {
            staffNew_login_pass.setText(pwd);
        }
        public String getStaffNew_login_pass() {
            return staffNew_login_pass.getText().toString().trim();
        }
        
        /************************ 确认密码 **************************/
        public void setStaffNew_login_pass_confirm(String comfirmPwd) {
            staffNew_login_pass_confirm.setText(comfirmPwd);
        }
        public String getStaffNew_login_pass_confirm() {
            return staffNew_login_pass_confirm.getText().toString().trim();
        }
        
        /************************ 员工姓名 **************************/
        public void setStaffNew_name(String name) {
            staffNew_name.setText(name);
        }
        public String getStaffNew_name() {
            return staffNew_name.getText().toString().trim();
        }
        
        /************************ 员工职位 **************************/
        public String getStaffNew_post() {
            return staffNew_post.getText().toString().trim();
        }
        public void setStaffNew_post(String post) {
            staffNew_post.setText(post);
        }
        /** 职位ID **/
        public int getStaffNew_postId() {
            // Reads the boxed Integer stored by setStaffNew_postId; 0 when no post has been
            // chosen.
            return staffNew_post.getTag() != null ? (Integer) staffNew_post.getTag() : 0;
        }
        public void setStaffNew_postId(int post) {
            staffNew_post.setTag(post);
        }
        
        /************************ 所属门店 **************************/
        public String getStaffNew_inshop() {
            return staffNew_inshop.getText().toString().trim();
        }
        public void setStaffNew_inshop(String shop) {
            staffNew_inshop.setText(shop);
        }
        
        /************************ 员工性别 **************************/
        public void setStaffNew_sex(int sexInt) {
            // Any value other than 0 maps to 女.
            String sexText = sexInt == 0 ? "男" : "女";
            staffNew_sex.setText(sexText);
        }
        public int getStaffNew_sex() {
            // Only the exact text 男 gives 0; empty or any other text gives 1.
            return "男".equals(staffNew_sex.getText().toString().trim()) ? 0 : 1;
        }

        /**
         * 设置提示密码信息
         */
        public void setStaffPassHint(String hint) {
            staffNew_login_pass.setHint(hint);
        }

        /**
         * 获取提交数据
         */
        public void getStaffJSONObject(JSONObject obj) {
            // In add mode the fields go into the static StaffNew1.values shared with that page; in
            // edit mode they go into mEditInfo. Both modes then fill obj with the same fields. If
            // a put throws JSONException, it is printed and obj may be left partly filled.
            try {
                obj.put("storeid", storeId);
                if(!currentClassName.equals("StaffEdit1")) {
                    StaffNew1.values.put("mu_storeid", storeId);
                    StaffNew1.values.put("mu_contact", getStaffNew_name());
                    StaffNew1.values.put("mu_post", getStaffNew_post());
                    StaffNew1.values.put("mu_roleid", getStaffNew_postId());
                    StaffNew1.values.put("mu_sex", getStaffNew_sex());
                    StaffNew1.values.put("mu_mobile", getStaffNew_login_name());
                    StaffNew1.values.put("mu_valid", 1);
                    StaffNew1.values.put("mu_user", getStaffNew_login_name());
                    // The stored password is left empty here; only obj gets the hash.
                    StaffNew1.values.put("mu_password", "");
                } else {
                    if(mEditInfo == null) {
                        mEditInfo = new ContentValues();
                    }
                    mEditInfo.put("mu_contact", getStaffNew_name());
                    mEditInfo.put("mu_post", getStaffNew_post());
                    mEditInfo.put("mu_roleid", getStaffNew_postId());
                    mEditInfo.put("mu_sex", getStaffNew_sex());
                    mEditInfo.put("mu_mobile", getStaffNew_login_name());
                    mEditInfo.put("mu_user", getStaffNew_login_name());
                }
                // Keys that this form does not collect are sent as empty strings, or 0 for idtype.
                obj.put("mu_valid", 1);
                obj.put("user", getStaffNew_login_name());
                obj.put("purview", "");
                obj.put("contact", getStaffNew_name());
                obj.put("sex", getStaffNew_sex());
                obj.put("post", getStaffNew_post());
                obj.put("mobile", getStaffNew_login_name());
                obj.put("phone", "");
                obj.put("email", "");
                obj.put("qq", "");
                obj.put("zipcode", "");
                obj.put("address", "");
                obj.put("idtype", 0);
                obj.put("idno", "");
                obj.put("officedate", "");
                obj.put("goofdate", "");
                obj.put("isoffice", "");
                // The MD5 of the trimmed password is added only when one was typed, so the key is
                // absent when the field is left blank.
                if(getStaffNew_login_pass().length() > 0) {
                    obj.put("password", MD5.md5(getStaffNew_login_pass()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 设置选择门店
         */
        public void setShopEnable(boolean bool) {
            // Only the enabled state follows the argument; the background is cleared and the arrow
            // hidden for any value.
            staffNew_inshop.setEnabled(bool);
            staffNew_inshop.setBackground(null);
            staffNew_right.setVisibility(View.GONE);
        }

        /**
         * 设置选择职位
         */
        public void setPostEnable(boolean bool) {
            staffNew_post.setEnabled(bool);
            staffNew_post_right.setVisibility(View.GONE);
        }

        /**
         * 设置单击职位事件
         */
        private void setSelectPostClickListener() {
            // Only login infos whose usertype is 1 get the post picker; for all others the post
            // field is disabled and its arrow hidden.
            if(UserAuth.getLoginInfo().getInt("usertype") == 1) {
                staffNew_post.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden before another fragment is shown.
                        runOnUIThread(UI_THREAD_CLOSE_INPUT, null, null);
                        Bundle bundle = new Bundle();
                        bundle.putInt("com.solritro.food.pages.SelectPosts.STORE_ID", storeId);
                        // 如果选择过，就打开Fragment时需要定位被选择的
                        String tempPost = getStaffNew_post();
                        if(tempPost.length() == 0) {
                            tempPost = "";
                        }
                        Fragment mFragment = null;
                        // An existing SelectPosts fragment is reused and pointed at the current
                        // post. A new one gets the store id, the current post as selectedPost, and
                        // the replace key.
                        if(((WindowActivity)fragment.getActivity()).hasFragment("SelectPosts")) {
                            mFragment = ((WindowActivity)fragment.getActivity()).getFragment("SelectPosts");
                            ((SelectPosts)mFragment).initSelectPosition(tempPost);
                        } else {
                            bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", currentClassName); // 添加跳转标识
                            bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectPosts");
                            bundle.putString("selectedPost", tempPost);
                            mFragment = new SelectPosts();
                            mFragment.setArguments(bundle);
                        }
                        ((WindowActivity)fragment.getActivity()).showFragment(mFragment, false);
                    }
                });
            }else{
                setPostEnable(false);
            }
        }
        
        /**
         * 设置点击性别事件
         */
        private void setSelectSexClickListener(){
            // Each tap flips the text: 女 becomes 男, and anything else, including empty text,
            // becomes 女.
            staffNew_sex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnUIThread(UI_THREAD_CLOSE_INPUT, null, null);
                    if("女".equals(staffNew_sex.getText().toString().trim())) {
                        staffNew_sex.setText("男");
                    } else{
                        staffNew_sex.setText("女");
                    }
                }
            });
        }

        /**
         * 设置点击所属门店事件
         */
        private void setSelectShopClickListener() {
            staffNew_inshop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnUIThread(UI_THREAD_CLOSE_INPUT, null, null);
                    Bundle bundle = new Bundle();
                    Fragment mFragment = null;
                    // An existing SelectShops fragment is reused, and the current shop is
                    // preselected only when its name is not empty.
                    if(((WindowActivity)fragment.getActivity()).hasFragment("SelectShops")){
                        mFragment = ((WindowActivity)fragment.getActivity()).getFragment("SelectShops");
                        if(getStaffNew_inshop().length() > 0) {
                            ((SelectShops)mFragment).setListItemSeleted(getStaffNew_inshop());
                        }
                    } else {
                        // A new shop picker carries the caller's class name and the replace key
                        // but no store id.
                        bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", currentClassName); // 添加跳转标识
                        bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectShops");
                        mFragment = new SelectShops();
                        mFragment.setArguments(bundle);
                    }
                    ((WindowActivity)fragment.getActivity()).showFragment(mFragment, false);
                }
            });
        }
    }
}
