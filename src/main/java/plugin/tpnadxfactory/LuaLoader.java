/*
 * Drives Google Mobile Ads banners and interstitials for the TPN ad framework on behalf of Lua
 * calls. init reads the ad unit ids and creates the interstitial on the UI thread. Interstitial
 * requests made before it exists wait in a locked queue and run once it does. Banner calls post
 * Runnables to the UI thread that build or tear down an overlay layout holding the AdView.
 * Listener classes forward load, click and close events to the wrappers created in addWrappers.
 */
package plugin.tpnadxfactory;

import android.os.Bundle;
import android.widget.RelativeLayout;

import br.com.draderex.tpnads.BannerWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNBannerNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;

import org.love2d.android.GameActivity;

public class LuaLoader extends TPNAdNetwork implements TPNBannerNetwork, TPNInterstitialNetwork {
	private AdView bannerView;
	private RelativeLayout bannerLayout;
	/**
	 * Set by addWrappers; every listener reports through this and interstitialWrapper, so both
	 * must exist before any ad event arrives.
	 */
	private BannerWrapper bannerWrapper;
	private String bannerId,interstitialId;
	private InterstitialAd interstitialView;
	private InterstitialWrapper interstitialWrapper;
	/**
	 * Interstitial actions waiting for init to create interstitialView; guarded by the list's own
	 * monitor.
	 */
	private ArrayList<Runnable> queuedRunnables=new ArrayList<Runnable>();
	/**
	 * Builds a fresh request for every load, flagged for child-directed treatment.
	 */
	private AdRequest createAdRequest()
	{
		return new AdRequest.Builder()
	    .tagForChildDirectedTreatment(true)
	    .build();
	}
	// Runs immediately once the interstitial exists, otherwise waits until init has created it
	private void runAfterInit(Runnable postToRun)
	{
	    // If "interstitialId" was never supplied, interstitialView stays null and anything queued
	    // here never runs. The queue's lock keeps init's drain and this call apart.
	    synchronized(queuedRunnables)
	    {
	        if(interstitialView!=null)
	        {
	            // Posted rather than run here so the interstitial is only touched on the UI
	            // thread, whatever thread called in.
	            TPNEnvironment.runOnUiThread(postToRun);
	        }
	        else
	        {
	            // init's UI runnable later runs these directly, in the order they were added.
	            queuedRunnables.add(postToRun);
	        }
	    }
	}
	private class HideBannerPoster implements Runnable
	    {

	        public void run() {
	            // Does nothing when no banner is shown, so hiding twice or hiding before showing
	            // is harmless.
	            if(bannerLayout!=null)
	            {
	                TPNEnvironment.getActivity().getContentView().removeView(bannerLayout);
	                bannerLayout=null;
	                bannerView=null;
	            }
	        }
	        
	    }
	    private class ShowBannerPoster implements Runnable
	    {
	        private int x;
	        private int y;
	        private String size;
	        public ShowBannerPoster(int argX,int argY,String argSize)
	        {
	            x=argX;
	            y=argY;
	            size=argSize;
	        }
	        public void run()
	        {
	            // A banner already shown is replaced by the new one.
	            new HideBannerPoster().run();
	            GameActivity activity=TPNEnvironment.getActivity();
	            bannerView=new AdView(activity);
	            // Any size string equal to neither tablet constant, including the default "phone"
	            // from showBanner, gets the standard banner dimensions.
	            if(size.equals(SMALL_TABLET_BANNER))
	            {
	                bannerView.setAdSize(new AdSize(SMALL_TABLET_BANNER_WIDTH,SMALL_TABLET_BANNER_HEIGHT));
	            }
	            else if(size.equals(LARGE_TABLET_BANNER))
	            {
	                bannerView.setAdSize(new AdSize(LARGE_TABLET_BANNER_WIDTH,LARGE_TABLET_BANNER_HEIGHT));
	            }
	            else
	            {
	                bannerView.setAdSize(new AdSize(BANNER_AD_WIDTH,BANNER_AD_HEIGHT));
	            }
	            bannerView.setAdUnitId(bannerId);
	            bannerView.setAdListener(new BannerListener());
	            // x and y become margins inside a full-screen RelativeLayout, so they are pixel
	            // offsets from the content view's top-left corner; showBanner(10, 50) places the
	            // banner 10 across and 50 down.
	            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	            params.leftMargin=x;
	            params.topMargin=y;
	            bannerLayout=new RelativeLayout(activity);
	            bannerLayout.addView(bannerView,params);
	            activity.getContentView().addView(bannerLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
	            // The load starts only after the view is attached; its outcome reaches
	            // BannerListener.
	            bannerView.loadAd(createAdRequest());
	        }
	        
	    }
	    private class BannerListener extends AdListener
	    {
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	            super.onAdFailedToLoad(errorCode);
	            bannerWrapper.notifyBannerLoaded(false);
	        }
	        @Override
	        public void onAdLoaded() {
	            super.onAdLoaded();
	            bannerWrapper.notifyBannerLoaded(true);
	            // Re-layout is posted to the UI thread and skipped if the banner was hidden before
	            // the load finished, since bannerLayout is then null.
	            TPNEnvironment.runOnUiThread(new Runnable() {
	                
	                public void run() {
	                    if(bannerLayout!=null)
	                    {
	                        bannerLayout.requestLayout();
	                    }
	                    
	                }
	            });
	            
	        }
	        @Override
	        public void onAdOpened() {
	            super.onAdOpened();
	            // Opening the ad counts as a click, and notifyBlockInterface is signalled too.
	            bannerWrapper.notifyClicked();
	            notifyBlockInterface();
	        }
	    }
	    private class InterstitialListener extends AdListener
	    {
	        @Override
	        public void onAdClosed() {
	            super.onAdClosed();
	            interstitialWrapper.notifyInterstitialClosed();
	        }
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	            super.onAdFailedToLoad(errorCode);
	            interstitialWrapper.notifyInterstitialLoaded(false, null);
	        }
	        @Override
	        public void onAdLeftApplication() {
	        	// Leaving the app from an interstitial is the only event this listener reports as
	        	// a click.
	        	interstitialWrapper.notifyClicked();
	        }
	        @Override
	        public void onAdLoaded() {
	            super.onAdLoaded();
	            interstitialWrapper.notifyInterstitialLoaded(true, null);
	            
	        }
	    }
	@Override
    public void cacheInterstitial(final String screenName) {
	    // When the ad is already loaded, success is reported again without a new request;
	    // otherwise the result arrives through InterstitialListener.
	    runAfterInit(new Runnable(){
            public void run() {
                if(interstitialView.isLoaded())
                {
                    interstitialWrapper.notifyInterstitialLoaded(true);
                }
                else
                    interstitialView.loadAd(createAdRequest());
                
            }
            
        });
        
    }
	@Override
    public boolean hasInterstitialReady(String screenName) {
        // Null until init's UI runnable has run, and for good if no interstitialId was given, so
        // both cases read as not ready.
        return interstitialView!=null&&interstitialView.isLoaded();
    }
	@Override
	public void hideBanner() {
		TPNEnvironment.runOnUiThread(new HideBannerPoster());
	}
	@Override
	protected void addWrappers() {
		wrappers.add(bannerWrapper=new BannerWrapper(LuaLoader.this));
		wrappers.add(interstitialWrapper=new InterstitialWrapper(LuaLoader.this));
	}
	@Override
	public void showInterstitial(final String screenName) {
	    TPNEnvironment.runOnUiThread(new Runnable() {
	        public void run() {
                if(interstitialView!=null&&interstitialView.isLoaded())
                {
                    interstitialView.show();
                }
                else
                {
                    // With nothing to show, a close is reported at once so anything waiting for
                    // the close callback still gets one.
                    interstitialWrapper.notifyInterstitialClosed();
                }
                
            }
        });
		
	}
	@Override
	public void setAutorefresh(boolean autorefresh) {

	}
	@Override
	public void showBanner(LuaState luaState) {
	    int x,y;
		// Lua arguments 1 and 2 default to 0 when absent or not numbers, and argument 3 defaults
		// to "phone"; a bare showBanner() therefore puts a standard banner at (0, 0).
		x=(luaState.isNumber(1)?luaState.checkInteger(1):0);
		y=(luaState.isNumber(2)?luaState.checkInteger(2):0);
		String str="phone";
		if(luaState.isString(3))
		{
			str=luaState.checkString(3);
		}
		TPNEnvironment.runOnUiThread(new ShowBannerPoster(x,y,str));
		
	}
	@Override
	protected void init(Bundle params) {
		if(params.containsKey("bannerId"))
		{
			// bannerId is only stored here; each banner reads it when it is shown.
			bannerId=params.getString("bannerId");
		}
		if(params.containsKey("interstitialId"))
		{
			interstitialId=params.getString("interstitialId");
			// The interstitial is built on the UI thread. Once it is assigned, runAfterInit posts
			// new work instead of queueing it, and the lock keeps the drain and any late add from
			// overlapping.
			TPNEnvironment.runOnUiThread(new Runnable() {
                public void run() {
                    interstitialView=new InterstitialAd(TPNEnvironment.getActivity());
                    interstitialView.setAdListener(new InterstitialListener());
                    interstitialView.setAdUnitId(interstitialId);
                    synchronized(queuedRunnables)
                    {
                        for(Runnable runnable : queuedRunnables)
                        {
                            // Already on the UI thread, so queued work runs directly; the queue is
                            // then emptied so nothing runs twice.
                            runnable.run();
                        }
                        queuedRunnables.clear();
                    }
                }
            });
			
		}

	}

}
