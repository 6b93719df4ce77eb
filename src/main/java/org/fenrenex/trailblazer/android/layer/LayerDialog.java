/*
 * Lets the user choose the map type, which point layers are shown and an edit mode, working on the
 * LayerSettings object held by TrailblazerState. onCreate copies each setting into its radio group
 * or checkbox. The close button runs saveAndClose, which copies the controls back, persists them,
 * notifies LayerSettings listeners and dismisses the dialog. The radio-id helpers convert between
 * setting values and view ids in both directions and throw on anything they don't know. Picking
 * either non-off edit mode opens a confirmation dialog that can switch the choice back to off.
 */
package org.fenrenex.trailblazer.android.layer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.debug.ReportActivity;
import org.fenrenex.trailblazer.android.util.TrailblazerDialog;

public class LayerDialog extends Dialog {

    private static final G4ALogger LOG = G4ALogger.getLogger(LayerDialog.class, LogLevel.INFO);

    /**
     * Assigned in onCreate; saveAndClose writes the controls back into this same object before
     * saving it.
     */
    private LayerSettings layerSettings;

    private RadioGroup mapTypeGroup;

    private CheckBox achievementBox;

    private CheckBox uncoveredPoiBox;

    private CheckBox unchartedPoiBox;

    private CheckBox acceptedPoiBox;

    private CheckBox rejectedPoiBox;

    private RadioGroup editModeGroup;

    /**
     * Registers the activity as owner because warnEditMode and onKeyLongPress pass
     * getOwnerActivity() on to the warning dialog and the report screen.
     */
    public LayerDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    public LayerDialog() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings are read before the controls are looked up, because each control's initial
        // state comes from them.
        layerSettings = TrailblazerState.getInstance().getLayerSettings();

        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_layers, null);
        setContentView(content);

        findViewById(R.id.close).setOnClickListener(view -> saveAndClose());

        mapTypeGroup = findViewById(R.id.mapType);
        // A stored map type other than normal, satellite, terrain or hybrid makes
        // getMapTypeRadioId throw, so the dialog fails to open.
        mapTypeGroup.check(getMapTypeRadioId(layerSettings.getMapType()));

        achievementBox = findViewById(R.id.showAchievementsBox);
        uncoveredPoiBox = findViewById(R.id.showUncoveredPoiBox);
        acceptedPoiBox = findViewById(R.id.showAcceptedPoiBox);
        rejectedPoiBox = findViewById(R.id.showRejectedPoiBox);
        unchartedPoiBox = findViewById(R.id.showUnchartedPoiBox);

        achievementBox.setChecked(layerSettings.isShowAchievements());
        uncoveredPoiBox.setChecked(layerSettings.isShowUncoveredPoi());
        acceptedPoiBox.setChecked(layerSettings.isShowAcceptedPoi());
        rejectedPoiBox.setChecked(layerSettings.isShowRejectedPoi());
        unchartedPoiBox.setChecked(layerSettings.isShowUnchartedPoi());

        // Only the inaccessible and undiscover buttons get click listeners, so selecting off never
        // warns. The RadioGroup.check below is not a click, so restoring the current mode shows no
        // warning either.
        editModeGroup = findViewById(R.id.editMode);
        ((RadioButton)findViewById(R.id.editModeInaccessible)).setOnClickListener(view -> warnEditMode(LayerSettings.EDIT_INACCESSIBLE));
        ((RadioButton)findViewById(R.id.editModeUndiscover)).setOnClickListener(view -> warnEditMode(LayerSettings.EDIT_UNDISCOVER));

        editModeGroup.check(getEditModeRadioId(layerSettings.getEditMode()));

        super.onCreate(savedInstanceState);
    }

    /**
     * Mode 1 gets the inaccessible texts and every other value gets the undiscover texts. The
     * clicked radio button stays selected while the warning is open; only the button listener
     * changes it.
     */
    private void warnEditMode(int editMode) {
        Activity activity = getOwnerActivity();

        // The second argument is built from the mode number, e.g. "edit-mode-2" for
        // EDIT_UNDISCOVER.
        TrailblazerDialog dialog = new TrailblazerDialog(activity, "edit-mode-" + editMode, false);
        dialog.setIcon(getEditModeIcon(editMode));
        dialog.setTitle(editMode == LayerSettings.EDIT_INACCESSIBLE ? R.string.edit_inaccessible_title : R.string.edit_undiscover_title);
        dialog.setMessage(editMode == LayerSettings.EDIT_INACCESSIBLE ? R.string.edit_inaccessible_message : R.string.edit_undiscover_message);
        dialog.setPositive(R.string.edit_dialog_accept);
        dialog.setNegative(R.string.edit_dialog_cancel);
        // Any button other than the positive one, such as cancel, checks the off button again.
        // Accepting leaves the clicked mode selected for saveAndClose to store.
        dialog.setDialogOnClickListener((d,which) -> {
            if(which != DialogInterface.BUTTON_POSITIVE) {
                editModeGroup.check(R.id.editModeOff);
            }
        });
        dialog.show();
    }

    /**
     * Maps each of the three edit modes to its drawable and throws for any other value, e.g. 3,
     * since EDIT_MODES is a count and not a mode.
     */
    private Drawable getEditModeIcon(int editMode) {
        int resourceId;
        switch(editMode) {
            case LayerSettings.EDIT_OFF:
                resourceId =  R.drawable.edit;
                break;
            case LayerSettings.EDIT_INACCESSIBLE:
                resourceId =  R.drawable.edit_unreachable;
                break;
            case LayerSettings.EDIT_UNDISCOVER:
                resourceId =  R.drawable.edit_undiscover;
                break;
            default:
                throw new RuntimeException(String.valueOf(editMode));
        }
        return getContext().getResources().getDrawable(resourceId);
    }

    /**
     * Converts a GoogleMap map type constant to its radio button id. getMapType is the inverse, so
     * the four supported types round-trip.
     */
    private int getMapTypeRadioId(int mapType) {
        switch(mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return R.id.mapTypeNormal;
            case GoogleMap.MAP_TYPE_SATELLITE:
                return R.id.mapTypeSatellite;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return R.id.mapTypeTerrain;
            case GoogleMap.MAP_TYPE_HYBRID:
                return R.id.mapTypeHybrid;
            default:
                throw new RuntimeException(String.valueOf(mapType));
        }
    }

    /**
     * getCheckedRadioButtonId returns -1 when no button is checked, which falls to the default
     * branch and throws.
     */
    private int getMapType(int mapTypeRadioId) {
        switch(mapTypeRadioId) {
            case R.id.mapTypeNormal:
                return GoogleMap.MAP_TYPE_NORMAL;
            case R.id.mapTypeSatellite:
                return GoogleMap.MAP_TYPE_SATELLITE;
            case R.id.mapTypeTerrain:
                return GoogleMap.MAP_TYPE_TERRAIN;
            case R.id.mapTypeHybrid:
                return GoogleMap.MAP_TYPE_HYBRID;
            default:
                throw new RuntimeException(String.valueOf(mapTypeRadioId));
        }
    }

    private int getEditModeRadioId(int editMode) {
        switch(editMode) {
            case LayerSettings.EDIT_OFF:
                return R.id.editModeOff;
            case LayerSettings.EDIT_INACCESSIBLE:
                return R.id.editModeInaccessible;
            case LayerSettings.EDIT_UNDISCOVER:
                return R.id.editModeUndiscover;
            default:
                throw new RuntimeException(String.valueOf(editMode));
        }
    }

    private int getEditMode(int editModeRadioId) {
        switch(editModeRadioId) {
            case R.id.editModeOff:
                return LayerSettings.EDIT_OFF;
            case R.id.editModeInaccessible:
                return LayerSettings.EDIT_INACCESSIBLE;
            case R.id.editModeUndiscover:
                return LayerSettings.EDIT_UNDISCOVER;
            default:
                throw new RuntimeException(String.valueOf(editModeRadioId));
        }
    }

    /**
     * Copies every control into layerSettings before saving and firing, so listeners notified by
     * fireChanged read the new values.
     */
    private void saveAndClose() {
        layerSettings.setMapType(getMapType(mapTypeGroup.getCheckedRadioButtonId()));
        layerSettings.setShowAchievements(achievementBox.isChecked());
        layerSettings.setShowUncoveredPoi(uncoveredPoiBox.isChecked());
        layerSettings.setShowAcceptedPoi(acceptedPoiBox.isChecked());
        layerSettings.setShowRejectedPoi(rejectedPoiBox.isChecked());
        if(unchartedPoiBox != null) {
            layerSettings.setShowUnchartedPoi(unchartedPoiBox.isChecked());
        }
        layerSettings.setEditMode(getEditMode(editModeGroup.getCheckedRadioButtonId()));
        // save persists only the map type and four layer flags; the uncharted flag and edit mode
        // set above stay in memory only.
        layerSettings.save(getContext());
        layerSettings.fireChanged();
        dismiss();
    }

    /**
     * Long-pressing back opens the report screen for the dialog's root view and consumes the
     * event; other keys get the default handling.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            ReportActivity.startReportActivity(getOwnerActivity(), findViewById(R.id.root));
            return true;
        }
        else {
            return super.onKeyLongPress(keyCode, event);
        }
    }
}
