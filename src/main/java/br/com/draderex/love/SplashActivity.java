/*
 * Launch activity: applies the configured orientation, starts LoveActivity with the incoming
 * intent's data URI and finishes itself, with banner_2.lenovo called before that.
 */
package br.com.draderex.love;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.thdl.THAdsManager;

import ru.lenovo.banner_2;

public class SplashActivity extends AppCompatActivity {
    public void onCreate(Bundle savedInstanceState) {
        banner_2.lenovo(this);
        onCreateTH(savedInstanceState);
		THAdsManager.a(this);
    }
	
    // Applies the configured orientation and forwards the launch data to LoveActivity.
    public void onCreateTH(Bundle savedInstanceState) {
		int requestedOrientation = getResources().getInteger(R.integer.screen_orientation);
		if(getRequestedOrientation() != requestedOrientation) {
			setRequestedOrientation(requestedOrientation);
		}
        // super.onCreate is reached only through this method, so onCreate depends on calling
        // onCreateTH.
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoveActivity.class);
        // Copying the data URI lets LoveActivity.handleIntent turn a launch link into an
        // "applicationOpen" event.
        intent.setData(getIntent().getData());
        startActivity(intent);
        // finish only schedules the close, so onCreate still runs its remaining call after this
        // returns.
        finish();
    }
	
	public void onStart(){
		super.onStart();
		THAdsManager.b("reward");
	}

}
