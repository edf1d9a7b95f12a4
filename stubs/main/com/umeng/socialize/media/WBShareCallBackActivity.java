// Stand-in for the Umeng share SDK, which no registry serves: only the members this app calls.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
