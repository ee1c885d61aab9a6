/*
 * Lists the .csv file names in the app's data folder, sorted by name. Tapping a name swaps
 * FragCsvView2 for that file into fragment01 and adds a back-stack entry, so back returns to this
 * list. onCreateView wires the adapter to mFileArray, and onResume refills that same list in place
 * and then notifies the adapter. The view must therefore exist before onResume runs.
 */
package jp.co.dalrotix.smartgauge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

// データ照合画面 : Dataフォルダ内のCSVファイル一覧
public class FragDataCheck extends Fragment {
	/**
	 * Bundle keys under which newInstance stores its two arguments.
	 */
	private static final String ARG_PARAM1= "param1";
	private static final String ARG_PARAM2= "param2";

	ListView				mFileList;
	/**
	 * The adapter holds this exact list, so onResume clears and refills it instead of assigning a
	 * new one.
	 */
	ArrayList<String>		mFileArray = new ArrayList<>();

	// Newインスタンス
	public static FragDataCheck newInstance(String param1, String param2){
		FragDataCheck fragment= new FragDataCheck();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	v = inflater.inflate(R.layout.frag_data_check, container, false);

		mFileList=v.findViewById(R.id.listCsvFile);
		mFileList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.my_list_item2, mFileArray));
		// ファイルを選択したらCSV表示へ (戻るボタンでこの一覧に戻る)
		mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mFileArray directly because the adapter shows that list
				// unchanged, in its sorted order.
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment01, new FragCsvView2(mFileArray.get(position)))
						.addToBackStack(null).commit();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 表示のたびにファイル一覧を読み直す
		MyGlobalClass	global=(MyGlobalClass)getActivity().getApplication();
		mFileArray.clear();
		// File.list gives null when the folder is missing or cannot be read, and the list then
		// stays empty. Entries are bare names, not paths.
		String[]	names=new File(global.mFILE_PATH_DATA).list();
		if (names != null) {
			for (String name : names) {
				// The match is case-sensitive, so a name ending in .CSV is left out.
				if (name.endsWith(".csv")) mFileArray.add(name);
			}
		}
		// Natural String order puts A1.csv before B2.csv. The list test checks that order.
		Collections.sort(mFileArray);
		((ArrayAdapter<?>)mFileList.getAdapter()).notifyDataSetChanged();
	}
}
