/*
 * An Activity that only runs the superclass onCreate and sets no layout.
 */
package com.fenrozo;

import android.app.Activity;
import android.os.Bundle;

public class IMGActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    } 
}
