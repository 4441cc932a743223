/*
 * Base settings page built in code rather than from a layout. onCreate first asks the subclass to
 * fill settingConfig, then adds only the rows whose flags are set. In this class that is only the
 * location row. It shows the registered device's location id and edits a location name kept in
 * SharedPreferences.
 */
package link.qingzhou.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.dto.DeviceDo;
import link.qingzhou.common.utils.SharedPreferencesUtils;

/**
 * 设置页：子类在 initSettingConfig 中选择显示哪些设置项。位置项显示设备的位置 id 和位置名称（可修改保存）。
 */
public abstract class SettingsActvity extends Activity {
    /**
     * Preference key under which the edited location name is stored.
     */
    public static final String SP_KEY_LOCATION_NAME = "locationName";

    /**
     * Flags a subclass sets in initSettingConfig. All are false by default. This class reads only
     * showLocation.
     */
    public static class SettingConfig {
        public boolean showCamera;
        public boolean showLocation;
        public boolean showDoor;
        public boolean showSetNetwork;
    }

    protected SettingConfig settingConfig = new SettingConfig();

    protected abstract void initSettingConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the layout is built, since the flags are read right after.
        initSettingConfig();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At density 1.5 that is 24 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        if (settingConfig.showLocation) {
            addLocationRow(root);
        }
        setContentView(root);
    }

    private void addLocationRow(LinearLayout root) {
        DeviceDo device = DeviceConfigV2.get().getDevice();
        TextView locationIdView = new TextView(this);
        // Shows "未注册" when no device record is saved.
        locationIdView.setText("位置 id：" + (device == null ? "未注册" : String.valueOf(device.getLocationId())));
        root.addView(locationIdView);

        EditText locationNameView = new EditText(this);
        locationNameView.setHint("位置名称");
        // Starts empty when no name was saved before.
        locationNameView.setText(SharedPreferencesUtils.get(this).getString(SP_KEY_LOCATION_NAME, ""));
        root.addView(locationNameView);

        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(v -> {
            SharedPreferencesUtils.get(this).edit()
                    .putString(SP_KEY_LOCATION_NAME, locationNameView.getText().toString().trim()).apply();
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        });
        root.addView(save);
    }
}
