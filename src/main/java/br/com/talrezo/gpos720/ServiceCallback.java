package br.com.talrezo.gpos720;

import com.ftpos.library.smartpos.servicemanager.OnServiceConnectCallback;

/**
 * Receives the service connection result from the Smart POS API and
 * fills the SmartPosServices cache.
 */
final class ServiceCallback implements OnServiceConnectCallback {
    final SmartPosServices services;

    ServiceCallback(SmartPosServices srv) {
        services = srv;
    }

    /**
     * Stores all service references and marks the services ready.
     */
    @Override
    public final void onSuccess() {
        // Each getter fills its own field, so these assignments only make every service be created
        // before ready is set.
        services.emv = services.getEmv();
        services.keyManager = services.getKeyManager();
        services.icReader = services.getIcReader();
        services.nfcReader = services.getNfcReader();
        services.magReader = services.getMagReader();
        services.psamReader = services.getPsamReader();
        services.pinSeting = services.getPinSeting();
        services.device = services.getDevice();
        services.posSystem = services.getPosSystem();
        services.led = services.getLed();
        services.buzzer = services.getBuzzer();
        services.rtc = services.getRtc();
        // ready is set last, after every service reference exists.
        services.ready = true;
    }

    /**
     * Failure callback for services; marks the services not ready.
     */
    @Override
    public final void onFail(int code) {
        // Services created before the failure stay cached; only the flag changes.
        services.ready = false;
    }


}
