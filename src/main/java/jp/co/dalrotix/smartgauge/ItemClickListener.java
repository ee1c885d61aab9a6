/*
 * Click handler that keeps the adapter it was built with; its onClick takes no action.
 */
package jp.co.dalrotix.smartgauge;

import android.view.View;

//クリック判定クラス
class ItemClickListener implements View.OnClickListener {

        final ClassCsvAdapter adapter;

        // コンストラクター
        ItemClickListener(ClassCsvAdapter adapter) {
                this.adapter = adapter;
            }

        @Override
        public void onClick(View view) {

                }
}
