/*
 * Callback that receives a clicked item together with its list position.
 */
package com.raldator.sdk.app.Iinterface;

public interface OnItemClickListener<T> {
    public void onItemClick(T t, int position);
}
