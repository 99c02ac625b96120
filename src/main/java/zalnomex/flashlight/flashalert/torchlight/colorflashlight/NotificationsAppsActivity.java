/*
 * Shows the installed apps from GlobalApp in a list and lets the user tick or untick each one.
 * Each choice is saved as a boolean preference keyed by the app's package name. A non-cancelable
 * progress dialog stays up until a list is present. The list arrives either in onCreate, if
 * GlobalApp already holds one, or later when BaseActivity delivers it through onApplicationLoad.
 * Each tap flips the entry's selected state, refreshes the adapter and stores the list back into
 * GlobalApp; a banner and an interstitial ad are requested at start.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model.InstalledAppsData;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.adapter.AdaptorInstalledApps;

public class NotificationsAppsActivity extends BaseActivity implements View.OnClickListener {

    InterstitialAd mInterstitialAd;

    FrameLayout frameLayout_1;
    AdaptorInstalledApps adapter;
    GlobalApp globalApp;
    ArrayList<InstalledAppsData> notificationAppsList;
    ViewHolder mHolder;
    FrameLayout frameLayout;
    TextView title_textview;
    ProgressDialog pd;

    public AdView adView;
    public UnifiedNativeAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_notifications_apps);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial));

        // The user cannot dismiss it; only the two list paths below close it.
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();

        requestNewInterstitial();
        initilize_banner();

        // Built after setContentView because its field looks up the list view when the holder is
        // constructed.
        mHolder = new ViewHolder();

        title_textview = findViewById(R.id.title_textview);
        // The title color comes from the saved color preference, falling back to colorPrimary.
        title_textview.setBackgroundColor(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.color_pref),getResources().getColor(R.color.colorPrimary),this));

        globalApp = (GlobalApp) getApplicationContext();

        notificationAppsList = globalApp.getInstalledAppsList();

        // If the list is not ready yet, the dialog stays up and onApplicationLoad fills in the
        // adapter later.
        if (notificationAppsList != null) {

            adapter = new AdaptorInstalledApps(getContext(), notificationAppsList, this);
            mHolder.lvAppsList.setAdapter(adapter);

            // Any exception from dismiss is ignored.
            try{
                pd.dismiss();
            }catch(Exception e){

            }
        }


    }


    private void initilize_banner() {
        adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(MainActivity.test_device_white).build();
        adView.loadAd(adRequest);

        // The banner is shown when an ad loads and hidden when the request fails.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);

                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                adView.setVisibility(View.GONE);

            }
        });

    }
    private void requestNewInterstitial() {



        AdRequest adRequestBuilder = new AdRequest.Builder().addTestDevice(MainActivity.test_device_white).addTestDevice("6B338D30CA599F3811A19AF4F61BFC33").build();
        mInterstitialAd.loadAd(adRequestBuilder);
    }

    @Override
    public void onClick(View view) {
        // The view's tag holds the Integer row position used to index notificationAppsList.
        Integer id = (Integer) view.getTag();
        boolean isChecked = notificationAppsList.get(id).isSelected();
        // The preference is written before the model and adapter change; e.g. tapping a ticked app
        // stores false under its package name and shows it unticked.
        Shared.getInstance().saveBooleanToPreferences(notificationAppsList.get(id).getPackageName(), !isChecked, getContext());
        notificationAppsList.get(id).setSelected(!isChecked);
        adapter.update(notificationAppsList);
        // Stores the updated list back in GlobalApp.
        globalApp.setInstalledAppsList(notificationAppsList);

    }


    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> list) {
        super.onApplicationLoad(list);
        // The adapter shows the list passed in, while later clicks index into the GlobalApp list
        // read on the next line.
        adapter = new AdaptorInstalledApps(getContext(), list, this);
        mHolder.lvAppsList.setAdapter(adapter);
        notificationAppsList =  globalApp.getInstalledAppsList();
        try{
            pd.dismiss();
        }catch(Exception e){

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    class ViewHolder {
        /**
         * Initialized when the holder is constructed, so ViewHolder must be created after
         * setContentView.
         */
        public ListView lvAppsList = findViewById(R.id.lvAppsList);

        public ViewHolder() {
        }

    }
}
