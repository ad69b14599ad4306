package com.sellara.master.photoframe;

import android.app.Activity;
import android.view.View;

import com.sellara.master.ShareDialog;

/**
 * Activity shell that receives view clicks and share-dialog results, with both callbacks left
 * empty.
 */
public class ImageActivity  extends Activity implements View.OnClickListener, ShareDialog.ShareLisenter {


    @Override
    public void onClick(View view) {

    }

    @Override
    public void resultMessage(int type) {

    }

}
