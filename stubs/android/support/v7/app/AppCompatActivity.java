// Stand-in for the support library's AppCompatActivity (served by no registry here): an Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
