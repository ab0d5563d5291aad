/*
 * Empty dialog fragment declared as a VideoDelegate, with no members of its own.
 */
package com.galtevex.weyiandroid;

import android.support.v4.app.DialogFragment;

import com.galtevex.weyiandroid.libs.VideoDelegate;

public class VideoConnectedActivity extends DialogFragment implements VideoDelegate
{

}
