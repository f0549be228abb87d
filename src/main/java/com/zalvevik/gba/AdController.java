/*
 * Shows interstitial and inline banner ads for one Activity through the AdColony and StartApp
 * SDKs, trying networks in the order held in static flow lists and moving to the next one when a
 * network fails. initAds must run first: it fills the flows from the device country, configures
 * both SDKs, creates the listeners and sets the timestamps that throttle displayFullScreenAd and
 * refreshBanner. Each display attempt resets a cursor to zero, and chooseAndDisplayInterstitial or
 * chooseAndDisplayInlineBanner loads the network at the cursor and advances it. The SDK failure
 * callbacks call the chooser again, so one request walks the list until a network fills. The
 * static fields are shared by every instance and can be replaced at runtime by updateAdsConfig.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AdController {


  /**
   * Ordered interstitial networks, each entry AdUtil.STARTAPP or AdUtil.ADCOLONY; static so it
   * outlives an instance, and initAds fills it only while it is still null.
   */
  public static List<String> NETWORK_FLOW;
  /**
   * Cached size of NETWORK_FLOW that bounds the interstitial cursor; it must be reassigned
   * whenever the list is replaced, as initAds and updateAdsConfig do.
   */
  public static int NETWORK_COUNT=0;

  /**
   * Banner counterpart of NETWORK_FLOW, with its size cached in BANNERS_NETWORK_COUNT under the
   * same rule.
   */
  public static List<String> BANNERS_NETWORK_FLOW;
  public static int BANNERS_NETWORK_COUNT=0;

  /**
   * Minimum number of seconds between interstitial attempts, checked in displayFullScreenAd;
   * updateAdsConfig overwrites it only with positive values.
   */
  public static int DELAY_BETWENN_ADS_SECONDS = 40;
  /**
   * Minimum number of seconds between banner reloads, checked in refreshBanner.
   */
  public static int DELAY_BANNER_REFRESH = 30;



  // Is showing ads on at all ?
  public static boolean ADS_SHOWING_ON = true;
  /**
   * When this is false, initAds disables the StartApp splash ad, so it must be set before initAds
   * runs.
   */
  public static boolean STARTAPP_SPLASH = false;

  // start.io settings
  private String STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";
  private StartAppAd startAppAd;
  private StartAppListener startAppListener;
  private StartAppAdEventListener startAppAdEventListener;
  private boolean isSplash = true;

  // Adcolony settings
  private String AD_COLONY_APP_ID= "YOUR_ADCOLONY_APP_ID";
  private String AD_COLONY_INTERSTITIAL_ID = "YOUR_ADCOLONY_INTERSTITIAL_ZONE_ID";
  private String AD_COLONY_BANNER_ID = "YOUR_ADCOLONY_BANNER_ZONE_ID";

  private AdColonyFullScreenListener adColonyFullScreennListener;

  /**
   * Time of the last interstitial attempt or event, shared across instances; the listeners restamp
   * it on show, open, click and close, so the delay counts from the latest of these.
   */
  public static Date lastTimeInterstitial;
  public static Date lastTimeBannerRefresh;

  String COUNTRY="us";

  /**
   * Index into NETWORK_FLOW of the next network to try for the current interstitial request; it is
   * reset to 0 at the start of each request.
   */
  private int currentInterstitialAdNetwork = 0;
  /**
   * Index into BANNERS_NETWORK_FLOW of the next banner network to try.
   */
  private int currentBannerAdNetwork = 0;

  /**
   * When true, the next interstitial request also reloads the banner from the first banner network
   * and then clears this flag.
   */
  private boolean bannerClosed = false;

  private int screenWidth = 0;


    /**
     * Container looked up in initAds; both banner listeners replace its children with whichever
     * banner loaded.
     */
    RelativeLayout sdkXInlineBannerLayout;
    Banner startAppBanner;
    Activity activity;

  public AdController(Activity act){
    activity = act;
  }


  /**
   * Converts the display width from pixels to density-independent pixels, e.g. 1080 px at density
   * 3.0 gives 360; any exception leaves screenWidth at 0.
   */
  private void setScreenWidth(){
    try{
      DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics );
      float  scaleFactor = activity.getResources().getDisplayMetrics().density;
      screenWidth = (int) (displayMetrics.widthPixels/scaleFactor );
    }catch(Exception ex){}

  }


  /**
   * Must be called before any display method, because startAppAd, the listeners and
   * sdkXInlineBannerLayout are created here. The country picks a flow only while that flow is
   * still null, so a flow already set by updateAdsConfig is kept.
   */
  public void initAds(boolean showAdsInit) {
    COUNTRY = AdUtil.getCountry(activity.getApplicationContext());
    if(NETWORK_FLOW==null) {
      NETWORK_FLOW = AdUtil.chooseAdNetworkByCountry(COUNTRY);
      NETWORK_COUNT= NETWORK_FLOW.size();
    }

    if(BANNERS_NETWORK_FLOW==null){
      BANNERS_NETWORK_FLOW = AdUtil.chooseBannersAdNetworkByCountry(COUNTRY);
      BANNERS_NETWORK_COUNT= BANNERS_NETWORK_FLOW.size();
    }

    setScreenWidth();

    Log.e("testad","Network FLOW:");
    for(String net : NETWORK_FLOW){
      Log.e("testad",net);
    }

    Log.e("testad","Banners Network FLOW:");
    for(String net : BANNERS_NETWORK_FLOW){
      Log.e("testad",net);
    }

    Log.e("testad","COUNTRY: "+COUNTRY);

    AdColonyAppOptions appOptions = new AdColonyAppOptions()
            .setGDPRConsentString("1")
            .setGDPRRequired(true);

    AdColony.configure(activity, appOptions, AD_COLONY_APP_ID, AD_COLONY_INTERSTITIAL_ID,AD_COLONY_BANNER_ID);

    adColonyFullScreennListener = new AdColonyFullScreenListener();

    /* INITIALIZE START APP */
    StartAppSDK.init(activity, STARTAPP_APP_ID, true);
    StartAppSDK.setUserConsent (activity,
                                "pas",
                                System.currentTimeMillis(),
                                true);

    if(!STARTAPP_SPLASH)
      StartAppAd.disableSplash();

    startAppAd = new StartAppAd(activity);
    startAppListener = new StartAppListener();
    startAppAdEventListener=new StartAppAdEventListener();


    /* INITIALIZE BANNERS */
    sdkXInlineBannerLayout = activity.findViewById(R.id.sdkxBannerLayout);
    // Banners load at once only when asked; otherwise a later showBanners call starts them.
    if(showAdsInit) showBanners();


    /* SET TIMES */
    if(lastTimeInterstitial==null){
      // Starting an hour in the past lets the first displayFullScreenAd pass the throttle at once,
      // since 3600 s exceeds the default delay of 40 s.
      lastTimeInterstitial = new Date(System.currentTimeMillis() - 3600 * 1000);
    }
    if(lastTimeBannerRefresh==null){
      // Starting the banner timestamp at now means refreshBanner does nothing until
      // DELAY_BANNER_REFRESH seconds have passed.
      Date now = new Date();
      lastTimeBannerRefresh=now;
    }


  }

  /**
   * Creates a fresh StartApp Banner and continues the chain from the current banner cursor, which
   * is not reset here.
   */
  public void showBanners() {
    /* INITIALIZE BANNERS */
    if(ADS_SHOWING_ON) {
      Log.e("testads", "showing banners");
      initializeBanners();
      chooseAndDisplayInlineBanner();
    }
    else{
      Log.e("testads", "banners are off");
    }
  }

  public void initializeBanners(){
    // A new Banner each call, so a listener or load from an earlier refresh does not carry over;
    // displayInlineBannerStartApp relies on this field being set.
    startAppBanner = new Banner(activity);
  }

  /**
   * Meant to be called repeatedly; it reloads only when enough time has passed. With a delay of
   * 30, a last refresh 35 s ago reloads and restamps, while 20 s ago does nothing.
   */
  public void refreshBanner() {
    if(!ADS_SHOWING_ON) return;

    Date momentNow = new Date();

    if (lastTimeBannerRefresh != null) {

      long diffInMillisec = momentNow.getTime() - lastTimeBannerRefresh.getTime();
      long difference = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);
      Log.e("testad","BANNER AD, DIFF: "+difference);

      if ( difference >= DELAY_BANNER_REFRESH)
      {
        currentBannerAdNetwork = 0;

        initializeBanners();
        chooseAndDisplayInlineBanner();

        lastTimeBannerRefresh = new Date();
      }
    }
  }

  /**
   * Empty lists and non-positive delays keep the current values, but adsOn is always applied. The
   * counts are recomputed even when a list is kept, so NETWORK_FLOW must already be non-null, as
   * initAds leaves it, when an empty list is passed.
   */
  public void updateAdsConfig(List<String> networkFlow, List<String> bannersNetworkFlow, int interstitalDelay, int bannersDelay,boolean adsOn) {

    if(networkFlow.size()>0)
      NETWORK_FLOW = networkFlow;

    NETWORK_COUNT = NETWORK_FLOW.size();


    if(bannersNetworkFlow.size()>0)
      BANNERS_NETWORK_FLOW = bannersNetworkFlow;

    BANNERS_NETWORK_COUNT = BANNERS_NETWORK_FLOW.size();


    if(interstitalDelay > 0)
      DELAY_BETWENN_ADS_SECONDS = interstitalDelay;

    if(bannersDelay > 0)
      DELAY_BANNER_REFRESH = bannersDelay;

    Log.e("testads","New network FLOW:");
    for(String net : NETWORK_FLOW){
      Log.e("testads",net);
    }

    Log.e("testads","New banners network FLOW:");
    for(String net : BANNERS_NETWORK_FLOW){
      Log.e("testads",net);
    }

    Log.e("testads","New Interstitial Delay: "+DELAY_BETWENN_ADS_SECONDS);
    Log.e("testads","New Banners Delay: "+DELAY_BANNER_REFRESH);

    ADS_SHOWING_ON = adsOn;
    Log.e("testads","Are ads on ? : "+ADS_SHOWING_ON);

  }

  public void setOffSplashAd(){
    Log.e("testad","STARTAPP FALSE");
    isSplash = false;
  }

  public void setOnSplashAd(){
    Log.e("testad","STARTAPP TRUE");
    isSplash = true;
  }

  /**
   * Throttled entry point for interstitials. With a delay of 40, a last attempt 25 s ago does
   * nothing, while 45 s ago resets the cursor and starts the chain; any exception is swallowed.
   */
  public void displayFullScreenAd(){

    try {
      if (!ADS_SHOWING_ON) return;

      Date momentNow = new Date();


      if (lastTimeInterstitial != null) {

        long diffInMillisec = momentNow.getTime() - lastTimeInterstitial.getTime();
        long difference = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);


        Log.e("testad","TRY SHOW AD, DIFF: "+difference);

        if (difference >= DELAY_BETWENN_ADS_SECONDS) {
          currentInterstitialAdNetwork = 0;
          // Stamping before the asynchronous load blocks repeated calls while a request is still
          // pending.
          lastTimeInterstitial = new Date();
          chooseAndDisplayInterstitial();
        }
      } else {
        Log.e("testad", "JUST SHOW AD");
        currentInterstitialAdNetwork = 0;
        lastTimeInterstitial = new Date();
        chooseAndDisplayInterstitial();
      }
    }catch(Exception ex)
    {

    }

  }

  /**
   * Each call uses up one entry of the flow. An unknown name uses up its entry without loading
   * anything and without trying the next network.
   */
  private void chooseAndDisplayInterstitial(){

      if(currentInterstitialAdNetwork<NETWORK_COUNT){
          Log.e("testad","WYSWIETLAM REKLAME: "+NETWORK_FLOW.get(currentInterstitialAdNetwork));
            String network = NETWORK_FLOW.get(currentInterstitialAdNetwork++);
            switch(network){
              case AdUtil.ADCOLONY:
                displayAdColonyInterstitial();
                break;
              case AdUtil.STARTAPP:
                 displayStartAppFullScreen();
                 break;
            }
            if(bannerClosed) {

              currentBannerAdNetwork = 0;
              chooseAndDisplayInlineBanner();
              bannerClosed = false;
            }

      }else{
        Log.e("testads","NO ADS SETTING DATA");
        // After every network has failed, moving the timestamp a day back lets the very next
        // displayFullScreenAd try again instead of waiting out the delay.
        lastTimeInterstitial = new Date(System.currentTimeMillis() - 24*3600 * 1000);// 24h in the past
      }

  }

  /**
   * Works like the interstitial chooser for banners. Running out of networks only resets the
   * cursor, and the next refresh or showBanners starts over.
   */
  private void chooseAndDisplayInlineBanner(){

    if(currentBannerAdNetwork<BANNERS_NETWORK_COUNT){
      String network = BANNERS_NETWORK_FLOW.get(currentBannerAdNetwork++);
      switch(network) {
        case AdUtil.ADCOLONY:
          displayInlineBannerAdColony();
          break;
        case AdUtil.STARTAPP:
          displayInlineBannerStartApp();
          break;
      }
    }else{
      currentBannerAdNetwork = 0;
    }
  }

  /**
   * Loading is asynchronous, and StartAppAdEventListener shows the ad once it arrives; an
   * exception thrown here moves on to the next network.
   */
  public void displayStartAppFullScreen(){

    try {
      Log.e("testad", "Loading StartApp FullScreen AD");
      startAppAd.loadAd(startAppAdEventListener);
    }catch(Exception ex){ chooseAndDisplayInterstitial(); }
  }

  /**
   * The result arrives in AdColonyFullScreenListener; an exception thrown here moves on to the
   * next network.
   */
  public void displayAdColonyInterstitial(){

    try{
      Log.e("testad", "Loading AdColony FullScreen AD");
      AdColony.requestInterstitial(AD_COLONY_INTERSTITIAL_ID, adColonyFullScreennListener);
    }catch(Exception ex){ chooseAndDisplayInterstitial(); }

  }

  public void displayInlineBannerStartApp(){
    startAppBanner.setBannerListener(new StartAppInlineBannerListener());
    // Requests a 320x50 banner; StartAppInlineBannerListener either places the view or moves on to
    // the next banner network.
    startAppBanner.loadAd(320,50);

  }

  public void displayInlineBannerAdColony(){
    AdColony.requestAdView(AD_COLONY_BANNER_ID, adColonyInlineBannerListener, AdColonyAdSize.BANNER);
  }

  /**
   * A filled request replaces the container's contents, so only one banner is shown; no fill moves
   * on to the next banner network.
   */
  AdColonyAdViewListener adColonyInlineBannerListener = new AdColonyAdViewListener() {
    @Override
    public void onRequestFilled(AdColonyAdView ad) {
      Log.e("testad", "ADCOLONY Inline Banner load succesfull.");
      sdkXInlineBannerLayout.removeAllViews();
      sdkXInlineBannerLayout.addView(ad);
    }

    @Override
    public void onRequestNotFilled(AdColonyZone zone) {
      Log.e("testad", "ADCOLONY Banner Inline load failed");
      chooseAndDisplayInlineBanner();
      super.onRequestNotFilled(zone);
    }


  };

  /**
   * Shows a filled interstitial at once and moves on to the next network on no fill; open, click
   * and close restamp lastTimeInterstitial.
   */
  class AdColonyFullScreenListener extends AdColonyInterstitialListener {

    @Override
    public void onRequestFilled(AdColonyInterstitial ad) {
      Log.e("testads", "ADCOLONY Interstitial Loaded Successful");
      ad.show();
      lastTimeInterstitial = new Date();
    }

    @Override
    public void onRequestNotFilled(AdColonyZone zone) {
      Log.e("testads", "AdColony Failed ");
      chooseAndDisplayInterstitial();
      super.onRequestNotFilled(zone);
    }

    @Override
    public void onOpened(AdColonyInterstitial ad) {
        lastTimeInterstitial = new Date();
      super.onOpened(ad);
    }

    @Override
    public void onClicked(AdColonyInterstitial ad) {
        lastTimeInterstitial = new Date();
      super.onClicked(ad);
    }

    @Override
    public void onClosed(AdColonyInterstitial ad) {
        lastTimeInterstitial = new Date();
      super.onClosed(ad);
    }
  }

  /* STARTAPP TASKS */
  class StartAppInlineBannerListener implements BannerListener{

    @Override
    public void onClick(View arg0) {
    }

    @Override
    public void onFailedToReceiveAd(View arg0) {

        Log.e("testad","STARTAPP Inline Banner load Failed.");
        chooseAndDisplayInlineBanner();
    }

    @Override
    public void onImpression(View arg0) {
    }

    @Override
    public void onReceiveAd(View arg0) {
        Log.e("testad","STARTAPP Inline Banner load succesfull.");
        sdkXInlineBannerLayout.removeAllViews();
        sdkXInlineBannerLayout.addView(arg0);
    }

  }

  class StartAppAdEventListener implements AdEventListener {

    @Override
    public void onReceiveAd(Ad ad) {
      // The ad is shown only when StartApp reports it ready; otherwise, or when startAppAd is
      // null, the next network is tried.
      if(startAppAd!=null) {
        if (startAppAd.isReady()) {
            Log.e("testad", "loading StartApp FullScreen Ad successfull. Showing AD");
            startAppAd.showAd(startAppListener);
            lastTimeInterstitial = new Date();
        } else {
          chooseAndDisplayInterstitial();
        }
      }
      else{
        chooseAndDisplayInterstitial();
      }

    }

    @Override
    public void onFailedToReceiveAd(Ad ad) {
      Log.e("testad","startApp AD not loaded (onFailedToReceivedAd) => try to run next network");
      chooseAndDisplayInterstitial();
    }
  }

  /**
   * Display events restamp lastTimeInterstitial, while adNotDisplayed tries the next network even
   * after a successful load.
   */
  class StartAppListener implements AdDisplayListener {

    @Override
    public void adHidden(Ad ad) {
      lastTimeInterstitial = new Date();
      Log.e("testad","startApp adHidden");
    }

    @Override
    public void adDisplayed(Ad ad) {
      Log.e("testad", "show Ad StartApp");
      lastTimeInterstitial = new Date();
    }

    @Override
    public void adClicked(Ad ad) {
      lastTimeInterstitial = new Date();
      Log.e("testad","startApp adClicked");
    }

    @Override
    public void adNotDisplayed(Ad ad) {
      Log.e("testad","startApp AD not displayed => try to run next network");
      chooseAndDisplayInterstitial();
    }
  }
}
