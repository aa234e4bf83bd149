/*
 * Holds a hardware component's identity fields and a queue of pending settings, kept as maps in a
 * synchronized list. Callers enqueue relay or online/offline commands with a timestamp. They fetch
 * the oldest entry once it is older than a cutoff, and remove that same map after acting on it.
 */
package at.clockwork.communication.terminal.hardwareComponent

import groovy.transform.CompileStatic

@CompileStatic
class HardwareComponent implements Serializable {
    boolean initialized = false
    int serialNumber
    int type
    int version
    int flags
    int polling
    String addition
    List<Map> settings = Collections.synchronizedList(new ArrayList<Map>())
    
    Map getFirstSetting(long olderThan) {
        Map settingMap = null
        synchronized (settings) {
            if(settings.size() > 0) {
                // Picks the entry with the smallest timestamp. With timestamps 500 and 300,
                // olderThan 400 returns the 300 entry, while olderThan 300 returns null because
                // the check below is strict.
                Map minTimestampSetting = settings.min{ it.get("timestamp") }
                //check if setting is old enough to be executed
                if ((long) minTimestampSetting.get("timestamp") < olderThan)
                    settingMap = minTimestampSetting
            }
        }
        return settingMap
    }
    
    void addToSettings(int relay, boolean set, long duration, long timestamp) {
        synchronized (settings) {
            settings.add(["relay": relay, "set":set, "duration":duration, "timestamp":timestamp])
        }
    }
    
    void addToSettings(boolean setOnline, boolean setOffline, boolean set, long duration, long timestamp) {
        synchronized (settings) {
            settings.add(["setOnline":setOnline, "setOffline":setOffline, "set":set,
                "duration":duration, "timestamp":timestamp])
        }
    }
    
    void removeFirstSetting(Map setting) {
        synchronized (settings) {
            if(settings.size() > 0)
                // Removes by map equality, so of two identical entries only one is removed.
                settings.remove(setting)
        }
    }
}
