/*
 * Drives the shopping-cart panel of a sale screen: an ExpandableListView whose group rows are the
 * products in a SaleClass and whose child rows are the add-on materials stored for each product
 * under its pd_materialkey. Row buttons change quantities or remove entries directly on the
 * SaleClass, then report the change through SaleCenterShoppingCarListener. onAccountChange
 * refreshes the total text, redraws the list and enables or disables the cancel button. The
 * selected product index is kept as the list view's tag, with null for none, and both row builders
 * read it to pad the selected rows. setSaleClass must be called before any row can show data.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.SaleClass;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 我的订单购物车类（包括商品列表）
 */
public class SaleCenterShoppingCar
{
	/**
	 * Source of every view lookup; it stays null when the constructor returns early, and most
	 * handlers check it and then do nothing.
	 */
	private Activity mActivity; // 主界面Activity
	/**
	 * Read by logE; while true, every logE call writes at error level.
	 */
	private final Boolean isLog = true; // 是否显示日志
	private final String TAG = "SaleCenterActionBar"; // 类tag名称

	/**
	 * Cart model shared with the adapter: its shopping list gives the group rows and its material
	 * data, keyed by each product's pd_materialkey, gives the child rows. While null the list
	 * shows no rows.
	 */
	private SaleClass mSaleClass;
	private SaleCenterShoppingCarListener mSaleCenterShoppingCarListener;

	private ExpandableListView vProductList;
	private Button vCancelBtn;
	private TextView vAccount;

	private MyAdapter mMyAdapter;
	/**
	 * One-shot flag: when set, the next onAccountChange selects the last product row and then
	 * clears it.
	 */
	private Boolean isScrollToBottom = false;
	public static final int WHAT_REMOVE_PRODUCE = 1;
	public static final int WHAT_REMOVE_MATERIAL = 2;

	/**
	 * 构造函数，Activity:due 每个Activity应使用一个 SaleCenterShoppingCar 对象
	 * 
	 * @param activiy
	 *            due:不为空
	 */
	public SaleCenterShoppingCar(Activity activiy)
	{
		// Without a usable activity the constructor leaves every field unset, so no view is bound
		// and no adapter is created.
		if ((activiy == null) || (activiy.getApplicationContext() == null))
		{
			return;
		}
		this.mActivity = activiy;

		// initView must run first because initValues and the adapter setup use the views it looks
		// up.
		initView();
		initValues();
		// Passing null removes the built-in expand arrow; each row's own icon shows the expanded
		// state instead.
		vProductList.setGroupIndicator(null);
		mMyAdapter = new MyAdapter();
		vProductList.setAdapter(mMyAdapter);
	}

	/**
	 * 初始化View
	 */
	private void initView()
	{
		// All three views come from the activity's current layout, so the constructor has to run
		// after the layout holding these ids is set.
		vProductList = (ExpandableListView) mActivity.findViewById(R.id.saleCenter_shoppingCar_list);
		vCancelBtn = (Button) mActivity.findViewById(R.id.saleCenter_shoppingCar_cancel);
		vAccount = (TextView) mActivity.findViewById(R.id.saleCenter_shoppingCar_account);
		vCancelBtn.setOnClickListener(new Clicks());
		// The cancel button starts disabled until onAccountChange enables it.
		setOrangeBtnClickable(vCancelBtn, false);
	}

	/**
	 * 还原默认值
	 */
	private void initValues()
	{
		// Placeholder for no sale; onAccountChange shows it again when a sale is cancelled.
		vAccount.setText("¥ --");
	}

	/**
	 * 设置选择事件监听
	 * 
	 * @param listener
	 *            due:不为空
	 */
	public void setSaleCenterShoppingCarListener(SaleCenterShoppingCarListener listener)
	{
		this.mSaleCenterShoppingCarListener = listener;
	}

	/**
	 * Only stores the reference; new contents appear at the next notifyDataSetChanged, such as the
	 * one in onAccountChange.
	 */
	public void setSaleClass(SaleClass saleClass)
	{
		this.mSaleClass = saleClass;
	}

	/**
	 * 当购物车里的金额发生变化的时候调用本方法
	 * 
	 * @param acount
	 * @param isCancelSale
	 */
	public void onAccountChange(double acount, Boolean isCancelSale)
	{
		if ((mActivity == null) || (mActivity.getApplicationContext() == null))
		{
		}
		else
		{
			logE(TAG, "onAccountChange account = " + acount);
			// A cancelled sale shows the placeholder instead of a figure; otherwise the amount
			// gets two decimals, e.g. 7.5 becomes "¥ 7.50".
			if (isCancelSale)
			{
				vAccount.setText("¥ --");
			}
			else
			{
				vAccount.setText("¥ " + formatDouble(acount));
			}
			if (mMyAdapter != null)
			{
				// The adapter re-reads the SaleClass on each redraw, so this call is what makes
				// quantity and removal changes visible.
				mMyAdapter.notifyDataSetChanged();
				if (isScrollToBottom)
				{
					if (mSaleClass != null)
					{
						// Selecting the last index scrolls to the newest product; with 4 products
						// the index is 3.
						int index = mSaleClass.getShoppingCount() - 1;
						vProductList.setSelection(index);
					}
					// Cleared right after use so later total changes keep the current scroll
					// position.
					setScrollToBottom(false);
				}
			}
			// The button stays enabled unless the sale is cancelled and the amount is not
			// positive: (0, false) enables it, (0, true) disables it, (5, true) enables it.
			if ((acount > 0) || (!isCancelSale))
			{
				setOrangeBtnClickable(vCancelBtn, true);
			}
			else
			{
				setOrangeBtnClickable(vCancelBtn, false);
			}
		}
	}

	/**
	 * 当结账成功之后调用本方法
	 * 
	 * @param success
	 * @param result
	 */
	public void onAccountFinish(Boolean success, String result)
	{
		if ((mActivity == null) || (mActivity.getApplicationContext() == null))
		{
		}
		else
		{
			// A successful checkout empties the cart just as the cancel button does: selection
			// cleared, sale cancelled in the model, host told through onCancelSale. A failure
			// changes nothing.
			if (success)
			{
				vProductList.setTag(null);
				if (mSaleClass != null)
				{
					mSaleClass.cancelSale();
				}
				if (mSaleCenterShoppingCarListener != null)
				{
					mSaleCenterShoppingCarListener.onCancelSale();
				}
			}
			else
			{

			}
		}
	}

	/**
	 * 设置已选择的商品标签
	 * 
	 * @param index
	 */
	public void setSelectedTag(int index)
	{
		// The tag is the selection state read by getGroupView and getChildView; it takes effect at
		// the next redraw.
		vProductList.setTag(index);
	}

	/**
	 * Read and then reset by the next onAccountChange.
	 */
	public void setScrollToBottom(Boolean isScrollToBottom)
	{
		this.isScrollToBottom = isScrollToBottom;
	}

	/**
	 * 调用商品数量输入框
	 * 
	 * @param saleNumber
	 *            商品原来的数量
	 * @param productIndex
	 *            商品的索引，从0开始
	 */
	private void goInputNumber(double saleNumber, int productIndex)
	{
		if ((mActivity == null) || (mActivity.getApplicationContext() == null))
		{
		}
		else
		{
			Intent intent = new Intent(mActivity, InputNumber.class);
			intent.putExtra("com.solritro.food.pages.InputNumber.PARAMS_NUMBER", saleNumber);
			intent.putExtra("com.solritro.food.pages.InputNumber.PARAMS_INDEX", productIndex);
			// REORDER_TO_FRONT brings an InputNumber already in the task to the front instead of
			// stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// The request code must match the value the hosting Activity checks in onActivityResult
			// for the quantity result. The extras carry the old amount and the zero-based product
			// index.
			mActivity.startActivityForResult(intent, SaleClass._EDIT_PRODUCT_AMOUNT);
			// The incoming screen uses goin_right; 0 means no exit animation for this activity.
			mActivity.overridePendingTransition(R.anim.goin_right, 0);
		}
	}

	/**
	 * 设置界面上的按钮是否可点击，并且更改相应的显示样式
	 * 
	 * @param button
	 * @param valid
	 *            true为可点击
	 */
	protected void setOrangeBtnClickable(Button button, Boolean valid)
	{
		// The button's tag remembers the last state applied, so restyling happens only when no
		// state is stored yet or the requested state differs from it.
		if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (button.getTag() == null) || ((Boolean) button.getTag() != valid))
		{
			if (valid)
			{
				button.setTextColor(mActivity.getResources().getColor(R.color.text_theme_light));
				button.setBackgroundResource(R.drawable.button_orange_xml);
			}
			else
			{
				button.setTextColor(mActivity.getResources().getColor(R.color.col_btn_dark_text));
				button.setBackgroundResource(R.drawable.button_dark_background_xml);
			}
			// Storing the state in the tag is what lets a repeated call with the same value skip
			// the restyling.
			button.setTag(valid);
			// When false, taps no longer reach Clicks while the button shows the dark style.
			button.setClickable(valid);
		}
	}

	/**
	 * 商品列表
	 */
	private class MyAdapter extends BaseExpandableListAdapter
	{

		/**
		 * One group per entry in the shopping list; zero when the model or its list is missing.
		 */
		@Override
		public int getGroupCount()
		{
			return (mSaleClass == null) || (mSaleClass.getShopping() == null) ? 0 : mSaleClass.getShopping().size();
		}

		/**
		 * Counts the materials stored under the product's pd_materialkey, so a product whose key
		 * maps to two materials has 2 children. Returns 0 when the index is past the list end, the
		 * row is empty, the material data is empty or the key has no entry.
		 */
		@Override
		public int getChildrenCount(int groupPosition)
		{
			int result = 0;
			if ((mSaleClass == null) || (mSaleClass.getShopping() == null))
			{}
			else
			{
				ContentValues cv = null;
				if (mSaleClass.getShopping().size() <= groupPosition)
				{

				}
				else
				{
					cv = mSaleClass.getShopping().get(groupPosition);
				}
				if ((cv == null) || (cv.size() == 0))
				{
				}
				else
				{
					int materialKey = cv.getAsInteger("pd_materialkey");
					if ((mSaleClass == null) || (mSaleClass.getMaterialData() == null) || (mSaleClass.getMaterialData().size() == 0))
					{}
					else
					{
						if (mSaleClass.getMaterialData().indexOfKey(materialKey) < 0)
						{
							result = 0;
						}
						else
						{
							if (mSaleClass.getMaterialData().get(materialKey) == null)
							{
								result = 0;
							}
							else
							{
								LinkedHashMap<String, ContentValues> materials = mSaleClass.getMaterialData().get(materialKey);
								result = materials.size();
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return (mSaleClass == null) || (mSaleClass.getShopping() == null) || (mSaleClass.getShopping().size() <= groupPosition) ? null : mSaleClass.getShopping().get(groupPosition);
		}

		/**
		 * Returns the group index, not material data; getChildView looks the material up itself.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return groupPosition;
		}

		/**
		 * IDs are plain positions and hasStableIds is false, so after a removal rows are rebound
		 * by position.
		 */
		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return groupPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/**
		 * Caches the views of one product row so a recycled row skips findViewById.
		 */
		final class GroupViewHolder
		{
			TextView vName;
			TextView vAmount;
			TextView vPrice;
			Button vRemove;
			Button vSub;
			Button vAdd;
			ImageView vSzImage;
			Button vSz;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// A recycled row reuses the holder kept in its tag; a new row is inflated only when
			// convertView is null.
			GroupViewHolder holder;
			if (convertView == null)
			{
				holder = new GroupViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.sale_center_shopping_car_item, null);
				holder.vName = (TextView) convertView.findViewById(R.id.saleCenter_shoppingCar_item_name);
				holder.vAmount = (TextView) convertView.findViewById(R.id.saleCenter_shoppingCar_item_amount);
				holder.vPrice = (TextView) convertView.findViewById(R.id.saleCenter_shoppingCar_item_price);
				holder.vRemove = (Button) convertView.findViewById(R.id.saleCenter_shoppingCar_item_close);
				holder.vSub = (Button) convertView.findViewById(R.id.saleCenter_shoppingCar_item_sub);
				holder.vAdd = (Button) convertView.findViewById(R.id.saleCenter_shoppingCar_item_add);
				holder.vSzImage = (ImageView) convertView.findViewById(R.id.saleCenter_shoppingCar_item_sz_icon);
				holder.vSz = (Button) convertView.findViewById(R.id.saleCenter_shoppingCar_item_sz);

				convertView.setTag(holder);
			}
			else
			{
				holder = (GroupViewHolder) convertView.getTag();
			}
			if ((mSaleClass == null) || (mSaleClass.getShopping() == null))
			{}
			else
			{
				ContentValues cv = null;
				if (mSaleClass.getShopping().size() <= groupPosition)
				{

				}
				else
				{
					cv = mSaleClass.getShopping().get(groupPosition);
				}
				if ((cv == null) || (cv.size() == 0))
				{}
				else
				{
					// Copied into finals so the click handlers created below can use them; the
					// handlers are replaced each time the row is bound.
					final int materialKey = cv.getAsInteger("pd_materialkey");
					// Holds pd_prodname, and this value is what the listener receives as the
					// product code.
					final String prodcode = cv.getAsString("pd_prodname");
					final String prodsn = cv.getAsString("pd_prodsn");

					holder.vName.setText(cv.getAsString("pd_prodname"));
					double sellPrice = cv.getAsDouble("pd_sellprice");
					double discount = cv.getAsDouble("pd_discount");
					final double amount = cv.getAsDouble("pd_amount");
					// The unit price starts as sell price times discount, computed with
					// DoubleMethod rather than plain operators.
					double price = DoubleMethod.mul(sellPrice, discount);

					holder.vAmount.setText(Function.getFormatAmount(amount));
					// 单价加上所有配料的费用
					if ((mSaleClass == null) || (mSaleClass.getMaterialData() == null) || (mSaleClass.getMaterialData().indexOfKey(materialKey) < 0))
					{}
					else
					{
						LinkedHashMap<String, ContentValues> materials = mSaleClass.getMaterialData().get(materialKey);
						if ((materials == null) || (materials.size() <= 0))
						{}
						else
						{
							Set<String> keys = materials.keySet();
							Object[] materialKeysObject = null;
							if (keys != null)
							{
								materialKeysObject = keys.toArray();
							}
							else
							{

							}
							if ((materialKeysObject == null) || (materialKeysObject.length <= 0))
							{}
							else
							{
								// Each material adds price × discount × its own amount to the unit
								// price; empty material rows are skipped.
								for (int m = 0; m < materialKeysObject.length; m++)
								{
									ContentValues materialCv = materials.get(materialKeysObject[m]);
									if ((materialCv == null) || (materialCv.size() <= 0))
									{
										continue;
									}
									double materialPrice = materialCv.getAsDouble("md_sellprice");
									double materialdiscount = materialCv.getAsDouble("md_discount");
									double materialAmount = materialCv.getAsDouble("md_amount");
									double materialFee = DoubleMethod.mul(DoubleMethod.mul(materialPrice, materialdiscount), materialAmount);
									price = DoubleMethod.add(price, materialFee);
								}
							}
						}
					}
					// Line total is the unit price with materials times the product amount,
					// rounded to two places. Example: sell 10 × discount 0.8 = 8, one material 2 ×
					// 1 × 2 = 4, unit 12; amount 3 gives 36, shown as "¥36.00".
					double fee = DoubleMethod.mul(price, amount);
					holder.vPrice.setText("¥" + formatDouble(DoubleMethod.round(fee, 2)));

					// Tapping the amount opens the number input with the current amount and this
					// row's index.
					holder.vAmount.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getShopping() == null))
							{}
							else
							{
								goInputNumber(amount, groupPosition);
							}
						}
					});
					holder.vRemove.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getShopping() == null))
							{}
							else
							{
								// The product's materials are dropped under its key together with
								// the product row; the selection tag is cleared only when a
								// listener is set.
								mSaleClass.removeMaterialItem(materialKey);
								mSaleClass.removeSoppingCarItem(groupPosition);
								if (mSaleCenterShoppingCarListener != null)
								{
									vProductList.setTag(null);
									mSaleCenterShoppingCarListener.onRemoveProduct(prodcode, prodsn);
								}
								else
								{

								}
							}
						}
					});
					holder.vSub.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getShopping() == null))
							{}
							else
							{
								// The step is always one unit; an amount of 1 or less, e.g. 0.5,
								// removes the product and its materials instead of subtracting.
								double subAmount = 1;
								if (amount <= subAmount)
								{
									mSaleClass.removeMaterialItem(materialKey);
									mSaleClass.removeSoppingCarItem(groupPosition);
									if (mSaleCenterShoppingCarListener != null)
									{
										vProductList.setTag(null);
										mSaleCenterShoppingCarListener.onRemoveProduct(prodcode, prodsn);
									}
									else
									{

									}
								}
								else
								{
									mSaleClass.subSoppingCarItemAmount(groupPosition, subAmount);
									if (mSaleCenterShoppingCarListener != null)
									{
										vProductList.setTag(null);
										mSaleCenterShoppingCarListener.onSubProductAmount(prodcode, prodsn, subAmount);
									}
									else
									{

									}
								}
							}
						}
					});
					holder.vAdd.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getShopping() == null))
							{}
							else
							{
								double addAmount = 1;
								// Adds one unit in the model before the listener is told.
								mSaleClass.addSoppingCarItemAmount(groupPosition, addAmount);
								if (mSaleCenterShoppingCarListener != null)
								{
									vProductList.setTag(null);
									mSaleCenterShoppingCarListener.onAddProductAmount(prodcode, prodsn, addAmount);
								}
								else
								{

								}
							}
						}
					});
					holder.vName.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getShopping() == null))
							{}
							else
							{
								// Toggles selection: with none, this row is picked; tapping the
								// selected row clears it and reports -1; tapping another row moves
								// the selection without calling the listener here.
								if (vProductList.getTag() == null)
								{
									vProductList.setTag(groupPosition);
									if (mSaleCenterShoppingCarListener != null)
									{
										mSaleCenterShoppingCarListener.onSelectedItemChange(groupPosition);
									}
									else
									{

									}
								}
								else if (Integer.valueOf("" + vProductList.getTag()) == groupPosition)
								{
									vProductList.setTag(null);
									if (mSaleCenterShoppingCarListener != null)
									{
										mSaleCenterShoppingCarListener.onSelectedItemChange(-1);
									}
									else
									{

									}
								}
								else
								{
									vProductList.setTag(groupPosition);
								}

								// The redraw updates the padding of the old and new selected rows,
								// and getGroupView then reports the index to the listener.
								notifyDataSetChanged();
							}
						}
					});

					final ImageView imageSz = holder.vSzImage;
					holder.vSz.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The toggle only reacts for products that have materials.
							if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getShopping() == null)
									|| (mSaleClass.getMaterialData() == null) || (getChildrenCount(groupPosition) <= 0))
							{}
							else
							{
								if (vProductList.isGroupExpanded(groupPosition))
								{
									// Collapsing shows the expansion icon and gives the button's
									// grandparent layout padding 2 on all sides; expanding sets
									// its bottom to 0, matching child rows, which have no top
									// padding.
									imageSz.setImageResource(R.drawable.expansion_icon);
									vProductList.collapseGroup(groupPosition);
									((LinearLayout) v.getParent().getParent()).setPadding(2, 2, 2, 2);
								}
								else
								{
									imageSz.setImageResource(R.drawable.collapse_icon);
									vProductList.expandGroup(groupPosition);
									((LinearLayout) v.getParent().getParent()).setPadding(2, 2, 2, 0);
								}
							}
						}
					});

					// A product with no materials hides the toggle icon and is forced collapsed,
					// e.g. after its last material is removed.
					if (getChildrenCount(groupPosition) <= 0)
					{
						imageSz.setVisibility(View.INVISIBLE);
						vProductList.collapseGroup(groupPosition);
					}
					else
					{
						imageSz.setVisibility(View.VISIBLE);
					}
					// The tag is turned into text and parsed back to an int; null means no
					// selection and becomes -1.
					int index = vProductList.getTag() == null ? -1 : Integer.valueOf("" + vProductList.getTag());
					// Only the selected row gets padding 2, with bottom 0 while expanded so it
					// meets its child rows; other rows get none.
					if (groupPosition == index)
					{
						if (vProductList.isGroupExpanded(groupPosition))
						{
							((LinearLayout) convertView).setPadding(2, 2, 2, 0);
						}
						else
						{
							((LinearLayout) convertView).setPadding(2, 2, 2, 2);
						}
					}
					else
					{
						((LinearLayout) convertView).setPadding(0, 0, 0, 0);
					}

					// Called on every bind of a product row, so the listener hears the current
					// selection, -1 when none, repeatedly and not only on changes.
					if (mSaleCenterShoppingCarListener != null)
					{
						mSaleCenterShoppingCarListener.onSelectedItemChange(index);
					}
					else
					{

					}
				}
			}
			return convertView;
		}

		/**
		 * Caches the views of one material row for recycling.
		 */
		final class ChildViewHolder
		{
			TextView vName;
			TextView vAmount;
			Button vRemove;
			Button vSub;
			Button vAdd;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			ChildViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.sale_center_shopping_car_item_child, null);
				holder = new ChildViewHolder();
				holder.vName = (TextView) convertView.findViewById(R.id.saleCenter_shoppingCar_item_child_name);
				holder.vAmount = (TextView) convertView.findViewById(R.id.saleCenter_shoppingCar_item_child_amount);
				holder.vRemove = (Button) convertView.findViewById(R.id.saleCenter_shoppingCar_item_child_close);
				holder.vSub = (Button) convertView.findViewById(R.id.saleCenter_shoppingCar_item_child_sub);
				holder.vAdd = (Button) convertView.findViewById(R.id.saleCenter_shoppingCar_item_child_add);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ChildViewHolder) convertView.getTag();
			}

			if ((mSaleClass == null) || (mSaleClass.getShopping() == null))
			{}
			else
			{
				ContentValues cv = null;
				if (mSaleClass.getShopping().size() <= groupPosition)
				{

				}
				else
				{
					cv = mSaleClass.getShopping().get(groupPosition);
				}
				if ((cv == null) || (cv.size() == 0))
				{}
				else
				{
					final int materialKey = cv.getAsInteger("pd_materialkey");
					if ((mSaleClass == null) || (mSaleClass.getMaterialData() == null) || (mSaleClass.getMaterialData().indexOfKey(materialKey) < 0))
					{}
					else
					{
						// The product's material map is dropped when it has no entry at
						// childPosition.
						LinkedHashMap<String, ContentValues> materials = (mSaleClass.getMaterialData().get(materialKey)).size() <= childPosition ? null : mSaleClass.getMaterialData().get(materialKey);
						if ((materials == null) || (materials.size() <= childPosition))
						{}
						else
						{
							// Children are addressed by position in the map's insertion order,
							// which LinkedHashMap keeps: childPosition 1 is the second material
							// added.
							Set<String> keys = materials.keySet();
							Object[] materialKeysObject = null;
							if (keys != null)
							{
								materialKeysObject = keys.toArray();
							}
							else
							{

							}
							if ((materialKeysObject == null) || (materialKeysObject.length <= childPosition))
							{}
							else
							{
								ContentValues materialCv = materials.get("" + materialKeysObject[childPosition]);
								logE(TAG, "getChildView materialCv = " + materialCv);
								// Empty material rows get "" as code; the same value is passed as
								// both code and sn to the model and the listener.
								String materialCode = (materialCv == null) || (materialCv.size() <= 0) ? "" : materialCv.getAsString("md_materialcode");
								final String materialSn = materialCode;
								if ((materialCv == null) || (materialCv.size() <= 0))
								{
									holder.vName.setText("");
								}
								else
								{
									holder.vName.setText(materialCv.getAsString("md_materialname"));
								}
								// Empty material rows show amount 0.
								final double amount = (materialCv == null) || (materialCv.size() <= 0) ? 0 : materialCv.getAsDouble("md_amount");
								holder.vAmount.setText(Function.getFormatAmount(amount));
								final String s = materialCode;
								holder.vRemove.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getMaterialData() == null))
										{}
										else
										{
											// Removes only this material from the product's map,
											// then tells the listener with the group index and
											// key.
											mSaleClass.removeMaterialItem(s, materialSn, materialKey);
											if (mSaleCenterShoppingCarListener != null)
											{
												mSaleCenterShoppingCarListener.onRemoveMaterial(groupPosition, materialKey, s, materialSn);
											}
											else
											{

											}
										}
									}
								});
								holder.vSub.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getMaterialData() == null))
										{}
										else
										{
											double subAmount = 1;
											// As for products, an amount of 1 or less removes the
											// material instead of subtracting.
											if (amount <= subAmount)
											{
												mSaleClass.removeMaterialItem(s, materialSn, materialKey);
												if (mSaleCenterShoppingCarListener != null)
												{
													mSaleCenterShoppingCarListener.onRemoveMaterial(groupPosition, materialKey, s, materialSn);
												}
												else
												{

												}
											}
											else
											{
												mSaleClass.subMaterialItemAmount(s, materialSn, materialKey, subAmount);
												if (mSaleCenterShoppingCarListener != null)
												{
													mSaleCenterShoppingCarListener.onSubMaterialAmount(groupPosition, materialKey, s, materialSn, subAmount);
												}
												else
												{

												}
												if (vProductList.isGroupExpanded(groupPosition))
												{
													vProductList.expandGroup(groupPosition);
												}
											}
										}
									}
								});
								holder.vAdd.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										if ((mActivity == null) || (mActivity.getApplicationContext() == null) || (mSaleClass == null) || (mSaleClass.getMaterialData() == null))
										{}
										else
										{
											double addAmount = 1;
											// Adds one unit of this material in the model before
											// the listener is told.
											mSaleClass.addMaterialItemAmount(s, materialSn, materialKey, addAmount);
											if (mSaleCenterShoppingCarListener != null)
											{
												mSaleCenterShoppingCarListener.onAddMaterialAmount(groupPosition, materialKey, s, materialSn, addAmount);
											}
											else
											{

											}
											if (vProductList.isGroupExpanded(groupPosition))
											{
												vProductList.expandGroup(groupPosition);
											}
										}
									}
								});
								// Padding mirrors the selected product row: sides 2, and bottom 2
								// only on the last child; with 3 materials only childPosition 2
								// gets bottom padding.
								int index = vProductList.getTag() == null ? -1 : Integer.valueOf("" + vProductList.getTag());
								if ((groupPosition == index) && vProductList.isGroupExpanded(groupPosition))
								{
									if (childPosition + 1 == getChildrenCount(groupPosition))
									{
										((LinearLayout) convertView).setPadding(2, 0, 2, 2);
									}
									else
									{
										((LinearLayout) convertView).setPadding(2, 0, 2, 0);
									}
								}
								else
								{
									((LinearLayout) convertView).setPadding(0, 0, 0, 0);
								}

							}
						}
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Handles the cancel button; clicks from other ids fall through and do nothing.
	 */
	private class Clicks implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if ((mActivity == null) || (mActivity.getApplicationContext() == null))
			{
			}
			else
			{
				switch (v.getId())
				{
					case R.id.saleCenter_shoppingCar_cancel:
					{
						// Without a model the tap does nothing; otherwise it clears the selection,
						// cancels the sale and tells the host, as a successful checkout does.
						if (mSaleClass != null)
						{
							vProductList.setTag(null);
							if (mSaleClass != null)
							{
								mSaleClass.cancelSale();
							}
							if (mSaleCenterShoppingCarListener != null)
							{
								mSaleCenterShoppingCarListener.onCancelSale();
							}
						}
					}
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * 双精度，保留两位小数，去掉科学计数法
	 * 
	 * @param doubleItem
	 * @return
	 */
	public String formatDouble(double doubleItem)
	{
		try
		{
			// Rounded first, then formatted with "0.00", which always prints two decimals and no
			// exponent: 3.14159 gives "3.14", 1e7 gives "10000000.00".
			double value = DoubleMethod.round(doubleItem, 2);
			return new DecimalFormat("0.00").format(value);
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("formatDouble->IllegalArgumentException " + e.getMessage());
			// If formatting throws, callers show "--" in place of a figure.
			return "--";
		}

	}

	/**
	 * 通用输出日志 e:不为空
	 */
	public void logE(String tag, String e)
	{
		// Writes at error level only while isLog is true.
		if (isLog)
		{
			Log.e(tag, e);
		}
	}

	/**
	 * 购物车内商品选中等事件监听
	 * 
	 */
	public interface SaleCenterShoppingCarListener
	{
		/**
		 * 选择项改变监听：
		 * 
		 * 当用户选择某一个商品组的时候调用本方法。
		 * <p>
		 * 参数group是索引，从0开始
		 * 
		 * @param group
		 */
		void onSelectedItemChange(int group);

		/**
		 * Called after the model's cancelSale, both from the cancel button and after a successful
		 * checkout.
		 */
		void onCancelSale();

		/**
		 * Called with add = 1 after the model has added it; code carries pd_prodname and sn
		 * carries pd_prodsn.
		 */
		void onAddProductAmount(String code, String sn, double add);

		/**
		 * Called only when the amount was above 1; otherwise onRemoveProduct is called instead.
		 */
		void onSubProductAmount(String code, String sn, double subtract);

		/**
		 * Called after both the product and its materials are removed, from the remove button or a
		 * subtract at amount 1 or less.
		 */
		void onRemoveProduct(String code, String sn);

		/**
		 * Material callbacks get the group index, the product's pd_materialkey and the material
		 * code as both code and sn.
		 */
		void onAddMaterialAmount(int groupPosition, int materialKey, String code, String sn, double add);

		void onSubMaterialAmount(int groupPosition, int materialKey, String code, String sn, double subtract);

		void onRemoveMaterial(int groupPosition, int materialKey, String code, String sn);
	}
}
