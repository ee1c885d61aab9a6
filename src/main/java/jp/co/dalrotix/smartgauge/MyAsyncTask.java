/*
 * A thin AsyncTask that hands each stage of its work to a MyAsyncTaskCallback given at
 * construction. preExecute and postExecute run around the background doExe, and progressUpdate
 * forwards published values. The task also holds a CmdMode that callers can change with SetMode
 * while it runs.
 */
package jp.co.dalrotix.smartgauge;

import android.content.Context;
import android.os.AsyncTask;

//----------------------------------------------------------------------------
// Task
//----------------------------------------------------------------------------
public class MyAsyncTask extends AsyncTask<Integer, Integer, Integer> {
    /**
     * Public and changed through SetMode. It starts as IDLE.
     */
    public CmdMode mMode = CmdMode.IDLE;
    private Context mContext;

    int miLoop = 10;
    private MyGlobalClass mGlobal;
    // 呼び出し元のクラスを設定する

    private MyAsyncTaskCallback callback = null;

    //region // コンストラクタ
    public MyAsyncTask(MyAsyncTaskCallback callback, Context context) {
        // The callback must not be null, because every lifecycle method calls it without checking.
        this.callback = callback;
        mContext = context;
    }
    //endregion


    public enum AsyncMsg{
        MSG_RES,
        MSG_PRF,
        MSG_PRF_DEL,
        MSG_RET,
        MSG_RET_CHG,
        MSG_RET_DEL,
        MSG_FIN,
        MSG_CMD,
        MSG_GYA,
        MSG_BATT
    }
    static public enum CmdMode{

        OPEN,
        IDLE,					// アイドル
        STATUS,
        DATA,
        DATA_PAUSE,

        DATA_RESUME,            // 一時停止からの復帰
        END_MEASURE0,
        END_MEASURE1,

        FIN,
    }

    public void SetMode( CmdMode mode ){

        mMode = mode;
    }

    public void Close(){
        // Sets the loop counter to zero. It does not cancel the task.
        miLoop = 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.preExecute();
    }

    @Override
    // 呼び出し元のクラスにあるdoExe関数を実行する
    protected Integer doInBackground(Integer... params) {

        // The callback's return value becomes the result that onPostExecute passes to postExecute.
        return callback.doExe( params );
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        callback.progressUpdate( values );
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        callback.postExecute( result );
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.cancel();
    }

    private void WaitProc(int millsec){

        try {
            Thread.sleep(millsec);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up can still see the interruption.
            Thread.currentThread().interrupt();


        }
    }

    // 呼び出し元で継承させるinterface
    public interface MyAsyncTaskCallback {
        void cancel();

        Integer doExe(Integer[] params);

        void postExecute(int result);

        void preExecute();

        void progressUpdate(Integer[] values);
    }
}
