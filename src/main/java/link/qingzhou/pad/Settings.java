/*
 * Shows the location entry and hides the camera, door and network-setup entries in the shared
 * settings screen.
 */
package link.qingzhou.pad;

import link.qingzhou.common.activity.SettingsActvity;

public class Settings extends SettingsActvity {
    @Override
    protected void initSettingConfig() {
        settingConfig.showCamera = false;
        settingConfig.showLocation = true;

        settingConfig.showDoor = false;

        settingConfig.showSetNetwork = false;
    }
}
