/*
 * Shows a CSV measurement file as a scrolling table, lets the user pick a row and re-measure at
 * its position, delete the file or hand it to another app through a send intent, and holds
 * printing and SMTP mail helpers. Reading runs in passes on the main looper: StartReadCsv2Thread
 * keeps calling ReadGridCsv every 10 ms while it returns nonzero, and ReadGridCsv keeps its open
 * reader and header state in mLineNoReader and mCsvLine between passes, appending rows to
 * mCsvList. Once reading is done and mMode is 0, a ClassCsvAdapter is built over mCsvList, and its
 * click listeners record the chosen row view in mOneLineView. The re-measure button maps that
 * view's 1-based id back to mCsvList and passes the row to ReMeasureProc, which moves to
 * MainActivity's measuring screen. onAttach must run before onCreate, because onCreate reaches the
 * application object through mMyContext.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class FragCsvView2 extends Fragment  {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach; the cast gives access to getSupportFragmentManager and getApplication,
     * which the buttons and onCreate rely on.
     */
    FragmentActivity mMyContext;    // 親Activity
    ClassCsvAdapter mCsvAdapter;
    /**
     * Scratch record, replaced with a new RecData for each data row copied when mbSort is true.
     */
    MainActivity.RecData mcPlayLine;
    /**
     * Created in onCreateView and filled by ReadGridCsv only when mbSort is true; otherwise it is
     * left as it was.
     */
    public ArrayList<MainActivity.RecData> mPlayArray;

	// マスタ格納変数
	MyGlobalClass mGlobal = null;		// グローバルエリアクラス
	MainActivity mMainAct = null;

    /**
     * When true, each data row is also copied field by field into mPlayArray, which requires every
     * data row to have at least six fields.
     */
    private boolean       mbSort = false;

    /**
     * File name given to the constructor; it is expected to end in a four-character extension such
     * as ".csv", since several methods strip the last four characters.
     */
    private String mFileName;
    /**
     * Built in onCreate by appending mFileName directly to the data directory, so that directory
     * string is expected to end with a separator.
     */
    private String mFilePath;
    private TextView mTextCsv2Title;
    private Button mButtPrint;     // 印刷ボタン
    private Button mButtReMeasure; // ボタン
    private Button mButtBackList;  // リストに戻るボタン
    private Button mButtDelete;    // 削除ボタン

    /**
     * Six header cells, filled from the line that comes just before the first numeric data row.
     */
    private TextView[] mTextTitle = new TextView[6];

    /**
     * Widest row seen so far, passed to the adapter; reset in onCreateView and raised by
     * ReadGridCsv.
     */
    private int mMaxCol;
    /**
     * The adapter and its listeners are set up only when this is 0.
     */
    private int mMode;
    private ArrayList<String[]> mCsvList; // CSV用データ

    /**
     * Copied from the input config in onCreate; 1 shows the first column with one decimal place,
     * any other value with none.
     */
    private int     miDecimalStepCsv;           // 表示のdecimalStep

    private RecyclerView mViewCsv0;

    /**
     * Chooses the branch of SendMailIntent; the file-name constructor sets it to 1, the
     * ACTION_SEND branch with a FileProvider URI.
     */
    int mSelect;	// 送信先
    private static final int TEXT_SIZE = 14;   // mTextTitle[]の 文字サイズ
    /**
     * Number of header cells; title fields past this index are not shown.
     */
    private static final int NRO_COL = 6;

    /**
     * Read state between passes: 0 while still in the title lines, 1 from the first numeric row,
     * increased by the pass's row count when a pass stops early, and reset to 0 at end of file.
     * ReadGridCsv returns it, so nonzero means read again.
     */
    private int mCsvLine;
    /**
     * Kept open across passes so each pass continues where the last one stopped; null means no
     * read is in progress.
     */
    LineNumberReader mLineNoReader;

    /**
     * param1 is the CSV file name; it goes to the constructor and into the arguments bundle, and
     * param2 goes only into the bundle.
     */
    public static FragCsvView2 newInstance(String param1, String param2) {
        FragCsvView2 fragment = new FragCsvView2(param1);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts with no reader, no selected row and send mode 1.
     */
    public FragCsvView2(String fName) {
        mFileName = fName;
        mLineNoReader=null;
        mSelect = 1;
        mOneLineView = null;
    }

    // The framework uses this one when it recreates the screen; MainActivity then shows pages of
    // its own, not this one.
    public FragCsvView2() {
    }


    /**
     * Empty override, so visibility hints have no effect on this page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
    }

    @Override
    public void onAttach(Activity context) {
        // Stored before super.onAttach so the context is ready for onCreate.
        mMyContext = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on mMyContext from onAttach; the application object carries the data path, the
        // charset and the input config.
        mGlobal = (MyGlobalClass)mMyContext.getApplication();

        // Example: a data directory of "/data/" and a name of "a.csv" give "/data/a.csv".
        mFilePath = mGlobal.mFILE_PATH_DATA + mFileName;
        mMainAct = (MainActivity)getActivity();

        miDecimalStepCsv = mGlobal.mInCfg.iDecimalStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.frag_csv_view2, container, false);

        // Reset on every view creation, since reading starts again and recomputes the widest row.
        mMaxCol = 0;

        // Getting reference to RecyclerView
        mViewCsv0 = fragView.findViewById(R.id.recyclerView1);

        // Setting the layout as linear layout for vertical orientation
        if (mViewCsv0 != null) {
            // The list's own size does not depend on its contents, so RecyclerView can skip
            // relayout when items change.
            mViewCsv0.setHasFixedSize(true);
            mViewCsv0.setLayoutManager(new LinearLayoutManager(mMyContext));
        }

        mTextCsv2Title = (TextView)fragView.findViewById(R.id.csv2Title); // タイトルの表示

        // Each header cell is looked up inside the csv2ItemTitle include, which holds the six
        // column views.
        mTextTitle[0]=(TextView)fragView.findViewById(R.id.csv2ItemTitle).findViewById(R.id.textViewCsv00);
        mTextTitle[1]=(TextView)fragView.findViewById(R.id.csv2ItemTitle).findViewById(R.id.textViewCsv01);
        mTextTitle[2]=(TextView)fragView.findViewById(R.id.csv2ItemTitle).findViewById(R.id.textViewCsv02);
        mTextTitle[3]=(TextView)fragView.findViewById(R.id.csv2ItemTitle).findViewById(R.id.textViewCsv03);
        mTextTitle[4]=(TextView)fragView.findViewById(R.id.csv2ItemTitle).findViewById(R.id.textViewCsv04);
        mTextTitle[5]=(TextView)fragView.findViewById(R.id.csv2ItemTitle).findViewById(R.id.textViewCsv05);

        // Gives all six header cells the same white-on-color style, size and centering before any
        // titles are set.
        for (int i=0; i < NRO_COL; i++) {
            mTextTitle[i].setTextColor(Color.WHITE);
            mTextTitle[i].setBackgroundColor(0xff4472c4);
            mTextTitle[i].setTextSize(TEXT_SIZE);
            mTextTitle[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        mButtPrint = (Button) fragView.findViewById(R.id.buttPrint);
        // The print button starts the mail or share flow through SendMyMail, not printing.
        mButtPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendMyMail();
            }
        });

        mButtReMeasure = (Button) fragView.findViewById(R.id.buttReMeasure);
        mButtReMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mOneLineView is the last row clicked; its id is 1-based, so id 1 selects
                // mCsvList.get(0).
                if (mOneLineView != null) {
                    int index = mOneLineView.getId();
                    String[] data = mCsvList.get(index-1);
                    ReMeasureProc(data);
                } else {
                    // No row selected yet: ask the user to pick one first.
                    MsgSelect(mMyContext);
                }
            }
        });

        mButtBackList = (Button) fragView.findViewById(R.id.buttBackList);
        mButtBackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the list screen that was on the back stack beneath this fragment.
                mMyContext.getSupportFragmentManager().popBackStack();
            }
        });

        mButtDelete = (Button) fragView.findViewById(R.id.buttDelete);
        mButtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDeleteFile();
            }
        });



        // A fresh list for each view creation; the read thread fills it and then hands it to the
        // adapter.
        mCsvList = new ArrayList<String[]>();
        if (mbSort) mPlayArray = new ArrayList<MainActivity.RecData>();
        StartReadCsv2Thread(mFilePath);

        return fragView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // オプションメニューアイテムが選択された時呼び出される ---------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The new thread only posts the first pass; every pass of ReadGridCsv runs on the main looper,
     * so it may touch views directly. Each pass reads at most 10001 data rows and then yields for
     * 10 ms, so the screen stays responsive on large files.
     */
    public void StartReadCsv2Thread(String strFile) {
        // 読み込みが残っている間は10ms毎に続きを読み込む
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            // Result of the latest pass; 0 means the whole file has been read.
            int ret;
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Once the screen is closed (the fragment detached), reading stops.
                        if (getActivity() == null) return;
                        // Reads the next chunk, appending to mCsvList and updating mMaxCol and the
                        // titles.
                        ret = ReadGridCsv(strFile);
                        if (ret == 0) {
                            // The adapter is created only after the last pass, so rows appear all
                            // at once when reading completes.
                            if (mMode ==0) {
                                mCsvAdapter = new ClassCsvAdapter(mCsvList, mMaxCol, mMyContext);
                                mViewCsv0.setAdapter(mCsvAdapter);
                                // CallBackを登録
                                mCsvAdapter.setOnItemClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Single selection: the previous row's highlight is
                                        // cleared before the clicked row is highlighted and
                                        // remembered.
                                        if (mOneLineView != null) mOneLineView.setBackgroundColor(Color.TRANSPARENT);
                                        view.setBackgroundColor(Color.LTGRAY);
                                        mOneLineView = view;

                                    }
                                });

                                // A long press selects the row in the same way and returns true so
                                // the press is consumed.
                                mCsvAdapter.setOnItemLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {

                                        if (mOneLineView != null) mOneLineView.setBackgroundColor(Color.TRANSPARENT);
                                        view.setBackgroundColor(Color.LTGRAY);
                                        mOneLineView = view;

                                        return true;
                                    }
                                });

                            }
                        } else {
                            // More rows remain, so the same runnable is scheduled again after 10
                            // ms.
                            handler.postDelayed(this, 10);
                        }
                    }
                }, 0);
            }
        }).start();
    }

    /**
     * CSVファイルを読み込んで、表示する
     */
    public int ReadGridCsv(String filePath) {

        // Returns mCsvLine. An IOException is printed and the current mCsvLine is returned, so a
        // file that cannot be opened returns 0 and ends reading with an empty table.
        try {
            // Opened only on the first pass, decoding with the application's charset; later passes
            // reuse the open reader.
            if (mLineNoReader == null) {
                FileInputStream stFile = new FileInputStream(filePath);
                mLineNoReader = new LineNumberReader(new InputStreamReader(stFile, mGlobal.mCharSet));
            }

            // Holds the previous line, which becomes the column header when the first numeric row
            // is found.
            String fReadStr0 = "";
            String fReadStr = "";
            String[] fReadData;

            double dwk = 0;

            // Data rows added during this pass, counted against the per-pass limit.
            int totalLines=0;

            String[] csvTitle = getResources().getStringArray(R.array.CsvTitleNameArray);
            String CsvHeader1 = getString(R.string.CsvHeader1);
            String[] CsvHeader2 = CsvHeader1.split(",", 0);

            // Screen title built from the second field of each title line, joined with spaces.
            String sTitle1 ="";
            int nroTitle = 0;

            while ((fReadStr = mLineNoReader.readLine()) != null) {
                // CSV形式のデータを変数に格納
                // 最後のフィールドにデータがない場合も処理するためtrim=falseにする
                fReadData = fReadStr.split(",", -1);

                // In the header phase, a line whose first field does not parse as a number is a
                // title line. The first line that does parse ends the phase, and the line before
                // it supplies the header cells. Example: "X,Line1", then "Km,Gauge,Cross", then
                // "1234.5,…" gives the title "Line1 Gauge" and the header cells Km, Gauge, Cross.
                if (mCsvLine==0) {
                    // ラインの開始
                    try{
                        dwk = Double.parseDouble(fReadData[0]);
                        mCsvLine=1;
                        String[] sFieldTitle = fReadStr0.split(",", -1);
                        for (int ix = 0; ix < sFieldTitle.length; ix++) {
                            // Fields past the sixth are ignored, since there are only six header
                            // cells.
                            if (ix < NRO_COL) mTextTitle[ix].setText(sFieldTitle[ix]);
                        }
                    } catch (NumberFormatException nfe) {
                        // タイトルの表示
                        if (fReadData.length >= 2) {
                            // Only the first five title lines add text, the first with no leading
                            // space; lines with fewer than two fields still advance nroTitle.
                            if (nroTitle == 0) sTitle1 += fReadData[1];
                            else if (nroTitle == 1) sTitle1 += " " + fReadData[1];
                            else if (nroTitle == 2) sTitle1 += " " + fReadData[1];
                            else if (nroTitle == 3) sTitle1 += " " + fReadData[1];
                            else if (nroTitle == 4) sTitle1 += " " + fReadData[1];
                        }

                        nroTitle++;
                        fReadStr0 = fReadStr;
                        continue;
                    }
                }

                // Copies the first six fields by index, so each data row must have at least six
                // when sorting is on.
                if (mbSort) {
                    mcPlayLine = new MainActivity.RecData();
                    mcPlayLine.sKiro      =fReadData[0];
                    mcPlayLine.sGauge     =fReadData[1];
                    mcPlayLine.sCross     =fReadData[2];
                    mcPlayLine.sBG        =fReadData[3];
                    mcPlayLine.sBase      =fReadData[4];
                    mcPlayLine.sComment   =fReadData[5];
                    mPlayArray.add(mcPlayLine);
                }

                try {
                    // The first field is shown as a formatted distance. Example with a
                    // comma-grouping default locale: 1234.56 with decimal step 1 gives "1,234.6"
                    // and then "1k234.6"; with any other step it gives "1,235" and then "1k235".
                    dwk =Double.parseDouble(fReadData[0]);

                    if (miDecimalStepCsv == 1) {
                        fReadData[0] = String.format("%,.1f", dwk);
                    } else {
                        fReadData[0] = String.format("%,.0f", dwk);
                    }
                    fReadData[0]=fReadData[0].replace(",", "k");

                } catch (Exception e) {
                    // A non-numeric first field after the header phase skips the row, though it
                    // still becomes the previous line.
                    fReadStr0 = fReadStr;
                    continue;
                }

                mCsvList.add(fReadData);

                // Tracks the widest row so the adapter knows how many columns to lay out.
                if (fReadData.length > mMaxCol) {
                    mMaxCol = fReadData.length;
                }
                fReadStr0 = fReadStr;
                totalLines++;
                // When the pass passes 10000 rows it stops with the reader still open; adding the
                // count keeps mCsvLine nonzero, so the caller schedules another pass.
                if (totalLines > 10000) {
                    mCsvLine += totalLines;
                    break;
                }
            }

            // タイトルの表示 (only the pass that read the title lines)
            if (nroTitle > 0) mTextCsv2Title.setText(sTitle1);

            // 最後まで読み込んだ場合
             if (totalLines <= 10000) {
               // The loop breaks only past the limit, so reaching here within the limit means end
               // of file: close, clear the state and return 0.
               mLineNoReader.close();
               mLineNoReader = null;
               mCsvLine=0;

            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return mCsvLine;
    }

    /**
     * Confirms deletion of the shown file. If the user agrees, the file is deleted and measuring
     * is ended when it is the file currently in use, then the screen returns to the list.
     */
    public void MessageDeleteFile() {

        // アラートダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(mMyContext);
        String message = String.format(getString(R.string.MsgDeleteFile), mFileName);

        builder.setMessage(message)
                .setTitle(R.string.Check)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OKボタン処理

                        File file = new File(mFilePath);
                        file.delete();

                        // 測定結果のファイルを削除した場合、測定画面も種別をゲージ無しに設定する
                        String strName = mFileName.substring(0,mFileName.length()-4);
                        // Example: "abc.csv" becomes "abc" and is compared with the configured
                        // measurement file name; a match calls ProcMeasureEnd(1).
                        if (strName.equals(mGlobal.mInCfg.sFileName) == true) {
                            mMainAct.ProcMeasureEnd(1);
                        }

                        mMyContext.getSupportFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // キャンセルボタン処理
                    }
                });

        // BACKキーを有効にする true , 無効にする false
        builder.setCancelable(true);

        // ダイアログの作成と表示

        builder.create().show();
    }

    // AlertDialogを表示するメソッド
    // 位置 i をタップした時、測定 する
    private void ReMeasureDialog(Context c, int iRow) {
        // Lists the re-measure options for row iRow; the first option re-measures, and any choice
        // or a cancel clears the highlight of mOneLineView, which must therefore be set.
        final String[] stringArray = c.getResources().getStringArray(R.array.ReMeasureDialog);
        AlertDialog.Builder b = new AlertDialog.Builder(c);

        // iRow is 1-based, like the row view ids.
        final String[] row = mCsvList.get(iRow - 1);

        // The title shows the row's formatted distance field followed by "m".
        b.setTitle(getString(R.string.Kirotei)+"="+row[0]+"m");
        b.setItems(stringArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                //選択肢をタップした時に呼び出される
                if (whichButton == 0) {

                    ReMeasureProc(row);

                }

                mOneLineView.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mOneLineView.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        //　ダイアログの表示
        b.show();



    }


    /*
    遷移はメインActivity上で実施してほったらかし
    */
    void ReMeasureProc(String[] row) {

        // Turns the row's display distance back into a number and opens the measuring screen at
        // that position, asking first when the choice between gauge and BG is not clear from the
        // data.
        double dKiro;
        int iBG;

        // データのチェック
        String sID = row[0];
        // Removes the "k" that ReadGridCsv put in place of the grouping comma, for example
        // "1k234.6" becomes "1234.6".
        sID= sID.replace("k","");

        try {
            dKiro = Double.parseDouble(sID);
        } catch (Exception e) {
            // A distance that cannot be parsed leaves the screen unchanged.
            return;
        }

        // 0.1m単位に変換
        int iKiro = (int)(dKiro * 10);

        // ゲージとBGの片方だけデータが無い場合は、選択せずに測定画面へ
        if ((row[1].length() == 0) != (row[3].length() == 0)) {

            // Exactly one of row[1] (gauge) and row[3] (BG) is empty: an empty gauge passes 1, an
            // empty BG passes 0, the same values the BG and gauge buttons of MsgSelectMeasure
            // pass. When both are empty or both are filled, the user is asked. The row needs at
            // least four fields.
            if (row[1].length() == 0) {
                // ゲージデータが無い
                iBG=1;
            } else {
                // BGデータが無い
                iBG=0;
            }
            // Example: "1234.6" gives iKiro 12346, in tenths of a metre, truncated toward zero by
            // the int cast.
            mMainAct.MoveFragMeasure(mFileName, iKiro, 2, iBG);

        } else {
            MsgSelectMeasure(iKiro);
        }

    }

    /**
     * ゲージとBGのどちらを測定するか選択する
     */
    public void MsgSelectMeasure(int iKiro) {
        // Asks whether to measure gauge or BG at iKiro: the positive button passes 0 and the
        // negative button passes 1; a cancel starts nothing.
        String message;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMyContext);

        message = getString(R.string.MsgSelectMeasure);

        alertDialog.setTitle(R.string.Check);
        alertDialog.setMessage(message);
        // ボタンを表示する
        alertDialog.setPositiveButton(R.string.Gauge,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "ゲージ"が押された時の処理
                        mMainAct.MoveFragMeasure(mFileName, iKiro, 2, 0);
                    }
                });
        alertDialog.setNegativeButton(R.string.BG,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "BG"が押された時の処理
                        mMainAct.MoveFragMeasure(mFileName, iKiro, 2, 1);
                    }
                });
        // BACKキーを有効にする true , 無効にする false
        alertDialog.setCancelable(true);
        alertDialog.show();
    }


    /**
     * 行の選択を促すメッセージを表示する
     */
    private void MsgSelect( Context c) {

        // Informational dialog with only an OK button, shown when re-measure is pressed with no
        // row selected.
        String message;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);

        message = getString(R.string.MsgCsvSelect);

        alertDialog.setTitle(R.string.Check);
        alertDialog.setMessage(message);
        // ボタンを表示する
        alertDialog.setPositiveButton(R.string.OK, null);

        // BACKキーを有効にする true , 無効にする false
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    // CSV ファイルをHTML に変更
    public String CsvToHtml( String filePathCSV, String filePathHREF ) {

        // Writes the CSV as an HTML table and returns the HTML path. A null filePathHREF derives
        // one by replacing the last four characters, for example "/d/a.csv" becomes "/d/a.html".
        File1 mFile=new File1();

        if (filePathHREF==null) {
            filePathHREF = filePathCSV.substring(0,filePathCSV.length()-4) + ".html";
        }

        LineNumberReader lineReader;
        try {
            lineReader = new LineNumberReader(new FileReader(filePathCSV));

            // The first write does not append, so it replaces any earlier HTML; every later write
            // appends.
            mFile.WriteTextFile( filePathHREF,"<HTML><HEAD></HEAD><BODY><TABLE BORDER=3>", false,false);

            String fReadStr;
            String[] fReadData;

            while ((fReadStr = lineReader.readLine()) != null) {
                int lineNumber = lineReader.getLineNumber();
                //最後のフィールドにデータがない場合も処理するためtrim=falseにする
                fReadData = fReadStr.split(",", -1);

                // Each field becomes a table cell, and split with -1 keeps trailing empty fields
                // as empty cells.
                for (String field: fReadData){
                   mFile.WriteTextFile( filePathHREF,"<TD>" + field + "</TD>", true,false);
                }
                mFile.WriteTextFile( filePathHREF,"</TR>", true,false);
            }
            lineReader.close();

        } catch(Exception e){

        } finally{
            // Runs even when reading fails, since exceptions are swallowed, so the table, body and
            // document are always closed before the path is returned.
            mFile.WriteTextFile( filePathHREF,"</TABLE></BODY></HTML>", true,false);
        }


        return filePathHREF;
    }


    public void PrintCsv() {

        // Builds the HTML beside the CSV, loads it into an off-screen WebView and prints once
        // loading finishes.
        String filePathHTML = null;
        // CSV ファイルをHTML に変更
        filePathHTML = CsvToHtml(mFilePath, filePathHTML);

        WebView webView = new WebView(mMyContext);
        String jobName = mFileName.substring(0,mFileName.length()-4);
        // Printing starts once the page has loaded; the page is a file, loaded by its file URL.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                printHtml(jobName, view, mMyContext);
            }
        });
        // Lets the WebView load a file: URL so the local HTML can be read.
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(Uri.fromFile(new File(filePathHTML)).toString());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }



    private void printHtml(String jobName, WebView webView, Context context) {
        // When the device supports printing, the WebView's own print adapter is handed to the
        // system print service under jobName; otherwise a toast is shown.
        if (PrintHelper.systemSupportsPrint()) {
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            printManager.print(jobName, printAdapter, null);
        } else {
            Toast.makeText(context, "この端末では印刷をサポートしていません", Toast.LENGTH_SHORT).show();
        }

    }

    public void PrintCsv2(Context context) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        // Set job name, which will be displayed in the print queue

        String jobName = "job_name";

        PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle metadata) {
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
            }
        };

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter, null);

    }

    private void printImage(String jobName, Bitmap bitmap, Context context) {
        // Prints a bitmap in color, scaled to fit the page, or shows a toast when printing is
        // unsupported.
        if (PrintHelper.systemSupportsPrint()) {
            PrintHelper printHelper = new PrintHelper(context);
            printHelper.setColorMode(PrintHelper.COLOR_MODE_COLOR);
            // 用紙に合わせて印刷
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap(jobName, bitmap);
        } else {
            Toast.makeText(context, "この端末では印刷をサポートしていません", Toast.LENGTH_SHORT).show();
        }

    }

    public void sendMail(View view) {

    }

    private void SendMyMail() {
        // Entry point for the print button; delegates to the intent-based sender.
        SendMailIntent();
    }


    private void SendMailIntent() {

        // mSelect picks one of three ways to hand the file to another app. 0 uses ACTION_SENDTO
        // with a mailto: URI and a file URI, 1 uses ACTION_SEND as text/plain with a content URI,
        // and any other value uses ACTION_SEND without a type.
        if (mSelect == 0) {
            // 選択肢 1
            Intent intent = new Intent(Intent.ACTION_SENDTO);

            // The recipient list holds one empty address, leaving the receiving app to fill it in.
            String mailAddress = "";
            String[] addresses = {mailAddress};
            String cc = "";
            String bcc = "";
            String subject = mFileName;
            String text = getString(R.string.MailText) + mFileName;

            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            intent.putExtra(Intent.EXTRA_CC, cc);
            intent.putExtra(Intent.EXTRA_BCC, bcc);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            Uri uri = Uri.fromFile(new File(mFilePath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // Lets the receiving app read the attached URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            mMyContext.startActivity(intent);
        } else if (mSelect == 1) {
            // 選択肢 2
            Intent intent = new Intent(Intent.ACTION_SEND);
            String mailAddress = "";
            String[] addresses = {mailAddress};
            String cc = "";
            String bcc = "";
            String subject = getString(R.string.MailText) + mFileName;
            String text = getString(R.string.MailText) + mFileName;

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            intent.putExtra(Intent.EXTRA_CC, cc);
            intent.putExtra(Intent.EXTRA_BCC, bcc);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                File newFile = new File(mFilePath);

                // FileProvider needs this authority to match a provider declared by the app, and
                // the file to lie under one of its configured paths.
                Uri uri = FileProvider.getUriForFile(mMyContext, "jp.co.dalrotix.smartgauge.provider", newFile);

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mMyContext.startActivity(intent);
            } catch (Exception e) {
                // A failure here, such as the file being outside the provider's paths or no app
                // handling the intent, silently leaves the screen as it was.
                return;
            }


        } else  {
            // 選択肢 3
            String mailAddress = "";
            String[] addresses = {mailAddress};
            String cc = "";
            String bcc = "";
            String subject = mFileName;
            String text = getString(R.string.MailText) + mFileName;

            Intent intent = new Intent(Intent.ACTION_SEND);

            File newFile = new File(mFilePath);


            Uri uri = null;
            try {
                // Any exception from getting the URI or starting the activity ends the method
                // without a message.
                uri = FileProvider.getUriForFile(mMyContext, "jp.co.dalrotix.smartgauge.provider", newFile);

                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_CC, cc);
                intent.putExtra(Intent.EXTRA_BCC, bcc);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mMyContext.startActivity(intent);
            } catch (Exception e) {
                return;
            }


        }
    }




    /**
     * Starts SendMailTask with its four arguments in the order it reads them: account, password,
     * subject, body.
     */
    private void SendMailAsync() {
        // メール送信3
        SendMailTask async = new SendMailTask();
        async.execute("example.user","PASSWORD_PLACEHOLDER","テストタイトル","送信完了\n本文をここに記述する");
    }

    /**
     * Holds a sender address and token next to SMTP settings: port 587 is the standard mail
     * submission port, and 235 is the reply code that marks successful SMTP authentication.
     */
    public class GmailSendHelper {

        private static final String GMAIL_SMTP_SERVER = "smtp.gmail.com";

        private static final int SUBMISSION_PORT = 587;

        /** SMTP認証成功時のレスポンスコード */
        private static final int RESPONSE_CODE_AUTH_SUCCESS = 235;

        private final String authToken;

        private final String userEmail;

        public GmailSendHelper(String userEmail, String authToken) {
            this.userEmail = userEmail;
            this.authToken = authToken;
        }

    }

    /**
     * Sends one plain-text mail in the background and shows the outcome as a toast.
     */
    private class SendMailTask extends AsyncTask {
        protected String account;
        protected String password;
        protected String title;
        protected String text;

        @Override
        protected Object doInBackground(Object... params) {

            // Arguments are read by position, so callers must pass account, password, subject and
            // body in that order.
            account = (String) params[0];
            password = (String) params[1];
            title = (String) params[2];
            text = (String) params[3];
            Properties props = new Properties();

            // Connects to the SMTP host over SSL on port 465 with authentication, using the socket
            // factory class named below.
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", "465");
            props.put("mail.smtp.socketFactory.post", "465");
            props.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");

            // getDefaultInstance creates the process-wide default session on its first call and
            // returns that same session afterwards, so settings from a first call stay in effect.
            Session session = Session.getDefaultInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(account, password);
                        }
                    });

            try {
                Message message = new MimeMessage(session);
                // The sender and the only recipient are the same address, built by appending the
                // fixed domain to the account name.
                message.setFrom(new InternetAddress(account+"@gmail.com"));

                message.setRecipients(Message.RecipientType.TO,
                        InternetAddress.parse(account+"@gmail.com"));

                message.setSubject(title);

                message.setText(text);

                Transport.send(message);
                // Either the success text or the exception text is returned, and onPostExecute
                // shows it on the UI thread.
                return "送信が完了しました";
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread with whatever string doInBackground returned.
            Toast.makeText(mMyContext, (String)result, Toast.LENGTH_LONG).show();
        }
    }


    // OneLineデータが読み込まれたら必要になる
    View mOneLineView;

}
