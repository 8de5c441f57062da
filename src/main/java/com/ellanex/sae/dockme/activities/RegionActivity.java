/*
 * Lists regions fetched with GetRegionTask and lets the user pick one. mAllRegionsList keeps the
 * full server list and mCountriesList the filtered copy backing the adapter, holding Production
 * regions only unless unlocked by the intent extra or the code dialog. The first load shows a
 * progress dialog; pull-to-refresh reloads without it, and each successful fetch rebuilds both
 * lists. Tapping a region with a host stores it as manually selected and reopens
 * OnboardingActivity, and the close button and back key return there too. The adapter draws a flag
 * from the first country code that has an image and greys out unavailable rows.
 */
package com.ellanex.sae.dockme.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.components.InfoDialog.InfoDialog;
import com.ellanex.sae.dockme.components.ValidableTextView.ValidableTextView;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.RegionResponse;
import com.ellanex.sae.dockme.tasks.GetRegionTask;
import com.ellanex.sae.dockme.tasks.ITaskListener;
import com.ellanex.sae.dockme.utils.AppStorage;
import com.ellanex.sae.dockme.utils.ProgressBarHelper;
import com.ellanex.sae.dockme.utils.ServerType;
import com.ellanex.sae.dockme.utils.StatusBarHelper;
import com.ellanex.sae.dockme.utils.Util;

import java.util.ArrayList;

public class RegionActivity extends AppCompatActivity {


    private String TAG = RegionActivity.class.getName();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Region> mCountriesList = new ArrayList<>();
    private ImageView mLogo;
    private ListView mListviewRegion;
    private RegionListAdapter mRegionListAdapter;
    private RelativeLayout mBtn_Close;
    private AdapterView.OnItemClickListener mClickListenerRegion;
    private InfoDialog mDlg;
    private int mSelectedIndex = -1;

    private Dialog mUnlockCodeDialog = null;
    private Button mBtn_ok;
    private Button mBtn_cancel;
    private static final String PIN_CODE = "9127";
    private int mWidth = 0;
    private int mHeight = 0;
    private static final double WIDTH_SCALE_FACTOR_REGION = 0.85;
    private static final double HEIGHT_SCALE_FACTOR_REGION = 0.75;
    
    /**
     * Full server list kept so the unlock dialog can show every region without fetching again.
     */
    private ArrayList<Region> mAllRegionsList = new ArrayList<>();
    /**
     * When true, setupRegionListSelector keeps every region instead of Production ones only.
     */
    private boolean mAllRegionsUnlocked = false;

    private String target;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        StatusBarHelper.setStatusBarColor(this, R.color.brandWhile);
        
        // Check if all regions should be unlocked
        if (getIntent() != null && getIntent().getBooleanExtra("unlockAllRegions", false)) {
            mAllRegionsUnlocked = true;
        }

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // false skips the progress dialog, since the swipe spinner already shows
                        // progress.
                        fetchRegionsFromServer(false);
                    }
                }
        );
        mLogo = findViewById(R.id.logoImage);
        // A long press on the logo opens the unlock-code dialog, as on the onboarding screen.
        mLogo.setOnLongClickListener(v -> {
            showInputDialog();
            return true;
        });
        mListviewRegion = findViewById(R.id.listView);
        mRegionListAdapter = new RegionListAdapter(RegionActivity.this, R.layout.region_row, mCountriesList);
        mBtn_Close = findViewById(R.id.backButton);

        mClickListenerRegion = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mCountriesList because that list backs the adapter.
                Region region = mCountriesList.get(position);

                // Rows without a host are drawn as unavailable and ignore taps.
                if (region.myEllanexHost == null) {
                    return;
                }

                // Store selected region in app storage
                AppStorage.setSelectedRegion(region);
                // The manual flag makes OnboardingActivity skip its country lookup and show the
                // selected-region label.
                AppStorage.setRegionManuallySelected(true);
                
                // Return to onboarding activity
                startNextActivity();
            }
        };

        mListviewRegion.setAdapter(mRegionListAdapter);
        mListviewRegion.setOnItemClickListener(mClickListenerRegion);
        mDlg = new InfoDialog(RegionActivity.this);
        mDlg.setText(R.string.server_error);

        mDlg.onOKButtonPressed(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDlg.dismiss();
            }
        });
        mBtn_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToOnboarding();
            }
        });

        // First load, with the progress dialog.
        fetchRegionsFromServer();

    }

    @Override
    public void onBackPressed() {
        navigateToOnboarding();
    }

    private void fetchRegionsFromServer(){
        fetchRegionsFromServer(true);
    }

    private void fetchRegionsFromServer(boolean isFirstTime) {
        if(isFirstTime) {
            ProgressBarHelper.displayProgressDialog(RegionActivity.this, "Loading");
        }

        ITaskListener taskListener = new ITaskListener() {
            @Override
            public void onFinished(RestMethodResult<?> result) {
                // Both the progress dialog and the refresh spinner are cleared before checking the
                // outcome, so neither stays up after a failure.
                ProgressBarHelper.dismissProgressDialog();
                if(mSwipeRefreshLayout.isRefreshing()){
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                if (result.getStatusCode() == RestMethodResult.ResultStatus.OK) {
                    // A null resource or a null entry list counts as an error; an empty list
                    // passes and leaves the list empty.
                    if (verifyResponse((RegionResponse) result.getResource())) {
                        mLogo.setVisibility(View.VISIBLE);
                        setupRegionListSelector((RegionResponse) result.getResource());
                    } else {
                        handleErrorResponse();
                    }
                } else {
                    handleErrorResponse();
                }
            }
        };
        new GetRegionTask(taskListener).execute();
    }

    private void setupRegionListSelector(RegionResponse response) {
        Log.d(TAG, "setupRegionListSelector");
        
        // Store all regions
        mAllRegionsList.clear();
        // Both lists are cleared first, so a refresh replaces entries rather than appending
        // duplicates.
        mAllRegionsList.addAll(response.regionEntries);
        
        // Filter based on Production status and unlock state
        mCountriesList.clear();
        for (Region region : mAllRegionsList) {
            // Example: entries A (Production) and B (another server type) give only A while
            // locked, and A and B once unlocked.
            if (region.serverType == ServerType.Production || mAllRegionsUnlocked) {
                mCountriesList.add(region);
            }
        }
        
        mRegionListAdapter.notifyDataSetChanged();
        if (mSelectedIndex > -1) {
            mListviewRegion.setSelection(mSelectedIndex);
        }
    }

    private boolean verifyResponse(RegionResponse response) {
        Log.d(TAG, "verifyResponse");
        if (response == null || response.regionEntries == null) {
            return false;
        }
        return true;
    }

    private void handleErrorResponse() {
        Log.d(TAG, "handleErrorResponse");
        // The logo is hidden on failure and shown again by the next successful fetch.
        mLogo.setVisibility(View.INVISIBLE);
        mDlg.show();
        Log.d(TAG, "-- failed to fetch data from server --");
    }

    /**
     * Its only caller sets the manual flag just before, so the onboarding branch is the one taken.
     */
    private void startNextActivity() {
        Log.d(TAG, "startNextActivity");
        
        // If region manually selected, return to onboarding
        if (AppStorage.isRegionManuallySelected()) {
            Log.d(TAG, "Region manually selected, returning to onboarding");
            Intent onboardingIntent = new Intent(DockMe.getContext(), OnboardingActivity.class);
            // CLEAR_TOP removes activities above an existing OnboardingActivity in the task before
            // it is shown.
            onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(onboardingIntent);
            finish();
        } else {
            finish();
        }
    }

    private void showInputDialog() {
        Log.d(TAG, "showInputDialog");
        mUnlockCodeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mUnlockCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mUnlockCodeDialog.setContentView(R.layout.input_dialog);
        mUnlockCodeDialog.setCancelable(false);

        final TextView textView = mUnlockCodeDialog.findViewById(R.id.textView);
        final ValidableTextView editText = mUnlockCodeDialog.findViewById(R.id.edittext);
        editText.isMandatory(false);

        textView.setText(R.string.enter_code);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(R.string.enter_code_here);

        mBtn_ok = mUnlockCodeDialog.findViewById(R.id.ok_btn);
        mBtn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a match the flag is set and the visible list refilled from mAllRegionsList;
                // if no fetch has succeeded yet the list stays empty, and the next successful
                // fetch keeps every region because of the flag.
                if (PIN_CODE.equals(editText.getText().toString())) {
                    // Unlock all regions
                    mAllRegionsUnlocked = true;
                    mCountriesList.clear();
                    mCountriesList.addAll(mAllRegionsList);
                    mRegionListAdapter.notifyDataSetChanged();
                    mUnlockCodeDialog.dismiss();
                } else {
                    textView.setText(R.string.wrong_code);
                    editText.setText("");
                }
            }
        });
        mBtn_cancel = mUnlockCodeDialog.findViewById(R.id.cancel_btn);
        mBtn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUnlockCodeDialog.dismiss();
            }
        });
        // setupDialog returns the dialog it was given, so this assignment keeps the same object.
        mUnlockCodeDialog = setupDialog(mUnlockCodeDialog);

        mUnlockCodeDialog.show();
    }
    
    private void navigateToOnboarding() {
        Intent onboardingIntent = new Intent(DockMe.getContext(), OnboardingActivity.class);
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(onboardingIntent);
        finish();
    }

    /**
     * Sizes the window to 85% of the display width and 75% of its height, dimming what is behind
     * at half strength.
     */
    private Dialog setupDialog(Dialog dialog) {
        Log.d(TAG, "setupDialog");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout((int) (mWidth * WIDTH_SCALE_FACTOR_REGION), (int) (mHeight * HEIGHT_SCALE_FACTOR_REGION));
        return dialog;
    }

    private class RegionListAdapter extends ArrayAdapter<Region> {
        private class ViewHolder {
            ImageView flag;
            TextView name;
            /**
             * Text colors of the freshly inflated row, kept so a recycled row that was greyed out
             * can be reset.
             */
            ColorStateList nameColors;
        }

        RegionListAdapter(Context context, int resource, ArrayList<Region> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        private View getCustomView(int position, View convertView, ViewGroup parent) {
            try {
                Region countryObj = getItem(position);
                RegionListAdapter.ViewHolder viewHolder;
                // Only new rows are inflated; recycled rows reuse the holder stored in their tag.
                if (convertView == null) {
                    viewHolder = new RegionListAdapter.ViewHolder();
                    LayoutInflater inflater = getLayoutInflater();
                    convertView = inflater.inflate(R.layout.region_row, parent, false);

                    viewHolder.flag = convertView.findViewById(R.id.flagView);
                    viewHolder.name = convertView.findViewById(R.id.regionName);
                    viewHolder.nameColors = viewHolder.name.getTextColors();
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (RegionListAdapter.ViewHolder) convertView.getTag();
                }
                viewHolder.name.setText(countryObj.name);
                // Reset needed because a recycled view may still carry the grey color from an
                // unavailable region.
                viewHolder.name.setTextColor(viewHolder.nameColors);
                String language = "";
                Bitmap flagImg = null;

                // The first country code that yields an image wins; later codes are not tried.
                for (String countryCode : countryObj.countryCodes) {
                    flagImg = Util.getImageByString(countryCode);
                    if (flagImg != null) break;
                }

                // Fall back to the default flag image
                if (flagImg == null) {
                    flagImg = Util.getImageByString(language, true);
                }

                viewHolder.flag.setImageBitmap(flagImg);

                // Same null-host test as the tap handler, so rows marked unavailable are exactly
                // the ones that ignore taps.
                if (countryObj.myEllanexHost == null) {
                    viewHolder.name.setText(viewHolder.name.getText() + " - Unavailable");
                    viewHolder.name.setTextColor(getResources().getColor(R.color.brandTextGray));
                }

                return convertView;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of memory exception while fetching country bitmaps");
                System.gc();
            }

            return convertView;
        }
    }
}
