/*
 * Checks that one installed component, looked up by key in the shared VersionMaster, lies within
 * an inclusive min/max version range read from a JSON object. The constructor parses the fields
 * and requires at least one bound. validate fetches and keeps the current version, then logs and
 * returns false at the first check that fails. Since equals also compares that fetched version,
 * two components match only when both were validated against the same current version, or neither
 * was.
 */
package com.pelvono.wivi.kitt;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.Version;
import com.pelvono.wivi.device.VersionMaster;

import org.json.JSONException;

public class KittComponent {

	protected String name;
	protected String key;
	protected Version minVersion;
	protected Version maxVersion;

	protected Version currentVersion;

	public KittComponent(json.JsonObject object) throws JSONException {
		this.name = KittManager.getRequiredString(object, "name");
		this.key = KittManager.getRequiredString(object, "key");
		// A missing bound stays null and validate then skips it; a present value must be a JSON
		// string, since it is cast before the Version is built.
		this.minVersion = object.containsKey("min") ? new Version((String) object.get("min")) : null;
		this.maxVersion = object.containsKey("max") ? new Version((String) object.get("max")) : null;

		if( this.minVersion == null && this.maxVersion == null ) {
			throw new JSONException("components must have at least one min or max version for validation");
		}
	}

	public boolean validate() {
		// currentVersion is overwritten on each call and stays null when the key has no current
		// version.
		this.currentVersion = VersionMaster.getInstance().getVersion(key);
		if( this.currentVersion == null ) {
			LogDatabase.error("KittComponent", "Component key " + this.key + " does not correspond to a current component version");
			return false;
		}

		// Only a strictly negative comparison fails, so a current version equal to min passes; the
		// max check below is inclusive in the same way.
		if( this.minVersion != null && this.currentVersion.compareVersions(this.minVersion) < 0 ) {
			LogDatabase.error("KittComponent", "Failed to validate component " + this.name + "; min version allowed: " + this.minVersion.getValue() + "; current version: " + this.currentVersion.getValue());
			return false;
		}

		if( this.maxVersion != null && this.currentVersion.compareVersions(this.maxVersion) > 0 ) {
			LogDatabase.error("KittComponent", "Failed to validate component " + this.name + "; max version allowed: " + this.maxVersion.getValue() + "; current version: " + this.currentVersion.getValue());
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if( obj == null ) {
			return false;
		}
		if( obj == this ) {
			return true;
		}
		if( KittComponent.class != obj.getClass() ) {
			return false;
		}

		final KittComponent other = (KittComponent) obj;
		if( ( this.name == null ) ? ( other.name != null ) : !this.name.equals(other.name) ) {
			return false;
		}
		if( ( this.key == null ) ? ( other.key != null ) : !this.key.equals(other.key) ) {
			return false;
		}
		if( ( this.minVersion == null ) ? ( other.minVersion != null ) : !this.minVersion.equals(other.minVersion) ) {
			return false;
		}
		if( ( this.maxVersion == null ) ? ( other.maxVersion != null ) : !this.maxVersion.equals(other.maxVersion) ) {
			return false;
		}
		return !( ( this.currentVersion == null ) ? ( other.currentVersion != null ) : !this.currentVersion.equals(other.currentVersion) );
	}

}
