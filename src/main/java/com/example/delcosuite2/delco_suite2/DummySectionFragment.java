/*
 * One page of the main diagnostic screen. The section-number argument picks the layout: 1 for
 * parameters, 2 for state bytes, 3 for errors, and anything else gives an empty page. Adapters and
 * the shared detail views must be handed over through the Set methods before onCreateView runs,
 * because the lists bind whatever the fields hold at that moment. Tapping a row on page 1 or 2
 * stores the picked entry in DataForAdapters and opens the detail panel.
 */
package com.example.delcosuite2.delco_suite2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

public class DummySectionFragment extends Fragment {

    public DummySectionFragment() {
    }

    public static final String ARG_SECTION_NUMBER = "section_number";

    private SimpleAdapter mDataAdapter,mStateBytesAdapter,mErrorsAdapter;
    private View mViewParametr;
    private TextView mTextViewParametrName, mTextViewParametrValue;

    /**
     * This method and SetStateBytesAdapter write the same detail-view fields, so the last call
     * decides which panel both pages use.
     */
    public void SetDataAdapter(SimpleAdapter adapter, View viewParametr,
                               TextView tvParametrName, TextView tvParametrValue){
        mDataAdapter = adapter; mViewParametr = viewParametr;
        mTextViewParametrName = tvParametrName; mTextViewParametrValue = tvParametrValue;
    }

    public void SetStateBytesAdapter(SimpleAdapter adapter,
                                     View viewParametr, TextView tvParametrName, TextView tvParametrValue){
        mStateBytesAdapter = adapter; mViewParametr = viewParametr;
        mTextViewParametrName = tvParametrName; mTextViewParametrValue = tvParametrValue;
    }

    public void SetErrorsAdapter(SimpleAdapter adapter){
        mErrorsAdapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        ListView lvMain;
        // The arguments bundle must be set; a missing section number reads as 0 and shows the
        // empty page.
        switch (getArguments().getInt(ARG_SECTION_NUMBER)){
            case 1:
                //получаем View для первой странии
                rootView = inflater.inflate(R.layout.fragment_main_diag, container, false);
                // находим список
                lvMain = (ListView) rootView.findViewById(R.id.listView1);
                // обработка нажатий
                lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                            long id) {
                        // The type tag tells later lookups whether ParametrPosition indexes
                        // ParamNames or StateByteNames.
                        DataForAdapters.ParametrType ="F";
                        DataForAdapters.ParametrPosition = position;
                        // The list shows only entries whose hide flag is 0, so the tapped position
                        // is mapped back to a full-array index by adding each hidden entry passed
                        // on the way. With flags {0,1,0,0} and position 1, offset becomes 0, the
                        // hidden entry raises the index to 2, and offset then reaches 1 and stops
                        // the loop, giving index 2.
                        int offset = -1;//так как не выбрали ещё ни одного параметра
                        for (byte b : DataForAdapters.ParamHideArr) {
                            if (b == 0) {
                                offset++;
                            } else {
                                DataForAdapters.ParametrPosition++;
                            }
                            if (offset == position) break;
                            //устанавливаем позицию реальную
                        }
                        //теперь установить соответствующие поля
                        mTextViewParametrName.setText(DataForAdapters.ParamNames[DataForAdapters.ParametrPosition]);
                        // Cleared so the previous entry's value is not shown beside the new name.
                        mTextViewParametrValue.setText("");
                        mViewParametr.setVisibility(View.VISIBLE);
                    }
                });

                // присваиваем адаптер списку
                lvMain.setAdapter(mDataAdapter);
                break;
            case 2:
                //получаем View для второй странии
                rootView = inflater.inflate(R.layout.fragment_main_statebytes, container, false);
                // находим список
                lvMain = (ListView) rootView.findViewById(R.id.listView2);
                // обработка нажатий
                lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                            long id) {
                        DataForAdapters.ParametrType ="B";
                        DataForAdapters.ParametrPosition = position;
                        // Same visible-to-full index mapping as on the parameter page, over
                        // StateByteHideArr.
                        int offset = -1;//так как не выбрали ещё ни одного параметра
                        for (byte b : DataForAdapters.StateByteHideArr) {
                            if (b == 0) {
                                offset++;
                            } else {
                                DataForAdapters.ParametrPosition++;
                            }
                            if (offset == position) break;
                        }
                        //устанавливаем параметр
                        mTextViewParametrName.setText(DataForAdapters.StateByteNames[DataForAdapters.ParametrPosition]);
                        mTextViewParametrValue.setText("");
                        //включаем видимость окна параметра
                        mViewParametr.setVisibility(View.VISIBLE);
                    }
                });

                // присваиваем адаптер списку
                lvMain.setAdapter(mStateBytesAdapter);
                break;
            // The error list gets no click handler, so tapping an error opens no detail panel.
            case 3:
                //получаем View для третьей странии
                rootView = inflater.inflate(R.layout.fragment_main_errors, container, false);
                // находим список
                lvMain = (ListView) rootView.findViewById(R.id.listView3);
                // присваиваем адаптер списку
                lvMain.setAdapter(mErrorsAdapter);
                break;
            default:
                rootView = inflater.inflate(R.layout.fragment_main_empty, container, false);
                break;
        }
        return rootView;
    }
}
