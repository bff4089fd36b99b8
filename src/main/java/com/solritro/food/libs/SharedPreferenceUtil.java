package com.solritro.food.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class SharedPreferenceUtil {
	/**
	 * Each instance keeps the store and editor its constructor opened.
	 */
	private SharedPreferences sharedPreferences = null;
	private SharedPreferences.Editor editor = null;
	public static Context context = null;

	// default
	public SharedPreferenceUtil(Context ct) {
		context = ct;
		if (context != null) {
			try {
				sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// If the context is null the fields stay null.
				editor = sharedPreferences.edit();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	public SharedPreferenceUtil(Context ct, String table) {
		context = ct;
		if (context != null) {
			try {
				/**
				 * MODE_PRIVATE 只有本应用程序自己可以访问的模式 , 数值是&ldquo;0x0000&rdquo; MODE_APPEND
				 * 文件追加模式 , 不会删除已经存在的，会向存在的文件追加内容 , 重写writer也可以追加 , 数值是
				 * &ldquo;0x8000&rdquo;
				 * 自定义模式可以使用int类型的<strong>bitwise</strong>并集符号"|"同时设置两种模式
				 */
				sharedPreferences = context.getSharedPreferences(table,
						Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	public SharedPreferenceUtil(Context ct, String table, int mode) {
		context = ct;
		if (context != null) {
			try {
				sharedPreferences = context.getSharedPreferences(table,
						getMode(mode));
				editor = sharedPreferences.edit();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 表格模式
	 * 
	 * @param m
	 * @return
	 */
	private int getMode(int m) {
		// Any mode other than 1 or 2 selects both world-readable and world-writeable.
		int mode = Context.MODE_WORLD_WRITEABLE | Context.MODE_WORLD_READABLE;
		if (m == 1) {
			mode = Context.MODE_WORLD_READABLE;
		}
		if (m == 2) {
			mode = Context.MODE_WORLD_WRITEABLE;
		}
		return mode;
	}

	/**
	 * 插入数据 依次插入一行行的数据 map<key,value>
	 * 
	 * @param map
	 * @return
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public boolean insert(Map<String, ?> map) {
		Set set = map.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Values are staged without committing, and one commit at the end writes the whole
			// map.
			insert(key, map.get(key), true);
		}
		return commit();
	}

	/**
	 * 更新或者新建（不提交）
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @param isUpdate
	 *            不影响结果，总是写入
	 */
	private <T> void insert(String key, T value, boolean isUpdate) {
		if (isUpdate) {
			put(key, value);
		} else {
			put(key, value);
		}
	}

	/**
	 * 直接插入一个 值
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public <T> boolean insert(String key, T value) {
		put(key, value);
		return commit();
	}

	/**
	 * 检索全部数据
	 * 
	 * @return
	 */
	public Map<String, ?> read() {
		return (sharedPreferences == null) ? null : sharedPreferences.getAll();
	}

	/**
	 * 读取String类型数据
	 * 
	 * @param key
	 * @return
	 */
	public String read(String key, String defValue) {
		// Reads with an empty string as fallback, but the key is already known to exist at this
		// point.
		return hasKey(key) ? sharedPreferences.getString(key, "") : defValue;
	}

	/**
	 * 读取Long类型数据
	 * 
	 * @param key
	 * @param defValue
	 * @return
	 */
	public long read(String key, long defValue) {
		return hasKey(key) ? sharedPreferences.getLong(key, defValue)
				: defValue;
	}

	/**
	 * 读取int类型数据
	 * 
	 * @param key
	 * @return
	 */
	public int read(String key, int defValue) {
		return hasKey(key) ? sharedPreferences.getInt(key, defValue) : defValue;
	}

	/**
	 * 读取float类型数据
	 * 
	 * @param key
	 * @param defValue
	 * @return
	 */
	public float read(String key, float defValue) {
		return hasKey(key) ? sharedPreferences.getFloat(key, defValue)
				: defValue;
	}

	/**
	 * 读取boolean类型数据 boolean类型的默认值
	 * 
	 * @param key
	 * @return
	 */
	public boolean read(String key, boolean defValue) {
		return hasKey(key) ? sharedPreferences.getBoolean(key, defValue)
				: defValue;
	}

	/**
	 * 插入键值，自动判断类型 按照插入的数据类型，选择插入对应的类型
	 * 
	 * @param key
	 * @param value
	 */
	private <T> void put(String key, T value) {
		// Types other than String, Integer, Boolean, Float and Long are ignored, and so is null.
		if (editor != null) {
			if (value instanceof String) {
				editor.putString(key, (String) value);
			}
			if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			}
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			}
			if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			}
			if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			}
		}
	}

	/**
	 * 删除特定的数据
	 * 
	 * @param key
	 * @return
	 */
	public boolean remove(String key) {
		// Returns false without committing when the key is absent.
		return (editor == null || !hasKey(key)) ? false : (editor.remove(key))
				.commit();
	}

	/**
	 * 清空整个表格，清除之前数据
	 * 
	 * @return
	 */
	public boolean clear() {
		return (editor == null) ? false : (editor.clear()).commit();
	}

	/**
	 * 查看是否储存过数据
	 * 
	 * @param key
	 * @return
	 */
	public boolean hasKey(String key) {
		return (sharedPreferences == null) ? false : sharedPreferences
				.contains(key);
	}

	/**
	 * commit() writes synchronously and returns whether the write succeeded.
	 */
	private boolean commit() {
		return (editor == null) ? false : editor.commit();
	}
}
