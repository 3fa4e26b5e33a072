/*
 * Package-private holder with one ImageView field for a row image.
 */
package com.draratia.android.rent.adapter;

import android.widget.ImageView;

class ViewHolder {
    public ImageView image;
}
