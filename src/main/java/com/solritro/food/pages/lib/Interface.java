/*
 * Callback interfaces that fragments and activities implement to talk to each other: adding
 * fragments and navigating back between them, passing back results, signalling new intents and
 * product loading, and handling fragment-destroy triggers that carry a menu listener and old and
 * new IDs.
 */
package com.solritro.food.pages.lib;

import android.app.Fragment;
import android.os.Bundle;

public interface Interface {
	public interface OnNewFragmentLoadListener {
		public Boolean onNewFragmentAdd(int fragmen_position, Fragment fg);

		public void onBackToFragment(int fragmentIndex, int frg);

		public void onResultToFragment(Bundle bundle, int requestCode, int resultCode);
	}

	public interface OnNewIntentListener {
		public void onNewIntentSet();
	}

	public interface OnStartFragmentForResultListener {
		public void OnFragmentSetResult(Bundle bundle);
	}

	public interface OnLoadProductsListener {
		public void OnLoadProducts();

		public void OnLoadFinish();
	}

	public interface OnFrgmentDestroyTrigger {
		public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface menuListener, int oldId, int newId);

		public void destroyTrigger();

		public Boolean isFrgmentDestroy();
	}
}
