/*
 * Carries a service, a session config and a kind, and calls back into OperatorDutyService. Kind 0
 * runs one poll cycle on the worker thread; any other kind acknowledges a heartbeat, which the
 * service posts to the main thread.
 */
package cn.alnolio.wave.operator;

public final class OperatorDutyTask implements Runnable {
    public final int kind;
    public final OperatorDutyService service;
    public final OperatorDutyConfig config;

    public OperatorDutyTask(
            final OperatorDutyService service,
            final OperatorDutyConfig config,
            final int kind) {
        this.kind = kind;
        this.service = service;
        this.config = config;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                OperatorDutyService.pollDuty(service, config);
                return;
            default:
                OperatorDutyService.acknowledgeHeartbeat(service, config);
                return;
        }
    }
}
