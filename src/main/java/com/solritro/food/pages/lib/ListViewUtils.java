/*
 * Serves as an abstract fragment base that inflates the member_tools layout and fills its list
 * view with a RadioAdapter built from subclass data. Once the activity exists, it finds the
 * progress overlay and list view, shows the progress, then builds the adapter. Subclasses supply a
 * class name and data through the abstract methods. Only the name RestoreAdjustLocation builds an
 * adapter, from arrayData, and hides the progress; for any other name the adapter stays null and
 * the host activity is asked to finish.
 */
package com.solritro.food.pages.lib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solritro.food.pages.R;

import java.util.List;

@SuppressLint("ValidFragment")
public abstract class ListViewUtils extends BasicFragment {

    private RadioAdapter mAdapter;
    private RelativeLayout progress;
    private ListView lv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_tools, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String className = ClassName();
        if ( className.equals("")) {
            getActivity().finish();
        }
        // initView must come first, because show and initAdapter both use the views it looks up.
        this.initView();
        this.show();
        this.initAdapter(className);
    }

    private void initAdapter(String className) {
        if ( className.equals("RestoreAdjustLocation")) {
            if( arrayData() ==null) {
                getActivity().finish();
            }
            this.initAdapter( this.arrayData() );
            this.hide();
        }
        if( mAdapter == null) {
            getActivity().finish();
        }
        lv.setAdapter(mAdapter);
    }

    /**
     * Delegates to the adapter, so it needs initAdapter to have created one.
     */
    public String getPostionString(){
       return mAdapter.getContent();
    }

    private RadioAdapter initAdapter(String[] arrayData) {
        // The adapter is created once; later calls return the existing one and ignore the new
        // data.
        if ( mAdapter==null )
            mAdapter = new RadioAdapter( getActivity() , arrayData );
         return mAdapter;
    }

    private void initView() {
        progress = (RelativeLayout) getActivity().findViewById(R.id.member_toll_progressRoot);
        lv       = (ListView) getActivity().findViewById(R.id.member_tool_listview);
    }

    protected void show() {
        progress.setVisibility(View.VISIBLE);
    }
    protected void hide() {
        progress.setVisibility(View.GONE);
    }

    public abstract String ClassName();

    public abstract String[] arrayData();

    public abstract List<String> listArrayData();


}
