/*
 * Runs a two-step Android dialog where the user picks a country from a spinner, confirms it, and
 * the choice is saved to AppStorage and passed to an optional listener. The spinner first shows
 * every ISO country sorted by display name. GetCountryCodesTask then replaces that list if it
 * returns OK with at least one usable code. requestedSelectionCode keeps the wanted selection
 * across list swaps, and a placeholder row sits at index 0 while that code is empty or missing
 * from the list. Each call to show() returns the dialog to the selection step.
 */
package com.ellanex.sae.dockme.components;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.resource.CountryCodesResponse;
import com.ellanex.sae.dockme.tasks.GetCountryCodesTask;
import com.ellanex.sae.dockme.tasks.ITaskListener;
import com.ellanex.sae.dockme.utils.AppStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Dialog for updating the selected country/region, with a confirmation step.
 */
public class UpdateCountryDialog extends Dialog {

    /**
     * Receives the code of the option the user confirmed, after it has been written to AppStorage
     * and just before the dialog is dismissed.
     */
    public interface OnCountryUpdatedListener {
        void onCountryUpdated(@Nullable String countryCode);
    }

    /**
     * Backing list handed directly to the adapter and changed in place, so each change must be
     * followed by notifyDataSetChanged; index 0 holds the placeholder when one is present.
     */
    private final List<CountryOption> countryOptions = new ArrayList<>();

    private Spinner countrySpinner;
    private Button cancelButton;
    private Button continueButton;
    private LinearLayout selectionContainer;
    private LinearLayout confirmationContainer;
    private TextView confirmationMessage;
    private TextView confirmationObserve;
    private TextView dialogTitle;

    private ArrayAdapter<CountryOption> adapter;

    @Nullable
    private final OnCountryUpdatedListener listener;

    /**
     * True from enterConfirmationState until enterSelectionState; decides whether the continue
     * button advances or saves.
     */
    private boolean confirmationState = false;

    /**
     * Option shown on the confirmation step; completeSelection does nothing while this is null.
     */
    @Nullable
    private CountryOption pendingSelection = null;
    /**
     * Upper-cased code the spinner should land on, set from storage or the device locale at
     * construction, by preselectCountry, and by each real user pick, so it survives list
     * replacements.
     */
    private String requestedSelectionCode;
    /**
     * Set while removePlaceholderIfPresent rewrites the list and selection, so onItemSelected
     * ignores selection events raised by that change.
     */
    private boolean suppressSpinnerCallback = false;

    public UpdateCountryDialog(@NonNull Context context,
                               @Nullable OnCountryUpdatedListener listener) {
        super(context);
        this.listener = listener;
        // Window features must be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_country);
        setCancelable(true);
        // Computed before initViews because initViews calls applyCountryList, whose placeholder
        // and selection logic reads this code.
        requestedSelectionCode = normalizeCountryCode(getInitialCountryCode());
        initViews();
    }

    @Override
    public void show() {
        super.show();
        // Sizes the window after it is shown; on a 1080 px wide screen the width becomes
        // (int)(1080 * 0.9) = 972 px, with height following the content.
        configureWindow();
        enterSelectionState();
    }

    private void configureWindow() {
        Window window = getWindow();
        if (window != null) {
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Replaces the default dialog window background so only what the layout draws is
            // visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void initViews() {
        countrySpinner = findViewById(R.id.country_spinner);
        cancelButton = findViewById(R.id.cancel_button);
        continueButton = findViewById(R.id.continue_button);
        selectionContainer = findViewById(R.id.selection_container);
        confirmationContainer = findViewById(R.id.confirmation_container);
        confirmationMessage = findViewById(R.id.confirmation_message);
        confirmationObserve = findViewById(R.id.confirmation_observe);
        dialogTitle = findViewById(R.id.dialog_title);

        // The adapter reads countryOptions itself, so later clear/add/remove calls show up after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, countryOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (suppressSpinnerCallback) {
                    return;
                }
                CountryOption selected = getSelectedOption();
                // Choosing the placeholder leaves the requested code untouched; a real choice
                // records its code and drops the placeholder row.
                if (selected != null && !selected.isPlaceholder) {
                    requestedSelectionCode = selected.code;
                    removePlaceholderIfPresent(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        cancelButton.setOnClickListener(v -> dismiss());
        // The first press advances only when a real country is selected; in the confirmation state
        // the same button saves the pending choice.
        continueButton.setOnClickListener(v -> {
            if (confirmationState) {
                completeSelection();
            } else {
                CountryOption option = getSelectedOption();
                if (option != null && !option.isPlaceholder) {
                    enterConfirmationState(option);
                }
            }
        });

        // Fills the spinner with the ISO fallback at once, so it has entries while the remote list
        // loads.
        applyCountryList(null);
        loadAvailableCountryCodes();
    }

    /**
     * Populates the selector with the provided country list, or with all ISO countries if it is null or empty.
     */
    public void applyCountryList(@Nullable List<CountryOption> options) {
        // Clearing also drops any old placeholder, so updatePlaceholderState decides afresh
        // whether the new list needs one.
        countryOptions.clear();
        if (options == null || options.isEmpty()) {
            countryOptions.addAll(buildIsoFallback());
        } else {
            countryOptions.addAll(options);
        }
        updatePlaceholderState();
        // The adapter is created in initViews before its first call here; the check covers calls
        // made before that.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Selects the row matching requestedSelectionCode, or the placeholder when no row matches.
        restoreSelection();
    }

    private void loadAvailableCountryCodes() {
        GetCountryCodesTask task = new GetCountryCodesTask(new ITaskListener() {
            @Override
            public void onFinished(RestMethodResult<?> result) {
                // A null result, a non-OK status, or a list with no usable codes leaves the
                // current spinner contents unchanged.
                if (result != null && result.getStatusCode() == RestMethodResult.ResultStatus.OK) {
                    CountryCodesResponse response = (CountryCodesResponse) result.getResource();
                    List<CountryOption> remoteOptions = buildOptionsFromCountryCodes(response != null ? response.countryCodes : null);
                    if (remoteOptions != null && !remoteOptions.isEmpty()) {
                        applyCountryList(remoteOptions);
                    }
                }
            }
        });
        task.execute();
    }

    @Nullable
    private List<CountryOption> buildOptionsFromCountryCodes(@Nullable List<String> codes) {
        // Returns null instead of an empty list so the caller keeps the list it already shows.
        if (codes == null || codes.isEmpty()) {
            return null;
        }
        List<CountryOption> options = new ArrayList<>();
        for (String code : codes) {
            // Codes are upper-cased and empty entries skipped, e.g. "de" becomes "DE"; duplicate
            // codes are kept as separate rows.
            String normalized = normalizeCountryCode(code);
            if (TextUtils.isEmpty(normalized)) {
                continue;
            }
            String displayName = resolveCountryName(normalized);
            if (TextUtils.isEmpty(displayName)) {
                // When Locale yields no name, the row is labelled with the code itself.
                displayName = normalized;
            }
            options.add(new CountryOption(normalized, displayName));
        }
        if (options.isEmpty()) {
            return null;
        }
        // Sorted by display name ignoring case, matching the order of the ISO fallback list.
        Collections.sort(options, new Comparator<CountryOption>() {
            @Override
            public int compare(CountryOption o1, CountryOption o2) {
                return o1.displayName.compareToIgnoreCase(o2.displayName);
            }
        });
        return options;
    }

    private void restoreSelection() {
        if (countrySpinner == null || countryOptions.isEmpty()) {
            return;
        }
        // Linear search for an exact code match; the first matching row wins.
        if (!TextUtils.isEmpty(requestedSelectionCode)) {
            for (int i = 0; i < countryOptions.size(); i++) {
                CountryOption option = countryOptions.get(i);
                if (requestedSelectionCode.equals(option.code)) {
                    countrySpinner.setSelection(i);
                    return;
                }
            }
        }
        // When nothing matches, the placeholder is selected if present; otherwise the spinner
        // keeps its current position.
        if (!countryOptions.isEmpty() && countryOptions.get(0).isPlaceholder) {
            countrySpinner.setSelection(0);
        }
    }

    /**
     * Public entry point to choose a country from outside, e.g. preselectCountry("fr") requests
     * "FR" and inserts the placeholder if no "FR" row exists.
     */
    public void preselectCountry(@Nullable String countryCode) {
        requestedSelectionCode = normalizeCountryCode(countryCode);
        updatePlaceholderState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        restoreSelection();
    }

    /**
     * Keeps a single placeholder at index 0 exactly while shouldShowPlaceholderEntry is true,
     * adding or removing it as needed.
     */
    private void updatePlaceholderState() {
        boolean needsPlaceholder = shouldShowPlaceholderEntry();
        boolean hasPlaceholder = hasPlaceholder();
        if (needsPlaceholder && !hasPlaceholder) {
            countryOptions.add(0, createPlaceholderOption());
        } else if (!needsPlaceholder && hasPlaceholder) {
            countryOptions.remove(0);
        }
    }

    /**
     * True when no code is requested or no non-placeholder row carries it.
     */
    private boolean shouldShowPlaceholderEntry() {
        if (TextUtils.isEmpty(requestedSelectionCode)) {
            return true;
        }
        for (CountryOption option : countryOptions) {
            if (option.isPlaceholder) {
                continue;
            }
            if (requestedSelectionCode.equals(option.code)) {
                return false;
            }
        }
        return true;
    }

    private CountryOption createPlaceholderOption() {
        String label = getContext().getString(R.string.update_country_placeholder);
        // The placeholder has a null code, so it can never match requestedSelectionCode.
        return new CountryOption(null, label, true);
    }

    /**
     * Removing index 0 shifts every row down by one, so the chosen option's position is looked up
     * again; e.g. a country selected at index 5 is reselected at index 4.
     */
    private void removePlaceholderIfPresent(CountryOption selected) {
        if (!hasPlaceholder()) {
            return;
        }

        suppressSpinnerCallback = true;
        countryOptions.remove(0);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // CountryOption does not override equals, so this finds the exact object the user picked.
        int selectedIndex = countryOptions.indexOf(selected);
        if (selectedIndex >= 0 && countrySpinner != null) {
            countrySpinner.setSelection(selectedIndex);
        }

        suppressSpinnerCallback = false;
    }

    private boolean hasPlaceholder() {
        return !countryOptions.isEmpty() && countryOptions.get(0).isPlaceholder;
    }

    private String getInitialCountryCode() {
        // Uses the stored code first, then the device locale's country, which can itself be empty.
        String storedCode = AppStorage.getCountryCode();
        if (TextUtils.isEmpty(storedCode)) {
            storedCode = Locale.getDefault().getCountry();
        }
        return storedCode;
    }

    private void completeSelection() {
        if (pendingSelection == null) {
            return;
        }
        // Writes the code both as the manual choice and as the current country before notifying
        // the listener.
        AppStorage.setManualCountryCode(pendingSelection.code);
        AppStorage.setCountryCode(pendingSelection.code);
        if (listener != null) {
            listener.onCountryUpdated(pendingSelection.code);
        }
        dismiss();
    }

    private List<CountryOption> buildIsoFallback() {
        List<CountryOption> options = new ArrayList<>();
        for (String isoCode : Locale.getISOCountries()) {
            // A locale built only from a region code gives the country name in the device's
            // default language.
            Locale locale = new Locale("", isoCode);
            options.add(new CountryOption(isoCode, locale.getDisplayCountry()));
        }
        Collections.sort(options, new Comparator<CountryOption>() {
            @Override
            public int compare(CountryOption o1, CountryOption o2) {
                return o1.displayName.compareToIgnoreCase(o2.displayName);
            }
        });
        return options;
    }

    /**
     * Returns null when nothing is selected or the item is not a CountryOption.
     */
    private CountryOption getSelectedOption() {
        Object selected = countrySpinner.getSelectedItem();
        if (selected instanceof CountryOption) {
            return (CountryOption) selected;
        }
        return null;
    }

    private void enterSelectionState() {
        confirmationState = false;
        // Clears any pending choice so a later confirm press cannot save a stale option.
        pendingSelection = null;
        selectionContainer.setVisibility(View.VISIBLE);
        confirmationContainer.setVisibility(View.GONE);
        continueButton.setText(R.string.continue_label);
        dialogTitle.setText(R.string.update_country);
    }

    private void enterConfirmationState(@NonNull CountryOption option) {
        pendingSelection = option;
        confirmationState = true;
        selectionContainer.setVisibility(View.GONE);
        confirmationContainer.setVisibility(View.VISIBLE);
        continueButton.setText(R.string.confirm_label);
        dialogTitle.setText(R.string.update_country_confirm_title);

        // The "current" side of the message comes from stored data, not from
        // requestedSelectionCode.
        String currentCode = normalizeCountryCode(AppStorage.getCountryCode());
        String currentCountryName = resolveCountryName(currentCode);
        if (TextUtils.isEmpty(currentCountryName)) {
            currentCountryName = getContext().getString(R.string.update_country_unknown_country);
        }

        String newCode = normalizeCountryCode(option.code);
        // Prefers the option's own label and only falls back to a Locale lookup, then to a generic
        // "unknown" string.
        String newCountryName = !TextUtils.isEmpty(option.displayName)
                ? option.displayName
                : resolveCountryName(newCode);
        if (TextUtils.isEmpty(newCountryName)) {
            newCountryName = getContext().getString(R.string.update_country_unknown_country);
        }

        // "--" stands in for a missing code in the displayed message.
        String currentSafeCode = TextUtils.isEmpty(currentCode) ? "--" : currentCode;
        String newSafeCode = TextUtils.isEmpty(newCode) ? "--" : newCode;

        // The resource takes four arguments in order: current name, current code, new name, new
        // code; the result is parsed as HTML so markup in the resource is rendered.
        String rawMessage = getContext().getString(R.string.update_country_confirmation_message,
                currentCountryName,
                currentSafeCode,
                newCountryName,
                newSafeCode);
        confirmationMessage.setText(HtmlCompat.fromHtml(rawMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
        confirmationObserve.setText(R.string.update_country_observe_text);
    }

    @Nullable
    private String resolveCountryName(@Nullable String countryCode) {
        // Returns null for an empty code or when Locale produces no name.
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        Locale locale = new Locale("", countryCode);
        String country = locale.getDisplayCountry();
        return TextUtils.isEmpty(country) ? null : country;
    }

    @Nullable
    private String normalizeCountryCode(@Nullable String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        // Locale.US keeps upper-casing independent of device language rules such as Turkish dotted
        // and dotless i.
        return countryCode.toUpperCase(Locale.US);
    }

    /**
     * Simple model that ties country code and label together.
     */
    public static class CountryOption {
        public final String code;
        public final String displayName;
        public final boolean isPlaceholder;

        public CountryOption(String code, String displayName) {
            this(code, displayName, false);
        }

        public CountryOption(String code, String displayName, boolean isPlaceholder) {
            // Empty codes become null and others are upper-cased, so lookups elsewhere compare
            // normalized values.
            this.code = TextUtils.isEmpty(code) ? null : code.toUpperCase(Locale.US);
            this.displayName = displayName;
            this.isPlaceholder = isPlaceholder;
        }

        /**
         * ArrayAdapter shows this text, e.g. "France (FR)"; the placeholder shows only its label,
         * and a row with no name shows its code or an empty string.
         */
        @Override
        public String toString() {
            if (TextUtils.isEmpty(displayName)) {
                return code == null ? "" : code;
            }
            if (isPlaceholder || TextUtils.isEmpty(code)) {
                return displayName;
            }
            return displayName + " (" + code + ")";
        }
    }
}
