/*
 * Shows a CSV file as a table, with one text cell per comma-separated field after a leading row
 * number. The path joins the application's data folder with the name given to the constructor; it
 * is built in onCreate, after onAttach has stored the activity. onCreateView starts
 * StartReadCsvThread, which posts readCSV3 to the main thread after one second; each call adds up
 * to 41 rows and posts itself again 10 ms later until the end of the file, so the table fills in
 * steps. readCSV1 and readCSV2 read in other ways: the whole file at once, or 11 rows per call by
 * reopening the file and skipping lines.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class FragCsvView extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    FragmentActivity mMyContext;
    private String mFileName;
    private String mFilePath;
    /**
     * Application object, set in onCreate; it supplies the data folder and the character set used
     * to decode the file.
     */
    MyGlobalClass mGlobal=null;

    TableLayout mTableLayoutCsv;
    /**
     * Count of rows read so far by the chunked readers; a non-zero value tells StartReadCsvThread
     * to keep going, and 0 means finished or nothing read.
     */
    private int mCsvLine = 0;
    /**
     * Open reader kept between readCSV3 calls so each call continues where the last one stopped;
     * null means no read is in progress.
     */
    LineNumberReader mLineNoReader=null;

    public FragCsvView(String strFileName) {
        mFileName = strFileName;
    }

    // The framework uses this one when it recreates the screen.
    public FragCsvView() {
    }

    public static FragCsvView newInstance(String param1, String param2) {
        // param1 becomes the file name through the constructor; this class never reads the bundle
        // copy back.
        FragCsvView fragment = new FragCsvView(param1);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // onCreate needs this to reach the application object, so attach must come first.
        mMyContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGlobal = (MyGlobalClass) mMyContext.getApplication();
        // The two strings are joined as they are, with no separator added.
        mFilePath = mGlobal.mFILE_PATH_DATA + mFileName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_csv_view, container, false);

        mTableLayoutCsv = (TableLayout) view.findViewById(R.id.tableFragCsv);
        // Reading is started before the view is returned; rows appear only later, once the first
        // posted chunk runs.
        StartReadCsvThread(mFilePath);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every item in the menu passed in.
        menu.clear();  // コンテキストメニュー(ActionBarのオプションメニュー、フラッグメントの追加メニュー)
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // コンテキストメニュー(ActionBarのオプションメニュー、フラッグメントの追加メニュー)
        return super.onOptionsItemSelected(item);
    }


    public void StartReadThread1(String strFile) {
        // The worker thread does no reading itself; it only posts readCSV1 to the main thread 100
        // ms later, where the table rows are added.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readCSV1(strFile);
                    }
                }, 100);
            }
        }).start();

    }
    public void StartReadCsvThread(String strFile) {

        final Handler handler = new Handler(Looper.getMainLooper());

        // The thread only hands work to the main-thread handler, and the first read runs 1000 ms
        // after that post.
        new Thread(new Runnable() {
            int ret=0;
            @Override
            public void run() {
                // 1秒後に読込を開始し、ファイル終端まで続けて読み込む
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the screen is closed (the fragment detached), reading stops.
                        if (getActivity() == null) return;
                        // ret is a field of the outer Runnable, so it holds between posts; a
                        // non-zero row count means more lines may follow.
                        ret =readCSV3(strFile);
                        if (ret != 0) {
                            // Posting this same Runnable again forms the loop: a 100-line file
                            // takes three calls adding 41, 41 and 18 rows.
                            handler.postDelayed(this, 10);
                        }
                    }
                }, 1000);
            }
        }).start();

    }

    private void InitTableLayout(){

        // Adds one row of four cells "0" to "3" with index 0, so its number cell reads 1.
        String[] initData = {"0","1","2","3"};
        AddTableRowCsv(initData,0);
    }

    private void AddTableRowCsv(String[] strRow,int index)
    {
        TextView textView;
        TableRow tr = new TableRow(mMyContext);
        // A negative index gives a gray row; the readers here pass only 0 or more.
        if(index<0){ tr.setBackgroundColor(Color.LTGRAY); }
        mTableLayoutCsv.addView(tr);

        // Starts at -1 so the first cell is the row number, right aligned to width 3 (index 0
        // shows "  1"), followed by one cell per field.
        for(int i =-1;i<strRow.length;i++){
            textView = new TextView(mMyContext);
            if(i==-1){
                textView.setText(String.format("%3d",index+1));
                textView.setGravity(Gravity.RIGHT);
            }else {
                textView.setText(strRow[i]);
                textView.setGravity(Gravity.RIGHT);
            }
            textView.setPadding(5,0,5,0);

            tr.addView(textView);
        }
    }
    public int readCSV1(String fileName){
        try {
            // Reads the whole file in one call on the main thread.
            FileInputStream fis = new FileInputStream(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, mGlobal.mCharSet));
            String line = "";

            // Every row is added with index 0, so every number cell reads 1.
            while((line = reader.readLine()) != null){
                // A limit of 0 drops trailing empty fields: "a,b,," gives two cells, and an empty
                // line gives one empty cell.
                String[] rowData = line.split(",", 0);
                //tableLayoutに1行追加
                AddTableRowCsv(rowData,0);
            }
            reader.close();
        } catch (IOException e){
            // A missing file or read error is only logged, and the rows added so far stay.
            e.printStackTrace();
        }
        // Always reports 1, whether or not the file was read.
        return 1;
    }
    /**
     * Opens the file again on each call, skips the first mCsvLine lines, then adds rows until 11
     * have been added.
     */
    public int readCSV2(String fileName){
        try {
            FileInputStream fis = new FileInputStream(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, mGlobal.mCharSet));
            String line = "";
            int i=0;
            int j=0;
            while((line = reader.readLine()) != null){
                if(mCsvLine <= i) {
                    String[] rowData = line.split(",", 0);
                    //tableLayoutに1行追加
                    AddTableRowCsv(rowData,i);
                    // The test passes once j reaches 11, so each call adds 11 rows and moves
                    // mCsvLine past them.
                    if(++j>10){
                        mCsvLine+=j;
                        break;
                    }
                }
                i++;
            }
            // line is null only when the loop ran to the end of the file, not after a break; the
            // count then resets so the next call starts from the top.
            if(line == null){
                //EOF
                mCsvLine=0;
            }
            reader.close();
        } catch (IOException e){
            e.printStackTrace();
        }
        // 0 means the end of the file was reached or nothing was read; otherwise it is the number
        // of lines the next call skips.
        return mCsvLine;
    }
    public int readCSV3(String fileName){
        try {
            // Opened on the first call, or after the previous reader reached the end of the file
            // and was cleared.
            if(mLineNoReader==null) {
                FileInputStream fis = new FileInputStream(fileName);
                mLineNoReader = new LineNumberReader(new InputStreamReader(fis, mGlobal.mCharSet));
            }
            String line = "";
            int i=0;
            // Lines already read, used as the offset for row numbers: the second call starts at
            // 41, so its first row shows 42.
            int j=mLineNoReader.getLineNumber();
            while((line = mLineNoReader.readLine()) != null){
                String[] rowData = line.split(",", 0);
                //tableLayoutに1行追加
                AddTableRowCsv(rowData,j+i);
                // Breaks after the 41st line of this call, leaving the reader at the next line.
                if(++i>40){
                    mCsvLine+=i;
                    break;
                }
            }
            // A chunk that ends exactly on the last line leaves line non-null, so the next call
            // finds null at once, adds nothing and returns 0.
            if(line == null){
                //EOF
                mCsvLine=0;
                mLineNoReader.close();
                // Cleared so a later call reopens the file from the start.
                mLineNoReader=null;
            }
        } catch (IOException e){
            // A failure to open is logged, and mCsvLine is returned unchanged; on the first call
            // that is 0, which stops the read loop.
            e.printStackTrace();
        }
        return mCsvLine;
    }

}
