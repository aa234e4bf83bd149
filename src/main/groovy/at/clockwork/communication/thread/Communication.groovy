/*
 * Runs one device's terminals on a thread of their own. init attaches the services and starts the
 * thread. run then loops until stop clears running, giving each terminal its jobs in a fixed order
 * on each pass. isDue keeps one last-run time per terminal and job, so each job follows its own
 * cycle. Failures of one terminal are logged and do not end the pass.
 */
package at.clockwork.communication.thread

import at.clockwork.communication.device.Device
import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.service.ITerminalService

/**
 * The communication thread of one device. It gives the device and its terminals their services,
 * waits triggerStartDelay ms, then every triggerTimeout ms runs each job of a terminal whose flag
 * is set and whose device cycle (ms, 0 = off) has passed.
 */
class Communication implements Runnable {
    /**
     * Listeners that get the log lines no terminal or device takes.
     */
    static List<ICommunication> communicationListenerList = []

    Device device
    Thread thread
    /**
     * Volatile because stop clears it from another thread while run reads it before each pass and
     * each terminal.
     */
    volatile boolean running = false
    /**
     * Keyed "terminalId.job" with the time of the last due run in ms. Only isDue, called from
     * run's thread, touches it.
     */
    private Map<String, Long> lastRuns = [:]

    /**
     * Appends to the list shared by every instance; adding the same listener twice keeps both
     * entries.
     */
    static void addCommunicationListener(ICommunication communication) {
        communicationListenerList << communication
    }

    /**
     * The device service is always created anew. A terminal keeps a service already set, or else
     * gets one looked up, which may be null; run then skips that terminal. The thread is started
     * before returning, under the given name, which also prefixes its error log lines.
     */
    Communication init(String name, Device device) {
        this.device = device
        device.deviceServiceInstance = new DeviceService(device: device)
        device.terminals.each { Terminal terminal ->
            terminal.device = device
            terminal.terminalServiceInstance = terminal.terminalServiceInstance ?: newTerminalService(terminal)
        }
        running = true
        thread = new Thread(this, name)
        thread.start()
        return this
    }

    /**
     * Also sets stopExecuting on each service so that updateDatas returns at once. It waits at
     * most 2000 ms, so the thread may still be running, for example in its sleep, when this
     * returns.
     */
    void stop() {
        running = false
        device.terminals.each { Terminal terminal -> terminal.terminalServiceInstance?.stopExecuting = true }
        thread?.join(2000)
    }

    /**
     * The service of the terminal's model, in the service package beside it:
     * TerminalGantnerST_370 is served by gantner.service.TerminalGantnerST370Service.
     */
    static ITerminalService newTerminalService(Terminal terminal) {
        // Climbs from the concrete class up to, but not including, Terminal. A plain Terminal
        // therefore gets no service.
        for (Class model = terminal.getClass(); model != Terminal; model = model.superclass) {
            String packageName = "${model.package.name}.service."
            // For a name without '_' both candidates are the same class name, tried twice.
            for (String name in [model.simpleName, model.simpleName.replace('_', '')]) {
                try {
                    // Needs a public no-argument constructor. Only ClassNotFoundException is
                    // caught, so other failures here propagate out of init.
                    return (ITerminalService) Class.forName(packageName + name + 'Service').newInstance()
                }
                catch (ClassNotFoundException ignored) {
                }
            }
        }
        ExternService.log information: "no service for ${terminal.getClass().simpleName}"
        return null
    }

    @Override
    void run() {
        // The start delay applies once, before the first pass.
        sleep(device.triggerStartDelay)
        while (running) {
            device.terminals.each { Terminal terminal ->
                ITerminalService service = terminal.terminalServiceInstance
                if (!running || !service) {
                    // Returning from the each closure skips only this terminal, like continue.
                    return
                }
                try {
                    if (!terminal.initialized) {
                        service.initialize(terminal)
                    }
                    if (terminal.listen && isDue(terminal, 'listen', device.cycleListen)) {
                        service.startListen(terminal)
                        service.listen(terminal)
                        service.stopListen(terminal)
                    }
                    if (terminal.readEvents && isDue(terminal, 'readEvents', device.cycleReadEvents)) {
                        service.readEvents(terminal)
                    }
                    if (terminal.requestState && isDue(terminal, 'requestState', device.cycleRequestState)) {
                        service.requestStates(terminal)
                    }
                    if (terminal.updateData && isDue(terminal, 'updateData', device.cycleUpdateData)) {
                        service.updateDatas(terminal, false)
                    }
                    if (terminal.polling && isDue(terminal, 'polling', device.cyclePolling)) {
                        service.polling(terminal)
                    }
                }
                catch (Exception exception) {
                    ExternService.log information: "${thread.name}: ${exception}"
                }
            }
            // Sent once per pass, even when every terminal was skipped.
            ExternService.heartbeat(device)
            sleep(device.triggerTimeout)
        }
    }

    /**
     * A missing entry counts as 0, so a job is due on its first check. With cycle 5000 and a last
     * run at 1000, now 4000 gives 3000 < 5000 and is not due, while now 6500 is due and stores
     * 6500. The time is stored before the job runs, so its duration falls within the cycle. A
     * cycle of 0 or less is never due.
     */
    private boolean isDue(Terminal terminal, String job, long cycle) {
        long now = System.currentTimeMillis()
        String key = "${terminal.id}.${job}"
        if (cycle <= 0 || now - (lastRuns[key] ?: 0L) < cycle) {
            return false
        }
        lastRuns[key] = now
        return true
    }
}
