/*
 * Shows an editable list of names for one of four categories chosen by an integer mode: measurers,
 * or three rail-related lists held by the application's MyGlobalClass. onCreateView fetches the
 * list through DispNameList and binds it to a ListView. The add button sends the typed name back
 * to the global object with action code 1, and a long press opens a dialog that deletes by
 * position with code 2, while code 0 fetches the list. Only in rail-type mode a second text field
 * and its label are shown, and its text is sent along with the name.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

// ヘッダ部式例入力画面
public class FragListInput extends Fragment {
	EditText				mEditAddName;
	ListView				mNameList;
	Button					mButtAddName;
	TextView				mTextAddFileChar;
	EditText				mEditAddFileChar;

	private static final String ARG_PARAM1= "param1";
	private static final String ARG_PARAM2= "param2";

	// Fragmentに渡す変数
	private static final int TAB_MEASURE=0;
	private static final int TAB_RAIL_NAME=1;
	private static final int TAB_RAIL_TYPE=2;
	private static final int TAB_RAIL_KIND=3;
	/**
	 * Picks the category, one of TAB_MEASURE to TAB_RAIL_KIND; any other value matches none of the
	 * branches below.
	 */
	int					miMode;

	ArrayAdapter<String>		arrayAdapter;

	FragmentActivity 			mMyContext;
	/**
	 * Backing list for the adapter, fetched from MyGlobalClass when the list is shown and
	 * reassigned after each delete.
	 */
	ArrayList<String>			mNameArray ;
	
	private MyGlobalClass 	mMyGlobal;
	MyGlobalClass.InCfgSmartGauge	cInCfg;

	// Newインスタンス
	public static FragListInput newInstance(String param1, String param2, int pos){
		// pos becomes the mode, so for example 2 gives the rail-type list with the file-tag field;
		// param1 and param2 are only stored in the arguments bundle.
		FragListInput fragment= new FragListInput(pos);
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public FragListInput(int mode) {
		miMode=mode;
	}

	// The framework uses this one when it recreates the screen; ActivityConfig then replaces the
	// recreated fragment by one of its own.
	public FragListInput() {
	}

	@Override
	public void onAttach(Activity myActivity){
		mMyContext=(FragmentActivity)myActivity;
		super.onAttach(myActivity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on onAttach having already stored the activity; the config read here is the
		// object the file-tag editor listener later saves.
		mMyGlobal=(MyGlobalClass)mMyContext.getApplication();

		// 設定情報取得
		cInCfg=mMyGlobal.GetInCfg();
 	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	v = inflater.inflate(R.layout.frag_list_input, container, false);

		// リスト
		mEditAddName= v.findViewById(R.id.editNameIn);
		mNameList=v.findViewById(R.id.listName);
		mButtAddName=v.findViewById(R.id.buttNameAdd);
		mButtAddName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String	sName;
				sName=mEditAddName.getText().toString();
				// An empty field adds nothing and leaves both inputs as typed.
				if (sName.equals("")) return;		// 空白は無視
				if (miMode==TAB_MEASURE) {
					// 計測者
					mMyGlobal.AddMeasurer(sName);
				} else if (miMode==TAB_RAIL_NAME) {
					// レール名
					mMyGlobal.ProcRailName(1, sName, 0);
				} else if (miMode==TAB_RAIL_TYPE) {
					// レール種別
					String	sTag;
					// The tag is read only in rail-type mode, where its field is visible; it may
					// be empty.
					sTag=mEditAddFileChar.getText().toString();
					mMyGlobal.ProcRailType(1, sName, sTag,0);
				} else if (miMode==TAB_RAIL_KIND) {
					// レール種類
					mMyGlobal.ProcRailKind(1, sName, 0);
				}

				// Both fields are cleared in every mode, since the tag field is in the layout even
				// while hidden.
				mEditAddName.setText("");			// 入力field クリア
				mEditAddFileChar.setText("");		// 入力field クリア
				arrayAdapter.notifyDataSetChanged();	// リスト更新
			}
		});

		// レール種別用のファイル名信号
		mTextAddFileChar= v.findViewById(R.id.textFileTag);		
		mEditAddFileChar= v.findViewById(R.id.editFileTag);
		if ( miMode==TAB_RAIL_TYPE) {
			mTextAddFileChar.setVisibility(View.VISIBLE);
			mEditAddFileChar.setVisibility(View.VISIBLE);

			mEditAddFileChar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int id, KeyEvent keyEvent) {
					// Saves on the Done or Next key; cInCfg is not changed in this class, so this
					// stores the config as read in onCreate.
					if ( (id==EditorInfo.IME_ACTION_DONE) || (id==EditorInfo.IME_ACTION_NEXT)) {
						mMyGlobal.SetInCfg(cInCfg);							//選択値を保存
					}
					// Returning false leaves the key to default handling, so focus still moves or
					// the keyboard still closes.
					return false;
				}
			});
		}

		DispNameList();

		return  v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// レールー設定名リスト表示
	private void DispNameList(){
		// Action code 0 with a null name and index 0 asks for the current list; measurers use
		// their own getter.
		if (miMode==TAB_MEASURE) {
			mNameArray=mMyGlobal.GetMeasurerName();
		} else if (miMode==TAB_RAIL_NAME) {
			mNameArray=mMyGlobal.ProcRailName(0, null,0);
		} else if (miMode==TAB_RAIL_TYPE) {
			mNameArray=mMyGlobal.ProcRailType(0,null,null,0);
		} else if (miMode==TAB_RAIL_KIND){
			mNameArray=mMyGlobal.ProcRailKind(0, null,0);
		}
		// A new adapter is built each time the view is created, so a recreated view shows a
		// freshly fetched list.
		arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.my_list_item2, mNameArray);
		mNameList.setAdapter(arrayAdapter);
	
		mNameList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ScrollViewにListViewが入っているので
				// 親のScrollViewにタッチイベントを奪われないようにする
				v.getParent().requestDisallowInterceptTouchEvent(true);
				// ListViewのタッチイベントは通常通り処理
				return false;
			}
		});
	
		mNameList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the row index in mNameArray, used for both the dialog title and the
				// delete call.
				deleteDialog(position);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	//削除確認ダイアログを表示
	private void deleteDialog(final int position){
		// Items come from the DeleteDialog string array; only the first item, index 0, deletes,
		// and any other choice just closes the dialog.
		String array[]= getResources().getStringArray(R.array.DeleteDialog);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(mNameArray.get(position));
		alertDialogBuilder.setItems(array, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0) {
					// 削除OK
					if (miMode==TAB_MEASURE) {
						mNameArray=mMyGlobal.DelMeasurerName(position);
					} else if (miMode==TAB_RAIL_NAME){
						mNameArray=mMyGlobal.ProcRailName(2, null, position);
					} else if (miMode==TAB_RAIL_TYPE){
						mNameArray=mMyGlobal.ProcRailType(2, null, null, position);
					} else if(miMode==TAB_RAIL_KIND){
						mNameArray=mMyGlobal.ProcRailKind(2, null,position);
					}

					arrayAdapter.notifyDataSetChanged();
				}
			}
		});
		alertDialogBuilder.show();
	}

}
