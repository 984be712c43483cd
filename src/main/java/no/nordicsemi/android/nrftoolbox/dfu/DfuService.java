package no.nordicsemi.android.nrftoolbox.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The service DfuServiceInitiator.start runs the firmware update in. Every start disables the
 * notifications, so there is no activity for them to open.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
