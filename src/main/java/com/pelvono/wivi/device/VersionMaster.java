/*
 * Singleton registry of component versions: the app and companion APK, bootloader and board
 * revision, each VNET chip's firmware and type, the CoreMini and compiler versions, two fixed
 * server values and the Android build. Everything lives in one map keyed by VersionKey strings
 * with case-insensitive lookup, plus a side map from firmware keys to display names that
 * putFirmwareVersion fills. The constructor populates both unless skipInit is set, and reset swaps
 * in a fresh instance built with the same flag.
 */
package com.pelvono.wivi.device;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.pelvono.stAPIFirmwareInfo;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.Version;
import com.pelvono.wivi.statemachine.StateMachine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionMaster extends StateMachine {
    /**
     * Keys that differ only in letter case share one entry.
     */
    private final Map<String, Version> versions = new TreeMap<String, Version>(String.CASE_INSENSITIVE_ORDER);
    private static VersionMaster instance;
    /**
     * Maps each firmware key to its display name. It stays null until the first
     * putFirmwareVersion, and getFirmwareName, hasFirmware and getFirmwareVersions treat null as
     * no firmware recorded.
     */
    private HashMap firmwareNames = null;
    private final boolean skipInit;
    
    @Override
    public boolean isBlocked() {
        // Always false, so this state machine never reports itself blocked.
        return false;
    }
    
    public VersionMaster(boolean skipInit) {
        this.skipInit = skipInit;
        // With skipInit the map starts empty, and only putVersion, setServerVersion and the other
        // setters fill it.
        if (skipInit) return;
        
        try {
            // The APK lookups, firmware loads and VNET block each catch their own failures, so one
            // failing source does not stop the rest.
            PackageInfo info = App.getContext().getPackageManager().getPackageInfo(
                    App.getContext().getPackageName(), 0);
            versions.put(VersionKey.APK.value, new Version(parseVersion(info.versionName)));
        } catch (Exception ex) {
            LogDatabase.error("VersionMaster", "Failed to get APK version: " + ex.getMessage());
        }
        
        try {
            PackageInfo info = App.getContext().getPackageManager().getPackageInfo(
                    "com.pelvono.neorad_io2_apk", 0);
            versions.put(VersionKey.RADIOAPK.value, new Version(parseVersion(info.versionName)));
        } catch (Exception ex) {
            LogDatabase.debug("VersionMaster", "Failed to get RAD-IO2 APK version: " + ex.getMessage(), false);
        }
        
        loadFirmwareInfo();
        loadVnetVersions();
        
        try {
            HashMap vnetVersions = VnetDevice.getInstance().getChipVersions();
            VnetType vnetType;
            vnetType = getVnetVersion(0);
            // VNET types are stored as the enum ordinal in string form; getVnetVersions turns them
            // back into labels via VnetType.labelOf.
            versions.put(VersionKey.VNET_MAIN.value, new Version(String.valueOf(vnetType.ordinal())));
            boolean slaveAConnected = false;
            // Slave A counts as connected if any chip-version key, read as an integer, equals a
            // SlaveChipId value, and only then is device 1 queried. Slave B below does the same
            // with SlaveBChipId and device 2.
            for (String key : (Set <String>)vnetVersions.keySet()) {
                int keyInt = Integer.parseInt(key);
                for (SlaveChipId mapKey : SlaveChipId.getAll()){
                    if (mapKey.value == keyInt) {
                        slaveAConnected = true;
                        break;
                    }
                }
               
                if (slaveAConnected) break;
            }
           
            if (slaveAConnected) {
                vnetType = getVnetVersion(1);
                versions.put(VersionKey.VNET_SLAVEA.value, new Version(String.valueOf(vnetType.ordinal())));
            }
            boolean slaveBConnected = false;
           
            for (String key : (Set <String>)vnetVersions.keySet()) {
                int keyInt = Integer.parseInt(key);
                           
                for (SlaveBChipId mapKey : SlaveBChipId.getAll()){
                    if (mapKey.value == keyInt) {
                        slaveBConnected = true;
                        break;
                    }
                }
               
                if (slaveBConnected) break;
            }
            
            if (slaveBConnected) {
                vnetType = getVnetVersion(2);
                versions.put(VersionKey.VNET_SLAVEB.value, new Version(String.valueOf(vnetType.ordinal())));
            }            
        } catch (VnetException ex) {
            LogDatabase.error("VersionMaster", "Failed to set Vnet versions: " + ex.getMessage());
        }
        
        setCmVersion();
        setCompilerVersion();

        // These are fixed values, not read from any device, and are returned by
        // getServerCreateTime and getUniqueIdentifierVersion.
        versions.put(VersionKey.CREATETIME_SERVER.value, new Version("3.4.2"));
        versions.put(VersionKey.UNIQUE_IDENTIFIER_SERVER.value, new Version("3.5.0"));
        // Letters are stripped from the build id, so "QP1A.190711" becomes "1.190711".
        versions.put(VersionKey.ANDROID.value, new Version(Build.ID.replaceAll("[a-zA-Z]", "")));
    }
    
    /**
     * Slave A ids are checked before Slave B and Main, so an id found in several tables takes the
     * first match. Unknown ids are logged and give an empty string.
     */
    public static String getChipName (int chipId) {
        for (SlaveChipId mapKey : SlaveChipId.getAll()){
            if (mapKey.value == chipId){
                return "Slave A";
            }
        }
        
        for (SlaveBChipId mapKey : SlaveBChipId.getAll()){
            if (mapKey.value == chipId){
                return "Slave B";
            }
        }
        
        for (ChipId mapKey : ChipId.getAll()){
            if (mapKey.value == chipId){
                return "Main";
            } 
        }

        LogDatabase.debug("VersionMaster", "Encountered unrecognized chipID: " + chipId, false);
        return "";
    }
    
    public static VnetType getVnetVersion(int deviceNumber) {
        VnetDevice vnet = VnetDevice.getInstance();
      
        try {
            // Flex is tested before Fire2, with Fire as the fallback; any VnetException reports
            // UNAVAILBLE_VNET instead of propagating.
            if (vnet.isFlexVnet(deviceNumber)) {
                return VnetType.FLEXRAY_VNETZ;
            } else if (vnet.isFire2Vnet(deviceNumber)) {
                return VnetType.FIRE2_VNET;
            } else {
                return VnetType.FIRE_VNET;
            }
        } catch (VnetException ex) {
            LogDatabase.debug("VersionMaster", "Failed to get VNET versions: " + ex.getMessage(), false);
            return VnetType.UNAVAILBLE_VNET;
        }
        
    }
    
    /**
     * Returns null and logs a debug line when the key was never stored.
     */
    public Version getVersion(String key) {
        if (versions.containsKey(key)) return versions.get(key);
        LogDatabase.debug("VersionMaster", "Failed to get component version, incompatible key: " + key, false);
        return null;
    }
    
    public void setServerVersion(String serverVersion) {
        versions.put(VersionKey.WIVI_SERVER.value, new Version(parseVersion(serverVersion)));
        LogDatabase.debug("VersionMaster", "Server Version: " + versions.get(VersionKey.WIVI_SERVER.value).getValue(), false);
    }

    public void setCmVersion() {
        int cmVersion = CoreMiniManager.INSTANCE.getVersion();
        // Non-positive versions are ignored, leaving any earlier CM_VERSION entry in place.
        if (cmVersion > 0) versions.put(VersionKey.CM_VERSION.value, new Version(String.valueOf(cmVersion)));
    }

    // Formats the packed compiler version as four dot-separated bytes
    public void setCompilerVersion() {
        CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
        if (header != null) {
            String ver = ((header.parameter & 0xFF000000) >>> 24) + ".";
            ver += ((header.parameter & 0x00FF0000) >>> 16) + ".";
            ver += ((header.parameter & 0x0000FF00) >>> 8) + ".";
            ver += (header.parameter & 0x000000FF);
            versions.put(VersionKey.VSPY_COMPILER.value, new Version(ver));
        }
    }
    
    public static synchronized VersionMaster getInstance() {
        // The instance is built lazily on the first call, and synchronized ensures concurrent
        // first calls build only one.
        if (instance == null) instance = new VersionMaster(false);
        return instance;
    }
    
    public Version getComponentVersion(VersionKey component) {
        return getVersion(component.value);
    }
    
    protected String parseVersion(String versionName) {
        if (versionName == null) return null;
        
        // Keeps only the leading dotted number, so "2.3.1-beta" gives "2.3.1". A string not
        // starting with a digit, such as "v2.3", gives null.
        Pattern pattern = Pattern.compile("^[0-9]\\d*(\\.[0-9]\\d*)*");
        Matcher match = pattern.matcher(versionName);
        if (match.find()) return match.group();
        
        return null;
    }
    
    public void putVersion(String key, Version version) {
        versions.put(key, version);
    }
    
    protected void putFirmwareVersion(String key, String name, String version) {
        // Display name and version share the key, so a repeated key replaces both.
        if (firmwareNames == null) firmwareNames  = new HashMap();
        
        firmwareNames.put(key, name);
        versions.put(key, new Version(version));
    }

    public String getFirmwareName(String fieldId) {
        if (firmwareNames == null) return null;
        return (String)firmwareNames.get(fieldId);
    }
    
    public boolean hasFirmware(String fieldId) {
        if (firmwareNames == null) return false;
        return firmwareNames.containsKey(fieldId);
    }
        
    public Version getApkVersion() {
        return getComponentVersion(VersionKey.APK);
    }
    
    public Version getAndroidVersion() {
        return getComponentVersion(VersionKey.ANDROID);
    }

    public Version getServerCreateTime() {
        return getComponentVersion(VersionKey.CREATETIME_SERVER);
    }
    
    public HashMap getFirmwareVersions() {
        // Returns null with an error log both before any firmware was recorded and when none was.
        // Otherwise the map goes from display name to Version, so two keys with the same display
        // name leave only one entry.
        if (firmwareNames == null) {
            LogDatabase.error("VersionMaster", "Failed to get firmware versions, version have not been set");
            return null;
        } else if(firmwareNames.isEmpty()) {
            LogDatabase.error("VersionMaster", "Failed to get firmware versions, no versions to retrieve");
            return null;
        }
        
        HashMap nameToVersionMap = new HashMap();
        for (String key : (Set<String>)firmwareNames.keySet()) {
            nameToVersionMap.put(firmwareNames.get(key), versions.get(key));
        }
        
        return nameToVersionMap;
    }

    public Version getRadioApkVersion() {
        return getComponentVersion(VersionKey.RADIOAPK);    
    }
    
    public Version getWiviServerVersion() {
        Version ver = getComponentVersion(VersionKey.WIVI_SERVER);
        // Falls back to 0.0 until setServerVersion has stored a server version.
        if (ver == null) ver = new Version("0.0");
        return ver;
    }
    
    public Version getUniqueIdentifierVersion() {
        return getComponentVersion(VersionKey.UNIQUE_IDENTIFIER_SERVER);    
    }
    
    public HashMap getVnetVersions() {
        HashMap vnetList = new HashMap();        
        for (String key : new String[] {VersionKey.VNET_MAIN.value, VersionKey.VNET_SLAVEA.value, VersionKey.VNET_SLAVEB.value}) {
            if (versions.containsKey(key)) {
                // Only the three VNET keys the constructor may have stored are read; a missing
                // slave is simply absent from the result.
                vnetList.put(key, VnetType.labelOf(Integer.parseInt(versions.get(key).getValue())));
            }
        }
        return vnetList;
    }
    
    public Version getVspyCompilerVersion() {
        return getComponentVersion(VersionKey.VSPY_COMPILER);    
    }
    
    public void reset() {
        // Replaces the shared instance only; this object, and any reference still held to it,
        // keeps its old versions.
        instance = new VersionMaster(skipInit);
    }

    public void loadFirmwareInfo () {
        try {
            stAPIFirmwareInfo firmwareInfo = VnetDevice.getInstance().getFirmwareInfo();
            // MPIC and HW_REV use their key as display name, with the version as "major.minor".
            putFirmwareVersion(VersionKey.MPIC.value, VersionKey.MPIC.value, firmwareInfo.iBootLoaderVersionMajor + "." + firmwareInfo.iBootLoaderVersionMinor);
            putFirmwareVersion(VersionKey.HW_REV.value, VersionKey.HW_REV.value, firmwareInfo.iBoardRevMajor + "." + firmwareInfo.iBoardRevMinor);
        } catch (VnetException ex) {
            LogDatabase.error("VersionMaster", "Failed to get firmware versions: " + ex.getMessage());
        }
    }

    public void loadVnetVersions() {
        try {
            HashMap versions = VnetDevice.getInstance().getChipVersions();
            HashMap names = VnetDevice.getInstance().getChipNames();
            for (String key : (Set<String>)versions.keySet()) {
                // The local versions map shadows the field. Each chip is recorded in the field
                // through putFirmwareVersion, with a display name made of its chip name, a space
                // and its role from getChipName; a chip named X on Slave A becomes "X Slave A".
                putFirmwareVersion(key, (String)names.get(key) + " " + getChipName(Integer.parseInt(key)), (String)versions.get(key));
            }
        } catch ( VnetException e) {
            LogDatabase.error("VersionMaster", "Failed to get Vnet firmware versions: " + e.getMessage());
        }
    }
}
