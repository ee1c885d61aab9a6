/*
 * Long-click handler that keeps its adapter; it reads the view's id without using it and always
 * returns true, consuming the event.
 */
package jp.co.dalrotix.smartgauge;

import android.view.View;

class ItemLongClickListener implements View.OnLongClickListener {

        final ClassCsvAdapter adapter;

        // コンストラクター
        ItemLongClickListener(ClassCsvAdapter adapter) {
                this.adapter = adapter;
        }

                @Override
                        public boolean onLongClick(View view) {

                    view.getId();

                    return true;
                }

            }
