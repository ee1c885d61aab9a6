/*
 * Shows a Toast for a time the caller gives in milliseconds. For more than 2000 ms it posts run(),
 * which shows the toast again, through a Handler at 2000 ms steps plus one final post. Otherwise
 * it runs as an AsyncTask: onPreExecute shows the toast, doInBackground sleeps for the duration,
 * and onPostExecute cancels it.
 */
package jp.co.dalrotix.smartgauge;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

public class ClassCustomToast extends AsyncTask<String, Integer, Integer> implements Runnable{

    private Toast toast = null;
    private long duration = 0;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that built the
     * object.
     */
    private Handler handler = new Handler();

    public static ClassCustomToast makeText(Context context, int resId, long duration)  {

        ClassCustomToast msgtoast = new ClassCustomToast();

        msgtoast.toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);

        msgtoast.duration = duration;

        return msgtoast;
    }

    public static ClassCustomToast makeText(Context context, CharSequence text, long duration)  {

        ClassCustomToast msgtoast = new ClassCustomToast();

        msgtoast.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

        msgtoast.duration = duration;

        return msgtoast;

    }

    public void show() {

        //トースト表示
        if (duration > 2000) {

            // 2秒ごとに表示を繰り返す
            for (int i = 0; i < duration-2000; i+=2000) {

                handler.postDelayed(this, i);
            }
            //残りの時間だけ表示。
            handler.postDelayed(this, duration-2000);

        } else {

            // An AsyncTask can execute only once, so a short toast object can be shown once.
            this.execute();
        }
    }

    @Override
    public void run() {

        toast.show();
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onPreExecute() {

        // UIスレッドの実行
        toast.show();
    }

    @Override
    protected void onPostExecute(Integer result) {

// UIスレッドの実行
        toast.cancel();
    }

}
