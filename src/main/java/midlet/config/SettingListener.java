/*
 * ConfigStore calls this after each change with the record id, then the flag slot or 0.
 */
package midlet.config;

public interface SettingListener {
    
    void onSettingChanged(int slotGroup, int slotIndex);

}
